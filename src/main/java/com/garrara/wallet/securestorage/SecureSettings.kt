package com.garrara.wallet.securestorage

/**
 * String settings kept encrypted at rest; a missing key reads as null.
 */
interface SecureSettings {
    suspend fun getString(key: String): String?
    suspend fun putString(key: String, value: String)
    suspend fun remove(key: String)
}
