package com.ralvovio.presentation.entity

/** A host address with the delay measured to it, in milliseconds. */
class HostEntity(var host: String = "") {
    var delay: Long = 0
}
