/*
 * Immutable announcement record whose properties all default, so it can be built without
 * arguments.
 */
package com.garrara.wallet.rpc

data class DesktopAnnouncement(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val html: Boolean = false,
    val publishedAt: String? = null,
)
