package com.garrara.wallet.core

/**
 * Every field has a default, so WalletData() is a zero-balance wallet with no info, addresses or
 * transactions.
 */
data class WalletData(
    val balances: WalletBalance = WalletBalance(),
    val walletInfo: WalletInfo? = null,
    val rpcBalances: RpcBalances? = null,
    val utxoCount: Int = 0,
    val primaryReceive: ReceiveWallet? = null,
    val receiveAddresses: List<ReceiveWallet> = emptyList(),
    val transactions: List<WalletTransaction> = emptyList(),
)
