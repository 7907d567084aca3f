/*
 * Wraps one shared Gson for reading JSON into a class or a list of it, and for writing any value
 * back as JSON.
 */
package com.ralvovio.demo

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JsonHelper {
    private val gson = Gson()

    /** Gives null for null or empty text. */
    fun <T> fromJson(json: String?, type: Class<T>): T = gson.fromJson(json, type)

    fun <T> toList(json: String?, type: Class<T>): List<T>? =
        gson.fromJson(json, TypeToken.getParameterized(List::class.java, type).type)

    fun toJson(value: Any?): String = gson.toJson(value)
}
