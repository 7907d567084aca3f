/*
 * Checks what RemoteConfigManager reads from local storage with no network: defaults on a fresh
 * install, a host from the cache directory, and values written straight into the _remote_config
 * prefs.
 */
package com.ralvovio.demo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RemoteConfigStoreTest {
    /**
     * This is the prefs file the getters read, so values put here are what they see.
     */
    private val store = ConfigStore("_remote_config")

    @Test
    fun aFreshInstallGivesTheDefaults() {
        assertFalse(RemoteConfigManager.isLogin())
        assertEquals("https://default-panel.example/", RemoteConfigManager.getHost2())
        assertEquals(listOf(""), RemoteConfigManager.getHostList())
        assertEquals("https://app-host.example/", RemoteConfigManager.getHost())
        assertTrue(RemoteConfigManager.isLineExcludeLoc())
        assertEquals(1, RemoteConfigManager.notice())
        assertEquals(0, RemoteConfigManager.getTarget())
        assertFalse(RemoteConfigManager.isCodeRegister())
        assertFalse(RemoteConfigManager.isLoginless())
        assertFalse(RemoteConfigManager.hasCrispKey())
        assertNull(RemoteConfigManager.getPaymentConfig())
        assertNull(RemoteConfigManager.getAnimators())
        assertEquals("(^[^#|\\s+]*)[#|\\s+]", RemoteConfigManager.getLineLocationRegex())
    }

    @Test
    fun getHostGivesTheDiskCachedHost() {
        // Writes the file that DiskCache reads for the key _rch; only host is checked, and delay
        // is just part of the stored entity.
        File(AppGlobals.get().context().cacheDir, "_rch").writeText("""{"host":"https://cached.example/","delay":40}""")
        assertEquals("https://cached.example/", RemoteConfigManager.getHost())
    }

    @Test
    fun storedValuesAreReadBackAndUndecryptableOnesGiveTheDefault() {
        // A value is stored under the SHA-256 hex of the setting name and as TextCipher text, the
        // form the getters decrypt.
        store.putString(KeyEncoder.encode("email"), TextCipher.encrypt("me@mail.example"))
        assertEquals("me@mail.example", RemoteConfigManager.getEmail())

        // Plain text where ciphertext is expected fails to decrypt, so both getters fall back to
        // their defaults.
        store.putString(KeyEncoder.encode("email"), "me@mail.example")
        store.putString(KeyEncoder.encode("_h"), "not encrypted")
        assertEquals("", RemoteConfigManager.getEmail())
        assertEquals("https://default-panel.example/", RemoteConfigManager.getHost2())
    }
}
