/*
 * Carries a connection count and an optional subversion, defaulting to zero and null.
 */
package com.garrara.wallet.core

data class NetworkInfo(
    val connections: Int = 0,
    val subversion: String? = null
)
