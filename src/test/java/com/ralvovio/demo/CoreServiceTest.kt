/*
 * Drives CoreService under Robolectric and reads CoreBridge to see which zone reached the core:
 * the default zone at start, nothing new after a time tick, and the new zone after a time-zone
 * change.
 */
package com.ralvovio.demo

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest {
    private val service = Robolectric.buildService(CoreService::class.java)

    @After
    fun stop() {
        service.destroy()
    }

    private fun awaitZone(expected: TimeZone) {
        // This polls because the module runs on Dispatchers.Default, so the zone lands at no fixed
        // moment.
        idleMainUntil { CoreBridge.timeZone?.first == expected.id }
        assertEquals(expected.id to expected.rawOffset, CoreBridge.timeZone)
    }

    private fun changeZoneAndSend(zone: String, action: String) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theCoreGetsTheZoneAtStartAndAfterEachZoneChangeOnly() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"))
        service.create()
        awaitZone(TimeZone.getTimeZone("Europe/Paris"))

        changeZoneAndSend("Asia/Tokyo", Intent.ACTION_TIME_TICK)
        // A fixed pause gives a module that wrongly reacts to ticks time to do so before the
        // check.
        Thread.sleep(300)
        assertEquals("Europe/Paris", CoreBridge.timeZone?.first)

        changeZoneAndSend("Asia/Tokyo", Intent.ACTION_TIMEZONE_CHANGED)
        awaitZone(TimeZone.getTimeZone("Asia/Tokyo"))
    }
}
