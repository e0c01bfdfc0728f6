package com.garrara.wallet.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.widget.LinearLayout
import com.garrara.wallet.core.BINANCE_TRADE_FALLBACK_URL
import com.garrara.wallet.core.BRIDGE_LIMIT_REFRESH_MS
import com.garrara.wallet.core.BRIDGE_STATUS_REFRESH_MS
import com.garrara.wallet.core.MARKET_PAGE_URL
import com.garrara.wallet.core.PANCAKE_SWAP_FALLBACK_URL
import com.garrara.wallet.core.TRADE_REFRESH_MS
import com.garrara.wallet.core.WalletScreenId
import com.garrara.wallet.rpc.BridgePrice
import com.garrara.wallet.rpc.DesktopMarket
import com.garrara.wallet.rpc.PriceHistoryPoint
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// WRAP (HOBC to wHOBC through the bridge) and TRADE (live price, chart and links), each with its own
// refresh while it is shown.

/** The refresh loop of a screen that has one, started when it opens and cancelled when it closes. */
internal fun MainActivity.screenLoop(target: WalletScreenId): Job? = when (target) {
    WalletScreenId.WRAP -> scope.launch(Dispatchers.IO) {
        launch { repeatEvery(BRIDGE_LIMIT_REFRESH_MS) { uiState = uiState.copy(wrapInfo = app.bridgeHttpClient.fetchBridgeInfo(), wrapLimit = app.bridgeHttpClient.fetchBridgeLimit()) } }
        launch { repeatEvery(BRIDGE_STATUS_REFRESH_MS) { pollWrapStatus() } }
    }
    WalletScreenId.TRADE -> scope.launch(Dispatchers.IO) { repeatEvery(TRADE_REFRESH_MS) { refreshTrade() } }
    else -> null
}

/** Runs the work now and then every period, redrawing after each pass; a failure shows its message. */
private suspend fun MainActivity.repeatEvery(periodMs: Long, work: suspend () -> Unit) {
    while (coroutineContext.isActive) {
        val failure = try {
            work()
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            error
        }
        withContext(Dispatchers.Main) {
            if (failure != null) showMessage(failure.message ?: failure.javaClass.simpleName, error = true) else render()
        }
        delay(periodMs)
    }
}

/** Reads the active request's status until it reaches a terminal state. */
private fun MainActivity.pollWrapStatus() {
    val requestId = uiState.wrapActiveRequestId
    if (requestId.isEmpty() || uiState.wrapStatus?.isTerminal == true) return
    uiState = uiState.copy(wrapStatus = app.bridgeHttpClient.fetchBridgeStatus(requestId))
}

private fun MainActivity.refreshTrade() {
    val client = app.bridgeHttpClient
    uiState = uiState.copy(
        tradePrice = client.fetchPrice(),
        tradeHistory = client.fetchPriceHistory(uiState.tradeRange),
        tradeMarket = client.fetchDesktopMarket(),
    )
}

internal fun MainActivity.wrapScreen() {
    val live = card(tr("wrap.live", "Live limit/peg"))
    val info = uiState.wrapInfo
    val limit = uiState.wrapLimit
    if (info == null || limit == null) live.addView(text(tr("wrap.loading", "Loading the bridge's limits..."), muted = true))
    info?.let {
        live.addView(text("${it.network} · ${it.tokenSymbol}", muted = true))
        live.addView(text("${tr("wrap.min_max", "Min / max")}: ${it.minWrapAmount} / ${it.maxWrapAmount} HOBC"))
        live.addView(text("${tr("wrap.fee", "Fee")}: ${it.wrapFeePercent}% + ${it.wrapFeeFlat} HOBC"))
    }
    limit?.let {
        live.addView(text("${tr("wrap.remaining", "Remaining today")}: ${if (it.unlimited) "∞" else "${it.remaining} / ${it.effectiveLimit}"} HOBC"))
        val peg = if (it.pegOk) tr("wrap.peg_ok", "Peg OK") else tr("wrap.peg_off", "Peg check failed")
        live.addView(text("$peg · ${tr("wrap.locked", "locked")} ${it.lockedHobc} / ${tr("wrap.wrapped", "wrapped")} ${it.wrappedSupply}"))
        live.addView(text("${tr("wrap.resets", "Resets")}: ${it.resetsAtUtc}", muted = true))
    }

    val create = card(tr("wrap.create", "Create wrap"))
    create.addView(field("wrap.bsc", tr("wrap.bsc", "BSC address")))
    create.addView(field("wrap.amount", tr("wrap.amount", "Amount"), number = true))
    create.addView(button(tr("wrap.create", "Create wrap")) {
        val bsc = fieldText("wrap.bsc").trim()
        val amountText = fieldText("wrap.amount").trim()
        launchAction {
            val amount = amountText.toDoubleOrNull() ?: throw IllegalArgumentException(tr("wrap.amount_invalid", "Enter the amount of HOBC to wrap."))
            val result = app.bridgeHttpClient.createWrapRequest(bsc, amount)
            if (!result.ok) throw IllegalStateException(result.error.ifBlank { tr("wrap.refused", "The bridge refused the wrap request.") })
            uiState = uiState.copy(
                wrapActiveRequestId = result.requestId,
                lastBscAddress = result.bscAddress,
                wrapStatus = null,
                wrapResultMessage = tr("wrap.created", "Send {amount} HOBC to the deposit address. {confirmations} confirmations required; expires in {minutes} minutes.")
                    .replace("{amount}", amountText).replace("{confirmations}", "${result.confirmationsRequired}").replace("{minutes}", "${result.expiresInMinutes}"),
            )
            pollWrapStatus()
        }
    })
    if (uiState.wrapResultMessage.isNotEmpty()) create.addView(text(uiState.wrapResultMessage))

    val status = uiState.wrapStatus ?: return
    val polling = card(tr("wrap.status", "Status polling"))
    polling.addView(text("${tr("wrap.deposit_address", "Deposit address")}: ${status.depositAddress}", bold = true))
    polling.addView(copyButton(tr("wrap.deposit_address", "Deposit address"), status.depositAddress))
    polling.addView(text("${status.status} · ${status.step}"))
    polling.addView(text("${tr("tx.confirmations", "Confirmations")}: ${status.hobcConfirmations} / ${status.confirmationsRequired}"))
    polling.addView(text("${tr("wrap.received", "Received")} ${status.amountReceived} · ${tr("wrap.minted", "Minted")} ${status.amountMinted} · ${tr("wrap.fee", "Fee")} ${status.feeAmount}", muted = true))
    if (status.mintTxhash.isNotEmpty()) polling.addView(text("${tr("wrap.mint", "Mint")}: ${status.mintTxhash}"))
}

