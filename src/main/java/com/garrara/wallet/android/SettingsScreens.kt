package com.garrara.wallet.android

// SETTINGS: the language picker.

internal fun MainActivity.settingsScreen() {
    val languages = card(tr("settings.language", "Language"))
    for (language in app.i18n.availableLanguages()) {
        val current = language.code == app.i18n.currentLocale()
        languages.addView(button("${language.native} (${language.label})", primary = current) {
            launchAction { app.i18n.setLocale(languagePickerCoroutine(language)) }
        })
    }
}
