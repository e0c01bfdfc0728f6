/*
 * Each screen is rebuilt from uiState. Form buttons read their fields on the click and run the
 * work inside launchAction, then clear sensitive fields and reload the summary. Navigation state
 * lives in uiState copies that the next render reads: the selected receive wallet, the selected
 * transaction, the search query, the open QR address and two page indexes. pager slices a
 * transaction list into pages for both the receive-wallet screen and the full transaction screen,
 * and qrImage draws an address as a QR bitmap.
 */
package com.garrara.wallet.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import com.garrara.wallet.core.EXPLORER_URL
import com.garrara.wallet.core.TRANSACTION_PAGE_SIZE
import com.garrara.wallet.core.WalletScreenId
import com.garrara.wallet.core.WalletTransaction
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// The wallet screens: HOME's create form, RECEIVE and a receive wallet's transactions, SEND,
// TRANSACTIONS and a transaction's details. Each action runs through the first commit's coroutine
// helpers off the main thread.

internal fun MainActivity.createWalletCard() {
    val card = card(tr("home.create_title", "Create your wallet"))
    card.addView(field("create.password", tr("settings.wallet_password", "Wallet password"), password = true))
    card.addView(button(tr("home.create_wallet", "Create Encrypted Wallet")) {
        val password = fieldText("create.password")
        launchAction {
            // createWalletCoroutine returns a pair: the security state and the creation result
            // with the new address.
            val (security, result) = createWalletCoroutine(password)
            uiState = uiState.copy(walletConfigured = security.walletConfigured, lastReceiveAddress = result.address)
            clearField("create.password")
            reloadSummary()
            // Any {address} placeholder in the translation is replaced by the new address; a
            // translation without it shows no address.
            note(tr("home.wallet_created", "Wallet created. Primary receive address: {address}").replace("{address}", result.address))
        }
    })
    card.addView(button(tr("home.restore", "Restore Existing Wallet Backup"), primary = false) { askRestore() })
}

internal fun MainActivity.receiveScreen() {
    val create = card(tr("receive.create_title", "Create Receive Wallet"))
    create.addView(field("receive.label", tr("receive.label", "Wallet label")))
    create.addView(button(tr("receive.create", "Create Receive Wallet")) {
        val label = fieldText("receive.label")
        launchAction {
            createReceiveWalletCoroutine(label)
            clearField("receive.label")
            reloadSummary()
        }
    })
    // A selected receive wallet, set by the Txns button, is repeated under the form.
    uiState.selectedReceiveWallet?.let { create.addView(text("${tr("receive.selected", "Selected")}: ${it.label} · ${it.address}", muted = true)) }

    val list = card(tr("receive.list", "Your Receive Wallets list"))
    if (uiState.receiveWallets.isEmpty()) list.addView(text(tr("receive.none", "No receive wallets yet."), muted = true))
    for (wallet in uiState.receiveWallets) {
        list.addView(text(wallet.label, bold = true))
        list.addView(text(wallet.address))
        list.addView(text("${tr("receive.received", "Received")}: ${hobc(wallet.received)} · ${tr("receive.pending", "Pending")}: ${hobc(wallet.pending)} · ${tr("receive.deposits", "Deposits")}: ${wallet.deposits}", muted = true))
        list.addView(copyButton(wallet.label, wallet.address))
        // showQrForAddress holds one address or "", so at most one QR is open: tapping Show on
        // another wallet moves it there, and tapping Hide clears it.
        val showing = uiState.showQrForAddress == wallet.address
        list.addView(button(if (showing) tr("receive.hide_qr_plain", "Hide QR") else tr("receive.show_qr", "Show QR"), primary = false) {
            uiState = uiState.copy(showQrForAddress = if (showing) "" else wallet.address)
            render()
        })
        if (showing) list.addView(qrImage(wallet.address))
        // Keying the field by address keeps each wallet's new label separate, e.g. "rename."
        // followed by the address.
        list.addView(field("rename.${wallet.address}", tr("receive.new_label", "New label")))
        list.addView(button(tr("receive.save_label", "Save label"), primary = false) {
            val label = fieldText("rename.${wallet.address}")
            launchAction {
                renameReceiveWalletCoroutine(wallet, label)
                clearField("rename.${wallet.address}")
                reloadSummary()
            }
        })
        list.addView(button(tr("receive.txns", "Txns"), primary = false) {
            // Paging restarts at the first page for each wallet opened.
            uiState = uiState.copy(selectedReceiveWallet = wallet, receiveTxPage = 0)
            open(WalletScreenId.RECEIVE_WALLET_TRANSACTIONS)
        })
        // The address is passed as the explorer's q query parameter.
        list.addView(button(tr("receive.explorer", "Explorer"), primary = false) { view("$EXPLORER_URL?q=${wallet.address}") })
    }
}

