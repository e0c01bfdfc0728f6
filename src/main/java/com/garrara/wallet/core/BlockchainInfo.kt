package com.garrara.wallet.core

/**
 * getblockchaininfo's figures; with no arguments, an empty chain that is not in initial download.
 */
data class BlockchainInfo(
    val blocks: Int = 0,
    val headers: Int = 0,
    val initialBlockDownload: Boolean = false,
    val verificationProgress: Double = 0.0,
)
