/*
 * Picks an update path from how the app was installed and runs that path. installChannel checks
 * the installing package. Store installs just open the store listing. Other installs fetch a JSON
 * manifest on a daemon thread and compare its version code with the installed one. If the user
 * agrees, the APK is downloaded to the cache, its SHA-256 is checked against the manifest, and the
 * file is handed to PackageInstaller. Network and hashing work stays off the main thread, and
 * results are posted back with runOnUiThread. The manual flag decides whether quiet outcomes such
 * as "up to date" or a failed check are shown.
 */
package com.garrara.wallet.android

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

object AndroidUpdateCoordinator {
    /**
     * Only the two installer package names below count as store installs. A null installer
     * (unknown or lookup failed) or any other package falls through to SIDELOAD.
     */
    fun installChannel(context: Context): AndroidInstallChannel {
        val installer = installerPackageName(context)
        return if (installer == "com.android.vending" || installer == "com.google.android.feedback") {
            AndroidInstallChannel.PLAY_STORE
        } else {
            AndroidInstallChannel.SIDELOAD
        }
    }

    fun manifestUrl(): String = "https://updates.example/downloads/android/latest.json"

    fun checkForUpdates(
        activity: Activity,
        strings: AndroidUpdateStrings,
        manual: Boolean,
        beforeInstall: () -> Unit = {},
    ) {
        // The channel is worked out again on every call rather than cached, so each check reflects
        // the current install source.
        when (installChannel(activity)) {
            AndroidInstallChannel.PLAY_STORE -> openPlayStore(activity, strings, manual)
            AndroidInstallChannel.SIDELOAD -> checkSideloadUpdates(activity, strings, manual, beforeInstall)
        }
    }

