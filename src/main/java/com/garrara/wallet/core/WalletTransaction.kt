/*
 * Immutable transaction record in which every field has a default, so it can be built from partial
 * data; explorerUrl is derived from txid at construction and is empty when txid is blank.
 */
package com.garrara.wallet.core

data class WalletTransaction(
    val txid: String = "",
    val amount: Double = 0.0,
    val confirmations: Int = 0,
    val address: String? = null,
    val label: String? = null,
    val category: String? = null,
    val generated: Boolean = false,
    val timestampSeconds: Long? = null,
    val timeReceivedSeconds: Long? = null,
    val vout: Int = 0,
    val explorerUrl: String = if (txid.isNotBlank()) "https://wallet-maker.example/explorer/?q=$txid" else ""
)
