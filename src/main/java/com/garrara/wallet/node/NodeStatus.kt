/*
 * Immutable view of a node process: whether it runs, its files, recent log lines and RPC
 * readiness.
 */
package com.garrara.wallet.node

import java.io.File

data class NodeStatus(
    val running: Boolean,
    val pid: Long? = null,
    val dataDir: File,
    val cookieFile: File,
    val logLines: List<String> = emptyList(),
    val binaryPath: String? = null,
    val rpcReady: Boolean = false,
    val lastExitCode: Int? = null,
)
