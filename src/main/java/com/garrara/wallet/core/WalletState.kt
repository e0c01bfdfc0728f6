/*
 * Immutable wallet setup record; default construction gives walletCreated false and nothing
 * recorded yet.
 */
package com.garrara.wallet.core

data class WalletState(
    val walletCreated: Boolean = false,
    val primaryReceiveAddress: String? = null,
    val seenDepositKeys: List<String> = emptyList(),
    val lastUpdateInstallerVersion: String? = null
)
