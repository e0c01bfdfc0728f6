package com.garrara.wallet.node

import com.garrara.wallet.core.DEFAULT_RPC_PORT
import com.garrara.wallet.core.P2P_PORT
import com.garrara.wallet.core.RPC_HOST

/**
 * Node configuration. Defaults: a 64 MiB DB cache, one script-verification
 * thread, no transaction index and pruning at 2200 MiB.
 */
data class NodeConfig(
    val rpcHost: String = RPC_HOST,
    val rpcPort: Int = DEFAULT_RPC_PORT,
    val p2pPort: Int = P2P_PORT,
    val listen: Boolean = false,
    /** Ignored (written as 0) when pruning. */
    val txIndex: Boolean = false,
    /** Pruning in MiB. 0 = no pruning. */
    val pruneMb: Int = 2200,
    /** Database cache in MiB. */
    val dbCacheMb: Int = 64,
    val maxMempoolMb: Int = 50,
    /** Number of script-verification threads. */
    val scriptThreads: Int = 1,
    val fallbackFee: String = "0.0001",
    /** Peers written out as `connect=` entries. */
    val seedNodes: List<String> = listOf("seed.example:18761"),
)
