/*
 * Market record holding trade and chart links, a link label, a pitch and listings; by default ok
 * is false, pricePublic is true, URLs are empty and raw is an empty JSONObject.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

data class DesktopMarket(
    val ok: Boolean = false,
    val pricePublic: Boolean = true,
    val tradeUrl: String = "",
    val dexscreenerUrl: String = "",
    val binanceTradeUrl: String = "",
    val marketLinkLabel: String = "DexScreener",
    val tradePitch: String = "",
    val listings: List<MarketListing> = emptyList(),
    val raw: JSONObject = JSONObject(),
)
