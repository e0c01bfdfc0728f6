/*
 * Builds the mining screen from one CpuMinerController snapshot taken at the start of each render:
 * a status card with a start/stop toggle, a settings form, the pool block list with a refresh
 * button, and the recent log. Every button calls the controller and then render(), so the next
 * pass reads a new snapshot. resumeMining checks shouldResume, marks the attempt, then starts the
 * service.
 */
package com.garrara.wallet.android

import com.garrara.wallet.android.mining.CpuMinerController

// CPU_MINING: the miner's snapshot, its settings, start and stop through the foreground service,
// and the pool's blocks for the payout address.

internal fun MainActivity.miningScreen() {
    val miner = CpuMinerController.snapshot(this)
    val status = card(miner.status)
    status.addView(text("${tr("mining.hashrate", "Hashrate")}: ${miner.hashrate}", size = 20f, bold = true))
    status.addView(text("${tr("mining.accepted", "Accepted shares")}: ${miner.acceptedShares} · ${tr("mining.blocks_found", "Blocks found")}: ${miner.blocksFound}"))
    status.addView(text("${tr("mining.percent", "CPU share")}: ${miner.percent}% · ${tr("mining.worker", "Worker")}: ${miner.worker}"))
    status.addView(text("${tr("mining.payout", "Payout address")}: ${miner.address.ifBlank { uiState.lastReceiveAddress.ifBlank { "—" } }}", muted = true))
    // The label and the click branch both use miner.running from this render's snapshot, so a
    // click acts on the state the button showed.
    status.addView(button(if (miner.running) tr("mining.stop", "Stop Mining") else tr("mining.start", "Start Mining")) {
        if (miner.running) {
            CpuMinerController.stopService(this)
        } else {
            // A manual start passes uiState.lastReceiveAddress, while resumeMining prefers the
            // snapshot's saved address.
            CpuMinerController.startService(this, uiState.lastReceiveAddress)
        }
        render()
    })

    val settings = card(tr("mining.settings", "Mining settings"))
    settings.addView(field("mining.percent", "${tr("mining.percent", "CPU share")} (10-80%)", number = true))
    settings.addView(field("mining.worker", tr("mining.worker", "Worker")))
    settings.addView(button(tr("mining.save", "Save mining settings"), primary = false) {
        // Text that is not an integer, such as "abc" or a blank field, saves nothing; " 40 " is
        // trimmed and saved as 40.
        fieldText("mining.percent").trim().toIntOrNull()?.let { CpuMinerController.savePercent(this, it) }
        fieldText("mining.worker").takeIf { it.isNotBlank() }?.let { CpuMinerController.saveWorker(this, it) }
        // Both fields are cleared whether or not either value was saved.
        listOf("mining.percent", "mining.worker").forEach(::clearField)
        render()
    })

    val blocks = card(tr("mining.pool_blocks", "Pool blocks"))
    if (miner.blocks.isEmpty()) blocks.addView(text(tr("mining.no_blocks", "No pool blocks for this address yet."), muted = true))
    miner.blocks.forEach { blocks.addView(text("#${it.height ?: "—"} · ${it.hash} · ${it.time} · ${it.worker}", size = 12f)) }
    blocks.addView(button(tr("trade.refresh", "Refresh"), primary = false) {
        CpuMinerController.refreshBlocks(this)
        render()
    })
    card(tr("mining.log", "Recent log")).addView(text(miner.recentLog.ifBlank { "—" }, size = 12f))
}

/** Mining the user left on starts again once per process, with the saved payout address. */
internal fun MainActivity.resumeMining() {
    if (!CpuMinerController.shouldResume(this)) return
    // The attempt is marked before startService, so the mark is set even if starting throws.
    CpuMinerController.markResumeAttempted()
    CpuMinerController.startService(this, CpuMinerController.snapshot(this).address.ifBlank { uiState.lastReceiveAddress })
}
