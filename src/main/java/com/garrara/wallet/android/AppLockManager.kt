/*
 * Stores an app passcode as a salted PBKDF2-HMAC-SHA256 hash in SecureSettings and checks entries
 * against it. setPasscode checks strength, draws a fresh 16-byte salt, and writes salt then hash
 * as lowercase hex. verifyPasscode reads both back, rehashes the input with that salt and compares
 * with MessageDigest.isEqual. The lock counts as enabled whenever a hash is stored.
 */
package com.garrara.wallet.android

import com.garrara.wallet.securestorage.SecureSettings
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AppLockManager(
    private val settings: SecureSettings,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * Only the hash key is checked here; the salt key's presence is not.
     */
    suspend fun isPasscodeEnabled(): Boolean =
        settings.getString(KEY_PASSCODE_HASH) != null

    suspend fun setPasscode(passcode: String) {
        requirePasscodeStrength(passcode)
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val hash = hashPasscode(passcode, salt)
        // Each call overwrites both stored values, so an earlier passcode stops verifying.
        settings.putString(KEY_PASSCODE_SALT, salt.toHex())
        settings.putString(KEY_PASSCODE_HASH, hash.toHex())
    }

    suspend fun verifyPasscode(passcode: String): Boolean {
        // A missing salt or hash makes every input fail, while a stored odd-length hex string
        // throws from hexToBytes.
        val salt = settings.getString(KEY_PASSCODE_SALT)?.hexToBytes() ?: return false
        val expected = settings.getString(KEY_PASSCODE_HASH)?.hexToBytes() ?: return false
        return MessageDigest.isEqual(expected, hashPasscode(passcode, salt))
    }

    suspend fun clearPasscode() {
        settings.remove(KEY_PASSCODE_SALT)
        settings.remove(KEY_PASSCODE_HASH)
    }

    private fun requirePasscodeStrength(passcode: String) {
        // Length counts chars, so "abcde1" passes while "abcdef" fails for lacking a digit.
        require(passcode.length >= MIN_PASSCODE_LENGTH && passcode.any { it.isDigit() }) {
            "Choose an app passcode with at least 6 characters and one number."
        }
    }

    private fun hashPasscode(passcode: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(passcode.toCharArray(), salt, PBKDF2_ITERATIONS, HASH_BITS)
        // The key is HASH_BITS / 8 = 32 bytes, which toHex turns into 64 characters.
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { "%02x".format(it) }

    private fun String.hexToBytes(): ByteArray {
        require(length % 2 == 0) { "Invalid stored app lock state." }
        // Each two-character pair is parsed in base 16, so "ff" gives 255, which toByte stores as
        // -1.
        return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    companion object {
        private const val KEY_PASSCODE_SALT = "appLock.passcodeSalt"
        private const val KEY_PASSCODE_HASH = "appLock.passcodeHash"
        private const val MIN_PASSCODE_LENGTH = 6
        private const val PBKDF2_ITERATIONS = 150_000
        private const val HASH_BITS = 256
        private const val SALT_BYTES = 16
    }
}
