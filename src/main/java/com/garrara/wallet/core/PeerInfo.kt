/*
 * Describes one peer; syncedBlocks may be null and connectionType defaults to "unknown".
 */
package com.garrara.wallet.core

data class PeerInfo(
    val address: String,
    val inbound: Boolean,
    val syncedBlocks: Int? = null,
    val connectionType: String = "unknown"
)
