/*
 * Exception carrying a WalletErrorCode, with that code's text as its default message.
 */
package com.garrara.wallet.core

class WalletException(
    val code: WalletErrorCode,
    override val message: String = code.message,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
