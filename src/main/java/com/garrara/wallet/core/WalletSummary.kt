/*
 * Groups chain, network, peer, port and security status into one immutable value; wallet and
 * remoteChain may be null.
 */
package com.garrara.wallet.core

data class WalletSummary(
    val info: BlockchainInfo,
    val network: NetworkInfo,
    val peers: List<PeerInfo>,
    val wallet: WalletData?,
    val ports: RpcPorts,
    val security: WalletSecurityState,
    val remoteChain: RemoteChainStatus?
)
