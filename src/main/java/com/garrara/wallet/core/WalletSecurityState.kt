package com.garrara.wallet.core

/**
 * Records whether TOTP is enabled and whether the wallet is configured; both default to false.
 */
data class WalletSecurityState(
    val totpEnabled: Boolean = false,
    val walletConfigured: Boolean = false,
)
