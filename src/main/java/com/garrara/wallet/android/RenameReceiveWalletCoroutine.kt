/*
 * Renames the receive address found by the wallet's address, leaving UI state unchanged.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.ReceiveWallet

suspend fun MainActivity.renameReceiveWalletCoroutine(wallet: ReceiveWallet, label: String) {
    app.walletRepository.renameReceiveAddress(wallet.address, label)
}
