/*
 * Snapshot of sync progress for display; percent may be null, which is also its default.
 */
package com.garrara.wallet.core

data class SyncStatus(
    val label: String,
    val percent: Int? = null,
    val waitingForPeers: Boolean = false,
    val ready: Boolean = false
)
