/*
 * Gathers the wallet app's shared constants: web and API endpoints, the node host and ports,
 * refresh intervals, list size limits, and the wallet name, ticker and unlock time used as
 * defaults elsewhere. Two top-level helpers sit alongside them. One orders transactions newest
 * first, and the other turns a HOBC amount and a USD price into display text.
 */
package com.garrara.wallet.core

import java.util.Locale
import kotlin.math.abs

const val APP_VERSION_NAME = "0.2.13"
const val LOCAL_P2P = "127.0.0.1:18761"
const val PUBLIC_P2P = "project.example:18761"
/**
 * This list is empty, so no public seed peers are configured.
 */
val PUBLIC_P2P_SEEDS = emptyList<String>()
const val HOMEPAGE_URL = "https://project.example/"
const val MARKET_PAGE_URL = "https://project.example/market/"
const val BRIDGE_PAGE_URL = "https://project.example/bridge/"
const val EXPLORER_URL = "https://project.example/explorer/"
const val REMOTE_CHAIN_STATUS_URL = "https://project.example/api/chain/status/"
const val BRIDGE_STATUS_URL = "https://project.example/api/bridge/status/"
const val BRIDGE_INFO_URL = "https://project.example/api/bridge/info/"
const val BRIDGE_PRICE_URL = "https://project.example/api/bridge/price/"
const val BRIDGE_PRICE_HISTORY_URL = "https://project.example/api/bridge/price-history/"
const val BRIDGE_REQUEST_URL = "https://project.example/api/bridge/request/"
const val BRIDGE_LIMIT_URL = "https://project.example/api/bridge/limit/"
const val DESKTOP_FEED_URL = "https://project.example/api/wallet-desktop/feed/"
const val DESKTOP_MARKET_URL = "https://project.example/api/wallet-desktop/market/"
const val DESKTOP_PUSH_ACK_URL = "https://project.example/api/wallet-desktop/push-ack/"
const val DESKTOP_PRESENCE_URL = "https://project.example/api/wallet-desktop/heartbeat/"
const val UPDATE_MANIFEST_URL_ANDROID = "https://project.example/downloads/android/latest.json"
const val UPDATE_MANIFEST_URL_ANDROID_TEST = "https://project.example/downloads/android/test/latest.json"
const val PLAY_STORE_LISTING_URL = "https://play.google.com/store/apps/details?id=com.garrara.wallet.android"
const val WHOBC_CONTRACT_DEFAULT = "0x8eC9d91c4B30686Bc5D97B72E1BefEf1566FD878"
const val BINANCE_TRADE_FALLBACK_URL = "https://web3.binance.com/en/token/bsc/0x8ec9d91c4b30686bc5d97b72e1befef1566fd878"
const val PANCAKE_SWAP_FALLBACK_URL = "https://pancakeswap.finance/swap?chain=bsc&outputCurrency=0x8eC9d91c4B30686Bc5D97B72E1BefEf1566FD878"
/**
 * The polling periods below are in milliseconds: 60_000 is one minute and 300_000 is five minutes.
 */
internal const val DESKTOP_FEED_INTERVAL_MS = 60_000L
internal const val DESKTOP_PRESENCE_INTERVAL_MS = 300_000L
internal const val LIVE_REFRESH_MS = 5_000L
internal const val TRADE_REFRESH_MS = 30_000L
internal const val BRIDGE_STATUS_REFRESH_MS = 15_000L
internal const val BRIDGE_LIMIT_REFRESH_MS = 20_000L
/**
 * These are transaction counts: the history cap, the number shown on home, and the rows per page.
 */
internal const val TRANSACTION_HISTORY_LIMIT = 1_000
internal const val HOME_TRANSACTION_LIMIT = 10
internal const val TRANSACTION_PAGE_SIZE = 15
/**
 * This matches the port embedded in LOCAL_P2P and PUBLIC_P2P.
 */
const val P2P_PORT = 18761
const val DEFAULT_RPC_PORT = 18762
const val RPC_HOST = "127.0.0.1"
const val WALLET_NAME = "HobbyHash"
const val COIN_TICKER = "HOBC"
/**
 * The value is in seconds, and WalletRpcGateway.walletPassphrase uses it as its default unlock
 * time.
 */
const val WALLET_UNLOCK_SECONDS = 120
const val COINBASE_MATURITY = 100

/** Newest-first ordering: by received time (falling back to the timestamp, then 0),
 *  then fewest confirmations first, then later list position first. */
fun List<WalletTransaction>.newestFirst(): List<WalletTransaction> =
    mapIndexed { index, tx -> index to tx }
        .sortedWith(
            compareByDescending<Pair<Int, WalletTransaction>> { (_, tx) ->
                tx.timeReceivedSeconds ?: tx.timestampSeconds ?: 0L
            }.thenBy { (_, tx) ->
                tx.confirmations
            }.thenByDescending { it.first },
        )
        .map { (_, tx) -> tx }

/**
 * Formats the USD value of a HOBC amount with tiered precision, or returns an em dash when the
 * amount or price is unusable.
 */
internal fun formatHoldingsUsd(
    hobc: Double,
    priceUsd: Double,
): String {
    // The negated comparison also rejects a NaN price, because NaN > 0.0 is false; a zero or
    // negative price also gives the dash.
    if (!hobc.isFinite() || !(priceUsd > 0.0)) {
        return "—"
    }
    val usd = hobc * priceUsd
    // A product that overflows to infinity, or a zero or negative holding, shows as $0.00.
    if (!usd.isFinite() || usd <= 0.0) {
        return "$0.00"
    }
    return when {
        // Locale.US keeps dot decimals and comma grouping on every device. For example, 2,500,000
        // gives $2.50M, 12,345.6 gives $12,346, and 3.456 gives $3.46.
        usd >= 1_000_000.0 -> "$%.2fM".format(Locale.US, usd / 1_000_000.0)
        usd >= 1_000.0 -> "$%,.0f".format(Locale.US, usd)
        // Below one dollar, six decimals keep small values visible, so 0.0001234 gives $0.000123.
        usd >= 1.0 -> "$%.2f".format(Locale.US, usd)
        else -> "$%.6f".format(Locale.US, usd)
    }
}
