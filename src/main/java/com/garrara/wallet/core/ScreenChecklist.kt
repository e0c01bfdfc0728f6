package com.garrara.wallet.core

data class ScreenChecklist(
    val id: WalletScreenId,
    val title: String,
    val eyebrow: String,
    val summary: String,
    val todos: List<String>,
    val status: FeatureStatus = FeatureStatus.TODO
)
