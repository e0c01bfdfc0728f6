/*
 * Security changes run as actions that clear their input fields on success, and some also flip
 * activity state. totpSetupSecret holds a pending authenticator secret between renders, and
 * passcodeEnabled picks which app-lock form is drawn. The unlock gate verifies the app passcode
 * and only then calls beginStartup on the UI thread, or it hands off to the system
 * device-credential prompt. The more list is a fixed set of buttons that each open one screen.
 */
package com.garrara.wallet.android

import android.app.KeyguardManager
import com.garrara.wallet.core.WalletScreenId

// MORE's list, SECURITY (wallet password, authenticator, app lock) and the AUTH_LOCK gate at start.

internal fun MainActivity.moreScreen() {
    val list = card()
    // Seven entries in this fixed order, each a non-primary button opening its screen.
    listOf(
        WalletScreenId.WRAP to tr("nav.wrap", "Wrap"),
        WalletScreenId.SECURITY to tr("nav.security", "Security"),
        WalletScreenId.BACKUP to tr("nav.backup", "Backup"),
        WalletScreenId.SETTINGS to tr("nav.settings", "Settings"),
        WalletScreenId.NETWORK_STATUS to tr("nav.network", "Network"),
        WalletScreenId.ADVANCED to tr("nav.advanced", "Advanced"),
        WalletScreenId.CPU_MINING to tr("nav.cpu_mining", "CPU Mining"),
    ).forEach { (id, label) -> list.addView(button(label, primary = false) { open(id) }) }
}

internal fun MainActivity.securityScreen() {
    val password = card(tr("settings.change_password", "Change Wallet Password"))
    // The field views themselves, not their text, are passed on to changePasswordCoroutine.
    val fields = listOf(
        field("security.current", tr("security.current_password", "Current password"), password = true),
        field("security.new", tr("security.new_password", "New password"), password = true),
        field("security.code", tr("send.code", "Authenticator code"), number = true),
    )
    fields.forEach(password::addView)
    password.addView(button(tr("settings.change_password", "Change Wallet Password")) {
        launchAction {
            changePasswordCoroutine(fields)
            // Fields are cleared only after changePasswordCoroutine returns; if it throws, they
            // keep their input.
            listOf("security.current", "security.new", "security.code").forEach(::clearField)
            note(tr("security.password_changed", "Wallet password changed."))
        }
    })

    val totp = card(tr("auth.setup", "Set Up Authenticator App"))
    if (uiState.authenticatorEnabled) {
        totp.addView(text(tr("security.totp_on", "Authenticator protection is on."), muted = true))
        totp.addView(field("totp.disable", tr("send.code", "Authenticator code"), number = true))
        totp.addView(button(tr("auth.disable", "Disable Authenticator Protection"), primary = false) {
            // The code is read on the click, before launchAction starts.
            val code = fieldText("totp.disable")
            launchAction {
                disableTotpCoroutine(code)
                clearField("totp.disable")
            }
        })
    } else {
        totp.addView(button(tr("auth.setup", "Set Up Authenticator App"), primary = false) {
            // The returned secret is kept in totpSetupSecret and shown under the button while it
            // is non-empty.
            launchAction { totpSetupSecret = app.walletRepository.beginTotpSetup() }
        })
        if (totpSetupSecret.isNotEmpty()) {
            totp.addView(text("${tr("security.manual_secret", "Manual secret")}: $totpSetupSecret", bold = true))
        }
        totp.addView(field("totp.enable", tr("send.code", "Authenticator code"), number = true))
        totp.addView(button(tr("auth.enable", "Enable Authenticator Protection")) {
            val code = fieldText("totp.enable")
            launchAction {
                enableTotpCoroutine(code)
                // Clearing the secret after enabling stops it from being shown again.
                totpSetupSecret = ""
                clearField("totp.enable")
            }
        })
    }

    val lock = card(tr("security.app_lock", "App Lock"))
    // passcodeEnabled is only changed by the two actions below, each after its call returns
    // without throwing.
    if (passcodeEnabled) {
        lock.addView(field("lock.disable", tr("security.current_passcode", "Current app passcode"), password = true))
        lock.addView(button(tr("security.disable_passcode", "Disable App Passcode"), primary = false) {
            val passcode = fieldText("lock.disable")
            launchAction {
                disableAppPasscodeCoroutine(passcode)
                passcodeEnabled = false
                clearField("lock.disable")
            }
        })
    } else {
        lock.addView(field("lock.set", tr("security.passcode", "App passcode"), password = true))
        lock.addView(button(tr("security.set_passcode", "Set App Passcode")) {
            val passcode = fieldText("lock.set")
            launchAction {
                app.appLockManager.setPasscode(passcode)
                passcodeEnabled = true
                clearField("lock.set")
                note(tr("security.passcode_set", "App passcode set."))
            }
        })
    }
}

internal fun MainActivity.authLockScreen() {
    val unlock = card(tr("auth.unlock_title", "Unlock App"))
    unlock.addView(field("unlock.passcode", tr("security.passcode", "App passcode"), password = true))
    unlock.addView(button(tr("auth.passcode_unlock", "Passcode unlock")) {
        val passcode = fieldText("unlock.passcode")
        launchAction {
            // A mismatch throws, so the field is not cleared and beginStartup does not run.
            if (!app.appLockManager.verifyPasscode(passcode)) {
                throw IllegalArgumentException(tr("auth.invalid_code", "That passcode did not match."))
            }
            clearField("unlock.passcode")
            // runOnUiThread posts beginStartup to the main thread.
            runOnUiThread { beginStartup() }
        }
    })
    unlock.addView(button(tr("auth.device_credential", "Device credential"), primary = false) {
        val keyguard = getSystemService(KeyguardManager::class.java)
        // Without a secure lock screen there is nothing to confirm, so the prompt stays null; the
        // platform call can also return null.
        val prompt = if (keyguard.isDeviceSecure) {
            keyguard.createConfirmDeviceCredentialIntent(tr("auth.unlock_title", "Unlock App"), tr("auth.unlock_body", "Unlock with your device PIN, pattern, or biometric."))
        } else {
            null
        }
        if (prompt == null) {
            showMessage(tr("settings.app_unlock_hint", "Set a screen lock in Android Settings to require device credentials."), error = true)
        } else {
            @Suppress("DEPRECATION")
            startActivityForResult(prompt, MainActivity.REQUEST_DEVICE_CREDENTIAL)
        }
    })
}
