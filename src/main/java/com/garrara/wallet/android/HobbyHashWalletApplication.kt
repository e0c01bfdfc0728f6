/*
 * Holds the process-wide wallet services and wires them together. Each one is built on first read
 * through lazy, so dependencies are created in order only when needed. For example, reading
 * walletRepository builds rpcGateway, nodeProcessManager, secureSettings and walletStorage.
 * nodeProcessManager provides the cookie file and data directory that the RPC clients, backup
 * repository and presence coordinator use, and secureSettings backs both wallet storage and the
 * app lock.
 */
package com.garrara.wallet.android

import android.app.Application
import com.garrara.wallet.backup.SafBackupRepository
import com.garrara.wallet.core.APP_VERSION_NAME
import com.garrara.wallet.core.HobbyHashWalletRepository
import com.garrara.wallet.node.NodeProcessManager
import com.garrara.wallet.rpc.BridgeHttpClient
import com.garrara.wallet.rpc.HobbyHashRpcGateway
import com.garrara.wallet.rpc.LocalCookieRpcClient
import com.garrara.wallet.rpc.RemoteChainApi
import com.garrara.wallet.securestorage.AndroidKeystoreSecureSettings
import com.garrara.wallet.securestorage.AndroidTotpManager
import com.garrara.wallet.securestorage.SecureWalletLocalStorage

class HobbyHashWalletApplication : Application() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads share a single instance.
     */
    val nodeProcessManager: NodeProcessManager by lazy { NodeProcessManager(this) }
    val secureSettings: AndroidKeystoreSecureSettings by lazy { AndroidKeystoreSecureSettings(this) }
    val walletStorage: SecureWalletLocalStorage by lazy { SecureWalletLocalStorage(secureSettings) }
    val rpcGateway: HobbyHashRpcGateway by lazy {
        // This client is a separate instance from the one in backupRepository; both are built from
        // the same cookie file path.
        HobbyHashRpcGateway(
            rpcClient = LocalCookieRpcClient(nodeProcessManager.getCookieFile()),
            remoteApi = RemoteChainApi(),
        )
    }
    val walletRepository: HobbyHashWalletRepository by lazy {
        HobbyHashWalletRepository(
            rpc = rpcGateway,
            storage = walletStorage,
            totp = AndroidTotpManager(),
        )
    }
  
    val i18n: WalletI18n by lazy { WalletI18n(this) }
    val backupRepository: SafBackupRepository by lazy {
        SafBackupRepository(
            context = this,
            rpcClient = LocalCookieRpcClient(nodeProcessManager.getCookieFile()),
            dataDir = nodeProcessManager.getDataDir(),
        )
    }

    val bridgeHttpClient: BridgeHttpClient by lazy {
        // The user agent includes the app version name.
        BridgeHttpClient("HobbyHash-Wallet/$APP_VERSION_NAME")
    }

    val depositNotificationCoordinator: DepositNotificationCoordinator by lazy {
        DepositNotificationCoordinator(
            context = this,
            storage = walletStorage,
            i18n = i18n,
        )
    }

    val desktopPresenceCoordinator: DesktopPresenceCoordinator by lazy {
        // Shares bridgeHttpClient and i18n with the rest of the app; its constructor reads seen
        // push ids from the data directory, so the first access does file I/O.
        DesktopPresenceCoordinator(
            context = this,
            httpClient = bridgeHttpClient,
            dataDir = nodeProcessManager.getDataDir(),
            i18n = i18n,
        )
    }

    val appLockManager: AppLockManager by lazy { AppLockManager(secureSettings) }
}
