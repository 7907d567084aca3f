package com.ralvovio.demo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Creates a rendezvous Channel that, while the launched coroutine is active, sends the
 * current timestamp and then waits `delayMillis`. Each send waits until the item is
 * received. Any exception stops the ticker silently.
 */
fun CoroutineScope.tickerChannel(
    delayMillis: Long
): Channel<Long> {
    // Unbuffered, so send suspends until a receiver takes the item, and ticks never pile up.
    val channel = Channel<Long>()
    launch {
        try {
            while (isActive) {
                channel.send(System.currentTimeMillis())
                // The delay starts after the send returns, so a slow receiver stretches the
                // interval.
                delay(delayMillis)
            }
        } catch (e: Exception) {
            // The ticker simply stops on failure or cancellation.
        }
    }
    return channel
}
