package com.garrara.wallet.core

data class ScreenChecklist(
    val id: WalletScreenId,
    val title: String,
    val section: String,
    val purpose: String,
    val features: List<String>,
    val status: FeatureStatus = FeatureStatus.TODO
)
