package com.garrara.wallet.core

/**
 * The primary receive address taken when the wallet was created.
 */
data class CreateWalletResult(
    val address: String
)
