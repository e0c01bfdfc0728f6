/*
 * Wraps an optional MineBalances that is null by default, so readers must handle its absence.
 */
package com.garrara.wallet.core

data class RpcBalances(
    val mine: MineBalances? = null
)
