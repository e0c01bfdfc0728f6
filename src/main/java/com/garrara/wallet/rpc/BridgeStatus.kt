/*
 * Holds one status snapshot of a bridge request, with confirmation counts and transaction ids, and
 * flags final states.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

/** Read model for a deposit request's on-chain progression. */
data class BridgeStatus(
    val ok: Boolean = false,
    val requestId: String = "",
    val status: String = "",
    val step: String = "",
    val depositAddress: String = "",
    val bscAddress: String = "",
    val amountReceived: String = "",
    val amountMinted: String = "",
    val feeAmount: String = "",
    val hobcTxid: String = "",
    val hobcConfirmations: Int = 0,
    val confirmationsRequired: Int = 20,
    val mintTxhash: String = "",
    val errorMessage: String = "",
    val raw: JSONObject = JSONObject()
) {
    /**
     * True only for the six listed statuses; any other value, including the empty default, is not
     * terminal. The set is rebuilt on every read.
     */
    val isTerminal: Boolean get() = status in setOf(
        "minted", "expired", "limit_rejected", "below_min_rejected",
        "no_cheating_rejected", "hashrate_rejected"
    )
}
