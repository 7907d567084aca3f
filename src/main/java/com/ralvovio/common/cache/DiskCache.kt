package com.ralvovio.common.cache

import android.content.Context
import com.ralvovio.demo.JsonHelper
import java.io.File

/** Objects kept as JSON files in the app's cache directory, one file per key. */
class DiskCache(private val context: Context) {
    fun <T> get(key: String, type: Class<T>): T? {
        val file = File(context.cacheDir, key)
        return if (file.exists()) JsonHelper.fromJson(file.readText(), type) else null
    }
}
