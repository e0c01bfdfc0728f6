package com.garrara.wallet.core

/**
 * Builds the exception with the code's default message, for `throw SomeCode.exception()`.
 */
fun WalletErrorCode.exception(): WalletException = WalletException(this)

/**
 * The same exception in plain-call form, for `throw exception(SomeCode)`; its JVM name differs so
 * the two do not clash.
 */
@JvmName("exceptionOf")
fun exception(code: WalletErrorCode): WalletException = code.exception()
