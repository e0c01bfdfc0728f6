/*
 * Fetches a block height with an HTTP GET to the status URL and returns it as a RemoteChainStatus.
 * The body is read as UTF-8 and parsed as a JSON object. Any failure, including network, parse or
 * a missing or negative height, surfaces as RpcException. The connection is disconnected on every
 * path.
 */
package com.garrara.wallet.rpc

import com.garrara.wallet.core.RemoteChainStatus
import com.garrara.wallet.core.WalletErrorCode
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class RemoteChainApi(
    private val statusUrl: String = "https://chain-status.example/api/chain/status/",
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) {
    suspend fun fetchChainStatus(): RemoteChainStatus {
        val conn = URL(statusUrl).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs

            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(text)
            // The height may be reported under any of these field names.
            val height =
                when {
                    // Only the first key present is read, so a present but non-numeric value such
                    // as {"height":"x","blocks":5} gives -1 and fails.
                    json.has("height") -> json.optInt("height", -1)
                    json.has("blocks") -> json.optInt("blocks", -1)
                    json.has("block_height") -> json.optInt("block_height", -1)
                    else -> -1
                }
            if (height < 0) {
                throw RpcException(WalletErrorCode.ChainHeightInvalid.message)
            }
            return RemoteChainStatus(height = height)
        } catch (t: RpcException) {
            throw t
        } catch (e: Exception) {
            throw RpcException(WalletErrorCode.ChainHeightInvalid.message, e)
        } finally {
            conn.disconnect()
        }
    }
}
