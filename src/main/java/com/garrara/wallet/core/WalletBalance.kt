/*
 * Immutable snapshot of wallet amounts and pending-transfer counts; every numeric field defaults
 * to zero except coinbaseMaturity.
 */
package com.garrara.wallet.core

data class WalletBalance(
    val balance: Double = 0.0,
    val spendableBalance: Double = 0.0,
    val unconfirmedBalance: Double = 0.0,
    val immatureBalance: Double = 0.0,
    val coinbaseMaturity: Int = COINBASE_MATURITY,
    val pendingDeposits: Int = 0,
    val pendingWithdrawals: Int = 0,
    val pendingDepositAmount: Double = 0.0,
    val pendingWithdrawalAmount: Double = 0.0,
) {
    /**
     * Excludes balance: for example, 1.5 + 0.25 + 0.25 gives 2.0. It is declared in the body, so
     * equals and copy arguments ignore it.
     */
    val totalBalance: Double = spendableBalance + unconfirmedBalance + immatureBalance
}
