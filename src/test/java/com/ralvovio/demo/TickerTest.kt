package com.ralvovio.demo

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the rest: coroutines probe android.os.Build, which only the sandbox can load.
@RunWith(RobolectricTestRunner::class)
class TickerTest {
    @Test
    fun ticksArriveInOrderAndTheNextWaitsForTheReceiver() = runBlocking {
        val ticks = tickerChannel(50)
        val first = ticks.receive()
        delay(200)
        val second = ticks.receive()
        val third = ticks.receive()
        coroutineContext.cancelChildren()

        assertTrue(first <= second && second <= third)
        // The third tick is taken only after the slow receiver took the second, plus the delay.
        assertTrue("${third - first}", third - first >= 250)
    }
}
