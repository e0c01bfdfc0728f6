/*
 * Redeclares TotpVerifier's secret generation and code verification for this package.
 */
package com.garrara.wallet.securestorage

import com.garrara.wallet.core.TotpVerifier

interface TotpManager : TotpVerifier {
    override fun generateSecret(): String
    override fun verify(secret: String, code: String): Boolean
}
