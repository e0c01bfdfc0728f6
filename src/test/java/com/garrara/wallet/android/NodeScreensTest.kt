/*
 * Drives the backup, network, advanced, settings and update screens of MainActivity against the
 * node and, for updates, the web server from Host.Web. Document pickers, the unknown-sources
 * settings screen, the package installer and the Play Store are answered through Robolectric
 * shadows: a test reads the next started activity or install session and feeds a result back. The
 * restore test first creates, funds, backs up and unloads a second wallet with raw RPC calls, so
 * the UI restores a wallet it never saw. Each test starts from Host.prepare and stops the node in
 * @After.
 */
package com.garrara.wallet.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.garrara.wallet.backup.BackupException
import com.garrara.wallet.core.HOMEPAGE_URL
import com.garrara.wallet.core.WalletErrorCode
import com.garrara.wallet.core.WalletScreenId
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NodeScreensTest {
    private val app = Host.prepare()

    @After
    fun stopNode() = Host.stopNode(app)

    /**
     * Every secondary screen here is reached through the More menu, so this helper is the way in
     * for each of them.
     */
    private fun openMore(activity: MainActivity, entry: String) {
        Host.click(activity, "More")
        Host.click(activity, entry)
    }

    /** Answers the document picker the last click opened with a file. */
    private fun answerPicker(activity: MainActivity, action: String, file: File) {
        // nextStartedActivityForResult consumes the pending request, so each call answers the next
        // one; the action check fails the test if the click opened something other than the
        // expected picker.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun backupsAreRestoredAndSavedThroughTheDocumentPicker() {
        val activity = Host.launch().get()
        Host.waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        // A wallet made elsewhere on this node, funded and backed up to a file, then put away.
        val source = File.createTempFile("source-backup", ".dat")
        // The wallet "Elsewhere" lives on the same node; Host.mine mines 101 blocks to its
        // address, so one block reward matures and the restore below waits for spendableHobc to be
        // exactly 50.0.
        Host.rpc(app, "createwallet", listOf("Elsewhere"))
        val address = Host.rpc(app, "getnewaddress", listOf("Old savings"), wallet = "Elsewhere").toString()
        Host.mine(app, address)
        Host.rpc(app, "backupwallet", listOf(source.path), wallet = "Elsewhere")
        // Unloading leaves only the backup file, so the restore does not meet an already loaded
        // wallet of that name.
        Host.rpc(app, "unloadwallet", listOf("Elsewhere"))

        openMore(activity, "Backup")
        // With no wallet loaded yet, saving a backup reports WalletRequired rather than opening a
        // picker.
        Host.click(activity, "Save Wallet Backup")
        assertTrue(Host.shows(activity, WalletErrorCode.WalletRequired.message))
        Host.click(activity, "Home")
        Host.click(activity, "Restore Existing Wallet Backup")
        answerPicker(activity, Intent.ACTION_OPEN_DOCUMENT, source)
        Host.waitUntil("the restored wallet") { Host.shows(activity, "Wallet backup restored.") && activity.uiState.spendableHobc == 50.0 }
        // A backup file that cannot be read fails the restore, though a wallet is still loaded.
        val unreadable = Uri.fromFile(File(source.path + ".missing"))
        // Calls the repository directly with a Uri of a file that does not exist; runCatching
        // captures the throw so the test can require a BackupException.
        assertTrue(runCatching { runBlocking { app.backupRepository.restoreWalletBackup(unreadable) } }.exceptionOrNull() is BackupException)

        openMore(activity, "Backup")
        val saved = File.createTempFile("saved-backup", ".dat")
        Host.click(activity, "Save Wallet Backup")
        answerPicker(activity, Intent.ACTION_CREATE_DOCUMENT, saved)
        Host.waitUntil("the saved backup") { Host.shows(activity, "Wallet backup saved.") }
        // The saved file must contain the address from the restored wallet, showing the backup
        // came from that wallet.
        assertTrue(saved.readText().contains(address))
        Host.click(activity, "Restore Wallet Backup")
        // Once a wallet is loaded, restoring again reports RestoreWalletExists.
        assertTrue(Host.shows(activity, WalletErrorCode.RestoreWalletExists.message))
        Host.click(activity, "Show Wallet Data Location")
        assertTrue(Host.shows(activity, app.nodeProcessManager.getDataDir().path))
    }

    @Test
    fun networkAndNodeDetailsShowTheNodeAndStopAndStartIt() {
        val activity = Host.launch().get()
        Host.waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        openMore(activity, "Network")
        Host.click(activity, "Refresh Status")
        // The user agent line appears only once the refreshed status has arrived, so the wait is
        // on it before the other lines are checked.
        Host.waitUntil("the network status") { Host.shows(activity, "/HobbyHash:26.0.0/") }
        listOf("Connections: 2", "Synced · 100%", "127.0.0.1:18762", "Local RPC is ready.", "seed.node.example:18761")
            .forEach { assertTrue(it, Host.shows(activity, it)) }

        openMore(activity, "Advanced")
        // The binary path under stubs/bin comes from the nativeLibraryDir that Host.prepare sets.
        listOf("stubs/bin/libhobbyhashd.so", "seed.example:18761 · outbound · synced 120 · outbound-full-relay", "Starting hobbyhashd", "Version 0.2.23")
            .forEach { assertTrue(it, Host.shows(activity, it)) }
        Host.click(activity, "Stop Node")
        Host.waitUntil("the stopped node") { Host.shows(activity, "Node process is stopped.") && Host.shows(activity, "Start Wallet/Node") }
        // Checks the process manager as well as the screen text, so the stop is real and not just
        // displayed.
        assertTrue(!app.nodeProcessManager.status().running)
        Host.click(activity, "Start Wallet/Node")
        Host.waitUntil("HOME again") { activity.screen == WalletScreenId.HOME && app.nodeProcessManager.status().running }
    }

    /**
     * Returns the latest dialog only while it is showing and carries this title, otherwise null,
     * so a wait can poll it.
     */
    private fun latestDialog(title: String): AlertDialog? =
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == title }

    private fun pressDownload() {
        // The !! fails the test at once if no such dialog is showing.
        latestDialog("Update available")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingsOpenTheHomepageAndUpdatesDownloadVerifyAndInstall() {
        Host.Web.start()
        val activity = Host.launch().get()
        // The automatic check after startup finds the stand-in's newer version.
        Host.waitUntil("the automatic update dialog") { latestDialog("Update available") != null }
        pressDownload()
        // The first press meets the install permission gate: the same dialog changes its message
        // to mention permission, and the second press opens ACTION_MANAGE_UNKNOWN_APP_SOURCES.
        Host.waitUntil("the allow dialog") { latestDialog("Update available")?.let { shadowOf(it).message.contains("permission") } == true }
        pressDownload()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertTrue(!app.nodeProcessManager.status().running)

        // With installs allowed, the next download goes on to the package installer instead of the
        // permission dialog.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openMore(activity, "Settings")
        assertTrue(Host.shows(activity, "HobbyHash Wallet") && Host.shows(activity, "Version 0.2.23 (26)"))
        Host.click(activity, "Homepage")
        assertEquals(HOMEPAGE_URL, shadowOf(activity).nextStartedActivity.dataString)
        Host.click(activity, "Check for Updates")
        // Waits for an offer naming 0.2.24, newer than the 0.2.23 shown on Settings.
        Host.waitUntil("the manual update dialog") { latestDialog("Update available")?.let { shadowOf(it).message.contains("0.2.24") } == true }
        pressDownload()
        val installer = app.packageManager.packageInstaller
        Host.waitUntil("the install session") { installer.allSessions.isNotEmpty() }
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // Failing the single session for this package must end in a toast.
        shadowOf(installer).setSessionFails(session.sessionId)
        Host.waitUntil("the failure toast") { ShadowToast.getLatestToast() != null }

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // The receiver is called directly with STATUS_PENDING_USER_ACTION and a confirmation
        // intent; it must start that intent from the application context.
        UpdateInstallReceiver().onReceive(
            app,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
        )
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // A build already at the offered version code is up to date.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 27
        // Settings showed version code 26 before this bump; the same manual check now ends in the
        // up-to-date dialog instead of a download offer.
        Host.click(activity, "Check for Updates")
        Host.waitUntil("the up-to-date dialog") { latestDialog("No updates available") != null }
    }

    @Test
    fun aPlayStoreInstallOpensTheListingInstead() {
        val activity = Host.launch().get()
        Host.waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        openMore(activity, "Settings")
        Host.click(activity, "Check for Updates")
        assertEquals("market://details?id=${app.packageName}", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("Opening the Play Store listing for HobbyHash Wallet updates.", ShadowToast.getTextOfLatestToast())
    }
}
