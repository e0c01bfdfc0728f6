/*
 * Draws the about card with the version name and code, the homepage and a manual update check,
 * then one button per available language.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.HOMEPAGE_URL

// SETTINGS: homepage, about, update checks and the language picker.

internal fun MainActivity.settingsScreen() {
    val about = card(tr("settings.about", "About HobbyHash Wallet"))
    about.addView(text(getString(R.string.app_title), bold = true))
    about.addView(text("${tr("settings.version", "Version")} ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", muted = true))
    about.addView(button(tr("settings.homepage", "Homepage"), primary = false) { view(HOMEPAGE_URL) })
    about.addView(button(tr("settings.check_updates", "Check for Updates")) { checkForUpdates(manual = true) })

    val languages = card(tr("settings.language", "Language"))
    for (language in app.i18n.availableLanguages()) {
        // The entry whose code equals the current locale is drawn as the primary button.
        val current = language.code == app.i18n.currentLocale()
        languages.addView(button("${language.native} (${language.label})", primary = current) {
            // The value returned by languagePickerCoroutine, not the tapped language directly, is
            // passed to setLocale.
            launchAction { app.i18n.setLocale(languagePickerCoroutine(language)) }
        })
    }
}

/** The update check; the node is stopped before an update installs. */
internal fun MainActivity.checkForUpdates(manual: Boolean) {
    // The string lookup app.i18n::t and a callback that stops the node are handed to the
    // coordinator.
    AndroidUpdateCoordinator.checkForUpdates(this, AndroidUpdateStrings(app.i18n::t), manual) { app.nodeProcessManager.stop() }
}
