/*
 * Resolves UI strings for the Android wallet from JSON catalogs in the app assets. The active
 * locale, its catalog, the English catalog and the language list are cached in fields.
 * ensureLoaded fills the English and language caches once, and setLocale swaps in the catalog for
 * a locale. t looks a key up through these maps, rewrites desktop wording and fills {name}
 * placeholders. If an asset cannot be read, the code falls back to English, or to a one-entry
 * English language list.
 */
package com.garrara.wallet.android

import android.content.Context
import org.json.JSONObject

class WalletI18n(private val context: Context) {
    @Volatile private var locale: String = "en"
    @Volatile private var catalog: Map<String, String> = emptyMap()
    @Volatile private var englishCatalog: Map<String, String> = emptyMap()
    @Volatile private var languages: List<WalletLanguage> = emptyList()

    /**
     * An empty English map stands for "not loaded yet", so an empty or unreadable en.json is
     * retried on every call. A locale change, or an empty catalog, triggers setLocale.
     */
    fun ensureLoaded(preferredLocale: String = "en") {
        if (englishCatalog.isEmpty()) {
            englishCatalog = loadCatalog("en")
            languages = loadLanguages()
        }
        if (catalog.isEmpty() || preferredLocale != locale) {
            setLocale(preferredLocale)
        }
    }

    fun setLocale(code: String) {
        // A blank code such as "" or "  " becomes "en".
        val safeCode = code.ifBlank { "en" }
        locale = safeCode
        catalog = if (safeCode == "en") {
            // Reuses the cached English map, and loads and caches it only if it is still empty.
            englishCatalog.ifEmpty { loadCatalog("en").also { englishCatalog = it } }
        } else {
            // Non-English catalogs are read from assets again on each switch. A failed read yields
            // the English map instead.
            loadCatalog(safeCode)
        }
    }

    fun currentLocale(): String = locale

    fun availableLanguages(): List<WalletLanguage> {
        // Loads the list on demand, so this works even if ensureLoaded was never called.
        if (languages.isEmpty()) languages = loadLanguages()
        return languages
    }

    fun t(key: String, fallback: String = key, vars: Map<String, Any?> = emptyMap()): String {
        // Passing the current locale means this call never switches language. It only fills caches
        // that are empty.
        ensureLoaded(locale)
        // Lookup order is the active catalog, then the Android extras, then English, then the
        // fallback. For example, a key missing from a German catalog but present in ANDROID_EXTRAS
        // returns the Android English text.
        val base = catalog[key] ?: ANDROID_EXTRAS[key] ?: englishCatalog[key] ?: fallback
        // Adapt desktop-specific wording to Android unless an Android override exists
        val adapted = if (base.contains("Windows", ignoreCase = true)) {
            // An Android extra wins even over a translated string that mentions Windows. The order
            // of the replacements matters: "Back up your Windows wallet on this computer" becomes
            // "Back up your wallet on this device", because the two-word phrase is replaced before
            // the bare word.
            ANDROID_EXTRAS[key] ?: base
                .replace("Windows wallet", "wallet", ignoreCase = true)
                .replace("Windows", "Android", ignoreCase = true)
                .replace("this computer", "this device", ignoreCase = true)
                .replace("your computer", "your device", ignoreCase = true)
        } else base
        // Placeholders are filled only after the wording is adapted, so the values passed in are
        // never rewritten.
        return applyVars(adapted, vars)
    }

    /**
     * Each {name} token is replaced literally, and a null value becomes empty text. With
     * label="Main", "Copy {label}" gives "Copy Main". A token with no matching entry is left as
     * is.
     */
    private fun applyVars(template: String, vars: Map<String, Any?>): String {
        var out = template
        for ((key, value) in vars) {
            out = out.replace("{$key}", value?.toString().orEmpty())
        }
        return out
    }

    private fun loadLanguages(): List<WalletLanguage> {
        return try {
            // Expects a "languages" object whose keys are language codes and whose values carry
            // "label" and "native" strings.
            val root = JSONObject(readAsset("i18n/locales.json"))
            val langs = root.getJSONObject("languages")
            langs.keys().asSequence().map { code ->
                val item = langs.getJSONObject(code)
                // If "native" is absent, it falls back to the label, and the label falls back to
                // the code.
                WalletLanguage(code, item.optString("label", code), item.optString("native", item.optString("label", code)))
            }.sortedBy { it.label.lowercase() }.toList()
        } catch (_: Exception) {
            // Any read or parse failure leaves English as the only choice.
            listOf(WalletLanguage("en", "English", "English"))
        }
    }

