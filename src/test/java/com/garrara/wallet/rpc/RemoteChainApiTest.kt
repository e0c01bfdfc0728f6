/*
 * Serves fixed JSON bodies from a local HTTP server and checks which key
 * RemoteChainApi.fetchChainStatus reads its height from and which bodies it rejects.
 */
package com.garrara.wallet.rpc

import com.garrara.wallet.core.WalletErrorCode
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteChainApiTest {
    private val bodies = mapOf(
        "/blocks" to """{"blocks": 5}""",
        "/block_height" to """{"block_height": 7}""",
        "/zero" to """{"height": 0, "blocks": 9}""",
        "/text_height" to """{"height": "tall", "blocks": 9}""",
        "/negative" to """{"height": -3}""",
        "/none" to """{"tip": 4}""",
        "/garbage" to "<html>",
    )
    /**
     * Port 0 lets the system pick a free port, which fetch reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = bodies.getValue(exchange.requestURI.path).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun fetch(path: String): Any = runBlocking {
        // Gives the height or the failure's message, so one assertEquals covers both outcomes.
        runCatching { RemoteChainApi("http://127.0.0.1:${server.address.port}$path").fetchChainStatus().height }
            .getOrElse { it.message!! }
    }

    @Test
    fun theFirstHeightKeyPresentWins() {
        assertEquals(5, fetch("/blocks"))
        assertEquals(7, fetch("/block_height"))
        // height 0 wins over blocks 9, so height is read first and 0 is a valid height.
        assertEquals(0, fetch("/zero"))
    }

    @Test
    fun missingNegativeOrUnreadableHeightsAreInvalid() {
        listOf("/text_height", "/negative", "/none", "/garbage").forEach {
            // /text_height has blocks 9 too, yet it is rejected, so an unreadable height does not
            // fall through to blocks; the path is the assertion message.
            assertEquals(it, WalletErrorCode.ChainHeightInvalid.message, fetch(it))
        }
    }
}
