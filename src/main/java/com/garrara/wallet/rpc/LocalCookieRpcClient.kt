/*
 * Sends JSON-RPC 1.0 requests over HTTP to a node on the loopback interface, using Basic auth
 * built from a cookie file that is read on every call. call checks the host, builds and posts the
 * body, parses the reply and returns its result field. Both node errors and transport failures
 * surface as RpcException.
 */
package com.garrara.wallet.rpc

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

class LocalCookieRpcClient(
    private val cookieFile: File,
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 30_000,
) : RpcClient {

    override suspend fun call(
        method: String,
        params: List<Any?>,
        endpoint: RpcEndpoint,
        readTimeoutMs: Int?,
    ): Any? {
        // The host is compared as exact text, so other loopback spellings are rejected. This
        // throws IllegalArgumentException before the cookie is read.
        require(endpoint.host == "127.0.0.1" || endpoint.host == "localhost") {
            "Local RPC cookie may only be sent to the loopback interface."
        }
        // Reading the cookie per call picks up a rewritten file without recreating the client; a
        // missing or blank file throws before any connection opens.
        val cookie = readCookie()
        val payload = JSONObject()
            .put("jsonrpc", "1.0")
            .put("id", "hobbyhash-android")
            .put("method", method)
            .put("params", JSONArray(params))
            .toString()

        val url = URL("http://${endpoint.host}:${endpoint.port}${endpoint.path}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = connectTimeoutMs
            // A per-call readTimeoutMs overrides the constructor value; null keeps the constructor
            // value.
            connection.readTimeout = readTimeoutMs ?: this.readTimeoutMs
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty(
                "Authorization",
                "Basic ${Base64.getEncoder().encodeToString(cookie.toByteArray(Charsets.UTF_8))}",
            )
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            // Non-2xx replies read the error stream instead, so a JSON error body is still parsed
            // and its message surfaced.
            val responseText = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            // A body that is not JSON throws, and the generic catch below wraps it with the method
            // name.
            val json = JSONObject(responseText)
            if (!json.isNull("error")) {
                val errorObject = json.getJSONObject("error")
                throw RpcException(errorObject.optString("message", "RPC request failed."))
            }
            return json.opt("result")
        } catch (error: RpcException) {
            throw error
        } catch (error: Exception) {
            throw RpcException("RPC request failed for method '${method}'.", error)
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect()
        }
    }

    private fun readCookie(): String {
        if (!cookieFile.exists()) {
            throw RpcException("Local RPC cookie is not ready yet.")
        }
        val value = cookieFile.readText(Charsets.UTF_8).trim()
        if (value.isEmpty()) {
            throw RpcException("Local RPC cookie is not ready yet.")
        }
        return value
    }
}
