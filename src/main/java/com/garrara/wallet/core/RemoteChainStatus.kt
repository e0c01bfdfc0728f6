/*
 * Wraps a single chain height with no default, so every caller must supply it.
 */
package com.garrara.wallet.core

data class RemoteChainStatus(
    val height: Int
)
