/*
 * Adds the time zone change action to an IntentFilter passed in.
 */
package com.ralvovio.demo

import android.content.Intent
import android.content.IntentFilter

object TimeZoneFilter : (IntentFilter) -> Unit {
    override fun invoke(filter: IntentFilter) {
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
    }
}
