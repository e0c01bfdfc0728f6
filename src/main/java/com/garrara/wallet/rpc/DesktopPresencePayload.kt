/*
 * Presence record for one install: installId, appVersion and appLocale are required, while the
 * rest default, e.g. nodeRunning false, null block and peer counts, syncStatus "unknown", platform
 * "android".
 */
package com.garrara.wallet.rpc

data class DesktopPresencePayload(
    val installId: String,
    val appVersion: String,
    val appLocale: String,
    val nodeVersion: String? = null,
    val nodeRunning: Boolean = false,
    val walletConfigured: Boolean = false,
    val blockHeight: Int? = null,
    val peerCount: Int? = null,
    val syncStatus: String = "unknown",
    val platform: String = "android",
    val osRelease: String = "",
)
