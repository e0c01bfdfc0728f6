package com.garrara.wallet.core

/**
 * Holds the user's settings, which are only the locale code, defaulting to "en".
 */
data class WalletSettings(
    val locale: String = "en",
)
