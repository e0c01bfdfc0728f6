package com.garrara.wallet.android

import android.content.ClipboardManager
import com.garrara.wallet.core.BINANCE_TRADE_FALLBACK_URL
import com.garrara.wallet.core.MARKET_PAGE_URL
import com.garrara.wallet.core.PANCAKE_SWAP_FALLBACK_URL
import com.garrara.wallet.rpc.BridgePrice
import com.garrara.wallet.rpc.BridgeStatus
import com.garrara.wallet.rpc.DesktopMarket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeScreensTest {
    /**
     * This runs when JUnit builds each test instance, so it happens before every test.
     */
    private val app = Host.prepare()

    @After
    fun stopNode() = Host.stopNode(app)

    @Test
    fun wrapShowsTheLiveLimitsRefusesABadAmountAndPollsACreatedRequest() {
        Host.Web.start()
        val activity = Host.launchWithWallet()
        Host.click(activity, "More")
        Host.click(activity, "Wrap")
        Host.waitUntil("the live limits") { Host.shows(activity, "Remaining today: ") && Host.shows(activity, "Peg OK") }
        assertTrue(Host.shows(activity, "Min / max: 10 / 5000 HOBC") && Host.shows(activity, "Fee: 2% + 0 HOBC"))
        // This builds "0x" followed by 40 hex characters.
        Host.type(activity, "BSC address", "0x" + "ab".repeat(20))
        Host.type(activity, "Amount", "5")
        Host.click(activity, "Create wrap")
        // An amount of 5 falls below the minimum of 10 shown above, so the bridge's refusal text
        // must appear.
        Host.waitUntil("the bridge's refusal") { Host.shows(activity, "Wrap between 10 and 5000 HOBC.") }

        // An amount of 25 lies inside the 10 to 5000 range, so a request is created and its status
        // polled.
        Host.type(activity, "Amount", "25")
        Host.click(activity, "Create wrap")
        Host.waitUntil("the request's status") { Host.shows(activity, "awaiting_deposit · Waiting for your HOBC deposit.") }
        assertTrue(Host.shows(activity, "20 confirmations required; expires in 45 minutes.") && Host.shows(activity, "Confirmations: 0 / 20"))
        // The deposit address is read from UI state, then checked for its prefix and for showing
        // on screen.
        val deposit = activity.uiState.wrapStatus!!.depositAddress
        assertTrue(deposit, deposit.startsWith("hobc1") && Host.shows(activity, deposit))
        Host.click(activity, "Copy Address")
        assertEquals(deposit, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun tradeShowsThePriceChartRangesAndLinks() {
        Host.Web.start()
        val activity = Host.launchWithWallet()
        // Mining to the wallet's receive address gives it a balance, so a holdings value appears
        // on HOME.
        Host.mine(app, activity.uiState.lastReceiveAddress)
        Host.waitUntil("the holdings value on HOME") { Host.shows(activity, "Holdings: $0.617000") }
        Host.click(activity, "Trade")
        Host.waitUntil("the live price") { Host.shows(activity, "wHOBC $0.01234") && Host.shows(activity, "24h · +3.70%") }
        Host.click(activity, "7d")
        Host.waitUntil("the 7d history") { Host.shows(activity, "7d · +22.18% · High $0.01234 · Low $0.01010") }
        // The helper clicks a link button and returns the data URI of the next activity
        // Robolectric saw started.
        val opened = { label: String ->
            Host.click(activity, label)
            shadowOf(activity).nextStartedActivity.dataString
        }
        assertEquals("https://dexscreener.com/bsc/0x8ec9d91c4b30686bc5d97b72e1befef1566fd878", opened("DexScreener"))
        assertEquals(BINANCE_TRADE_FALLBACK_URL, opened("Binance Web3"))
        assertEquals(MARKET_PAGE_URL, opened("Market page"))
        assertTrue(opened("PancakeSwap")!!.startsWith("https://pancakeswap.finance/swap"))
    }

    @Test
    fun onlyTheBridgesFinalStatesAreTerminal() {
        listOf("minted", "expired", "limit_rejected", "below_min_rejected", "no_cheating_rejected", "hashrate_rejected")
            .forEach { assertTrue(it, BridgeStatus(status = it).isTerminal) }
        // Matching is exact and case-sensitive, so "Minted", an empty status and in-progress
        // states are not terminal.
        listOf("", "awaiting_deposit", "Minted", "minting").forEach { assertFalse(it, BridgeStatus(status = it).isTerminal) }
    }

    @Test
    fun tradeLinksFallBackFromThePriceToTheMarketToTheBuiltInUrls() {
        // With neither price nor market, every link uses a built-in constant; the DexScreener
        // entry then falls back to the PancakeSwap URL.
        assertEquals(
            mapOf("DexScreener" to PANCAKE_SWAP_FALLBACK_URL, "Binance" to BINANCE_TRADE_FALLBACK_URL, "Market page" to MARKET_PAGE_URL),
            tradeLinks(null, null),
        )
        val market = DesktopMarket(dexscreenerUrl = "https://m/dex", binanceTradeUrl = "https://m/bin", tradeUrl = "https://m/trade")
        // A default BridgePrice has no URLs, so each of the market's three URLs is used.
        assertEquals(listOf("https://m/dex", "https://m/bin", "https://m/trade"), tradeLinks(BridgePrice(), market).values.toList())
        val price = BridgePrice(pancakeUrl = "https://p/cake", binanceTradeUrl = "https://p/bin")
        // The price fills the first two links, and the market page falls back to its constant.
        assertEquals(listOf("https://p/cake", "https://p/bin", MARKET_PAGE_URL), tradeLinks(price, null).values.toList())
        // When both are given, the market's DexScreener URL wins over the price's PancakeSwap URL.
        assertEquals("https://m/dex", tradeLinks(price, market)["DexScreener"])
    }
}
