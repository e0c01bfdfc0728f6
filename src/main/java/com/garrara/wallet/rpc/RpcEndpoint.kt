/*
 * An RPC target made of a host, a port and an optional walletName.
 */
package com.garrara.wallet.rpc

import com.garrara.wallet.core.DEFAULT_RPC_PORT
import com.garrara.wallet.core.RPC_HOST

data class RpcEndpoint(
    val host: String = RPC_HOST,
    val port: Int = DEFAULT_RPC_PORT,
    val walletName: String? = null,
) {
    /**
     * Set at construction: walletName "main" gives "/wallet/main", and null gives "/".
     */
    val path: String = walletName?.let { "/wallet/$it" } ?: "/"
}
