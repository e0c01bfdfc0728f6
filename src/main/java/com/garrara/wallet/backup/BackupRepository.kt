package com.garrara.wallet.backup

import android.net.Uri

/**
 * Wallet backup to and from a document the user picked.
 */
interface BackupRepository {
    suspend fun exportWalletBackup(destination: Uri)
    suspend fun restoreWalletBackup(source: Uri)
}
