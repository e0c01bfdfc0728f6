/*
 * Tests HobbyHashRpcGateway against ScriptedRpc, a node whose answers are given per method as
 * lambdas, so a failure can be injected at any single call. The tests check when
 * ensureWalletLoaded reports a loaded wallet and how walletSummary still builds a result when most
 * wallet calls fail.
 */
package com.garrara.wallet.rpc

import com.garrara.wallet.core.WalletSecurityState
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A node that answers each method from a table; a missing method fails as the node would. */
class ScriptedRpc(private val answers: Map<String, (List<Any?>) -> Any?>) : RpcClient {
    /**
     * Each method is recorded before its answer is looked up, so methods that failed appear too,
     * and a test can prove a call was never tried.
     */
    val calls = mutableListOf<String>()

    /**
     * endpoint and readTimeoutMs are ignored; only the method name picks the answer.
     */
    override suspend fun call(method: String, params: List<Any?>, endpoint: RpcEndpoint, readTimeoutMs: Int?): Any? {
        calls += method
        val answer = answers[method] ?: throw RpcException("Method not found")
        return answer(params)
    }
}

class HobbyHashRpcGatewayTest {
    private val noWallets: (List<Any?>) -> Any? = { JSONArray() }
    private val walletDir: (List<Any?>) -> Any? = { JSONObject("""{"wallets":[{"name":""},{"name":"HobbyHash"}]}""") }

    @Test
    fun listWalletDirFailureMeansNothingToLoad() = runBlocking {
        // If the wallet directory cannot be listed, ensureWalletLoaded gives false without trying
        // loadwallet.
        val rpc = ScriptedRpc(mapOf("listwallets" to noWallets, "listwalletdir" to { throw RpcException("boom") }))
        assertFalse(HobbyHashRpcGateway(rpc).ensureWalletLoaded("HobbyHash"))
        assertFalse("loadwallet" in rpc.calls)
    }

    @Test
    fun alreadyLoadedCountsAsLoadedAndOtherLoadErrorsDoNot() = runBlocking {
        // The already loaded error counts as success; any other loadwallet error gives false.
        val already = ScriptedRpc(mapOf("listwallets" to noWallets, "listwalletdir" to walletDir, "loadwallet" to { throw RpcException("Wallet \"HobbyHash\" is already loaded.") }))
        assertTrue(HobbyHashRpcGateway(already).ensureWalletLoaded("HobbyHash"))
        val broken = ScriptedRpc(mapOf("listwallets" to noWallets, "listwalletdir" to walletDir, "loadwallet" to { throw RpcException("Wallet corrupt") }))
        assertFalse(HobbyHashRpcGateway(broken).ensureWalletLoaded("HobbyHash"))
    }

    @Test
    fun aFailedFullLoadFallsBackToTheLightLoad() = runBlocking {
        // Only the chain, network, peer, listwallets and getwalletinfo calls answer, so every
        // other wallet call fails and the summary is built from what remains.
        val rpc = ScriptedRpc(
            mapOf(
                "getblockchaininfo" to { JSONObject("""{"blocks":7,"headers":9,"initialblockdownload":true}""") },
                "getnetworkinfo" to { JSONObject("""{"connections":1,"subversion":""}""") },
                "getpeerinfo" to { JSONArray("""[{"addr":"seed.example:18761","synced_blocks":0}, 5]""") },
                "listwallets" to { JSONArray(listOf("HobbyHash")) },
                "getwalletinfo" to { JSONObject("""{"balance":2.5,"unconfirmed_balance":0.5,"immature_balance":50}""") },
            ),
        )
        val summary = HobbyHashRpcGateway(rpc).walletSummary(WalletSecurityState())
        assertEquals(7, summary.info.blocks)
        // An empty subversion reads as null, the non-object peer entry 5 is dropped, and
        // synced_blocks 0 reads as null.
        assertEquals(null, summary.network.subversion)
        assertEquals(listOf("seed.example:18761"), summary.peers.map { it.address })
        assertEquals(null, summary.peers.single().syncedBlocks)
        val wallet = summary.wallet!!
        // Balances come from getwalletinfo: balance 2.5 is spendable and immature_balance 50 is
        // immature.
        assertEquals(2.5, wallet.balance.spendableBalance, 0.0)
        assertEquals(50.0, wallet.balance.immatureBalance, 0.0)
        assertEquals(null, wallet.balances)
        assertTrue(wallet.transactions.isEmpty())
        assertEquals(null, summary.remoteChain)
    }
}
