/*
 * Holds one range's price history; display strings default to a dash and the JSON stays in raw.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

data class BridgePriceHistory(
    val ok: Boolean = false,
    val range: String = "24h",
    val line: List<PriceHistoryPoint> = emptyList(),
    val changePctDisplay: String = "—",
    val highDisplay: String = "—",
    val lowDisplay: String = "—",
    val raw: JSONObject = JSONObject()
)
