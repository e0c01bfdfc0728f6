package com.garrara.wallet.rpc

data class RpcEndpoint(
    val host: String = "127.0.0.1",
    val port: Int = 18762,
    val walletName: String? = null,
) {
    /**
     * For example, walletName "main" gives "/wallet/main", and null gives "/".
     */
    val path: String = walletName?.let { "/wallet/$it" } ?: "/"
}
