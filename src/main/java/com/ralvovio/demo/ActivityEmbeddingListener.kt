package com.ralvovio.demo

import android.app.Activity

interface ActivityEmbeddingListener {
    fun onActivityCreated(activity: Activity)

    fun onActivityDestroyed(activity: Activity)

    fun registerCallback(extensionCallback: SplitLayoutCallback)

    interface SplitLayoutCallback {
        // Called with the affected activity and the SplitInfo describing its new layout.
        fun onLayoutChanged(
            activity: Activity,
            newLayout: SplitInfo
        )
    }
}

/** Describes the split layout that an embedded activity now shows in. */
class SplitInfo
