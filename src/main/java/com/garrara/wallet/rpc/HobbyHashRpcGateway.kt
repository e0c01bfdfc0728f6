/*
 * Implements the wallet gateway over JSON-RPC by forwarding each request to the RpcClient with a
 * fixed endpoint; wallet-scoped requests go through walletCall, which copies that endpoint with a
 * wallet name. walletSummary is the main read path. It fetches chain, network and peer info,
 * decides whether the WALLET_NAME wallet is loaded, and then gathers wallet data with a full load
 * that falls back to a light one. The private extension functions convert org.json results into
 * core models through opt* defaults, so missing keys become zeros, nulls or empty lists instead of
 * errors. The optional remote chain status is fetched last, and any failure there becomes null.
 */
package com.garrara.wallet.rpc

import com.garrara.wallet.core.BalanceResolver
import com.garrara.wallet.core.BlockchainInfo
import com.garrara.wallet.core.MineBalances
import com.garrara.wallet.core.NetworkInfo
import com.garrara.wallet.core.PeerInfo
import com.garrara.wallet.core.ReceiveWallet
import com.garrara.wallet.core.RpcBalances
import com.garrara.wallet.core.RpcPorts
import com.garrara.wallet.core.TRANSACTION_HISTORY_LIMIT
import com.garrara.wallet.core.UnspentOutput
import com.garrara.wallet.core.WALLET_NAME
import com.garrara.wallet.core.WalletData
import com.garrara.wallet.core.WalletInfo
import com.garrara.wallet.core.WalletRpcGateway
import com.garrara.wallet.core.WalletSecurityState
import com.garrara.wallet.core.WalletSummary
import com.garrara.wallet.core.WalletTransaction

import org.json.JSONArray
import org.json.JSONObject

/**
 * A result that is absent or not an array becomes an empty array, so the list converters below run
 * without a null check.
 */
private fun JSONArray?.orEmptyArray(): JSONArray = this ?: JSONArray()

/**
 * A result that was not an object yields BlockchainInfo() with its defaults; missing keys fall
 * back to 0, false or 0.0.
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
 * optString returns an empty string for a missing key, so ifBlank turns an absent or blank
 * subversion into null.
 */
private fun JSONObject?.toNetworkInfo(): NetworkInfo {
    if (this == null) return NetworkInfo()
    return NetworkInfo(
        connections = optInt("connections", 0),
        subversion = optString("subversion").ifBlank { null },
    )
}

/**
 * Skips entries that are not objects; a synced_blocks of 0 or absent is stored as null, and a
 * missing connection_type becomes "unknown".
 */
private fun JSONArray.toPeerInfoList(): List<PeerInfo> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        add(
            PeerInfo(
                address = item.optString("addr"),
                inbound = item.optBoolean("inbound", false),
                syncedBlocks = item.optInt("synced_blocks").takeIf { it != 0 },
                connectionType = item.optString("connection_type", "unknown"),
            ),
        )
    }
}

/**
 * Non-object entries are skipped; blank address, label and category become null, and time or
 * timereceived of 0 or less (including absent) become null.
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
                timestampSeconds = item.optLong("time").takeIf { it > 0L },
                timeReceivedSeconds = item.optLong("timereceived").takeIf { it > 0L },
                vout = item.optInt("vout", 0),
            ),
        )
    }
}

/**
 * Counts only incoming transactions (amount above zero) on the same address. Example: 1.5 at 0
 * confirmations, 2.0 at 3, and -0.5 give pending 1.5 and deposits 2.
 */
private fun JSONArray.toReceiveWallets(transactions: List<WalletTransaction>): List<ReceiveWallet> = buildList {
    // Builds one ReceiveWallet per object entry of listreceivedbyaddress, in the node's order.
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        // A missing address becomes an empty string, which never equals a transaction address
        // because blank ones were turned into null, so such an entry gets pending 0 and deposits
        // 0.
        val address = item.optString("address")
        // The whole transaction list is filtered once per receive entry, so the work grows with
        // entries times transactions.
        val addressTransactions = transactions.filter {
            it.address == address && it.amount > 0.0
        }
        // The label falls back to "Receive Wallet" when it is absent or blank. received is the
        // node's own amount, while pending counts only incoming transactions with zero or fewer
        // confirmations.
        add(
            ReceiveWallet(
                label = item.optString("label", "Receive Wallet").ifBlank { "Receive Wallet" },
                address = address,
                received = item.optDouble("amount", 0.0),
                pending = addressTransactions.filter { it.confirmations <= 0 }.sumOf { it.amount },
                deposits = addressTransactions.size,
            ),
        )
    }
}

/**
 * Returns null instead of a default when the result was not an object, so callers can tell the
 * info is absent; walletname falls back to WALLET_NAME.
 */
private fun JSONObject?.toWalletInfo(): WalletInfo? {
    if (this == null) return null
    return WalletInfo(
        balance = optDouble("balance", 0.0),
        immatureBalance = optDouble("immature_balance", 0.0),
        unconfirmedBalance = optDouble("unconfirmed_balance", 0.0),
        walletName = optString("walletname", WALLET_NAME),
    )
}

