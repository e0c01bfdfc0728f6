package com.garrara.wallet.securestorage

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * RFC 6238 codes: HMAC-SHA1 over 30-second steps, six digits, accepting one step either side.
 * Secrets are 20 random bytes in unpadded Base32.
 */
class AndroidTotpManager(
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) : TotpManager {

    override fun generateSecret(): String {
        val bytes = ByteArray(SECRET_BYTES).also(random::nextBytes)
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (byte in bytes) {
            buffer = (buffer shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        if (bits > 0) out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }

    override fun verify(secret: String, code: String): Boolean {
        val key = decodeBase32(secret) ?: return false
        val digits = code.trim()
        if (digits.length != DIGITS || digits.any { !it.isDigit() }) return false
        val step = clock() / 1000L / STEP_SECONDS
        return (-1L..1L).any { codeAt(key, step + it) == digits }
    }

    /** The code for one 30-second counter value, zero-padded to six digits. */
    private fun codeAt(key: ByteArray, counter: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        val offset = hash.last().toInt() and 0x0f
        val binary = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
        return (binary % 1_000_000).toString().padStart(DIGITS, '0')
    }

    /** Spaces, case and trailing '=' are forgiven; any other character makes the secret malformed. */
    private fun decodeBase32(secret: String): ByteArray? {
        val clean = secret.replace(" ", "").trimEnd('=').uppercase()
        if (clean.isEmpty()) return null
        val out = ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (char in clean) {
            val value = ALPHABET.indexOf(char)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                out.write((buffer shr (bits - 8)) and 0xff)
                bits -= 8
            }
        }
        return out.toByteArray()
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private const val SECRET_BYTES = 20
        private const val STEP_SECONDS = 30L
        private const val DIGITS = 6
    }
}
