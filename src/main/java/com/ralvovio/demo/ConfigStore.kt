/*
 * Reads and writes one private SharedPreferences file through the Application context that
 * AppGlobals keeps, so AppGlobals.onCreate must have run before any call.
 */
package com.ralvovio.demo

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store on the app's SharedPreferences file `name`. A missing key reads as null, and
 * putting null removes the key.
 */
class ConfigStore(private val name: String) {
    /**
     * The file is looked up on each call rather than held, so a ConfigStore can be built before
     * the Application exists.
     */
    private fun prefs(): SharedPreferences =
        AppGlobals.get().context().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? = prefs().getString(key, defaultValue)

    /**
     * Checking contains first keeps a missing key null instead of getBoolean's false; getInt does
     * the same with 0.
     */
    fun getBoolean(key: String): Boolean? = prefs().let { if (it.contains(key)) it.getBoolean(key, false) else null }

    fun getInt(key: String): Int? = prefs().let { if (it.contains(key)) it.getInt(key, 0) else null }

    fun putString(key: String, value: String?) = put(key, value) { putString(key, it) }

    fun putBoolean(key: String, value: Boolean?) = put(key, value) { putBoolean(key, it) }

    fun putInt(key: String, value: Int?) = put(key, value) { putInt(key, it) }

    private fun <T> put(key: String, value: T?, write: SharedPreferences.Editor.(T) -> Unit) {
        val editor = prefs().edit()
        if (value == null) editor.remove(key) else editor.write(value)
        editor.apply()
    }
}
