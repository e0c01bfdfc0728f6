/*
 * Checks the transaction sort order and the receive-label cleanup in ValidationRules.
 */
package com.garrara.wallet.core

import org.junit.Assert.assertEquals
import org.junit.Test

class WalletRulesTest {
    @Test
    fun newestFirstSortsByReceivedTimeThenFewestConfirmationsThenLaterPosition() {
        val transactions = listOf(
            WalletTransaction(txid = "old", timeReceivedSeconds = 100),
            WalletTransaction(txid = "stamped", timestampSeconds = 300),
            WalletTransaction(txid = "deep", timeReceivedSeconds = 200, confirmations = 9),
            WalletTransaction(txid = "shallow", timeReceivedSeconds = 200, confirmations = 1),
            WalletTransaction(txid = "undated-first"),
            WalletTransaction(txid = "undated-second"),
        )
        // stamped sorts by timestampSeconds 300 as it has no received time; the two at 200 put 1
        // confirmation before 9; undated ones go last, the later one first.
        assertEquals(
            listOf("stamped", "shallow", "deep", "old", "undated-second", "undated-first"),
            transactions.newestFirst().map { it.txid },
        )
    }

    @Test
    fun receiveLabelsAreTrimmedDefaultedAndCut() {
        assertEquals("Savings", ValidationRules.cleanReceiveLabel("  Savings "))
        assertEquals("Receive Wallet", ValidationRules.cleanReceiveLabel("   "))
        // A blank label becomes the default, and a 100-character one is cut to 80.
        assertEquals("x".repeat(80), ValidationRules.cleanReceiveLabel("x".repeat(100)))
    }
}
