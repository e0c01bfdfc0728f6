/*
 * Outcome of a sent transaction: its txid plus a user-facing message with default wording.
 */
package com.garrara.wallet.core

data class SendResult(
    val txid: String,
    val message: String = "Transaction sent through your local HobbyHash node."
)
