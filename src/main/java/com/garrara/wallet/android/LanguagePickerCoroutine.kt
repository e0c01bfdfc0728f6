/*
 * Stores a new settings object built from the chosen language's code, then returns that code.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.WalletSettings

suspend fun MainActivity.languagePickerCoroutine(chosen: WalletLanguage) = with(app.walletStorage) { putSettings(WalletSettings(chosen.code)); chosen.code }
