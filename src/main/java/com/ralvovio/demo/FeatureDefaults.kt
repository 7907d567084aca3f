package com.ralvovio.demo

/** Feature flags' values until the remote config sets them. */
object FeatureDefaults {
    const val CODE_REGISTER = false
}

/** Whether the app may switch to another host when the current one wears out. */
object HostSwitchPolicy {
    fun isEnabled(): Boolean = true
}

class UserConfig {
    /** The number of counted uses after which the hosts are checked again. */
    fun hostSwitchThreshold(): Int = 5

    companion object {
        private val instance = UserConfig()

        fun getInstance(): UserConfig = instance
    }
}
