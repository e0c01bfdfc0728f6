/*
 * Suspending storage contract for settings, wallet state and authenticator secrets; a pending TOTP
 * secret is kept apart from the active one.
 */
package com.garrara.wallet.core

interface WalletLocalStorage {
    suspend fun getSettings(): WalletSettings
    suspend fun putSettings(settings: WalletSettings)
    suspend fun getWalletState(): WalletState
    suspend fun putWalletState(state: WalletState)
    suspend fun getSecurityState(): WalletSecurityState
    suspend fun setTotpSecret(secret: String)
    suspend fun clearTotp()
    suspend fun setPendingTotpSecret(secret: String)
    suspend fun getPendingTotpSecret(): String?
    suspend fun clearPendingTotpSecret()
    /**
     * Nullable, unlike the other getters, as is getPendingTotpSecret.
     */
    suspend fun getTotpSecret(): String?
}
