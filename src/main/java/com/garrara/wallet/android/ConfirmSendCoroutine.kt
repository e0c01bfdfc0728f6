/*
 * Sends an amount to an address and returns the repository's send result.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.SendResult

suspend fun MainActivity.confirmSendCoroutine(
    amount: Double,
    address: String,
    password: String,
    code: String?
): SendResult {
    // The send runs only after this balance check returns.
    validateSpendableBalance(amount)
    return app.walletRepository.send(address, amount, password, code)
}
