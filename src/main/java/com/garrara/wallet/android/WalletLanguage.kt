/*
 * Holds a language code with its display label and native name.
 */
package com.garrara.wallet.android

data class WalletLanguage(val code: String, val label: String, val native: String)
