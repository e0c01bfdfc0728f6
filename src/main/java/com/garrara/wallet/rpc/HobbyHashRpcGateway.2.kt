package com.garrara.wallet.rpc

import com.garrara.wallet.core.BalanceResolver
import com.garrara.wallet.core.RpcPorts
import com.garrara.wallet.core.UnspentOutput
import com.garrara.wallet.core.WalletData
import com.garrara.wallet.core.WalletRpcGateway
import com.garrara.wallet.core.WalletSecurityState
import com.garrara.wallet.core.WalletSummary

import org.json.JSONArray
import org.json.JSONObject

class HobbyHashRpcGateway(
    private val rpcClient: RpcClient,
    private val endpoint: RpcEndpoint = RpcEndpoint(),
    private val remoteApi: RemoteChainApi? = null,
    private val ports: RpcPorts = RpcPorts(http = endpoint.port, host = endpoint.host),
) : WalletRpcGateway {
    override suspend fun isWalletLoaded(walletName: String): Boolean {
        // A response that is not an array counts as no wallet loaded.
        val wallets = (rpcClient.call("listwallets", session = endpoint) as? JSONArray) ?: return false
        return (0 until wallets.length()).any { wallets.optString(it) == walletName }
    }

    override suspend fun ensureWalletLoaded(walletName: String): Boolean {
        if (isWalletLoaded(walletName)) return true
        val walletDir = runCatching {
            // A failing listwalletdir call is swallowed and treated as an empty directory.
            rpcClient.call("listwalletdir", session = endpoint) as? JSONObject
        }.getOrNull()
        val names = buildList {
            val array = walletDir?.optJSONArray("wallets")
            if (array != null) {
                for (index in 0 until array.length()) {
                    val name = array.optJSONObject(index)?.optString("name").orEmpty()
                    // Entries without a usable name are skipped.
                    if (name.isNotBlank()) add(name)
                }
            }
        }
        // Only wallets listed in the wallet directory are loaded. If listwalletdir failed, the
        // list is empty and this returns false.
        if (names.none { it == walletName }) return false
        return runCatching {
            rpcClient.call("loadwallet", listOf(walletName), session = endpoint)
            true
        }.getOrElse {
            // If loadwallet fails with an error mentioning "already loaded", the wallet counts as
            // loaded. Every other failure returns false.
            it.message?.contains("already loaded", ignoreCase = true) == true
        }
    }

    override suspend fun createWallet(walletName: String) {
        // This is the same call as createWalletLegacy, plus a seventh positional argument set to
        // true.
        rpcClient.call(
            "createwallet",
            listOf(walletName, false, false, "", false, true, true),
            endpoint,
        )
    }

    override suspend fun createWalletLegacy(walletName: String) {
        rpcClient.call(
            "createwallet",
            listOf(walletName, false, false, "", false, true),
            endpoint,
        )
    }

    override suspend fun encryptWallet(passphrase: String, walletName: String) {
        walletCall("encryptwallet", listOf(passphrase), walletName)
    }

    override suspend fun getNewAddress(label: String, addressType: String, walletName: String): String =
        walletCall("getnewaddress", listOf(label, addressType), walletName).toString()

    override suspend fun setLabel(address: String, label: String, walletName: String) {
        walletCall("setlabel", listOf(address, label), walletName)
    }

    override suspend fun walletPassphrase(password: String, seconds: Int, walletName: String) {
        walletCall("walletpassphrase", listOf(password, seconds), walletName)
    }

    override suspend fun walletPassphraseChange(
        currentPassword: String,
        newPassword: String,
        walletName: String,
    ) {
        walletCall("walletpassphrasechange", listOf(currentPassword, newPassword), walletName)
    }

    override suspend fun sendToAddress(address: String, amount: Double, walletName: String): String =
        walletCall("sendtoaddress", listOf(address, amount), walletName).toString()

    override suspend fun walletSummary(security: WalletSecurityState): WalletSummary {
        val blockchain = toBlockchainInfo(rpcClient.call("getblockchaininfo", session = endpoint) as? JSONObject)
        val network = toNetworkInfo(rpcClient.call("getnetworkinfo", session = endpoint) as? JSONObject)
        // A peer response that is not an array yields an empty peer list.
        val peers = toPeerInfoList((rpcClient.call("getpeerinfo", session = endpoint) as? JSONArray) ?: JSONArray())
        // An unconfigured wallet is only checked, never loaded.
        val walletLoaded = if (!security.walletConfigured) {
            isWalletLoaded("HobbyHash")
        } else {
            // The second listwallets check reports a wallet that is loaded even when
            // ensureWalletLoaded returned false, for example after listwalletdir failed.
            ensureWalletLoaded("HobbyHash") || isWalletLoaded("HobbyHash")
        }
        // If any call in the full load fails, the light load is used instead. A getwalletinfo
        // failure there still propagates out of walletSummary.
        val walletData = if (walletLoaded) {
            // Repli sur le chargement léger si le chargement complet échoue.
            runCatching { loadWalletData() }.getOrElse { loadWalletDataLight() }
        } else {
            null
        }

        // A missing remoteApi or a failed remote fetch leaves remoteStatus null instead of failing
        // the summary.
        return WalletSummary(
            blockchain = blockchain,
            network = network,
            peers = peers,
            walletData = walletData,
            ports = ports,
            security = security,
            remoteStatus = runCatching { remoteApi?.fetchChainStatus() }.getOrNull(),
        )
    }

    private suspend fun loadWalletData(): WalletData {
        val transactions = toTransactions(
            (walletCall("listtransactions", listOf("*", 1000, 0, true), "HobbyHash") as? JSONArray).orEmptyArray()
        )
        val received = walletCall("listreceivedbyaddress", listOf(0, true, true, "", true), "HobbyHash")
        val receiveWallets = toReceiveWallets((received as? JSONArray).orEmptyArray(), transactions)
        val walletInfo = toWalletInfo(walletCall("getwalletinfo", emptyList(), "HobbyHash") as? JSONObject)
        val balances = toRpcBalances(walletCall("getbalances", emptyList(), "HobbyHash") as? JSONObject)
        val unspent = fetchWalletUnspent()
        val balance = BalanceResolver.resolve(transactions, balances, walletInfo, unspent)
        // receiveWallet is the first receive entry, or null when there are none.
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

    private suspend fun loadWalletDataLight(): WalletData {
        val walletInfo = toWalletInfo(walletCall("getwalletinfo", emptyList(), "HobbyHash") as? JSONObject)
        // A getbalances failure is tolerated here, and the resolver receives null balances.
        val balances = runCatching {
            toRpcBalances(walletCall("getbalances", emptyList(), "HobbyHash") as? JSONObject)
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

    private suspend fun fetchWalletUnspent(): List<UnspentOutput> {
        // Inclut le coinbase immature ; repli sans options si le nœud refuse l'appel.
        return try {
            // Only RpcException triggers the retry without options. Any other failure propagates,
            // and walletSummary then falls back to the light load.
            val opts = mapOf("include_immature_coinbase" to true)
            val raw = walletCall("listunspent", listOf(0, 9999999, emptyList<Any>(), true, opts), "HobbyHash")
            toUnspentOutputs((raw as? JSONArray).orEmptyArray())
        } catch (_: RpcException) {
            // Repli sans l'option include_immature_coinbase.
            val raw = walletCall("listunspent", listOf(0, 9999999, emptyList<Any>(), true), "HobbyHash")
            toUnspentOutputs((raw as? JSONArray).orEmptyArray())
        }
    }

    /**
     * Wallet-scoped calls target a copy of the endpoint carrying the wallet name. The shared
     * endpoint keeps no wallet.
     */
    private suspend fun walletCall(method: String, params: List<Any?>, walletName: String): Any? =
        rpcClient.call(method, params, endpoint.copy(wallet = walletName))
}
