/*
 * Persists wallet state, locale and TOTP secrets as individual string entries in a SecureSettings
 * store. Each getter rebuilds its value from separate keys and supplies defaults when an entry is
 * missing. Each setter writes the keys back and removes those whose optional values are null.
 * Security state is never stored; it is derived from the TOTP secret and the wallet-created flag.
 */
package com.garrara.wallet.securestorage

import com.garrara.wallet.core.WalletLocalStorage
import com.garrara.wallet.core.WalletSecurityState
import com.garrara.wallet.core.WalletSettings
import com.garrara.wallet.core.WalletState

class SecureWalletLocalStorage(
    private val settings: SecureSettings,
) : WalletLocalStorage {

    /**
     * Strict parsing means only the exact text "true" counts as created; a missing entry, or other
     * text such as "TRUE", gives false. Deposit keys are split per line with blank lines dropped,
     * so an absent key yields an empty list.
     */
    override suspend fun getWalletState(): WalletState =
        WalletState(
            walletCreated = settings.getString(KEY_WALLET_CREATED)?.toBooleanStrictOrNull() ?: false,
            primaryReceiveAddress = settings.getString(KEY_PRIMARY_RECEIVE_ADDRESS),
            seenDepositKeys = settings.getString(KEY_SEEN_DEPOSIT_KEYS).orEmpty()
                .lines()
                .filter { it.isNotBlank() },
            lastUpdateInstallerVersion = settings.getString(KEY_LAST_UPDATE_INSTALLER_VERSION),
        )

    override suspend fun putWalletState(state: WalletState) {
        settings.putString(KEY_WALLET_CREATED, state.walletCreated.toString())
        putOrRemove(KEY_PRIMARY_RECEIVE_ADDRESS, state.primaryReceiveAddress)
        // Newline joining mirrors the lines() split on read, so a key must not contain a line
        // break if it is to round-trip as one entry.
        settings.putString(KEY_SEEN_DEPOSIT_KEYS, state.seenDepositKeys.joinToString("\n"))
        putOrRemove(KEY_LAST_UPDATE_INSTALLER_VERSION, state.lastUpdateInstallerVersion)
    }

    override suspend fun getSettings(): WalletSettings =
        WalletSettings(
            locale = settings.getString(KEY_LOCALE) ?: "en",
        )

    override suspend fun putSettings(settings: WalletSettings) {
        this.settings.putString(KEY_LOCALE, settings.locale)
    }

    /**
     * A pending secret alone does not enable TOTP; only the confirmed secret is checked.
     */
    override suspend fun getSecurityState(): WalletSecurityState =
        WalletSecurityState(
            totpEnabled = getTotpSecret() != null,
            walletConfigured = getWalletState().walletCreated,
        )

    override suspend fun setTotpSecret(secret: String) {
        settings.putString(KEY_TOTP_SECRET, secret)
    }

    override suspend fun getTotpSecret(): String? = settings.getString(KEY_TOTP_SECRET)

    override suspend fun setPendingTotpSecret(secret: String) {
        settings.putString(KEY_PENDING_TOTP_SECRET, secret)
    }

    override suspend fun getPendingTotpSecret(): String? = settings.getString(KEY_PENDING_TOTP_SECRET)

    override suspend fun clearPendingTotpSecret() {
        settings.remove(KEY_PENDING_TOTP_SECRET)
    }

    /**
     * Removes both secrets so no unconfirmed setup survives disabling.
     */
    override suspend fun clearTotp() {
        settings.remove(KEY_TOTP_SECRET)
        settings.remove(KEY_PENDING_TOTP_SECRET)
    }

    private suspend fun putOrRemove(key: String, value: String?) {
        if (value == null) {
            settings.remove(key)
        } else {
            settings.putString(key, value)
        }
    }

    companion object {
        private const val KEY_WALLET_CREATED = "walletCreated"
        private const val KEY_PRIMARY_RECEIVE_ADDRESS = "primaryReceiveAddress"
        private const val KEY_SEEN_DEPOSIT_KEYS = "seenDepositKeys"
        private const val KEY_LAST_UPDATE_INSTALLER_VERSION = "lastUpdateInstallerVersion"
        private const val KEY_LOCALE = "locale"
        private const val KEY_TOTP_SECRET = "security.totpSecret"
        private const val KEY_PENDING_TOTP_SECRET = "pendingTotpSecret"
    }
}
