/*
 * Holds one bridge-limit reading as immutable values, with amounts and supplies kept as display
 * strings rather than numbers.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

/**
 * Every parameter has a default, so BridgeLimit() is a not-ok placeholder showing dashes.
 */
data class BridgeLimit(
    val ok: Boolean = false,
    val unlimited: Boolean = false,
    val remaining: String = "—",
    val effectiveLimit: String = "—",
    val wrapConsumed: String = "—",
    val resetsAtUtc: String = "",
    val resetsAtPacific: String = "",
    val limitReached: Boolean = false,
    val pegOk: Boolean = false,
    val lockedHobc: String = "—",
    val wrappedSupply: String = "—",
    val hashrateGateActive: Boolean = false,
    val raw: JSONObject = JSONObject(),
)
