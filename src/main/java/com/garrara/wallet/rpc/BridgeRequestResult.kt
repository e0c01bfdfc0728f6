/*
 * Holds a bridge request's result; unset fields default to ok false, 20 confirmations and 45
 * minutes to expire.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

data class BridgeRequestResult(
    val ok: Boolean = false,
    val requestId: String = "",
    val depositAddress: String = "",
    val bscAddress: String = "",
    val confirmationsRequired: Int = 20,
    val expiresInMinutes: Int = 45,
    val error: String = "",
    val raw: JSONObject = JSONObject()
)
