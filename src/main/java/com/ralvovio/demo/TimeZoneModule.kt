/*
 * Sends the default time zone to native code at start, then again after each time zone change
 * broadcast.
 */
package com.ralvovio.demo

import android.app.Service
import com.github.kr328.clash.service.clash.module.Module
import java.util.TimeZone

class TimeZoneModule(service: Service) : Module<Unit>(service) {
    override suspend fun run() {
        val broadcasts = receiveBroadcast(configure = TimeZoneFilter)

        while (true) {
            val tz = TimeZone.getDefault()
            // rawOffset leaves out daylight saving time.
            CoreBridge.nativeSetTimeZone(tz.id, tz.rawOffset)

            broadcasts.receive()
        }
    }
}
