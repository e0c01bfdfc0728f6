package com.garrara.wallet.android

import android.widget.EditText

suspend fun MainActivity.changePasswordCoroutine(fields: List<EditText>) {
    val oldPassword = fields[0].text.toString()
    val newPassword = fields[1].text.toString()
    // Fields are read as old, new, authenticator code; a blank code is passed as null.
    val totpCode = fields[2].text.toString().ifBlank { null }
    app.walletRepository.changeWalletPassword(oldPassword, newPassword, totpCode)
}
