package com.garrara.wallet.android.mining

/**
 * One read of the CPU miner's state, as CpuMinerController.snapshot fills it.
 */
data class CpuMinerSnapshot(
    val enabled: Boolean,
    val running: Boolean,
    val percent: Int,
    val hashrate: String,
    val acceptedShares: Long,
    val blocksFound: Long,
    val worker: String,
    val address: String,
    val status: String,
    val recentLog: String,
    val blocks: List<CpuPoolBlock>,
)

/**
 * A block the pool credits to the payout address; height is null when the pool gave none.
 */
data class CpuPoolBlock(
    val height: Int?,
    val hash: String,
    val time: String,
    val worker: String,
)
