/*
 * Holds a labeled address with received and pending totals and a deposit count, all defaulting to
 * zero.
 */
package com.garrara.wallet.core

data class ReceiveWallet(
    val label: String,
    val address: String,
    val received: Double = 0.0,
    val pending: Double = 0.0,
    val deposits: Int = 0
)
