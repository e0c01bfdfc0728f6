/*
 * One unspent output's amount and confirmation count, both defaulting to zero.
 */
package com.garrara.wallet.core

data class UnspentOutput(
    val amount: Double = 0.0,
    val confirmations: Int = 0
)
