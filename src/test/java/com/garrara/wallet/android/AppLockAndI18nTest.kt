/*
 * Checks two Android-side helpers against an in-memory settings store and the Robolectric
 * application. The first test covers passcode rules, storage and verification. The second covers
 * how WalletI18n picks text.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.MemorySettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLockAndI18nTest {
    @Test
    fun passcodesNeedSixCharactersAndADigitAndOnlyTheirOwnTextMatches() = runBlocking {
        val settings = MemorySettings()
        val lock = AppLockManager(settings)
        // The rejected passcodes cover each rule: no digit, five characters, and empty.
        listOf("abcdef", "12345", "").forEach { weak ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { lock.setPasscode(weak) } }
        }
        assertFalse(lock.isPasscodeEnabled())
        lock.setPasscode("abcde1")
        assertTrue(lock.isPasscodeEnabled())
        // No stored setting may hold the passcode as plain text, so it must be kept in some
        // derived form.
        assertFalse(settings.values.values.any { it.contains("abcde1") })
        // A passcode differing in one character must fail.
        assertFalse(lock.verifyPasscode("abcde2"))
        assertTrue(lock.verifyPasscode("abcde1"))
        lock.clearPasscode()
        assertFalse(lock.verifyPasscode("abcde1"))
        assertFalse(lock.isPasscodeEnabled())
    }

    @Test
    fun textComesFromTheLocaleThenAndroidExtrasThenEnglishThenTheFallback() {
        val i18n = WalletI18n(RuntimeEnvironment.getApplication())
        i18n.ensureLoaded("de")
        assertEquals("Mehr", i18n.t("nav.more", "x"))
        // The German locale has no text for this key, so the next source down the chain supplies
        // it.
        assertEquals("Start Wallet/Node", i18n.t("node.start", "x"))
        assertEquals("HobbyHash Wallet", i18n.t("screen.home.title", "x"))
        assertEquals("x", i18n.t("no.such.key", "x"))
        assertEquals("Copy Main", i18n.t("receive.copy_named", vars = mapOf("label" to "Main")))
        // A variable given as null becomes empty text, while a placeholder with no entry in the
        // map stays as written.
        assertEquals("Send  to {who}", i18n.t("k", "Send {amount} to {who}", mapOf("amount" to null)))
        // Fallback text is reworded for this platform before it is returned.
        assertEquals("Open your wallet on this device", i18n.t("k", "Open your Windows wallet on this computer"))
        // An unknown locale falls back to English.
        i18n.setLocale("xx")
        assertEquals("More", i18n.t("nav.more", "x"))
    }
}