/** Link targets by label: the price's URL, else the market's, else the built-in fallback. */
internal fun tradeLinks(price: BridgePrice?, market: DesktopMarket?): Map<String, String> {
    fun first(vararg urls: String?) = urls.firstOrNull { !it.isNullOrBlank() }
    return mapOf(
        "DexScreener" to (first(price?.dexscreenerUrl, market?.dexscreenerUrl, price?.pancakeUrl) ?: PANCAKE_SWAP_FALLBACK_URL),
        "Binance" to (first(price?.binanceTradeUrl, market?.binanceTradeUrl) ?: BINANCE_TRADE_FALLBACK_URL),
        "Market page" to (first(price?.tradeUrl, market?.tradeUrl) ?: MARKET_PAGE_URL),
    )
}

internal fun MainActivity.tradeScreen() {
    val price = uiState.tradePrice
    val market = uiState.tradeMarket
    val live = card(tr("trade.live_price", "Live price"))
    if (market?.pricePublic == false) {
        live.addView(text(market.tradePitch))
    } else if (price == null) {
        live.addView(text(tr("trade.loading", "Loading the price..."), muted = true))
    } else {
        live.addView(text("wHOBC ${price.priceUsdDisplay}", size = 22f, bold = true))
        live.addView(text("${tr("trade.change", "Change")} ${price.changePctDisplay} · ${tr("trade.market_cap", "Market cap")} ${price.marketCapDisplay}"))
        live.addView(text("${tr("trade.liquidity", "Liquidity")} ${price.liquidityUsdDisplay} · ${price.circulatingSupplyDisplay}", muted = true))
        live.addView(text(price.poolCompositionDisplay, muted = true))
    }

    val chart = card(tr("trade.chart", "Price history chart"))
    uiState.tradeHistory?.let { history ->
        chart.addView(PriceChart(this, history.line, getColor(R.color.hobc_gold)), LinearLayout.LayoutParams(-1, dp(140)))
        chart.addView(text("${history.range} · ${history.changePctDisplay} · ${tr("trade.high", "High")} ${history.highDisplay} · ${tr("trade.low", "Low")} ${history.lowDisplay}"))
    }
    val ranges = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    for (range in listOf("24h", "7d", "30d")) {
        ranges.addView(button(range, primary = range == uiState.tradeRange) {
            uiState = uiState.copy(tradeRange = range)
            launchAction { uiState = uiState.copy(tradeHistory = app.bridgeHttpClient.fetchPriceHistory(range)) }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(2), dp(6), dp(2), 0) })
    }
    chart.addView(ranges)

    val links = card(tr("trade.links", "Trade links"))
    val targets = tradeLinks(price, market)
    listOf("DexScreener" to tr("trade.dexscreener", "DexScreener"), "Binance" to tr("trade.binance", "Binance"), "Market page" to tr("trade.market_page", "Market page"))
        .forEach { (key, label) -> links.addView(button(label, primary = false) { view(targets.getValue(key)) }) }
    market?.listings?.forEach { listing -> links.addView(button(listing.name, primary = false) { view(listing.url) }) }
}

/** A plain line chart of the price points, oldest on the left. */
private class PriceChart(context: Context, private val points: List<PriceHistoryPoint>, color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        this.color = color
    }

    override fun onDraw(canvas: Canvas) {
        if (points.size < 2) return
        val (t0, t1) = points.first().time to points.last().time
        val low = points.minOf { it.value }
        val span = (points.maxOf { it.value } - low).takeIf { it > 0.0 } ?: 1.0
        val path = Path()
        points.forEachIndexed { index, point ->
            val x = width * (point.time - t0).toFloat() / (t1 - t0).coerceAtLeast(1).toFloat()
            val y = height - height * ((point.value - low) / span).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, paint)
    }
}