internal fun MainActivity.receiveWalletTransactionsScreen() {
    // With no selected wallet the screen draws nothing.
    val selected = uiState.selectedReceiveWallet ?: return
    // The list's latest figures for this address, when the refresh has them.
    val wallet = uiState.receiveWallets.firstOrNull { it.address == selected.address } ?: selected
    val summary = card(tr("receive.summary", "Receive wallet summary"))
    summary.addView(text(wallet.label, bold = true))
    summary.addView(text(wallet.address))
    summary.addView(text("${tr("receive.received", "Received")}: ${hobc(wallet.received)} · ${tr("receive.pending", "Pending")}: ${hobc(wallet.pending)} · ${tr("receive.deposits", "Deposits")}: ${wallet.deposits}", muted = true))
    // Only positive amounts to this address count as incoming; zero and negative amounts are left
    // out.
    val incoming = uiState.transactions.filter { it.address == wallet.address && it.amount > 0.0 }
    val rows = card(tr("receive.incoming", "Incoming transactions"))
    // The setPage lambda stores the new index in receiveTxPage, which pager reads back on the next
    // render.
    pager(rows, incoming, uiState.receiveTxPage, { uiState = uiState.copy(receiveTxPage = it) }) { tx ->
        rows.addView(text("TXID: ${tx.txid}"))
        rows.addView(text("${tr("tx.amount", "Amount")}: ${hobc(tx.amount)} · ${tr("tx.confs", "Confs")}: ${tx.confirmations}", muted = true))
    }
}

internal fun MainActivity.sendScreen() {
    val form = card(tr("send.title", "Send HOBC"))
    form.addView(text("${tr("home.spendable", "Spendable")}: ${hobc(uiState.spendableHobc)}", muted = true))
    form.addView(field("send.address", tr("send.address", "Recipient address")))
    form.addView(field("send.amount", tr("send.amount", "Amount HOBC"), number = true))
    form.addView(field("send.password", tr("settings.wallet_password", "Wallet password"), password = true))
    form.addView(field("send.code", tr("send.code", "Authenticator code"), number = true))
    form.addView(text(tr("send.unlock_note", "Password unlocks the wallet for 120 seconds."), muted = true))
    form.addView(button(tr("send.action", "Send HOBC")) {
        val address = fieldText("send.address")
        val amountText = fieldText("send.amount")
        val password = fieldText("send.password")
        // A blank code becomes null rather than an empty string.
        val code = fieldText("send.code").ifBlank { null }
        launchAction {
            // Input such as "0", "-2" or "abc" throws here, before anything is sent; " 1.5 " is
            // trimmed and accepted.
            val amount = amountText.trim().toDoubleOrNull()?.takeIf { it > 0.0 }
                ?: throw IllegalArgumentException(tr("send.amount_invalid", "Enter the amount of HOBC to send."))
            val result = confirmSendCoroutine(amount, address, password, code)
            uiState = uiState.copy(lastSendTxid = result.txid)
            // Password and code are cleared after a send, while the address and amount fields keep
            // their text.
            clearField("send.password")
            clearField("send.code")
            reloadSummary()
            note(result.message)
        }
    })
    val result = card(tr("send.txid_result", "TXID result"))
    result.addView(text(uiState.lastSendTxid.ifBlank { tr("send.none_yet", "No send yet.") }))
}

internal fun MainActivity.transactionsScreen() {
    val search = card(tr("tx.search_title", "Search Transactions"))
    search.addView(field("tx.search", tr("tx.search", "Search Transactions")))
    search.addView(button(tr("tx.search_action", "Search"), primary = false) {
        // The query is trimmed and the page reset to 0, so a narrower result list starts at its
        // first page.
        uiState = uiState.copy(txSearchQuery = fieldText("tx.search").trim(), txPage = 0)
        render()
    })
    if (uiState.txSearchQuery.isNotEmpty()) {
        search.addView(button(tr("button.clear", "Clear Search"), primary = false) {
            clearField("tx.search")
            uiState = uiState.copy(txSearchQuery = "", txPage = 0)
            render()
        })
    }
    val query = uiState.txSearchQuery
    val matches = uiState.transactions.filter { tx ->
        query.isEmpty() || listOfNotNull(tx.txid, tx.address, tx.label, tx.category).any { it.contains(query, ignoreCase = true) }
    }
    val rows = card(tr("tx.list", "Transactions"))
    pager(rows, matches, uiState.txPage, { uiState = uiState.copy(txPage = it) }) { tx ->
        rows.addView(button(transactionLine(tx), primary = false) {
            uiState = uiState.copy(selectedTransaction = tx)
            open(WalletScreenId.TRANSACTION_DETAILS)
        })
    }
}

