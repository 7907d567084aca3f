package com.ralvovio.demo

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import rx.Observable
import rx.observers.TestSubscriber

/** Runs the main looper's posted work until `done` holds, for at most ten seconds. */
fun idleMainUntil(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue("timed out", done())
}

/** Subscribes, waits for the stream to complete on the main thread, and gives its items. */
fun <T> Observable<T>.awaitOnMain(): List<T> {
    val subscriber = TestSubscriber<T>()
    subscribe(subscriber)
    idleMainUntil { subscriber.onCompletedEvents.isNotEmpty() || subscriber.onErrorEvents.isNotEmpty() }
    subscriber.assertNoErrors()
    return subscriber.onNextEvents
}
