/*
 * Pairs an address with its label; both are required and non-null.
 */
package com.garrara.wallet.core

data class ReceiveAddressResult(
    val address: String,
    val label: String
)
