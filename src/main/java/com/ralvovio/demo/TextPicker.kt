package com.ralvovio.demo

object TextPicker {
    /** Gives `first` unless it is null or empty, else `fallback`. */
    fun firstNotEmpty(first: String?, fallback: String): String = if (first.isNullOrEmpty()) fallback else first
}
