/*
 * Immutable holder for bridge and wrap settings; every field has a default, so an instance can be
 * built with only some values given.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

/**
 * Amounts and fees are kept as strings, so callers must parse them before doing math; raw defaults
 * to an empty JSONObject rather than null.
 */
data class BridgeInfo(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val wrapEnabled: Boolean = false,
    val network: String = "BNB Smart Chain",
    val tokenSymbol: String = "wHOBC",
    val tokenAddress: String = "",
    val minWrapAmount: String = "10",
    val maxWrapAmount: String = "5000",
    val wrapFeePercent: String = "2",
    val wrapFeeFlat: String = "0",
    val hobcConfirmations: Int = 20,
    val tradeUrl: String = "",
    val dexscreenerUrl: String = "",
    val binanceTradeUrl: String = "",
    val pancakeUrl: String = "",
    val marketLinkLabel: String = "DexScreener",
    val raw: JSONObject = JSONObject()
)
