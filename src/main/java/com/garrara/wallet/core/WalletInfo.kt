/*
 * Holds wallet-reported amounts, defaulting to zero, and the WALLET_NAME wallet name.
 */
package com.garrara.wallet.core

data class WalletInfo(
    val balance: Double = 0.0,
    val immatureBalance: Double = 0.0,
    val unconfirmedBalance: Double = 0.0,
    val walletName: String = WALLET_NAME,
)
