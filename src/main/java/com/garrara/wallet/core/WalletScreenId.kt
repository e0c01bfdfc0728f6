package com.garrara.wallet.core

/**
 * Names each screen the wallet app can show, from STARTUP and AUTH_LOCK through CPU_MINING.
 */
enum class WalletScreenId {
    STARTUP,
    AUTH_LOCK,
    HOME,
    RECEIVE,
    SEND,
    WRAP,
    TRADE,
    TRANSACTIONS,
    SECURITY,
    BACKUP,
    ADVANCED,
    SETTINGS,
    NETWORK_STATUS,
    TRANSACTION_DETAILS,
    RECEIVE_WALLET_TRANSACTIONS,
    MORE,
    CPU_MINING,
}
