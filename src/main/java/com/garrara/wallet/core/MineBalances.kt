/*
 * Holds three wallet balance amounts as Doubles, each defaulting to zero.
 */
package com.garrara.wallet.core

data class MineBalances(
    val trusted: Double = 0.0,
    val untrustedPending: Double = 0.0,
    val immature: Double = 0.0
)