    private fun loadCatalog(code: String): Map<String, String> {
        return try {
            val root = JSONObject(readAsset("i18n/catalogs/$code.json"))
            // A linked map keeps the keys in the order they appear in the file.
            val out = linkedMapOf<String, String>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString turns non-string JSON values into text.
                out[key] = root.optString(key, "")
            }
            out
        } catch (_: Exception) {
            // The recursion stops after one level, because an English failure returns an empty map
            // rather than recursing again.
            if (code == "en") emptyMap() else loadCatalog("en")
        }
    }

    /**
     * Reads the whole asset as UTF-8, and use closes the stream even on error.
     */
    private fun readAsset(path: String): String = context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    companion object {
        /**
         * Android-specific wording. It is checked before English, but after the active locale's
         * catalog, except for strings that mention Windows.
         */
        private val ANDROID_EXTRAS = mapOf(
            "nav.settings" to "Settings",
            "nav.more" to "More",
            "nav.network" to "Network",
            "nav.receive_short" to "Recv",
            "nav.transactions_short" to "Tx",
            "home.hero_body" to "A local full-node wallet. Syncs over HOBC P2P with private localhost RPC.",
            "settings.title" to "Settings",
            "settings.eyebrow" to "Settings",
            "settings.wallet_password" to "Wallet password",
            "settings.wallet_password_help" to "Used only when sending HOBC. App unlock uses your device PIN, pattern, or biometric.",
            "settings.change_password" to "Change Wallet Password",
            "settings.authenticator" to "Authenticator app",
            "settings.app_unlock" to "App unlock",
            "settings.app_unlock_once" to "Device credentials required when returning to the app after leaving it.",
            "settings.app_unlock_hint" to "Set a screen lock in Android Settings to require device credentials.",
            "settings.about" to "About HobbyHash Wallet",
            "settings.open_homepage" to "Open walletsite.example",
            "settings.check_updates" to "Check for Updates",
            "network.eyebrow" to "Network",
            "network.title" to "Network and sync status",
            "network.refresh" to "Refresh Status",
            "auth.unlock_title" to "Unlock App",
            "auth.unlock_body" to "Unlock with your device PIN, pattern, or biometric. Your wallet send password is separate and is only used when sending HOBC.",
            "auth.unlock_action" to "Unlock with Device Credentials",
            "node.start" to "Start Wallet/Node",
            "node.stop" to "Stop Node",
            "send.action" to "Send HOBC",
            "send.scan_qr" to "Scan QR Address",
            "receive.show_qr" to "Show QR",
            "trade.eyebrow" to "Trade",
            "trade.title_android" to "Buy / Trade wHOBC",
            "trade.binance" to "Binance Web3",
            "trade.market_page" to "Market page",
            "trade.refresh" to "Refresh",
            "status.network" to "Network",
            "status.sync" to "Sync",
            "status.balance" to "Balance",
            "status.height" to "Height",
            "status.stopped" to "Stopped",
            "home.market_snapshot" to "Market snapshot",
            "home.open_trade" to "Open Trade",
            "home.announcements" to "Announcements",
            "backup.show_location" to "Show Wallet Data Location",
            "trade.chart_range" to "Chart range",
            "trade.links" to "Trade links",
            "button.clear" to "Clear Search",
            "auth.setup" to "Set Up Authenticator App",
            "auth.enable" to "Enable Authenticator Protection",
            "auth.disable" to "Disable Authenticator Protection",
            "auth.setup_first" to "Start authenticator setup first.",
            "auth.not_enabled" to "Authenticator is not enabled.",
            "advanced.peers" to "Peers",
            "advanced.connection" to "Connection details",
            "advanced.paths" to "Local paths",
            "advanced.node_log" to "Node log",
            "receive.hide_qr" to "Hide QR {label}",
            "receive.show_qr_for" to "Show QR {label}",
            "receive.copy_named" to "Copy {label}",
            "receive.rename_named" to "Rename {label}",
            "receive.txns_named" to "Txns {label}",
            "receive.explorer_named" to "Explorer {label}",
            "advanced.node_log_empty" to "No node output yet.",
            "button.cancel" to "Cancel",
            "button.close" to "Close",
            "send.unlock_note" to "Password unlocks the wallet for 120 seconds.",
            "send.none_yet" to "No send yet.",
            "error.WalletRequired" to "Create or restore an encrypted HobbyHash wallet before using Receive, Send, or Backup.",
            "error.RpcCookieNotReadyLong" to "Local node RPC cookie is not ready yet. The node may still be starting.",
            "status.synced" to "Synced",
            "status.connected" to "Connected",
            "status.rpc_ready" to "RPC ready",
            "status.waiting_rpc" to "Waiting for RPC",
            "status.node_stopped" to "Node process is stopped.",
            "status.rpc_ready_long" to "Local RPC is ready.",
            "status.waiting_cookie" to "Node process is running; waiting for RPC cookie.",
            "startup.syncing_plain" to "Syncing blockchain...",
            "toast.node_running" to "Local node is running.",
            "toast.node_stopped" to "Local node is stopped.",
        )
    }
}
