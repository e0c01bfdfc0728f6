package com.garrara.wallet.android

private suspend fun MainActivity.enableTotpCoroutine(code: String) {
    app.walletRepository.enableTotp(code)
    // The flag changes only after enableTotp returns; if it throws, it stays.
    uiState = uiState.copy(totpEnabled = true)
}
