/*
 * Carries an update's version, version code, download URL, SHA-256 hash and changelog.
 */
package com.garrara.wallet.android

data class AndroidUpdateManifest(
    val version: String,
    val versionCode: Int,
    val url: String,
    val sha256: String,
    val changelog: List<String>,
)
