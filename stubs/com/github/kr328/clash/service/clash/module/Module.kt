// Stand-in for the module base class of the outside service library, which no registry serves:
// only the members this app calls, written from its callers.
package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.channels.Channel

abstract class Module<T>(val service: Service) {
    abstract suspend fun run(): T

    /** Registers a receiver on the service for the filter `configure` sets up; each Intent goes into the Channel. */
    fun receiveBroadcast(configure: IntentFilter.() -> Unit): Channel<Intent> {
        val channel = Channel<Intent>(Channel.UNLIMITED)
        service.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }, IntentFilter().apply(configure))
        return channel
    }
}
