/*
 * One shared instance keeps the last version announced; update replaces it, and the volatile field
 * makes the new value visible to other threads.
 */
package com.ralvovio.demo

import com.ralvovio.presentation.bean.Version

/** Keeps the latest version the server announced. */
class AppVersionCenter {
    @Volatile
    var latest: Version? = null
        private set

    fun update(version: Version) {
        latest = version
    }

    companion object {
        private val instance = AppVersionCenter()

        fun getInstance(): AppVersionCenter = instance
    }
}
