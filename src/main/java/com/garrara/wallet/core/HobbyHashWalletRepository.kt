/*
 * Implements wallet operations by combining node RPC calls, local storage of wallet state and TOTP
 * secrets, and a TOTP verifier. Sending and changing the password first require a configured
 * wallet, then a valid TOTP code whenever a secret is stored. A wallet counts as configured if
 * local state marks it created or the node reports it loaded, and securityStatus writes that flag
 * back locally. TOTP setup takes two steps: beginTotpSetup stores a pending secret, and enableTotp
 * makes it active only after a matching code.
 */
package com.garrara.wallet.core

import kotlin.coroutines.cancellation.CancellationException

class HobbyHashWalletRepository(
    private val rpc: WalletRpcGateway,
    private val storage: WalletLocalStorage,
    private val totp: TotpVerifier,
) : WalletRepository {

    override suspend fun summary(): WalletSummary {
        val security = securityStatus()
        return rpc.walletSummary(security)
    }

    override suspend fun createWallet(password: String): CreateWalletResult {
        ValidationRules.requireCreateWalletPassword(password)

        val loaded = rpc.isWalletLoaded(WALLET_NAME)
        // An already loaded wallet is recorded as configured before WalletExists is thrown, so
        // later checks treat it as created.
        if (loaded) {
            markWalletConfigured()
            throw exception(WalletErrorCode.WalletExists)
        }

        // Nodes without the newer create call fall back to the legacy one.
        try {
            rpc.createWallet(WALLET_NAME)
        } catch (_: UnsupportedOperationException) {
            rpc.createWalletLegacy(WALLET_NAME)
        }

        // The receive address is requested before encryptWallet, and the wallet is marked
        // configured with that address only after both calls return.
        val address = rpc.getNewAddress("Main Wallet", "bech32", WALLET_NAME)
        rpc.encryptWallet(password, WALLET_NAME)
        markWalletConfigured(primaryReceiveAddress = address)
        return CreateWalletResult(address = address)
    }

    override suspend fun createReceiveAddress(label: String): ReceiveAddressResult {
        requireWalletConfigured()
        val cleanedLabel = ValidationRules.cleanReceiveLabel(label)
        val address = rpc.getNewAddress(cleanedLabel, "bech32", WALLET_NAME)
        return ReceiveAddressResult(address = address, label = cleanedLabel)
    }

    override suspend fun renameReceiveAddress(address: String, label: String) {
        requireWalletConfigured()
        val cleanedAddress = address.trim()
        ValidationRules.requireRenameAddress(cleanedAddress)
        val cleanedLabel = ValidationRules.cleanReceiveLabel(label)
        rpc.setLabel(cleanedAddress, cleanedLabel, WALLET_NAME)
    }

    override suspend fun send(
        address: String,
        amount: Double,
        password: String,
        totpCode: String?,
    ): SendResult {
        requireWalletConfigured()
        // The TOTP check runs before walletPassphrase, so a missing or wrong code fails before the
        // wallet is unlocked.
        requireTotpVerified(totpCode)

        // Unlock the wallet for 120 seconds to sign the transaction.
        rpc.walletPassphrase(password, WALLET_UNLOCK_SECONDS, WALLET_NAME)
        val txid = rpc.sendToAddress(address.trim(), amount, WALLET_NAME)
        return SendResult(txid = txid)
    }

    override suspend fun changeWalletPassword(
        currentPassword: String,
        newPassword: String,
        totpCode: String?,
    ) {
        requireWalletConfigured()
        requireTotpVerified(totpCode)
        ValidationRules.requireCurrentPassword(currentPassword)
        // The current password is passed along so the new-password rule can compare the two
        // values.
        ValidationRules.requireNewPassword(currentPassword, newPassword)
        rpc.walletPassphraseChange(currentPassword, newPassword, WALLET_NAME)
    }

    override suspend fun beginTotpSetup(): String {
        val secret = totp.generateSecret()
        // Only the pending slot is written, and any active secret stays in force until enableTotp
        // succeeds.
        storage.setPendingTotpSecret(secret)
        return secret
    }

    override suspend fun enableTotp(code: String) {
        // An active secret is replaced only by disabling it with its own code first.
        if (storage.getTotpSecret() != null) throw exception(WalletErrorCode.AuthAlreadyEnabled)
        val pendingSecret = storage.getPendingTotpSecret()
            ?: throw exception(WalletErrorCode.AuthSetupFirst)
        if (!totp.verify(pendingSecret, code)) {
            throw exception(WalletErrorCode.AuthCodeInvalid)
        }
        // The secret is saved as active before the pending copy is cleared, so a failure between
        // the two calls leaves the pending copy in place.
        storage.setTotpSecret(pendingSecret)
        storage.clearPendingTotpSecret()
    }

    override suspend fun disableTotp(code: String) {
        // With no stored secret the check returns at once and clearTotp still runs.
        requireTotpVerified(code)
        storage.clearTotp()
    }

    override suspend fun securityStatus(): WalletSecurityState {
        // Storage or RPC failures never escape; they read as an empty state or as "not loaded". A
        // cancellation during the RPC check is passed on.
        val state = runCatching { storage.getWalletState() }
            .getOrElse { WalletState() }
        val rpcWalletLoaded = runCatching {
            if (state.walletCreated) {
                // If ensureWalletLoaded returns false, isWalletLoaded is asked as a second check.
                rpc.ensureWalletLoaded(WALLET_NAME) || rpc.isWalletLoaded(WALLET_NAME)
            } else {
                rpc.isWalletLoaded(WALLET_NAME)
            }
        }.getOrElse { if (it is CancellationException) throw it else false }
        // A wallet found on the node but unknown locally is recorded as created.
        if (rpcWalletLoaded && !state.walletCreated) {
            // A failed write is ignored here, and walletConfigured is still reported true through
            // rpcWalletLoaded.
            runCatching { storage.putWalletState(state.copy(walletCreated = true)) }
        }
        val hasTotp = runCatching { storage.getTotpSecret() != null }
            .getOrDefault(false)
        return WalletSecurityState(
            totpEnabled = hasTotp,
            walletConfigured = state.walletCreated || rpcWalletLoaded,
        )
    }

    override suspend fun markWalletConfigured(primaryReceiveAddress: String?) {
        // Storage errors propagate here, unlike in securityStatus. A null address keeps the stored
        // one, so the call from createWallet for an already loaded wallet leaves the primary
        // address unchanged.
        val current = storage.getWalletState()
        storage.putWalletState(
            current.copy(
                walletCreated = true,
                primaryReceiveAddress = primaryReceiveAddress ?: current.primaryReceiveAddress,
            ),
        )
    }

    private suspend fun requireWalletConfigured() {
        if (storage.getWalletState().walletCreated) return
        // The local flag is read first, so the RPC call is skipped once a wallet is recorded as
        // created.
        if (rpc.isWalletLoaded(WALLET_NAME)) return
        throw exception(WalletErrorCode.WalletRequired)
    }

    // Without a stored TOTP secret no code is required.
    private suspend fun requireTotpVerified(code: String?) {
        val secret = storage.getTotpSecret() ?: return
        // A null code becomes an empty string, which fails the format check and is rejected with
        // AuthCodeRequired.
        val normalizedCode = code.orEmpty().trim()
        if (!ValidationRules.isTotpCodeFormatValid(normalizedCode)) {
            throw exception(WalletErrorCode.AuthCodeRequired)
        }
        // A wrong code raises the same AuthCodeRequired error as a badly formatted one.
        if (!totp.verify(secret, normalizedCode)) {
            throw exception(WalletErrorCode.AuthCodeRequired)
        }
    }
}
