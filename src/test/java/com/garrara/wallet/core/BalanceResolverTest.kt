/*
 * Checks how BalanceResolver takes each balance figure from RpcBalances' mine figures, then
 * WalletInfo, then unspent outputs, and how it counts pending transfers from unconfirmed
 * transactions.
 */
package com.garrara.wallet.core

import org.junit.Assert.assertEquals
import org.junit.Test

class BalanceResolverTest {
    /**
     * With no other source, the 2.0 output with 3 counts as spendable and the 0.5 output with 0 as
     * unconfirmed.
     */
    private val unspent = listOf(UnspentOutput(2.0, 3), UnspentOutput(0.5, 0))

    @Test
    fun eachFigureComesFromTheFirstSourceThatHasIt() {
        val fromMine = BalanceResolver.resolve(
            emptyList(), RpcBalances(MineBalances(1.0, 0.25, 50.0)), WalletInfo(9.0, 8.0, 7.0), unspent,
        )
        // The total is 9.0 from WalletInfo even though the other three figures came from
        // MineBalances.
        assertEquals(listOf(1.0, 0.25, 50.0, 9.0), listOf(fromMine.spendableBalance, fromMine.unconfirmedBalance, fromMine.immatureBalance, fromMine.balance))

        val fromInfo = BalanceResolver.resolve(emptyList(), RpcBalances(), WalletInfo(3.0, 4.0, 0.5), unspent)
        // WalletInfo's second value feeds immature and its third unconfirmed: 4.0 and 0.5 here.
        assertEquals(listOf(3.0, 0.5, 4.0, 3.0), listOf(fromInfo.spendableBalance, fromInfo.unconfirmedBalance, fromInfo.immatureBalance, fromInfo.balance))

        val fromUnspent = BalanceResolver.resolve(emptyList(), null, null, unspent)
        assertEquals(listOf(2.0, 0.5, 0.0, 2.0), listOf(fromUnspent.spendableBalance, fromUnspent.unconfirmedBalance, fromUnspent.immatureBalance, fromUnspent.balance))
        assertEquals(COINBASE_MATURITY, fromUnspent.coinbaseMaturity)
    }

    @Test
    fun pendingCountsOnlyUnconfirmedTransfers() {
        val transactions = listOf(
            WalletTransaction(txid = "a", amount = 1.5, confirmations = 0),
            WalletTransaction(txid = "b", amount = 2.0, confirmations = 0),
            WalletTransaction(txid = "c", amount = -0.75, confirmations = 0),
            WalletTransaction(txid = "d", amount = 50.0, confirmations = 0, generated = true),
            WalletTransaction(txid = "e", amount = 4.0, confirmations = 2),
        )
        // Only a and b count as deposits (1.5 + 2.0 = 3.5) and c as a withdrawal of 0.75; d is
        // generated and e has confirmations, so both are left out.
        val balance = BalanceResolver.resolve(transactions, null, null, emptyList())
        assertEquals(2, balance.pendingDeposits)
        assertEquals(3.5, balance.pendingDepositAmount, 0.0)
        assertEquals(1, balance.pendingWithdrawals)
        assertEquals(0.75, balance.pendingWithdrawalAmount, 0.0)
    }
}
