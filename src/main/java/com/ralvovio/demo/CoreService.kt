/*
 * Starts the time-zone module in its own coroutine scope when the service is created, and cancels
 * that scope when it is destroyed; onBind gives null, so the service offers no binder.
 */
package com.ralvovio.demo

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's core service: runs its modules while it lives. */
class CoreService : Service() {
    /**
     * SupervisorJob stops a failing child from cancelling the scope, and Default runs the work off
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        scope.launch { TimeZoneModule(this@CoreService).run() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
