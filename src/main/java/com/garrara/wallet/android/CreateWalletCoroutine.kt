/*
 * Creates a wallet with the password, then reads the repository's security status.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.CreateWalletResult
import com.garrara.wallet.core.WalletSecurityState

suspend fun MainActivity.createWalletCoroutine(password: String): Pair<WalletSecurityState, CreateWalletResult> {
    val result = app.walletRepository.createWallet(password)
    // Queried only after creation completes; the pair puts security first and the creation result
    // second.
    val security = app.walletRepository.securityStatus()
    return security to result
}
