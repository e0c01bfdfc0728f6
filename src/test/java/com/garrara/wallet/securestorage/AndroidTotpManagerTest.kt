/*
 * Checks AndroidTotpManager's six-digit codes against RFC 6238 SHA-1 vectors at fixed clock times,
 * its one-step tolerance and its new secrets.
 */
package com.garrara.wallet.securestorage

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AndroidTotpManagerTest {
    /** RFC 6238's SHA-1 seed "12345678901234567890" in Base32. */
    private val rfcSecret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    /**
     * The clock gives milliseconds, so seconds are scaled by 1000.
     */
    private fun at(seconds: Long) = AndroidTotpManager(clock = { seconds * 1000L })

    @Test
    fun matchesTheRfcVectorsInSixDigits() {
        // The RFC's eight-digit codes, of which six digits are the last six.
        mapOf(59L to "287082", 1111111109L to "081804", 1111111111L to "050471", 1234567890L to "005924", 2000000000L to "279037")
            .forEach { (time, code) -> assertTrue("$time", at(time).verify(rfcSecret, code)) }
    }

    @Test
    fun acceptsOneStepEitherSideAndRefusesTheRest() {
        // 89 s is step 2, one step after step 1 at 59 s, and is accepted; 119 s is step 3, two
        // steps away, and is refused.
        assertTrue(at(59L + 30).verify(rfcSecret, "287082"))
        assertFalse(at(59L + 60).verify(rfcSecret, "287082"))
        assertFalse(at(59L).verify(rfcSecret, "287083"))
        assertFalse(at(59L).verify(rfcSecret, "28708"))
        // A secret that is not Base32 gives false rather than throwing.
        assertFalse(at(59L).verify("not base32!", "287082"))
    }

    @Test
    fun newSecretsAreTwentyBytesOfBase32() {
        val secret = AndroidTotpManager().generateSecret()
        // 20 bytes are 160 bits, which make 32 Base32 characters of 5 bits each with no padding.
        assertTrue(secret, secret.matches(Regex("[A-Z2-7]{32}")))
    }
}
