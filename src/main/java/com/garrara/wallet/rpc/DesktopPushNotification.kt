/*
 * Carries one push notification; every field has a default, and pushedAt may be null.
 */
package com.garrara.wallet.rpc

data class DesktopPushNotification(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val linkUrl: String = "",
    val pushedAt: String? = null,
)