internal fun MainActivity.transactionDetailsScreen() {
    val tx = uiState.selectedTransaction ?: return
    val details = card()
    listOf(
        tr("tx.type", "Type") to (tx.category ?: "—"),
        tr("tx.amount", "Amount") to hobc(tx.amount),
        tr("tx.status", "Status") to if (tx.confirmations <= 0) tr("tx.pending", "Pending") else tr("tx.confirmed", "Confirmed"),
        tr("tx.address", "Address") to (tx.address ?: "—"),
        "TXID" to tx.txid,
        tr("tx.confirmations", "Confirmations") to tx.confirmations.toString(),
    ).forEach { (name, value) -> details.addView(text("$name: $value")) }
    details.addView(button(tr("receive.explorer", "Explorer"), primary = false) { view(tx.explorerUrl) })
}

/** One TRANSACTION_PAGE_SIZE page of rows with previous and next, newest first as given. */
private fun MainActivity.pager(
    card: LinearLayout,
    items: List<WalletTransaction>,
    page: Int,
    setPage: (Int) -> Unit,
    row: (WalletTransaction) -> Unit,
) {
    // An empty list shows a message and no page controls.
    if (items.isEmpty()) {
        card.addView(text(tr("home.no_transactions", "No transactions yet."), muted = true))
        return
    }
    // Ceiling division: at a page size of 10, 25 items give (25 + 9) / 10 = 3 pages.
    val pages = (items.size + TRANSACTION_PAGE_SIZE - 1) / TRANSACTION_PAGE_SIZE
    // A stored page beyond the end is clamped, for example after a search shrinks the list: page 5
    // with 3 pages becomes 2. pages is at least 1 here, so the range is valid.
    val current = page.coerceIn(0, pages - 1)
    // Index 2 at 10 per page drops 20 items and takes the next 10 or fewer.
    items.drop(current * TRANSACTION_PAGE_SIZE).take(TRANSACTION_PAGE_SIZE).forEach(row)
    card.addView(text(tr("tx.page", "Page {page} of {pages}").replace("{page}", "${current + 1}").replace("{pages}", "$pages"), muted = true))
    // Previous and Next appear only when that page exists, and each sets the page, then calls
    // render().
    if (current > 0) card.addView(button(tr("tx.previous", "Previous"), primary = false) { setPage(current - 1); render() })
    if (current < pages - 1) card.addView(button(tr("tx.next", "Next"), primary = false) { setPage(current + 1); render() })
}

private fun MainActivity.qrImage(address: String): ImageView {
    // The address is encoded into a QR_SIZE by QR_SIZE bit matrix.
    val matrix = QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE)
    val bitmap = Bitmap.createBitmap(QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
    // Each set bit becomes a black pixel and each clear bit a white one, with one setPixel call
    // per pixel.
    for (x in 0 until QR_SIZE) for (y in 0 until QR_SIZE) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    return ImageView(this).apply {
        setImageBitmap(bitmap)
        contentDescription = address
        // The view is QR_SIZE dp square, so the QR_SIZE-pixel bitmap is scaled to the screen's
        // density.
        layoutParams = LinearLayout.LayoutParams(dp(QR_SIZE), dp(QR_SIZE)).apply { setMargins(0, dp(6), 0, 0) }
    }
}

/** "Copy Address": puts the address on the clipboard. */
internal fun MainActivity.copyButton(label: String, address: String) = button(tr("receive.copy", "Copy Address"), primary = false) {
    // The wallet label becomes the clip's label and the address its text.
    getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(label, address))
    showMessage(tr("receive.copied", "Address copied."))
}

internal fun MainActivity.view(url: String) {
    // The URL is opened with ACTION_VIEW by whatever app handles it.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Used both as the bitmap's pixel size and as the view's size in dp.
 */
private const val QR_SIZE = 200
