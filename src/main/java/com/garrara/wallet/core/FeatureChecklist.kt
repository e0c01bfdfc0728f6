/*
 * Builds a fixed catalogue of wallet screens. Each entry pairs a WalletScreenId with a display
 * title, a section name, purpose text, a list of feature labels and a FeatureStatus. The entries
 * are created once and then grouped into primary, secondary and combined lists, so callers can
 * iterate screens instead of naming each one. The text is descriptive only: nothing here checks
 * that a screen really offers the features it lists.
 */
package com.garrara.wallet.core

/**
 * Kotlin object: there is one shared instance, set up on first access, and its properties are
 * initialized in the order they are written.
 */
object FeatureChecklist {
    /**
     * Each ScreenChecklist is built from named arguments, so the fields can be listed in any
     * order. The features list keeps the order written here, which is the order a reader of the
     * list sees.
     */
    val startup = ScreenChecklist(
        id = WalletScreenId.STARTUP,
        title = "Loading Wallet",
        section = "Startup",
        purpose = "Auto-starts the local node, waits for RPC, and shows sync progress.",
        features = listOf(
            "Startup progress overlay",
            "Local node bootstrap",
            "Remote chain height check",
            "Wallet load after sync"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val authLock = ScreenChecklist(
        id = WalletScreenId.AUTH_LOCK,
        title = "Enter Authenticator Code",
        section = "Authenticator",
        purpose = "App passcode and device credential unlock.",
        features = listOf("Passcode unlock", "Device credential", "Invalid code error"),
        status = FeatureStatus.IMPLEMENTED
    )

    val home = ScreenChecklist(
        id = WalletScreenId.HOME,
        title = "HobbyHash Wallet",
        section = "Turnkey Full Node",
        purpose = "Live dashboard with balances, primary receive wallet, and recent transactions.",
        features = listOf(
            "Create Encrypted Wallet",
            "Restore Existing Wallet Backup",
            "Dashboard balances",
            "Primary Receive Wallet",
            "Recent transactions"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val receive = ScreenChecklist(
        id = WalletScreenId.RECEIVE,
        title = "Receive HOBC",
        section = "Receive",
        purpose = "Live bech32 receive wallets with create, rename, copy, explorer, and tx list.",
        features = listOf(
            "Create Receive Wallet",
            "Copy Address",
            "Your Receive Wallets list",
            "Save label",
            "Txns",
            "Explorer"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    /**
     * Feature labels are plain strings kept as written. The purpose says TOTP is optional, but no
     * field here marks which features are optional.
     */
    val send = ScreenChecklist(
        id = WalletScreenId.SEND,
        title = "Send HOBC from your local wallet",
        section = "Send",
        purpose = "Local sendtoaddress with password and optional TOTP.",
        features = listOf(
            "Recipient address",
            "Amount HOBC",
            "Wallet password",
            "Authenticator code",
            "Send HOBC",
            "TXID result"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val wrap = ScreenChecklist(
        id = WalletScreenId.WRAP,
        title = "Wrap HOBC to wHOBC",
        section = "Wrap",
        purpose = "In-app HOBC to wHOBC bridge with live limits and wrap status.",
        features = listOf(
            "BSC address",
            "Amount",
            "Live limit/peg",
            "Create wrap",
            "Status polling"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val trade = ScreenChecklist(
        id = WalletScreenId.TRADE,
        title = "Buy / Trade wHOBC",
        section = "Trade",
        purpose = "Live wHOBC price, chart, and external DEX links.",
        features = listOf(
            "Live price",
            "Price history chart",
            "DexScreener",
            "Binance",
            "Market page"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    /**
     * The 15-row figure appears only in text here. If the real page size changes, these strings
     * are not updated with it, so they must be edited by hand.
     */
    val transactions = ScreenChecklist(
        id = WalletScreenId.TRANSACTIONS,
        title = "Transactions",
        section = "Transactions",
        purpose = "Live listtransactions with search and 15-row pagination.",
        features = listOf(
            "Search Transactions",
            "15-row pagination",
            "View detail",
            "Explorer links"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val security = ScreenChecklist(
        id = WalletScreenId.SECURITY,
        title = "Security",
        section = "Security",
        purpose = "Wallet password changes, TOTP, and Android app lock.",
        features = listOf("Change Wallet Password", "Set Up Authenticator App", "App Lock"),
        status = FeatureStatus.IMPLEMENTED
    )

    val backup = ScreenChecklist(
        id = WalletScreenId.BACKUP,
        title = "Back up your wallet",
        section = "Backup",
        purpose = "SAF export/import for wallet backup and restore.",
        features = listOf(
            "Save Wallet Backup",
            "Restore Wallet Backup",
            "Show wallet data location"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val advanced = ScreenChecklist(
        id = WalletScreenId.ADVANCED,
        title = "Node details",
        section = "Advanced",
        purpose = "Paths, peers, node log, changelog, and stop node.",
        features = listOf(
            "Local paths",
            "Peers",
            "Refresh Status",
            "Stop Node",
            "Node log",
            "Version changelog"
        ),
        status = FeatureStatus.IMPLEMENTED
    )

    val settings = ScreenChecklist(
        id = WalletScreenId.SETTINGS,
        title = "Settings",
        section = "Settings",
        purpose = "About, homepage, and dual update channels (Play Store or sideload APK).",
        features = listOf("Homepage", "About HobbyHash Wallet", "Check for Updates"),
        status = FeatureStatus.IMPLEMENTED
    )


    val networkStatus = ScreenChecklist(
        id = WalletScreenId.NETWORK_STATUS,
        title = "Network and sync status",
        section = "Network",
        purpose = "Live height, peers, sync, and balance without leaving the screen.",
        features = listOf("Network", "Sync", "Balance", "Peers", "Local RPC"),
        status = FeatureStatus.IMPLEMENTED
    )

    /**
     * The features list the fields of a single transaction, in display order.
     */
    val transactionDetails = ScreenChecklist(
        id = WalletScreenId.TRANSACTION_DETAILS,
        title = "Transaction Details",
        section = "Wallet transaction",
        purpose = "Selected transaction detail with explorer link.",
        features = listOf("Type", "Amount", "Status", "Address", "TXID", "Confirmations", "Explorer"),
        status = FeatureStatus.IMPLEMENTED
    )

    val receiveWalletTransactions = ScreenChecklist(
        id = WalletScreenId.RECEIVE_WALLET_TRANSACTIONS,
        title = "Wallet Transactions",
        section = "Receive Wallet",
        purpose = "Paginated incoming transactions for a receive wallet.",
        features = listOf("Receive wallet summary", "TXID", "Amount", "Confs", "Pagination"),
        status = FeatureStatus.IMPLEMENTED
    )

    /**
     * This list must stay below the entries it names. Object properties initialize from top to
     * bottom, so moving it above, say, home would store null in that slot.
     */
    val primaryScreens = listOf(
        home, receive, send, trade, transactions
    )

    /**
     * Holds eight entries. With primaryScreens it covers the same thirteen entries as allScreens,
     * and no entry appears in both group lists.
     */
    val secondaryScreens = listOf(
        backup, settings, networkStatus, advanced, startup, authLock, transactionDetails, receiveWalletTransactions
    )

    /**
     * Holds the same thirteen entries as primaryScreens plus secondaryScreens, reordered to begin
     * with startup and authLock. It is not derived from those lists, so any entry added to a group
     * list needs a matching edit here.
     */
    val allScreens = listOf(
        startup, authLock, home, receive, send, trade, transactions, backup, settings, networkStatus, advanced,
        transactionDetails, receiveWalletTransactions
    )
}
