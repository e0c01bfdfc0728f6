package com.garrara.wallet.core

/**
 * Declares suspending calls on the node's wallet RPC. Each call that takes a wallet name defaults
 * it to WALLET_NAME, unlocking defaults to WALLET_UNLOCK_SECONDS, and new addresses default to
 * type bech32. walletSummary needs a WalletSecurityState from the caller, so the security status
 * must be obtained before a summary is built.
 */
interface WalletRpcGateway {
    suspend fun isWalletLoaded(walletName: String = WALLET_NAME): Boolean

    suspend fun ensureWalletLoaded(walletName: String = WALLET_NAME): Boolean

    suspend fun createWallet(walletName: String = WALLET_NAME)

    suspend fun createWalletLegacy(walletName: String = WALLET_NAME)

    suspend fun encryptWallet(
        passphrase: String,
        walletName: String = WALLET_NAME,
    )

    suspend fun walletPassphrase(
        password: String,
        seconds: Int = WALLET_UNLOCK_SECONDS,
        walletName: String = WALLET_NAME,
    )

    suspend fun walletPassphraseChange(
        currentPassword: String,
        newPassword: String,
        walletName: String = WALLET_NAME,
    )

    suspend fun getNewAddress(
        label: String,
        addressType: String = "bech32",
        walletName: String = WALLET_NAME,
    ): String

    suspend fun setLabel(
        address: String,
        label: String,
        walletName: String = WALLET_NAME,
    )

    suspend fun sendToAddress(
        address: String,
        amount: Double,
        walletName: String = WALLET_NAME,
    ): String

    suspend fun walletSummary(security: WalletSecurityState): WalletSummary
}
