// Stand-in for the app's native core, which can't run here: it keeps what it is handed.
package com.ralvovio.demo

object CoreBridge {
    /** The time zone the core was last given: its id and raw offset in milliseconds. */
    @Volatile
    var timeZone: Pair<String, Int>? = null
        private set

    fun nativeSetTimeZone(name: String, offset: Int) {
        timeZone = name to offset
        DebugLog.log("core time zone $name $offset")
    }
}
