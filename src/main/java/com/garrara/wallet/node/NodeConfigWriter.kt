/*
 * Turns a NodeConfig into the node's key=value config text, one line per setting, written in a
 * fixed order.
 */
package com.garrara.wallet.node

class NodeConfigWriter {
    /**
     * Renders the node's config file. A non-blank `assumeValidBlock` is
     * written as the `assumevalid` block.
     */
    fun render(config: NodeConfig = NodeConfig(), assumeValidBlock: String? = null): String = buildString {
        appendLine("server=1")
        appendLine("listen=${if (config.listen) 1 else 0}")
        // The P2P port line is written only when listening is on, so a non-listening config has no
        // port entry.
        if (config.listen) appendLine("port=${config.p2pPort}")
        appendLine("rpcport=${config.rpcPort}")
        appendLine("rpcbind=${config.rpcHost}")
        appendLine("rpcallowip=127.0.0.1")
        appendLine("rpcallowip=::1")
        appendLine("dbcache=${config.dbCacheMb}")
        appendLine("maxmempool=${config.maxMempoolMb}")
        appendLine("par=${config.scriptThreads}")
        // With pruning on, txindex is forced to 0 whatever config.txIndex says; a pruneMb of 0 or
        // below writes no prune line.
        if (config.pruneMb > 0) {
            appendLine("prune=${config.pruneMb}")
            appendLine("txindex=0")
        } else {
            appendLine("txindex=${if (config.txIndex) 1 else 0}")
        }
        appendLine("dnsseed=0")
        appendLine("fixedseeds=0")
        // Each seed becomes its own connect line; an empty list writes none.
        for (seed in config.seedNodes) appendLine("connect=$seed")
        if (!assumeValidBlock.isNullOrBlank()) {
            appendLine("assumevalid=$assumeValidBlock")
            appendLine("assumevalidrecency=0")
        }
        appendLine("v2transport=0")
        appendLine("fallbackfee=${config.fallbackFee}")
    }
}
