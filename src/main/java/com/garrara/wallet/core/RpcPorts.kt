/*
 * Bundles the node's network settings as one immutable value; every field has a default, so
 * RpcPorts() needs no arguments.
 */
package com.garrara.wallet.core

data class RpcPorts(
    val p2p: Int = P2P_PORT,
    val rpc: Int = DEFAULT_RPC_PORT,
    val rpcHost: String = RPC_HOST,
    val publicP2P: String = "node.example:18761",
    val listenEnabled: Boolean = false,
    val adoptedExistingNode: Boolean = false,
    val explorerUrl: String = "https://node.example/explorer/"
)
