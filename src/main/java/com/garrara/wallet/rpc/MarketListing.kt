/*
 * Immutable record of an id, a name and a url string, compared by value.
 */
package com.garrara.wallet.rpc

data class MarketListing(
    val id: String,
    val name: String,
    val url: String,
)
