package com.garrara.wallet.core

/**
 * Defaults point at a node on loopback, with listening turned off.
 */
data class RpcPorts(
    val p2p: Int = 18761,
    val rpc: Int = 18762,
    val rpcHost: String = "127.0.0.1",
    val publicP2P: String = "node.example:18761",
    val listenEnabled: Boolean = false,
    val adoptedExistingNode: Boolean = false,
    val explorerUrl: String = "https://node.example/explorer/"
)
