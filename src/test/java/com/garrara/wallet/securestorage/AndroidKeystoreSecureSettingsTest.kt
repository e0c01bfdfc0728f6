/*
 * Checks that AndroidKeystoreSecureSettings keeps a value under its own key in the
 * hobbyhash_secure_settings preferences in a form other than the plain text, reads it back and
 * removes it.
 */
package com.garrara.wallet.securestorage

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreSecureSettingsTest {
    @Test
    fun valuesAreSealedAtRestAndRoundTrip() = runBlocking {
        // Installed before the settings are made or used.
        AndroidKeyStoreProvider.install()
        val context = RuntimeEnvironment.getApplication()
        val settings = AndroidKeystoreSecureSettings(context)
        settings.putString("security.totpSecret", "JBFHX9CSUMMI2IFV")
        assertEquals("JBFHX9CSUMMI2IFV", settings.getString("security.totpSecret"))
        // The raw preference is read with the same key to prove the stored text differs from the
        // plaintext.
        val raw = context.getSharedPreferences("hobbyhash_secure_settings", Context.MODE_PRIVATE).getString("security.totpSecret", null)
        assertNotEquals("JBFHX9CSUMMI2IFV", raw)
        settings.remove("security.totpSecret")
        assertNull(settings.getString("security.totpSecret"))
    }
}
