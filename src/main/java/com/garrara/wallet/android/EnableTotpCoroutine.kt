/*
 * Enables authenticator codes with the given code; UI state changes only after the call returns.
 */
package com.garrara.wallet.android

suspend fun MainActivity.enableTotpCoroutine(code: String) {
    app.walletRepository.enableTotp(code)
    uiState = uiState.copy(authenticatorEnabled = true)
}
