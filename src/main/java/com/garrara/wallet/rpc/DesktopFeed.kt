/*
 * Groups announcements and push notifications under a locale; unless supplied, ok is false, locale
 * is "en" and raw is a fresh empty JSONObject.
 */
package com.garrara.wallet.rpc

import org.json.JSONObject

data class DesktopFeed(
    val ok: Boolean = false,
    val locale: String = "en",
    val announcements: List<DesktopAnnouncement> = emptyList(),
    val pushes: List<DesktopPushNotification> = emptyList(),
    val raw: JSONObject = JSONObject(),
)
