/*
 * Bundles one wallet snapshot: amounts, optional info and RPC balances, receive addresses and
 * transactions, all empty by default.
 */
package com.garrara.wallet.core

data class WalletData(
    val balance: WalletBalance = WalletBalance(),
    val walletInfo: WalletInfo? = null,
    val balances: RpcBalances? = null,
    val unspentCount: Int = 0,
    val receiveWallet: ReceiveWallet? = null,
    val receiveWallets: List<ReceiveWallet> = emptyList(),
    val transactions: List<WalletTransaction> = emptyList(),
)
