package com.ralvovio.demo

import android.app.Application
import android.content.Context

/** The app's Application, named in the manifest; gives code without a Context the app's own. */
class AppGlobals : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun context(): Context = this

    companion object {
        private lateinit var instance: AppGlobals

        fun get(): AppGlobals = instance
    }
}
