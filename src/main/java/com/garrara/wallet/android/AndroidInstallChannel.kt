/*
 * Names two install channels, Play Store and sideload, as enum constants.
 */
package com.garrara.wallet.android

enum class AndroidInstallChannel {
    PLAY_STORE,
    SIDELOAD,
}
