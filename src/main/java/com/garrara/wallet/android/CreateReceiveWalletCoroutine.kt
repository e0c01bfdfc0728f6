/*
 * Creates a labelled receive address and makes it the selected receive wallet in the UI state.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.ReceiveWallet

suspend fun MainActivity.createReceiveWalletCoroutine(label: String) {
    val wallet = app.walletRepository.createReceiveAddress(label)
    // Uses the label and address the repository returned, not the argument.
    uiState = uiState.copy(selectedReceiveWallet = ReceiveWallet(label = wallet.label, address = wallet.address))
}
