package com.garrara.wallet.android

private suspend fun MainActivity.createReceiveWalletCoroutine(label: String) {
    val wallet = app.walletRepository.createReceiveAddress(label)
    // Select the new address using the label the repository returned.
    uiState = uiState.copy(selectedReceiveAddress = wallet.address, selectedReceiveLabel = wallet.label)
}
