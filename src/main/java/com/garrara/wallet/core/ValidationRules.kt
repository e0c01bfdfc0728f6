/*
 * Checks input for the wallet's forms. The is-methods return a Boolean, while the require-methods
 * throw the exception built from a WalletErrorCode when a check fails and return normally
 * otherwise. Receive labels are trimmed, defaulted and capped rather than rejected.
 */
package com.garrara.wallet.core

import kotlin.text.Regex

object ValidationRules {
    const val MIN_WALLET_PASSWORD_LENGTH = 10
    const val RECEIVE_LABEL_MAX_LENGTH = 80

    private val sixDigitTotp = Regex("^\\d{6}$")

    fun cleanReceiveLabel(label: String): String {
        val trimmed = label.trim()
        // Blank input becomes the default label, and the cap applies after trimming, so a
        // 100-character label keeps its first 80 characters.
        return (if (trimmed.isEmpty()) "Receive Wallet" else trimmed).take(RECEIVE_LABEL_MAX_LENGTH)
    }

    fun isWalletPasswordValid(password: String): Boolean {
        return password.length >= MIN_WALLET_PASSWORD_LENGTH
    }

    fun isTotpCodeFormatValid(code: String): Boolean {
        // Trimming first lets " 123456 " pass, while the anchored pattern rejects five or seven
        // digits.
        return sixDigitTotp.matches(code.trim())
    }

    fun requireCreateWalletPassword(password: String) {
        if (!isWalletPasswordValid(password)) {
            throw exception(WalletErrorCode.PasswordTooShort)
        }
    }

    fun requireCurrentPassword(password: String) {
        // Only an empty value fails here, because no length rule applies to the current password.
        if (password.isEmpty()) {
            throw exception(WalletErrorCode.CurrentPasswordRequired)
        }
    }

    fun requireNewPassword(currentPassword: String, newPassword: String) {
        if (!isWalletPasswordValid(newPassword)) {
            throw exception(WalletErrorCode.NewPasswordTooShort)
        }
        // Length is checked first, so a short new password reports too-short even when it equals
        // the current one.
        if (currentPassword == newPassword) {
            throw exception(WalletErrorCode.NewPasswordSame)
        }
    }

    fun requireRenameAddress(address: String) {
        if (address.trim().isEmpty()) {
            throw exception(WalletErrorCode.RenameMissingAddress)
        }
    }

    fun requireTotpFormat(code: String) {
        if (!isTotpCodeFormatValid(code)) {
            throw exception(WalletErrorCode.AuthCodeRequired)
        }
    }
}
