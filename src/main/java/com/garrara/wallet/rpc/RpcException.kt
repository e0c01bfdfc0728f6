/*
 * An IllegalStateException that carries a message and an optional cause for RPC failures.
 */
package com.garrara.wallet.rpc

class RpcException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
