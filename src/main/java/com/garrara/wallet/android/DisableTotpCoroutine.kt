/*
 * Disables authenticator codes, updating UI state only after the repository call returns.
 */
package com.garrara.wallet.android

suspend fun MainActivity.disableTotpCoroutine(code: String) {
    app.walletRepository.disableTotp(code)
    uiState = uiState.copy(authenticatorEnabled = false)
}