    private fun openPlayStore(activity: Activity, strings: AndroidUpdateStrings, manual: Boolean) {
        val packageName = activity.packageName
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The market: scheme needs an app that handles it. If starting it throws, the same listing
        // is opened through the web URL instead.
        try {
            activity.startActivity(marketIntent)
        } catch (_: Exception) {
            activity.startActivity(webIntent)
        }
        // Automatic checks open the listing without a toast; only a check the user asked for
        // confirms it.
        if (manual) {
            Toast.makeText(
                activity,
                strings.t(
                    "update.play_store_opened",
                    "Opening the Play Store listing for HobbyHash Wallet updates.",
                    emptyMap(),
                ),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun checkSideloadUpdates(
        activity: Activity,
        strings: AndroidUpdateStrings,
        manual: Boolean,
        beforeInstall: () -> Unit,
    ) {
        val url = manifestUrl()
        // The manifest request and the package lookup run on a daemon thread so they cannot block
        // the UI or keep the process alive. Everything that touches views is posted back through
        // runOnUiThread.
        thread(isDaemon = true, name = "hobbyhash-android-update-check") {
            try {
                val manifest = fetchManifest(url)
                // Version code of the installed build
                val current = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
                activity.runOnUiThread {
                    // An equal version code counts as up to date. An automatic check then ends
                    // silently, and only a manual check reports it.
                    if (manifest.versionCode <= current) {
                        if (manual) {
                            AlertDialog.Builder(activity)
                                .setTitle(strings.t("dialog.update_none_title", "No updates available", emptyMap()))
                                .setMessage(strings.t("dialog.update_none_message", "HobbyHash Wallet is up to date.", emptyMap()))
                                .setPositiveButton(strings.t("button.close", "Close", emptyMap()), null)
                                .show()
                        }
                        return@runOnUiThread
                    }
                    // At most three changelog entries are shown. For example, ["A","B"] becomes
                    // "\n\n• A\n• B". An empty list joins to "", which is blank, so no notes block
                    // is added.
                    val notes = manifest.changelog.take(3).joinToString("\n• ").let {
                        if (it.isBlank()) "" else "\n\n• $it"
                    }
                    AlertDialog.Builder(activity)
                        .setTitle(strings.t("dialog.update_available_title", "Update available", emptyMap()))
                        .setMessage(
                            strings.t("dialog.update_available_message", "HobbyHash Wallet {version} is ready to download.", mapOf("version" to manifest.version)) +
                                "\n" +
                                strings.t("dialog.update_available_detail", "Install now? Your wallet data and settings will be kept.", emptyMap()) +
                                notes,
                        )
                        .setPositiveButton(strings.t("dialog.update_download", "Download and install", emptyMap())) { _, _ ->
                            downloadAndInstall(activity, strings, manifest, beforeInstall)
                        }
                        .setNegativeButton(strings.t("dialog.update_later", "Later", emptyMap()), null)
                        .show()
                }
            } catch (error: Exception) {
                // Failures are swallowed for automatic checks. Only a manual check shows the
                // error, using the exception message or, when that is null, the exception class
                // name.
                activity.runOnUiThread {
                    if (manual) {
                        AlertDialog.Builder(activity)
                            .setTitle(strings.t("dialog.update_check_failed_title", "Update check failed", emptyMap()))
                            .setMessage(
                                strings.t("dialog.update_check_failed_message", "HobbyHash Wallet could not check for updates.", emptyMap()) +
                                    "\n\n" + (error.message ?: error.javaClass.simpleName),
                            )
                            .setPositiveButton(strings.t("button.close", "Close", emptyMap()), null)
                            .show()
                    }
                }
            }
        }
    }

    private fun downloadAndInstall(
        activity: Activity,
        strings: AndroidUpdateStrings,
        manifest: AndroidUpdateManifest,
        beforeInstall: () -> Unit,
    ) {
        // The progress dialog is not cancelable, so it stays up until the download thread
        // dismisses it on success or failure. It starts with bytes 0 and an unknown total.
        val progress = AlertDialog.Builder(activity)
            .setTitle(strings.t("update.downloading_title", "Downloading Update", emptyMap()))
            .setMessage(downloadProgressMessage(strings, manifest.version, 0L, -1L, System.currentTimeMillis()))
            .setCancelable(false)
            .create()
        progress.show()
        val downloadStartedAt = System.currentTimeMillis()

        thread(isDaemon = true, name = "hobbyhash-android-update-download") {
            try {
                // The download always goes to the same cache path, so each attempt overwrites the
                // previous file.
                val apk = File(activity.cacheDir, "HobbyHash-Wallet-update.apk")
                downloadFile(manifest.url, apk) { bytes, total ->
                    activity.runOnUiThread {
                        // Progress updates arrive asynchronously, so they are dropped once the
                        // activity is finishing or the dialog has been dismissed.
                        if (!activity.isFinishing && progress.isShowing) {
                            progress.setMessage(downloadProgressMessage(strings, manifest.version, bytes, total, downloadStartedAt))
                        }
                    }
                }
                val hash = sha256Hex(apk)
                // A manifest without a checksum is rejected as well as a mismatch. The comparison
                // ignores case because sha256Hex yields lowercase hex.
                if (manifest.sha256.isBlank() || !hash.equals(manifest.sha256, ignoreCase = true)) {
                    throw IllegalStateException(
                        strings.t("error.update_checksum_mismatch", "Downloaded installer checksum does not match the update manifest.", emptyMap()),
                    )
                }
                // Errors from the caller's hook are discarded, so the install still goes ahead if
                // beforeInstall throws.
                runCatching { beforeInstall() }
                activity.runOnUiThread {
                    // If the activity is closing when the download ends, the install is skipped
                    // and the dialog is left as is.
                    if (activity.isFinishing) return@runOnUiThread
                    if (progress.isShowing) progress.dismiss()
                    installApk(activity, strings, apk)
                }
            } catch (error: Exception) {
                activity.runOnUiThread {
                    if (progress.isShowing) progress.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle(strings.t("dialog.update_check_failed_title", "Update check failed", emptyMap()))
                        .setMessage(
                            strings.t("error.update_download_failed", "HobbyHash Wallet could not download the update.", emptyMap()) +
                                "\n\n" + (error.message ?: error.javaClass.simpleName),
                        )
                        .setPositiveButton(strings.t("button.close", "Close", emptyMap()), null)
                        .show()
                }
            }
        }
    }

    private fun installApk(activity: Activity, strings: AndroidUpdateStrings, apk: File) {
        try {
            // Without the unknown-sources permission, the user is sent to that settings page.
            // Nothing resumes afterwards, so they must start the download again.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                AlertDialog.Builder(activity)
                    .setTitle(strings.t("dialog.update_available_title", "Update available", emptyMap()))
                    .setMessage(
                        strings.t(
                            "update.allow_installs",
                            "Android needs permission to install updates from this app. Allow it, then tap Download and install again.",
                            emptyMap(),
                        ),
                    )
                    .setPositiveButton(strings.t("dialog.update_download", "Download and install", emptyMap())) { _, _ ->
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName)))
                    }
                    .setNegativeButton(strings.t("button.cancel", "Cancel", emptyMap()), null)
                    .show()
                // Returning here skips the session setup; the downloaded APK stays in the cache.
                return
            }

            val installer = activity.packageManager.packageInstaller
            // A full install session tied to this app's own package name, sized to the downloaded
            // file.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later this forces the system confirmation prompt for the
                    // install.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
            val sessionId = installer.createSession(params)
            // The APK is copied into the session and fsynced before commit so the installer sees
            // the complete bytes.
            installer.openSession(sessionId).use { session ->
                session.openWrite("hobbyhash-wallet.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                val receiver = Intent(activity, UpdateInstallReceiver::class.java)
                // FLAG_MUTABLE on Android 12+ lets the system add its install status extras to the
                // broadcast intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
                // The session id doubles as the PendingIntent request code, so each session gets
                // its own broadcast. The outcome is reported to UpdateInstallReceiver, not to this
                // method.
                session.commit(PendingIntent.getBroadcast(activity, sessionId, receiver, flags).intentSender)
            }
        } catch (error: Exception) {
            AlertDialog.Builder(activity)
                .setTitle(strings.t("dialog.update_check_failed_title", "Update check failed", emptyMap()))
                .setMessage(
                    strings.t("error.update_download_failed", "HobbyHash Wallet could not download the update.", emptyMap()) +
                        "\n\n" + (error.message ?: error.javaClass.simpleName),
                )
                .setPositiveButton(strings.t("button.close", "Close", emptyMap()), null)
                .show()
        }
    }

