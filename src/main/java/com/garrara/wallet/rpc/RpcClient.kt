/*
 * A single suspend call sends a method with positional params to an endpoint and returns an
 * untyped result.
 */
package com.garrara.wallet.rpc

interface RpcClient {
    suspend fun call(
        method: String,
        params: List<Any?> = emptyList(),
        endpoint: RpcEndpoint = RpcEndpoint(),
        readTimeoutMs: Int? = null,
    ): Any?
}
