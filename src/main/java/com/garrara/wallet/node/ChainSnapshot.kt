/*
 * Immutable reading of chain height, header count, peer count and sync progress.
 */
package com.garrara.wallet.node

data class ChainSnapshot(
    val blocks: Int,
    val headers: Int,
    val connections: Int,
    val verificationProgress: Double,
    val initialBlockDownload: Boolean,
    val nodeVersion: String? = null,
)