    /**
     * Both timeouts are 20 seconds. Redirects are followed. The connection is disconnected in
     * finally, whether parsing succeeds or throws.
     */
    private fun fetchManifest(url: String): AndroidUpdateManifest {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 20_000
            requestMethod = "GET"
            instanceFollowRedirects = true
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("Update manifest HTTP $status")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val version = root.optString("version").trim()
            // A missing or non-numeric versionCode becomes -1, which the check below rejects
            // together with a blank version or url.
            val versionCode = root.optInt("versionCode", -1)
            val downloadUrl = root.optString("url").trim()
            // The checksum is optional at this stage; the download step refuses a blank one.
            val sha256 = root.optString("sha256").trim()
            if (version.isBlank() || versionCode < 1 || downloadUrl.isBlank()) {
                throw IllegalStateException("Update manifest missing version, versionCode, or url.")
            }
            // A missing changelog array yields an empty list, and blank entries are skipped.
            val changelog = buildList {
                root.optJSONArray("changelog")?.let { array ->
                    for (index in 0 until array.length()) {
                        val item = array.optString(index).trim()
                        if (item.isNotBlank()) add(item)
                    }
                }
            }
            return AndroidUpdateManifest(version, versionCode, downloadUrl, sha256, changelog)
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadProgressMessage(
        strings: AndroidUpdateStrings,
        version: String,
        bytes: Long,
        total: Long,
        startedAt: Long,
    ): String {
        // With a known total, this is a whole percentage: 5,242,880 of 20,971,520 bytes gives 25%.
        // With an unknown total it shows whole megabytes, so 3,500,000 bytes shows "3 MB".
        val percentText = if (total > 0) {
            "${(bytes * 100L / total).coerceIn(0L, 100L)}%"
        } else {
            if (bytes > 0) "${bytes / (1024 * 1024)} MB" else "0%"
        }
        // Elapsed time is at least 1 ms so the rate math below never works from zero time.
        val elapsed = (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
        val etaText = if (total > 0 && bytes > 0 && bytes < total) {
            val remainingBytes = total - bytes
            // The ETA assumes the average rate so far. With 5,242,880 of 20,971,520 bytes after
            // 10,000 ms, 15,728,640 × 10,000 / 5,242,880 / 1000 = 30 seconds. It never drops below
            // one second.
            val secondsLeft = (remainingBytes * elapsed / bytes / 1000L).coerceAtLeast(1L)
            val durationText = when {
                // For example, 3725 seconds shows "1h 2m", and 125 seconds shows "2m 5s".
                secondsLeft >= 3600 -> "${secondsLeft / 3600}h ${(secondsLeft % 3600) / 60}m"
                secondsLeft >= 60 -> "${secondsLeft / 60}m ${secondsLeft % 60}s"
                else -> "${secondsLeft}s"
            }
            " · about $durationText left"
        } else {
            ""
        }
        return strings.t(
            "update.downloading_message",
            "Downloading HobbyHash Wallet {version}: {progress}",
            mapOf("version" to version, "progress" to "$percentText$etaText"),
        )
    }

    private fun downloadFile(url: String, target: File, onProgress: (Long, Long) -> Unit) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            // The read timeout is longer than for the manifest because it applies to each stalled
            // read of a large file.
            readTimeout = 120_000
            requestMethod = "GET"
            instanceFollowRedirects = true
        }
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("APK download HTTP $status")
            // The total is -1 when the server sends no Content-Length, which
            // downloadProgressMessage treats as unknown.
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var bytes = 0L
                    var lastProgressAt = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytes += read
                        val now = System.currentTimeMillis()
                        // Progress is reported at most once every 400 ms. The first chunk always
                        // reports, because lastProgressAt starts at 0.
                        if (now - lastProgressAt >= 400L) {
                            lastProgressAt = now
                            onProgress(bytes, total)
                        }
                    }
                    // A final report is always sent. When the length was unknown, bytes is used as
                    // the total so the message ends at 100%.
                    onProgress(bytes, total.takeIf { it > 0 } ?: bytes)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The file is read in 64 KiB chunks, so large APKs are never loaded whole.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun installerPackageName(context: Context): String? {
        val packageManager = context.packageManager
        return try {
            // Android 11 and later use getInstallSourceInfo; older versions fall back to the
            // deprecated installer lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // An unknown package name yields null, which installChannel treats as a sideload.
            null
        }
    }
}
