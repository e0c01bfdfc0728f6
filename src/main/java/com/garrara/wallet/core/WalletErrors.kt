package com.garrara.wallet.core

/**
 * Builds the exception with the code's default message, for `throw SomeCode.exception()`.
 */
fun WalletErrorCode.exception(): WalletException = WalletException(this)