/**
 * Has three outcomes: null for a non-object result, RpcBalances() when there is no mine section,
 * and otherwise the mine amounts with 0.0 for missing keys.
 */
private fun JSONObject?.toRpcBalances(): RpcBalances? {
    if (this == null) return null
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
 * Keeps only amount and confirmations from each object entry of listunspent.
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

/**
 * ports is derived from the endpoint's port and host unless the caller passes its own; remoteApi
 * is used only by walletSummary.
 */
class HobbyHashRpcGateway(
    private val rpcClient: RpcClient,
    private val endpoint: RpcEndpoint = RpcEndpoint(),
    private val remoteApi: RemoteChainApi? = null,
    private val ports: RpcPorts = RpcPorts(rpc = endpoint.port, rpcHost = endpoint.host),
) : WalletRpcGateway {
    /**
     * A result that is not an array counts as not loaded, while an RPC failure propagates to the
     * caller.
     */
    override suspend fun isWalletLoaded(walletName: String): Boolean {
        val wallets = (rpcClient.call("listwallets", endpoint = endpoint) as? JSONArray) ?: return false
        return (0 until wallets.length()).any { wallets.optString(it) == walletName }
    }

    /**
     * Returns true when the wallet is already loaded. It returns false when listwalletdir fails or
     * does not list the name, and otherwise returns the outcome of loadwallet.
     */
    override suspend fun ensureWalletLoaded(walletName: String): Boolean {
        if (isWalletLoaded(walletName)) return true
        // Failures of listwalletdir are swallowed and treated as an empty directory, which makes
        // the name check below return false.
        val walletDir = runCatching {
            rpcClient.call("listwalletdir", endpoint = endpoint) as? JSONObject
        }.getOrNull()
        val names = buildList {
            val array = walletDir?.optJSONArray("wallets")
            if (array != null) {
                for (index in 0 until array.length()) {
                    val name = array.optJSONObject(index)?.optString("name").orEmpty()
                    if (name.isNotBlank()) add(name)
                }
            }
        }
        // Entries with a blank name were dropped above, so a blank walletName never matches.
        if (names.none { it == walletName }) return false
        // A loadwallet error whose message contains "already loaded" (in any case) still counts as
        // success; any other error gives false.
        return runCatching {
            rpcClient.call("loadwallet", listOf(walletName), endpoint = endpoint)
            true
        }.getOrElse {
            it.message?.contains("already loaded", ignoreCase = true) == true
        }
    }

    /**
     * Sent to the base endpoint rather than through walletCall. It differs from createWalletLegacy
     * only by a seventh positional argument, true, and reordering the list changes which option
     * each value sets.
     */
    override suspend fun createWallet(walletName: String) {
        rpcClient.call(
            "createwallet",
            listOf(walletName, false, false, "", false, true, true),
            endpoint,
        )
    }

    /**
     * Sends the six-argument form of createwallet to the base endpoint.
     */
    override suspend fun createWalletLegacy(walletName: String) {
        rpcClient.call(
            "createwallet",
            listOf(walletName, false, false, "", false, true),
            endpoint,
        )
    }

    /**
     * Scoped to walletName through walletCall, as are the calls up to walletSummary.
     */
    override suspend fun encryptWallet(passphrase: String, walletName: String) {
        walletCall("encryptwallet", listOf(passphrase), walletName)
    }

    /**
     * label and addressType are passed positionally in that order; the result is returned as text.
     */
    override suspend fun getNewAddress(label: String, addressType: String, walletName: String): String =
        walletCall("getnewaddress", listOf(label, addressType), walletName).toString()

    override suspend fun setLabel(address: String, label: String, walletName: String) {
        walletCall("setlabel", listOf(address, label), walletName)
    }

    /**
     * Passes the password and the seconds value positionally to walletpassphrase for walletName.
     */
    override suspend fun walletPassphrase(password: String, seconds: Int, walletName: String) {
        walletCall("walletpassphrase", listOf(password, seconds), walletName)
    }

    override suspend fun walletPassphraseChange(
        currentPassword: String,
        newPassword: String,
        walletName: String,
    ) {
        // The current password goes first and the new one second; swapping them changes the
        // meaning of the call.
        walletCall("walletpassphrasechange", listOf(currentPassword, newPassword), walletName)
    }

    /**
     * amount is sent as a JSON number taken from the Double, and the returned value is converted
     * to String.
     */
    override suspend fun sendToAddress(address: String, amount: Double, walletName: String): String =
        walletCall("sendtoaddress", listOf(address, amount), walletName).toString()

    /**
     * An RPC failure in any of these three calls ends the whole summary. A result of the wrong
     * JSON type instead yields defaults or an empty peer list.
     */
    override suspend fun walletSummary(security: WalletSecurityState): WalletSummary {
        val blockchain = (rpcClient.call("getblockchaininfo", endpoint = endpoint) as? JSONObject).toBlockchainInfo()
        val network = (rpcClient.call("getnetworkinfo", endpoint = endpoint) as? JSONObject).toNetworkInfo()
        val peers = ((rpcClient.call("getpeerinfo", endpoint = endpoint) as? JSONArray) ?: JSONArray()).toPeerInfoList()
        // Without a configured wallet, the code only checks whether it is loaded and never loads
        // it. With one, the trailing isWalletLoaded runs only when ensureWalletLoaded returned
        // false, as a last check.
        val walletLoaded = if (!security.walletConfigured) {
            isWalletLoaded(WALLET_NAME)
        } else {
            ensureWalletLoaded(WALLET_NAME) || isWalletLoaded(WALLET_NAME)
        }
        // If loadWalletData throws at any step, everything it fetched is discarded and the light
        // load starts again from getwalletinfo. An exception in the light load propagates out of
        // walletSummary.
        val walletData = if (walletLoaded) {
            // Repli sur le chargement léger si le chargement complet échoue.
            runCatching { loadWalletData() }.getOrElse { loadWalletDataLight() }
        } else {
            null
        }

        // runCatching turns any remote fetch failure into null, and a null remoteApi also gives
        // null, so this field never fails the summary.
        return WalletSummary(
            info = blockchain,
            network = network,
            peers = peers,
            wallet = walletData,
            ports = ports,
            security = security,
            remoteChain = runCatching { remoteApi?.fetchChainStatus() }.getOrNull(),
        )
    }

    /**
     * Transactions are fetched first because toReceiveWallets needs them to compute pending and
     * deposits. BalanceResolver.resolve then receives all four sources, and any failing call
     * aborts the load.
     */
    private suspend fun loadWalletData(): WalletData {
        val transactions = (
            (walletCall("listtransactions", listOf("*", TRANSACTION_HISTORY_LIMIT, 0, true), WALLET_NAME) as? JSONArray).orEmptyArray()
        ).toTransactions()
        // The listreceivedbyaddress arguments are positional; its result is joined with the parsed
        // transactions by address.
        val received = walletCall("listreceivedbyaddress", listOf(0, true, true, "", true), WALLET_NAME)
        val receiveWallets = (received as? JSONArray).orEmptyArray().toReceiveWallets(transactions)
        val walletInfo = (walletCall("getwalletinfo", emptyList(), WALLET_NAME) as? JSONObject).toWalletInfo()
        val balances = (walletCall("getbalances", emptyList(), WALLET_NAME) as? JSONObject).toRpcBalances()
        val unspent = fetchWalletUnspent()
        // unspent comes from listunspent with or without the immature coinbase option, depending
        // on which call succeeded.
        val balance = BalanceResolver.resolve(transactions, balances, walletInfo, unspent)
        // receiveWallet is the first receive entry, or null when the node listed none.
        return WalletData(
            balance = balance,
            walletInfo = walletInfo,
            balances = balances,
            unspentCount = unspent.size,
            receiveWallet = receiveWallets.firstOrNull(),
            receiveWallets = receiveWallets,
            transactions = transactions,
        )
    }

    /**
     * Only getwalletinfo is required: its failure propagates, while a getbalances failure leaves
     * balances null. Transactions, receive wallets and unspent outputs stay empty and unspentCount
     * is 0, so BalanceResolver works from balances and walletInfo alone.
     */
    private suspend fun loadWalletDataLight(): WalletData {
        val walletInfo = (walletCall("getwalletinfo", emptyList(), WALLET_NAME) as? JSONObject).toWalletInfo()
        val balances = runCatching {
            (walletCall("getbalances", emptyList(), WALLET_NAME) as? JSONObject).toRpcBalances()
        }.getOrNull()
        val balance = BalanceResolver.resolve(
            walletTransactions = emptyList(),
            balances = balances,
            walletInfo = walletInfo,
            unspent = emptyList(),
        )
        return WalletData(
            balance = balance,
            walletInfo = walletInfo,
            balances = balances,
            unspentCount = 0,
            receiveWallet = null,
            receiveWallets = emptyList(),
            transactions = emptyList(),
        )
    }

    /**
     * Only an RpcException triggers the retry; other exceptions propagate, and so does a failure
     * of the retry. Both calls share the same leading arguments and differ only in the options
     * map.
     */
    private suspend fun fetchWalletUnspent(): List<UnspentOutput> {
        // Inclut le coinbase immature ; repli sans options si le nœud refuse l'appel.
        return try {
            val opts = mapOf("include_immature_coinbase" to true)
            val raw = walletCall("listunspent", listOf(0, 9999999, emptyList<Any>(), true, opts), WALLET_NAME)
            (raw as? JSONArray).orEmptyArray().toUnspentOutputs()
        } catch (_: RpcException) {
            // Repli sans l'option include_immature_coinbase.
            val raw = walletCall("listunspent", listOf(0, 9999999, emptyList<Any>(), true), WALLET_NAME)
            (raw as? JSONArray).orEmptyArray().toUnspentOutputs()
        }
    }

    /**
     * copy leaves the shared endpoint unchanged, so each call can target a different wallet
     * without affecting the others.
     */
    private suspend fun walletCall(method: String, params: List<Any?>, walletName: String): Any? =
        rpcClient.call(method, params, endpoint.copy(walletName = walletName))
}
