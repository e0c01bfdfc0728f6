/*
 * Backup and restore go through the system document picker. The buttons launch create or open
 * intents under two request codes, and onBackupDocument takes the code with the chosen URI: it
 * exports for the save code and restores for any other. The network and advanced screens only read
 * uiState and the node process manager. Their refresh and node buttons run reloadSummary or node
 * start and stop as actions, and error texts come from WalletErrorCode through errorText.
 */
package com.garrara.wallet.android

import android.content.Intent
import android.net.Uri
import com.garrara.wallet.core.DEFAULT_RPC_PORT
import com.garrara.wallet.core.RPC_HOST
import com.garrara.wallet.core.WalletErrorCode

// BACKUP (document picker save and restore), NETWORK_STATUS and ADVANCED (node details).

internal fun MainActivity.errorText(code: WalletErrorCode): String = tr("error.${code.name}", code.message)

internal fun MainActivity.backupScreen() {
    val backup = card()
    backup.addView(button(tr("backup.save", "Save Wallet Backup")) {
        if (!uiState.walletConfigured) {
            showMessage(errorText(WalletErrorCode.WalletRequired), error = true)
        } else {
            // The picker only suggests the file name; the user may choose another name or folder.
            val pick = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "hobbyhash-wallet-backup.dat")
            @Suppress("DEPRECATION")
            startActivityForResult(pick, MainActivity.REQUEST_SAVE_BACKUP)
        }
    })
    backup.addView(button(tr("backup.restore", "Restore Wallet Backup"), primary = false) { askRestore() })
    backup.addView(button(tr("backup.show_location", "Show wallet data location"), primary = false) {
        showMessage("${tr("backup.location", "Wallet data")}: ${app.nodeProcessManager.getDataDir().path}")
    })
}

/** Restore replaces wallet data, so it is refused while a wallet is configured. */
internal fun MainActivity.askRestore() {
    if (uiState.walletConfigured) {
        showMessage(errorText(WalletErrorCode.RestoreWalletExists), error = true)
        return
    }
    // Restore accepts any MIME type, while save creates an octet-stream document.
    val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
    @Suppress("DEPRECATION")
    startActivityForResult(pick, MainActivity.REQUEST_RESTORE_BACKUP)
}

internal fun MainActivity.onBackupDocument(requestCode: Int, document: Uri) {
    // Any request code other than REQUEST_SAVE_BACKUP is treated as a restore.
    if (requestCode == MainActivity.REQUEST_SAVE_BACKUP) {
        launchAction {
            app.backupRepository.exportWalletBackup(document)
            note(tr("backup.saved", "Wallet backup saved."))
        }
    } else {
        launchAction {
            // If the restore throws, the wallet is not marked configured and the summary is not
            // reloaded, since those calls come after it.
            app.backupRepository.restoreWalletBackup(document)
            app.walletRepository.markWalletConfigured()
            reloadSummary()
            note(tr("backup.restored", "Wallet backup restored."))
        }
    }
}

internal fun MainActivity.networkScreen() {
    val state = uiState
    val network = card(tr("status.network", "Network"))
    network.addView(text(state.nodeVersion.ifBlank { "—" }))
    network.addView(text("${tr("status.connections", "Connections")}: ${state.peerCount}"))
    // Integer division truncates and the result is capped: 950 of 1000 gives 95, and 1010 of 1000
    // gives 101, then 100. With no remote height, a started node shows 100 and a stopped one 0.
    val percent = if (state.remoteHeight > 0) (state.nodeHeight * 100L / state.remoteHeight).coerceAtMost(100L) else if (state.nodeStarted) 100L else 0L
    val sync = card(tr("status.sync", "Sync"))
    sync.addView(text("${state.syncStatus} · $percent%"))
    // A remote height of zero or less is shown as a dash.
    sync.addView(text("${tr("status.height", "Height")}: ${state.nodeHeight} / ${if (state.remoteHeight > 0) state.remoteHeight else "—"}", muted = true))
    card(tr("status.balance", "Balance")).addView(text(if (state.walletSummaryLoaded) state.balanceText else "—"))
    val peers = card(tr("advanced.peers", "Peers"))
    // The count comes from peerCount and the rows from the peers list, which are separate fields.
    peers.addView(text("${state.peerCount}"))
    state.peers.forEach { peers.addView(text(it.address, muted = true)) }
    val rpc = card(tr("status.local_rpc", "Local RPC"))
    rpc.addView(text("$RPC_HOST:$DEFAULT_RPC_PORT"))
    rpc.addView(text(state.statusMessage, muted = true))
    rpc.addView(button(tr("network.refresh", "Refresh Status")) { launchAction { reloadSummary() } })
}

internal fun MainActivity.advancedScreen() {
    val state = uiState
    val paths = card(tr("advanced.paths", "Local paths"))
    paths.addView(text("${tr("advanced.data_dir", "Data")}: ${state.dataDirPath}"))
    paths.addView(text("${tr("advanced.binary", "Binary")}: ${state.binaryPath}"))
    paths.addView(text("${tr("advanced.cookie", "Cookie")}: ${app.nodeProcessManager.getCookieFile().path}"))
    val peers = card(tr("advanced.peers", "Peers"))
    if (state.peers.isEmpty()) peers.addView(text(tr("advanced.no_peers", "No peers connected."), muted = true))
    state.peers.forEach {
        val direction = if (it.inbound) tr("advanced.inbound", "inbound") else tr("advanced.outbound", "outbound")
        peers.addView(text("${it.address} · $direction · ${tr("advanced.synced", "synced")} ${it.syncedBlocks ?: "—"} · ${it.connectionType}"))
    }
    // The current status message serves as the title of the node card.
    val node = card(state.statusMessage)
    node.addView(button(tr("network.refresh", "Refresh Status"), primary = false) { launchAction { reloadSummary() } })
    // Only one of Stop and Start is offered, chosen by nodeStarted.
    if (state.nodeStarted) {
        node.addView(button(tr("node.stop", "Stop Node"), primary = false) {
            launchAction {
                // Stopping comes first, then the note, then a summary reload called with required
                // = false.
                app.nodeProcessManager.stop()
                note(errorText(WalletErrorCode.NodeStopped))
                reloadSummary(required = false)
            }
        })
    } else {
        node.addView(button(tr("node.start", "Start Wallet/Node")) { beginStartup() })
    }
    card(tr("advanced.node_log", "Node log")).addView(text(state.nodeLogTail.ifBlank { tr("advanced.node_log_empty", "No node output yet.") }, size = 12f))
    card().addView(text("${tr("settings.version", "Version")} ${BuildConfig.VERSION_NAME}", muted = true))
}
