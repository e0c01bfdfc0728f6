/*
 * Holds one immutable snapshot of the wallet screen's state. It covers node and sync status,
 * balances, peers, receive wallets, transaction lists with search, paging and selection, bridge
 * (wrap) details, trade price data and announcements. Each property has a default, so a
 * no-argument instance is the starting state before the node or wallet reports anything. As a data
 * class, it gets a generated copy() for deriving a changed snapshot, and equals() compares every
 * property, including list contents.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.PeerInfo
import com.garrara.wallet.core.ReceiveWallet
import com.garrara.wallet.core.WalletTransaction
import com.garrara.wallet.rpc.BridgeInfo
import com.garrara.wallet.rpc.BridgeLimit
import com.garrara.wallet.rpc.BridgePrice
import com.garrara.wallet.rpc.BridgePriceHistory
import com.garrara.wallet.rpc.BridgeStatus
import com.garrara.wallet.rpc.DesktopAnnouncement
import com.garrara.wallet.rpc.DesktopMarket

/**
 * Balances are kept twice: the immature, unconfirmed and total amounts are preformatted strings
 * with eight decimals and the unit, while spendableHobc is a Double for arithmetic. The bridge,
 * trade and selection properties are nullable and start as null. The page indexes and
 * startupProgress start at 0.
 */
data class WalletUiState(
    val nodeStarted: Boolean = false,
    val walletConfigured: Boolean = false,
    val walletSummaryLoaded: Boolean = false,
    val authenticatorEnabled: Boolean = false,
    val lastReceiveAddress: String = "",
    val primaryReceiveLabel: String = "",
    val syncStatus: String = "Waiting",
    val balanceText: String = "0.00000000 HOBC",
    val spendableHobc: Double = 0.0,
    val immatureText: String = "0.00000000 HOBC",
    val unconfirmedText: String = "0.00000000 HOBC",
    val nodeHeight: Int = 0,
    val remoteHeight: Int = 0,
    val peerCount: Int = 0,
    val pendingDeposits: Int = 0,
    val pendingWithdrawals: Int = 0,
    val statusMessage: String = "Not started",
    val startupProgress: Int = 0,
    val startupMessage: String = "Preparing your wallet setup and starting the local node.",
    val peers: List<PeerInfo> = emptyList(),
    val receiveWallets: List<ReceiveWallet> = emptyList(),
    val transactions: List<WalletTransaction> = emptyList(),
    val recentTransactions: List<WalletTransaction> = emptyList(),
    val txSearchQuery: String = "",
    val txPage: Int = 0,
    val selectedTransaction: WalletTransaction? = null,
    val selectedReceiveWallet: ReceiveWallet? = null,
    val receiveTxPage: Int = 0,
    val lastSendTxid: String = "",
    val nodeLogTail: String = "",
    val dataDirPath: String = "",
    val binaryPath: String = "",
    val wrapInfo: BridgeInfo? = null,
    val wrapLimit: BridgeLimit? = null,
    val wrapStatus: BridgeStatus? = null,
    val wrapResultMessage: String = "",
    val wrapActiveRequestId: String = "",
    val lastBscAddress: String = "",
    val tradePrice: BridgePrice? = null,
    val tradeHistory: BridgePriceHistory? = null,
    val tradeMarket: DesktopMarket? = null,
    val tradeRange: String = "24h",
    val announcements: List<DesktopAnnouncement> = emptyList(),
    val showQrForAddress: String = "",
    val nodeVersion: String = ""
)
