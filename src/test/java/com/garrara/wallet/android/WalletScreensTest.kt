/*
 * Robolectric tests that drive the wallet activity end to end through the Host helpers. Each test
 * launches it, types into fields and clicks buttons found by their visible text, then waits on the
 * activity's uiState or screen text before asserting. Funds come from Host.mine and from RPC calls
 * made straight to the node, some of them to another wallet, so the app sees chain changes it did
 * not cause. The app object is made per test instance and handed back to Host.stopNode after each
 * test.
 */
package com.garrara.wallet.android

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.widget.ImageView
import com.garrara.wallet.core.EXPLORER_URL
import com.garrara.wallet.core.WalletErrorCode
import com.garrara.wallet.core.WalletScreenId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletScreensTest {
    private val app = Host.prepare()

    @After
    fun stopNode() = Host.stopNode(app)

    @Test
    fun createWalletRefusesAShortPasswordThenShowsThePrimaryAddress() {
        val activity = Host.launch().get()
        Host.waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        Host.type(activity, "Wallet password", "short")
        Host.click(activity, "Create Encrypted Wallet")
        // The five-character password must be refused with PasswordTooShort's message; the field
        // is then retyped and the same button clicked again.
        Host.waitUntil("the password error") { Host.shows(activity, WalletErrorCode.PasswordTooShort.message) }
        Host.type(activity, "Wallet password", Host.PASSWORD)
        Host.click(activity, "Create Encrypted Wallet")
        Host.waitUntil("the dashboard") { activity.uiState.walletSummaryLoaded }
        // Read only once walletSummaryLoaded holds; the dashboard must then show this address, a
        // zero balance written with eight decimals and the Main Wallet label.
        val address = activity.uiState.lastReceiveAddress
        assertTrue(address, address.startsWith("hobc1"))
        assertTrue(Host.shows(activity, address) && Host.shows(activity, "0.00000000 HOBC") && Host.shows(activity, "Main Wallet"))
    }

    @Test
    fun receiveWalletsAreCreatedCopiedShownRenamedAndOpened() {
        val activity = Host.launchWithWallet()
        Host.click(activity, "Recv")
        Host.type(activity, "Wallet label", "Savings")
        Host.click(activity, "Create Receive Wallet")
        Host.waitUntil("the new wallet") { activity.uiState.receiveWallets.any { it.label == "Savings" } }
        val savings = activity.uiState.selectedReceiveWallet!!
        assertEquals("Savings", savings.label)
        // Several rows carry the same buttons, so this index is passed with each per-row click and
        // type below to act on the Savings row only.
        val row = activity.uiState.receiveWallets.indexOfFirst { it.address == savings.address }

        Host.click(activity, "Copy Address", row)
        assertEquals(savings.address, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        Host.click(activity, "Show QR", row)
        // A lambda, so each call scans the current view tree again; the QR is found as an
        // ImageView whose content description is the address, which lets one check prove it shown
        // and then hidden.
        val qr = { Host.views(activity.window.decorView).any { it is ImageView && it.contentDescription == savings.address } }
        assertTrue(qr())
        Host.click(activity, "Hide QR")
        assertTrue(!qr())

        Host.type(activity, "New label", "Cold storage", row)
        Host.click(activity, "Save label", row)
        Host.waitUntil("the new label") { Host.shows(activity, "Cold storage") }
        Host.click(activity, "Explorer", row)
        // Robolectric records the started intent instead of opening a browser; its data must be
        // the explorer base with the address as the q query.
        assertEquals("$EXPLORER_URL?q=${savings.address}", shadowOf(activity).nextStartedActivity.dataString)
        Host.click(activity, "Txns", row)
        assertEquals(WalletScreenId.RECEIVE_WALLET_TRANSACTIONS, activity.screen)
        assertTrue(Host.shows(activity, "Cold storage") && Host.shows(activity, savings.address))
    }

    @Test
    fun aReceiveWalletsIncomingTransactionsArePaged() {
        val activity = Host.launchWithWallet()
        Host.mine(app, activity.uiState.lastReceiveAddress, 16)
        Host.waitUntil("the 16 rewards") { activity.uiState.transactions.size == 16 }
        Host.click(activity, "Recv")
        Host.click(activity, "Txns")
        // Sixteen rewards at fifteen rows a page give two pages, 15 rows on the first and 1 on the
        // second, while the deposit count covers all 16.
        assertEquals(15, Host.texts(activity).count { it.startsWith("TXID: ") })
        assertTrue(Host.shows(activity, "Page 1 of 2") && Host.shows(activity, "Deposits: 16"))
        Host.click(activity, "Next")
        assertEquals(1, Host.texts(activity).count { it.startsWith("TXID: ") })
    }

    @Test
    fun sendChecksTheSpendableBalanceAndThePasswordThenShowsTheTxid() {
        val activity = Host.launchWithWallet()
        Host.mine(app, activity.uiState.lastReceiveAddress)
        Host.waitUntil("the spendable reward") { activity.uiState.spendableHobc == 50.0 }
        Host.rpc(app, "createwallet", listOf("Other"))
        // The recipient belongs to a second node wallet, so the send goes to an address the app's
        // wallet does not own.
        val recipient = Host.rpc(app, "getnewaddress", listOf("from wallet"), wallet = "Other").toString()

        Host.click(activity, "Send")
        Host.type(activity, "Recipient address", recipient)
        // 60 is over the 50.0 spendable, so this attempt must be refused with the balance message.
        Host.type(activity, "Amount HOBC", "60")
        Host.type(activity, "Wallet password", Host.PASSWORD)
        Host.click(activity, "Send HOBC")
        Host.waitUntil("the balance error") { Host.shows(activity, "more than your spendable balance") }
        Host.type(activity, "Amount HOBC", "5")
        // With an allowed amount of 5, a wrong password now reaches the node, and the node's own
        // error text must be shown.
        Host.type(activity, "Wallet password", "wrong password 1")
        Host.click(activity, "Send HOBC")
        Host.waitUntil("the node's password error") { Host.shows(activity, "passphrase entered was incorrect") }
        Host.type(activity, "Wallet password", Host.PASSWORD)
        Host.click(activity, "Send HOBC")
        Host.waitUntil("the txid on screen") { activity.uiState.lastSendTxid.let { it.isNotEmpty() && Host.shows(activity, it) } }
        val txid = activity.uiState.lastSendTxid
        Host.waitUntil("the sent transaction") { activity.uiState.transactions.any { it.txid == txid && it.category == "send" && it.amount == -5.0 } }
    }

    @Test
    fun transactionsAreSearchedPagedAndDetailed() {
        val activity = Host.launchWithWallet()
        Host.mine(app, activity.uiState.lastReceiveAddress, 20)
        Host.waitUntil("the rewards") { activity.uiState.transactions.size == 20 }
        Host.click(activity, "Tx")
        assertTrue(Host.shows(activity, "Page 1 of 2"))
        val newest = activity.uiState.transactions.first()
        // The first 12 characters of the newest txid match only that transaction, so the results
        // fit on one page.
        Host.type(activity, "Search Transactions", newest.txid.take(12))
        Host.click(activity, "Search")
        assertTrue(Host.shows(activity, "Page 1 of 1"))
        Host.click(activity, activity.transactionLine(newest))
        assertEquals(WalletScreenId.TRANSACTION_DETAILS, activity.screen)
        // A fresh reward is shown as Confirmed yet of type immature.
        assertTrue(Host.shows(activity, "TXID: ${newest.txid}") && Host.shows(activity, "Status: Confirmed") && Host.shows(activity, "Type: immature"))
        Host.click(activity, "Explorer")
        assertEquals(newest.explorerUrl, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun eachNewDepositIsNotifiedOnce() {
        val activity = Host.launchWithWallet()
        Host.rpc(app, "createwallet", listOf("Other"))
        // The Other wallet is funded by mining to its own address, then sends 2.5 HOBC to the
        // app's receive address, which must raise exactly one deposit notification.
        Host.mine(app, Host.rpc(app, "getnewaddress", listOf(""), wallet = "Other").toString())
        Host.rpc(app, "sendtoaddress", listOf(activity.uiState.lastReceiveAddress, 2.5), wallet = "Other")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val deposits = { manager.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "HOBC deposit received" } }
        Host.waitUntil("the deposit notification") { deposits().isNotEmpty() }
        assertTrue(deposits().single().extras.getString(Notification.EXTRA_TEXT)!!.startsWith("2.50000000 HOBC"))
        // Clearing the posted notifications means any deposit notification found after the wait
        // was posted again.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The live refresh runs every 5 s; after a later one the deposit is still not posted again.
        val later = System.currentTimeMillis() + 7_000
        // 7 000 ms leaves room for at least one more refresh after the clear.
        Host.waitUntil("a later refresh") { System.currentTimeMillis() > later }
        assertTrue(deposits().isEmpty())
    }
}
