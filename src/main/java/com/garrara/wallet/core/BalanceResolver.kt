package com.garrara.wallet.core

import kotlin.math.abs

/**
 * Builds the dashboard balance from whichever RPC answers are present. Each figure comes from the
 * first source that has it: getbalances' "mine", then getwalletinfo, then the unspent outputs.
 */
object BalanceResolver {
    fun resolve(
        walletTransactions: List<WalletTransaction>,
        balances: RpcBalances?,
        walletInfo: WalletInfo?,
        unspent: List<UnspentOutput>,
    ): WalletBalance {
        val mine = balances?.mine
        // Unspent outputs carry no coinbase flag, so they give no immature figure.
        val spendable = mine?.trusted ?: walletInfo?.balance
            ?: unspent.filter { it.confirmations > 0 }.sumOf { it.amount }
        val unconfirmed = mine?.untrustedPending ?: walletInfo?.unconfirmedBalance
            ?: unspent.filter { it.confirmations <= 0 }.sumOf { it.amount }
        val immature = mine?.immature ?: walletInfo?.immatureBalance ?: 0.0
        // Mining rewards are not deposits; only unconfirmed transfers count as pending.
        val pending = walletTransactions.filter { it.confirmations <= 0 && !it.generated }
        val deposits = pending.filter { it.amount > 0.0 }
        val withdrawals = pending.filter { it.amount < 0.0 }
        return WalletBalance(
            balance = walletInfo?.balance ?: spendable,
            spendableBalance = spendable,
            unconfirmedBalance = unconfirmed,
            immatureBalance = immature,
            coinbaseMaturity = COINBASE_MATURITY,
            pendingDeposits = deposits.size,
            pendingWithdrawals = withdrawals.size,
            pendingDepositAmount = deposits.sumOf { it.amount },
            pendingWithdrawalAmount = withdrawals.sumOf { abs(it.amount) },
        )
    }
}
