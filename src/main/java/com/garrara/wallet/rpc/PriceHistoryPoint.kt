/*
 * Immutable record pairing a Long time with a Double value, compared by value.
 */
package com.garrara.wallet.rpc

data class PriceHistoryPoint(
    val time: Long,
    val value: Double,
)
