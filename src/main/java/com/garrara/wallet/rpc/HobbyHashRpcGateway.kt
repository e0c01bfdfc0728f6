package com.garrara.wallet.rpc

import com.garrara.wallet.core.BlockchainInfo
import com.garrara.wallet.core.MineBalances
import com.garrara.wallet.core.NetworkInfo
import com.garrara.wallet.core.PeerInfo
import com.garrara.wallet.core.ReceiveWallet
import com.garrara.wallet.core.RpcBalances
import com.garrara.wallet.core.UnspentOutput
import com.garrara.wallet.core.WalletInfo
import com.garrara.wallet.core.WalletTransaction

import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray?.orEmptyArray(): JSONArray = this ?: JSONArray()

/**
 * A null object yields an all-default instance, never null.
 */
private fun JSONObject?.toBlockchainInfo(): BlockchainInfo {
    if (this == null) return BlockchainInfo()
    return BlockchainInfo(
        blocks = optInt("blocks", 0),
        headers = optInt("headers", 0),
        initialBlockDownload = optBoolean("initialblockdownload", false),
        verificationProgress = optDouble("verificationprogress", 0.0),
    )
}

/**
 * Same null rule as toBlockchainInfo; a blank subversion becomes null.
 */
private fun JSONObject?.toNetworkInfo(): NetworkInfo {
    if (this == null) return NetworkInfo()
    return NetworkInfo(
        connections = optInt("connections", 0),
        subversion = optString("subversion").ifBlank { null },
    )
}

/**
 * Non-object entries are skipped; a missing or zero synced_blocks becomes null.
 */
private fun JSONArray.toPeerInfoList(): List<PeerInfo> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        add(
            PeerInfo(
                addr = item.optString("addr"),
                inbound = item.optBoolean("inbound", false),
                syncedBlocks = item.optInt("synced_blocks").takeIf { it != 0 },
                connectionType = item.optString("connection_type", "unknown"),
            ),
        )
    }
}

/**
 * optString gives "" for missing keys, so ifBlank turns absent text into null; time values of zero
 * or less also become null.
 */
private fun JSONArray.toTransactions(): List<WalletTransaction> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        add(
            WalletTransaction(
                txid = item.optString("txid"),
                amount = item.optDouble("amount", 0.0),
                confirmations = item.optInt("confirmations", 0),
                address = item.optString("address").ifBlank { null },
                label = item.optString("label").ifBlank { null },
                category = item.optString("category").ifBlank { null },
                generated = item.optBoolean("generated", false),
                time = item.optLong("time").takeIf { it > 0L },
                timeReceived = item.optLong("timereceived").takeIf { it > 0L },
                vout = item.optInt("vout", 0),
            ),
        )
    }
}

/**
 * Counts only incoming transactions (amount above zero) on the same address. Example: 1.5 at 0
 * confirmations, 2.0 at 3, and -0.5 give pendingAmount 1.5 and transactionCount 2.
 */
private fun JSONArray.toReceiveWallets(transactions: List<WalletTransaction>): List<ReceiveWallet> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        val address = item.optString("address")
        val addressTransactions = transactions.filter {
            it.address == address && it.amount > 0.0
        }
        add(
            ReceiveWallet(
                label = item.optString("label", "Receive Wallet").ifBlank { "Receive Wallet" },
                address = address,
                qrAmount = item.optDouble("amount", 0.0),
                pendingAmount = addressTransactions.filter { it.confirmations <= 0 }.sumOf { it.amount },
                transactionCount = addressTransactions.size,
            ),
        )
    }
}

/**
 * Unlike the other object mappers, a null object yields null here.
 */
private fun JSONObject?.toWalletInfo(): WalletInfo? {
    if (this == null) return null
    return WalletInfo(
        balance = optDouble("balance", 0.0),
        immatureBalance = optDouble("immature_balance", 0.0),
        unconfirmedBalance = optDouble("unconfirmed_balance", 0.0),
        walletName = optString("walletname", "HobbyHash"),
    )
}

private fun JSONObject?.toRpcBalances(): RpcBalances? {
    if (this == null) return null
    // A present object without "mine" gives a default RpcBalances, not null.
    val mine = optJSONObject("mine") ?: return RpcBalances()
    return RpcBalances(
        mine = MineBalances(
            trusted = mine.optDouble("trusted", 0.0),
            untrustedPending = mine.optDouble("untrusted_pending", 0.0),
            immature = mine.optDouble("immature", 0.0),
        ),
    )
}

/**
 * Non-object entries are dropped, so the list may be shorter than the array.
 */
private fun JSONArray.toUnspentOutputs(): List<UnspentOutput> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        add(
            UnspentOutput(
                amount = item.optDouble("amount", 0.0),
                confirmations = item.optInt("confirmations", 0),
            ),
        )
    }
}
