/*
 * Saves and restores a node wallet through Android's storage access framework. A cache temp file
 * connects a content URI to JSON-RPC calls that take a file path. Export has the node write a
 * backup into that file and then streams it to the chosen URI. Restore copies the URI into the
 * file, unloads the current wallet and renames its directory aside, then asks the node to restore
 * and polls listwallets to judge success. Failures reach callers as BackupException.
 */
package com.garrara.wallet.backup

import android.content.Context
import android.net.Uri
import com.garrara.wallet.core.WALLET_NAME
import com.garrara.wallet.rpc.RpcClient
import com.garrara.wallet.rpc.RpcEndpoint
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import org.json.JSONArray

class SafBackupRepository(
    private val context: Context,
    private val rpcClient: RpcClient,
    private val dataDir: File,
    private val walletName: String = WALLET_NAME,
) : BackupRepository {

    override suspend fun exportWalletBackup(destination: Uri) {
        val tempFile = File.createTempFile("hobbyhash-wallet-backup-", ".dat", context.cacheDir)
        // The second argument limits read and write permission to the file's owner.
        tempFile.setReadable(true, true)
        tempFile.setWritable(true, true)
        try {
            rpcClient.call(
                method = "backupwallet",
                params = listOf(tempFile.absolutePath),
                endpoint = RpcEndpoint(walletName = walletName),
            )
            // Mode "wt" truncates the destination, so a shorter backup leaves no stale bytes from
            // an older file. A null stream becomes a BackupException, which the catch below wraps
            // again with the generic message.
            context.contentResolver.openOutputStream(destination, "wt")?.use { output ->
                tempFile.inputStream().use { input -> input.copyTo(output) }
            } ?: throw BackupException("Could not open the selected backup destination.")
        } catch (error: Exception) {
            throw BackupException("Could not save wallet backup.", error)
        } finally {
            tempFile.delete()
        }
    }

    override suspend fun restoreWalletBackup(source: Uri) {
        val tempFile = File.createTempFile("hobbyhash-wallet-restore-", ".dat", context.cacheDir)
        tempFile.setReadable(true, true)
        tempFile.setWritable(true, true)
        var restoreStarted = false
        try {
            context.contentResolver.openInputStream(source)?.use { input ->
                tempFile.outputStream().use { output -> input.copyTo(output) }
            } ?: throw BackupException("Could not open the selected backup file.")
            // Set only after the chosen file is fully copied, so the outer catch can tell a failed
            // read from a failed restore.
            restoreStarted = true
            // Unload the existing wallet and move its directory aside before restoring.
            prepareExistingWalletForRestore()
            try {
                rpcClient.call(
                    method = "restorewallet",
                    params = listOf(walletName, tempFile.absolutePath),
                    endpoint = RpcEndpoint(),
                    readTimeoutMs = RESTORE_READ_TIMEOUT_MS,
                )
            } catch (error: Exception) {
                // The call may fail (e.g. time out) while the node is still restoring;
                // treat it as success if the wallet ends up loaded.
                if (!waitUntilWalletLoaded()) {
                    throw BackupException("Could not restore wallet backup.", error)
                }
                // Returning here still runs the finally block, which deletes the temp file.
                return
            }
            // Even a call that returns normally counts only once the wallet appears in
            // listwallets, checked once and then polled.
            if (!isWalletLoaded() && !waitUntilWalletLoaded()) {
                throw BackupException("Could not restore wallet backup.")
            }
        } catch (error: BackupException) {
            // Passed through unchanged so the generic handler below neither wraps it again nor
            // turns it into a success.
            throw error
        } catch (error: Exception) {
            // A failure before the restore started, such as reading the chosen file, is never a
            // success, even with the old wallet still loaded.
            if (!restoreStarted || !isWalletLoaded() && !waitUntilWalletLoaded()) {
                throw BackupException("Could not restore wallet backup.", error)
            }
        } finally {
            if (isWalletLoaded()) tempFile.delete() else runCatching { tempFile.delete() }
        }
    }

    private suspend fun prepareExistingWalletForRestore() {
        // With no wallet loaded and neither candidate directory present, as on a first restore,
        // there is nothing to unload or move.
        if (!isWalletLoaded() && !walletDirExists()) return
        try {
            rpcClient.call(
                method = "unloadwallet",
                params = listOf(walletName),
                endpoint = RpcEndpoint(),
            )
        } catch (error: Exception) {
            val message = error.message.orEmpty()
            // Unload errors that say the wallet is not loaded, not found or "No wallet" are
            // tolerated, because the directories are still moved aside below.
            if (!message.contains("not loaded", ignoreCase = true) &&
                !message.contains("not found", ignoreCase = true) &&
                !message.contains("No wallet", ignoreCase = true)
            ) {
                throw BackupException("Could not unload the existing wallet before restore.", error)
            }
        }
        // A UTC stamp with milliseconds and hyphens instead of colons, so the archive names are
        // valid file names.
        val stamp = SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        // Both layouts are checked, under wallets/ and at the data directory root. Each one that
        // exists is renamed in its own parent to name.replaced-stamp.
        listOf(
            File(dataDir, "wallets/$walletName"),
            File(dataDir, walletName),
        )
            .filter(File::exists)
            .forEach { existingWallet ->
                val archivedWallet = File(existingWallet.parentFile, "${existingWallet.name}.replaced-$stamp")
                if (!existingWallet.renameTo(archivedWallet)) {
                    throw BackupException("Could not move aside the existing wallet directory before restore.")
                }
            }
    }

    private fun walletDirExists(): Boolean {
        return File(dataDir, "wallets/$walletName").exists() || File(dataDir, walletName).exists()
    }

    private suspend fun isWalletLoaded(): Boolean {
        return try {
            val wallets = rpcClient.call(
                method = "listwallets",
                endpoint = RpcEndpoint(),
            ) as? JSONArray ?: return false
            (0 until wallets.length()).any { index -> wallets.optString(index) == walletName }
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun waitUntilWalletLoaded(): Boolean {
        // 24 checks 5,000 ms apart, plus a final check, give the node about 120 seconds to load
        // the wallet.
        repeat(WALLET_LOAD_POLL_ATTEMPTS) {
            if (isWalletLoaded()) return true
            delay(WALLET_LOAD_POLL_MS)
        }
        return isWalletLoaded()
    }

    companion object {
        // Read timeout for the restorewallet call.
        private const val RESTORE_READ_TIMEOUT_MS = 600_000
        private const val WALLET_LOAD_POLL_ATTEMPTS = 24
        private const val WALLET_LOAD_POLL_MS = 5_000L
    }
}
