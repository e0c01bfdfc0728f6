/*
 * Holds one bridge price reading: display strings for market figures, a numeric priceUsd, and link
 * URLs.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

/**
 * Defaults give a not-ok placeholder with dashes, a 0.0 price, empty URLs and a fresh empty raw
 * JSONObject.
 */
data class BridgePrice(
    val ok: Boolean = false,
    val priceUsdDisplay: String = "—",
    val priceUsd: Double = 0.0,
    val marketCapDisplay: String = "—",
    val liquidityUsdDisplay: String = "—",
    val circulatingSupplyDisplay: String = "—",
    val poolCompositionDisplay: String = "—",
    val changePctDisplay: String = "—",
    val tradeUrl: String = "",
    val dexscreenerUrl: String = "",
    val binanceTradeUrl: String = "",
    val pancakeUrl: String = "",
    val marketLinkLabel: String = "DexScreener",
    val raw: JSONObject = JSONObject(),
)
