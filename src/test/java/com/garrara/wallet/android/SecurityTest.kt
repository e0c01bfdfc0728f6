/*
 * Covers the security screen and the app lock. Password change, authenticator setup and passcode
 * tests each create a wallet through Host.launchWithWallet, then press buttons and wait for the
 * expected message; totp computes valid codes from the secret the screen shows. Later launches in
 * one test share the same app and storage, so a passcode or language set earlier applies to the
 * next activity.
 */
package com.garrara.wallet.android

import android.app.Activity
import android.app.KeyguardManager
import com.garrara.wallet.core.WalletErrorCode
import com.garrara.wallet.core.WalletScreenId
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val app = Host.prepare()

    @After
    fun stopNode() = Host.stopNode(app)

    /**
     * Host.waitUntil's 90-second default bounds the wait, so a message that never appears fails
     * the test.
     */
    private fun expectMessage(activity: MainActivity, button: String, message: String) {
        Host.click(activity, button)
        Host.waitUntil(message) { Host.shows(activity, message) }
    }

    /** RFC 6238 code for the current 30-second step, from the Base32 secret the screen shows. */
    private fun totp(secret: String): String {
        // Each Base32 character becomes its 5-bit index in binary; a 32-character secret gives 160
        // bits.
        val bits = secret.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        // Groups the bits into bytes and drops a short tail; 160 bits make 20 bytes, while 26
        // characters (130 bits) make 16 bytes and drop 2 bits.
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        // The counter is the number of whole 30-second steps since the epoch, written as 8
        // big-endian bytes, ByteBuffer's default order.
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // The low 4 bits of the last byte give an offset from 0 to 15; HMAC-SHA1 yields 20 bytes,
        // so the 4 bytes read end at most at index 18.
        val offset = hash.last().toInt() and 15
        // Clears the sign bit, keeps six decimal digits and pads, so 42317 becomes "042317".
        return ((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
    }

    private fun openSecurity(activity: MainActivity) {
        Host.click(activity, "More")
        Host.click(activity, "Security")
    }

    @Test
    fun changePasswordChecksItsRulesThenChangesThePassphrase() {
        val activity = Host.launchWithWallet()
        openSecurity(activity)
        // The checks run in order: empty current password, a new one that is too short, a new one
        // equal to the current one, then success.
        expectMessage(activity, "Change Wallet Password", WalletErrorCode.CurrentPasswordRequired.message)
        Host.type(activity, "Current password", Host.PASSWORD)
        Host.type(activity, "New password", "short")
        expectMessage(activity, "Change Wallet Password", WalletErrorCode.NewPasswordTooShort.message)
        Host.type(activity, "New password", Host.PASSWORD)
        expectMessage(activity, "Change Wallet Password", WalletErrorCode.NewPasswordSame.message)
        Host.type(activity, "New password", "a brand new password")
        expectMessage(activity, "Change Wallet Password", "Wallet password changed.")
        // Unlocking the node wallet "HobbyHash" for 1 second with the new passphrase shows the
        // change reached the node, not only the screen.
        Host.rpc(app, "walletpassphrase", listOf("a brand new password", 1), wallet = "HobbyHash")
    }

    @Test
    fun theAuthenticatorIsSetUpEnabledEnforcedAndDisabledWithCodes() {
        val activity = Host.launchWithWallet()
        openSecurity(activity)
        Host.click(activity, "Set Up Authenticator App")
        Host.waitUntil("the secret") { activity.totpSetupSecret.isNotEmpty() && Host.shows(activity, activity.totpSetupSecret) }
        val secret = activity.totpSetupSecret
        // Two fields share the hint "Authenticator code"; index 1 is the one used to enable and
        // disable protection, index 0 the one used with a password change.
        Host.type(activity, "Authenticator code", "000000", index = 1)
        expectMessage(activity, "Enable Authenticator Protection", WalletErrorCode.AuthCodeInvalid.message)
        Host.type(activity, "Authenticator code", totp(secret), index = 1)
        Host.click(activity, "Enable Authenticator Protection")
        Host.waitUntil("protection on") { Host.shows(activity, "Authenticator protection is on.") }
        assertFalse(Host.shows(activity, WalletErrorCode.AuthCodeInvalid.message))

        Host.type(activity, "Current password", Host.PASSWORD)
        Host.type(activity, "New password", "a brand new password")
        // With protection on, a password change with "123456" in field 0 is expected to report
        // AuthCodeRequired.
        Host.type(activity, "Authenticator code", "123456")
        expectMessage(activity, "Change Wallet Password", WalletErrorCode.AuthCodeRequired.message)

        Host.type(activity, "Authenticator code", totp(secret), index = 1)
        Host.click(activity, "Disable Authenticator Protection")
        Host.waitUntil("protection off") { !activity.uiState.authenticatorEnabled && Host.shows(activity, "Enable Authenticator Protection") }
        // After disabling, storage must hold no secret.
        assertEquals(null, runBlocking { app.walletStorage.getTotpSecret() })
    }

    @Test
    fun anAppPasscodeGatesTheStartUntilUnlockedAndCanBeDisabled() {
        val first = Host.launchWithWallet()
        openSecurity(first)
        Host.type(first, "App passcode", "abcdef")
        // "abcdef" has no digit, so it is refused; "abcde1" meets both rules.
        expectMessage(first, "Set App Passcode", "Choose an app passcode with at least 6 characters and one number.")
        Host.type(first, "App passcode", "abcde1")
        expectMessage(first, "Set App Passcode", "App passcode set.")

        // A fresh launch over the same app must stop at AUTH_LOCK before HOME.
        val controller = Host.launch()
        val activity = controller.get()
        Host.waitUntil("the lock") { activity.screen == WalletScreenId.AUTH_LOCK }
        Host.type(activity, "App passcode", "abcde2")
        expectMessage(activity, "Passcode unlock", "That passcode did not match.")
        assertEquals(WalletScreenId.AUTH_LOCK, activity.screen)
        Host.type(activity, "App passcode", "abcde1")
        Host.click(activity, "Passcode unlock")
        Host.waitUntil("HOME after the passcode") { activity.screen == WalletScreenId.HOME }

        val locked = Host.launch().get()
        Host.waitUntil("the lock again") { locked.screen == WalletScreenId.AUTH_LOCK }
        // The device credential path needs a secure device; the expected action is read from
        // KeyguardManager by reflection, and RESULT_OK unlocks.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Host.click(locked, "Device credential")
        val prompt = shadowOf(locked).nextStartedActivityForResult
        assertEquals(KeyguardManager::class.java.getField("ACTION_CONFIRM_DEVICE_CREDENTIAL").get(null), prompt.intent.action)
        shadowOf(locked).receiveResult(prompt.intent, Activity.RESULT_OK, null)
        Host.waitUntil("HOME after the device credential") { locked.screen == WalletScreenId.HOME }

        openSecurity(locked)
        Host.type(locked, "Current app passcode", "abcde2")
        // Disabling checks the current passcode first; a wrong one leaves the lock on.
        expectMessage(locked, "Disable App Passcode", "App passcode did not match.")
        Host.type(locked, "Current app passcode", "abcde1")
        Host.click(locked, "Disable App Passcode")
        Host.waitUntil("the lock cleared") { Host.shows(locked, "Set App Passcode") }
        assertTrue(!runBlocking { app.appLockManager.isPasscodeEnabled() })
    }

    @Test
    fun aChosenLanguageIsStoredAndUsedAgainAtStart() {
        val activity = Host.launch().get()
        Host.waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        Host.click(activity, "More")
        Host.click(activity, "Settings")
        Host.click(activity, "Deutsch (German)")
        Host.waitUntil("German navigation") { Host.texts(activity).containsAll(listOf("Start", "Senden", "Mehr", "Einstellungen")) }
        assertEquals("de", runBlocking { app.walletStorage.getSettings() }.locale)

        // Setting i18n back to English before relaunch shows that German at start comes from the
        // stored settings, not from the in-memory locale.
        app.i18n.setLocale("en")
        val again = Host.launch().get()
        Host.waitUntil("HOME in German") { again.screen == WalletScreenId.HOME && Host.texts(again).contains("Handel") }
    }
}
