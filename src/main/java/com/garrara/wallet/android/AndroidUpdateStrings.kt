/*
 * Functional interface whose one method maps key, fallback and variables to a String.
 */
package com.garrara.wallet.android

fun interface AndroidUpdateStrings {
    fun t(key: String, fallback: String, vars: Map<String, Any?>): String
}
