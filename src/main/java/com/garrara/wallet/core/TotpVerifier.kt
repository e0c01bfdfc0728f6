/*
 * Contract for time-based one-time codes: create a shared secret, then check a submitted code
 * against it.
 */
package com.garrara.wallet.core

interface TotpVerifier {
    fun generateSecret(): String
    fun verify(secret: String, code: String): Boolean
}
