/*
 * Sends debug-level messages to logcat under the one tag demo.
 */
package com.ralvovio.demo

import android.util.Log

object DebugLog {
    fun log(msg: String) {
        Log.d("demo", msg)
    }
}
