package com.garrara.wallet.core

/**
 * Declares the wallet operations the app calls: creating and configuring the wallet, reading its
 * summary, managing receive addresses, sending with a password and an optional TOTP code, and
 * changing the password or TOTP settings. Every method suspends, so callers must run inside a
 * coroutine.
 */
interface WalletRepository {
    suspend fun createWallet(password: String): CreateWalletResult
    suspend fun markWalletConfigured(primaryReceiveAddress: String? = null)
    suspend fun summary(): WalletSummary
    suspend fun createReceiveAddress(label: String): ReceiveAddressResult
    suspend fun renameReceiveAddress(address: String, label: String)
    suspend fun send(
        address: String,
        amount: Double,
        password: String,
        totpCode: String?,
    ): SendResult

    suspend fun changeWalletPassword(
        currentPassword: String,
        newPassword: String,
        totpCode: String?,
    )

    suspend fun securityStatus(): WalletSecurityState
    suspend fun beginTotpSetup(): String
    suspend fun enableTotp(code: String)
    suspend fun disableTotp(code: String)
}
