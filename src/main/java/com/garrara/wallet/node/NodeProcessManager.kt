/*
 * Runs a node daemon bundled with the app as a child process and talks to it over
 * cookie-authenticated JSON-RPC on a local HTTP port. start() prepares the datadir, writes the
 * config, finds or installs an executable, launches it and then starts background threads that
 * drain its output, record its exit and seed peers once RPC answers. The running Process, the
 * peer-seeding flag and the last exit code are shared atomics, so the waiter thread, the seeding
 * thread and callers can all read and reset them. Log lines from every thread go into one bounded
 * buffer guarded by a lock.
 */
package com.garrara.wallet.node

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class NodeProcessManager(
  private val context: Context,
  private val configWriter: NodeConfigWriter = NodeConfigWriter(),
  private val config: NodeConfig = NodeConfig()
) {
  /**
   * Cleared only with compareAndSet against the process being cleared, so a late exit of an old
   * process cannot null out a newer one.
   */
  private val processRef = AtomicReference<Process?>()
  /**
   * ArrayDeque is not thread-safe; it is read and written only inside synchronized(lock) and holds
   * at most MAX_LOG_LINES entries.
   */
  private val logBuffer = ArrayDeque<String>()
  private val lock = Any()
  /**
   * Lets at most one seeding thread run at a time; it is reset on exit, stop, start and a failed
   * RPC wait so a later call can try again.
   */
  private val peerSeedStarted = AtomicBoolean(false)
  /**
   * Null from each start until that process exits.
   */
  private val lastExitCode = AtomicReference<Int?>(null)

  private val dataDir = File(context.filesDir, "node-data")
  private val cookieFile = File(dataDir, ".cookie")
  private val binDir = File(context.filesDir, "node-bin")
  private val confFile = File(dataDir, "hobbyhash.conf")

  fun getDataDir(): File = dataDir
  fun getCookieFile(): File = cookieFile

  /**
   * Returns early without relaunching while a live process exists; otherwise the steps below run
   * in order and the call can block on the checkpoint network request.
   */
  fun start(): NodeStatus {
    val existing = processRef.get()
    if (existing != null && existing.isAlive) {
      ensurePeerSeeding()
      return status()
    }

    dataDir.mkdirs()
    binDir.mkdirs()

    // Build the node config, passing the assumevalid block hash fetched from the chain status
    // endpoint (if available).
    prepareMobileDataDir()
    // prepareMobileDataDir must run first because it inspects the previous config to decide on a
    // reset; writing the new config earlier would hide that evidence.
    writeConfig(fetchAssumeValidBlock())

    // Remove a stale cookie when no process of ours is running.
    if (cookieFile.exists() && processRef.get()?.isAlive != true) {
      runCatching { cookieFile.delete() }
    }
    // Cleared so the new process gets its own seeding pass and status shows no stale exit code.
    peerSeedStarted.set(false)
    lastExitCode.set(null)

    val binary = resolveNodeBinary()
    appendLog("Starting hobbyhashd from ${binary.absolutePath}")
    appendLog(
      "Mobile node config: dbcache=${config.dbCacheMb}MB prune=${config.pruneMb}MB par=${config.scriptThreads}"
    )

    // Point the datadir and conf file directly at internal storage.
    val process = try {
      // Merging stderr into stdout lets the one log thread drain both streams, so neither pipe
      // fills and stalls the daemon.
      val pb = ProcessBuilder(
        binary.absolutePath,
        "-datadir=${dataDir.absolutePath}",
        "-conf=${confFile.absolutePath}",
        "-printtoconsole"
      )
        .directory(dataDir)
        .redirectErrorStream(true)

      // Lets the binary load shared libraries shipped in the app's native library directory.
      pb.environment()["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir
      pb.start()
    } catch (err: Exception) {
      appendLog("Could not start hobbyhashd: ${err.javaClass.simpleName} ${err.message.orEmpty()}")
      // Rethrown after logging; processRef stays unset, so status() reports not running.
      throw err
    }

    processRef.set(process)
    appendLog("Started hobbyhashd dataDir=${dataDir.absolutePath}")
    streamLogs(process)

    // Blocks until the daemon ends, then clears shared state only if it still refers to this
    // process.
    thread(isDaemon = true, name = "hobbyhashd-waiter") {
      val exitCode = process.waitFor()
      lastExitCode.set(exitCode)
      appendLog("hobbyhashd exited with code $exitCode")
      processRef.compareAndSet(process, null)
      peerSeedStarted.set(false)
    }

    // Returns at once; the spawned thread does the waiting for RPC.
    ensurePeerSeeding()

    return status()
  }

  /**
   * Escalates in three steps: RPC stop, polling every 200 ms until the deadline, then destroy and,
   * 500 ms later, destroyForcibly. With the default 10_000 ms that is about 50 polls before
   * escalation.
   */
  fun stop(timeoutMillis: Long = 10_000): NodeStatus {
    val process = processRef.get()
    if (process == null || !process.isAlive) {
      processRef.set(null)
      peerSeedStarted.set(false)
      return status()
    }

    // callRpc returns null without throwing when the cookie is missing, so only thrown errors are
    // logged here.
    if (runCatching { callStopRpc() }.isFailure) {
      appendLog("RPC stop failed.")
    }

    val deadline = System.currentTimeMillis() + timeoutMillis
    while (process.isAlive && System.currentTimeMillis() < deadline) {
      Thread.sleep(200)
    }
    if (process.isAlive) {
      appendLog("hobbyhashd did not stop gracefully; destroying process.")
      process.destroy()
    }
    if (process.isAlive) {
      Thread.sleep(500)
      process.destroyForcibly()
    }

    // The waiter thread may already have cleared the reference.
    processRef.compareAndSet(process, null)
    peerSeedStarted.set(false)
    return status()
  }

  /**
   * Can block: isRpcReady makes a live RPC call and resolveNodeBinary may copy the asset binary.
   */
  fun status(): NodeStatus {
    return NodeStatus(
      running = processRef.get()?.isAlive == true,
      pid = null,
      dataDir = dataDir,
      cookieFile = cookieFile,
      logLines = logs(),
      binaryPath = runCatching { resolveNodeBinary().absolutePath }.getOrNull(),
      rpcReady = isRpcReady(),
      lastExitCode = lastExitCode.get()
    )
  }

  /**
   * Local RPC is only usable once this app has started hobbyhashd and the daemon has written its
   * cookie file. Only the cookie in this app's own datadir is used.
   */
  fun isRpcReady(): Boolean {
    // Cheapest checks first, so no HTTP call is made unless the process is alive and a usable
    // cookie exists.
    val proc = processRef.get() ?: return false
    if (!proc.isAlive) return false
    if (!cookieFile.exists()) return false

    val cookie = runCatching { cookieFile.readText(Charsets.UTF_8).trim() }.getOrNull().orEmpty()
    // Basic auth needs the user:password form, so a cookie without a colon is treated as not
    // ready.
    if (!cookie.contains(':')) return false

    // A thrown error or an RPC error response both yield false.
    return runCatching { callRpc(method = "getblockchaininfo", params = JSONArray()) != null }.getOrDefault(false)
  }

  fun chainSnapshot(): ChainSnapshot? {
    if (processRef.get()?.isAlive != true || !cookieFile.exists()) return null
    return runCatching {
      // If getnetworkinfo fails, net is null and connections falls back to 0; any thrown error
      // makes the whole snapshot null.
      val info = callRpcResultObject("getblockchaininfo") ?: return@runCatching null
      val net = callRpcResultObject("getnetworkinfo")
      ChainSnapshot(
        blocks = info.optInt("blocks", 0),
        headers = info.optInt("headers", 0),
        connections = net?.optInt("connections", 0) ?: 0,
        verificationProgress = info.optDouble("verificationprogress", 0.0),
        initialBlockDownload = info.optBoolean("initialblockdownload", false),
        nodeVersion = net?.optString("subversion")?.trim()?.takeIf { it.isNotBlank() } ?: net?.opt("version")?.toString()?.takeIf { it.isNotBlank() }
      )
    }.getOrNull()
  }

  private fun callRpcResultObject(method: String): JSONObject? {
    val resp = callRpc(method = method, params = JSONArray()) ?: return null
    return resp.optJSONObject("result")
  }

  /**
   * Polls isRpcReady every pollMillis and returns false early if the process is gone.
   */
  fun waitUntilRpcReady(timeoutMillis: Long = 120_000, pollMillis: Long = 500): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
      val proc = processRef.get()
      if (proc == null || proc.isAlive.not()) {
        appendLog("Node process exited before RPC became ready (code=${lastExitCode.get()}).")
        return false
      }
      if (isRpcReady()) {
        appendLog("Local RPC is ready.")
        // When called from the seeding thread the flag is already set, so this does not start a
        // second thread.
        ensurePeerSeeding()
        return true
      }
      Thread.sleep(pollMillis)
    }
    appendLog("Timed out waiting for local RPC cookie/RPC.")
    return false
  }

  fun ensurePeerSeeding() {
    // Only the caller that flips false to true spawns the thread.
    if (peerSeedStarted.compareAndSet(false, true)) {
      thread(isDaemon = true, name = "hobbyhashd-peer-seed") {
        if (!waitUntilRpcReady(timeoutMillis = 90_000)) {
          peerSeedStarted.set(false)
          return@thread
        }
        seedPeers()
      }
    }
  }

  /**
   * Each seed is tried on its own; callRpc returning null does not throw, so "attempted" is logged
   * even when the cookie was unusable.
   */
  fun seedPeers() {
    // Single known seed peer; "onetry" makes this a best-effort bootstrap attempt.
    val seeds = listOf("seed.node.example:18761")

    for (seed in seeds) {
      runCatching {
        // addnode params are the address and the "onetry" mode.
        val params = JSONArray().put(seed).put("onetry")
        callRpc("addnode", params)
        appendLog("Peer connect attempted: $seed")
      }.onFailure {
        appendLog("Peer connect failed for $seed: ${it.message.orEmpty()}")
      }
    }
  }

  /**
   * Returns a copy taken under the lock so callers can iterate while logging continues.
   */
  fun logs(): List<String> = synchronized(lock) { logBuffer.toList() }

  // Renders hobbyhash.conf from the current config and the optional assumevalid block hash.
  private fun writeConfig(assumeValidBlock: String?) {
    confFile.writeText(
      configWriter.render(config, assumeValidBlock),
      Charsets.UTF_8
    )
  }

  // Fetches the assumevalid checkpoint from the chain status endpoint. All failures are
  // non-fatal; the node still starts without an assumevalid value.
  private fun fetchAssumeValidBlock(): String? {
    // Catches Throwable, so network, HTTP and JSON errors all end in null; with 4 s connect and
    // read timeouts the lookup can take about 8 s.
    return try {
      val conn = URL("https://api.node.example/api/chain/status/").openConnection() as HttpURLConnection
      try {
        conn.requestMethod = "GET"
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val hash = JSONObject(body).optString("assumevalid_blockhash", "")
        // Accepts exactly 64 hex characters and lowercases them; anything else, including a
        // missing key that gives "", yields null.
        if (hash.matches(Regex("^[0-9a-fA-F]{64}$"))) {
          appendLog("Assumevalid checkpoint is 100 blocks behind the server tip.")
          hash.lowercase()
        } else {
          appendLog("Server did not return an assumevalid block hash.")
          null
        }
      } finally {
        conn.disconnect()
      }
    } catch (err: Throwable) {
      appendLog("Assumevalid lookup failed: ${err.message.orEmpty()}")
      null
    }
  }

  // One-time migration guarded by a flag file: if existing chain data was built with an
  // unpruned or large-dbcache configuration, reset the chain data so the pruned configuration
  // can start fresh.
  private fun prepareMobileDataDir() {
    // Once this flag exists the check never runs again, whatever the config later becomes.
    val flag = File(dataDir, ".hobc-mobile-prune-v1")
    if (flag.exists()) return

    val chainDirs = listOf("blocks", "chainstate", "indexes")
    val hasChainData = chainDirs.any { File(dataDir, it).exists() }
    val existingConf = runCatching {
      if (confFile.exists()) confFile.readText(Charsets.UTF_8) else ""
    }.getOrDefault("")

    // If a legacy conf has never enabled prune or set a dbcache above 128MB, assume the
    // chainstate may be large and migrate.
    val neverPruned = existingConf.contains("txindex=1") ||
      (existingConf.isNotBlank() && !existingConf.contains("prune="))
    // Only the first dbcache= match counts: "dbcache=450" gives true, "dbcache=128" gives false.
    val hasLargeDbcache = existingConf.isNotBlank() && run {
      val cache = Regex("dbcache=(\\d+)").find(existingConf)?.groupValues?.getOrNull(1)?.toIntOrNull()
      cache != null && cache > 128
    }

    // Example: chain dirs present with no prior conf resets; a conf with prune=550, dbcache=100
    // and no txindex=1 keeps the data.
    if (hasChainData && (neverPruned || hasLargeDbcache || existingConf.isBlank())) {
      // Remove chain data directories along with ban lists, peer cache, mempool and the cookie.
      appendLog("Preparing mobile prune datadir (preserving wallets; resetting chain data).")
      // Wallet files are not in this list, so they survive the reset.
      for (name in (chainDirs + listOf("banlist.json", "banlist.dat", "peers.dat", "mempool.dat", ".cookie"))) {
        val target = File(dataDir, name)
        if (target.exists()) {
          runCatching { target.deleteRecursively() }
            .onFailure { appendLog("Could not remove $name: ${it.message.orEmpty()}") }
        }
      }
    }

    // Written even when nothing was reset; if the write fails, the check simply repeats on the
    // next start.
    runCatching { flag.writeText("prune=${config.pruneMb};dbcache=${config.dbCacheMb}\n", Charsets.UTF_8) }
  }

  /**
   * Order: use the native-library copy if executable, then try to chmod it, then extract from
   * assets. Throws if the asset is missing or stays non-executable.
   */
  private fun resolveNodeBinary(): File {
    // Prefer the hobbyhashd binary from this app's native library directory.
    val nativeBin = File(context.applicationInfo.nativeLibraryDir, NATIVE_NODE_LIBRARY)
    if (nativeBin.exists() && nativeBin.canExecute()) {
      return nativeBin
    }

    if (nativeBin.exists()) {
      nativeBin.setExecutable(true, true)
      if (nativeBin.canExecute()) {
        return nativeBin
      }
    }

    // Fallback: copy the packaged binary out of the assets.
    appendLog("Native node library not executable at ${nativeBin.absolutePath}; falling back to asset copy.")
    return installAssetBinary("hobbyhashd")
  }

  private fun installAssetBinary(name: String): File {
    val abi = preferredAbi()
    val assetPath = "bin/$abi/$name"
    val outFile = File(binDir, name)

    // An existing non-empty file is reused without comparing its contents to the asset.
    if (!outFile.exists() || outFile.length() == 0L) {
      context.assets.open(assetPath).use { input ->
        FileOutputStream(outFile).use { output ->
          input.copyTo(output)
        }
      }
      outFile.setReadable(true, true)
      outFile.setWritable(true, true)
      outFile.setExecutable(true, true)
    }

    if (!outFile.canExecute()) {
      throw IllegalStateException("Packaged node binary is not executable: ${outFile.absolutePath}")
    }

    return outFile
  }

  /**
   * Falls back to the first reported ABI, or arm64-v8a when the list is empty.
   */
  private fun preferredAbi(): String {
    val supported = Build.SUPPORTED_ABIS.toList()
    return when {
      supported.contains("arm64-v8a") -> "arm64-v8a"
      supported.contains("x86_64") -> "x86_64"
      supported.contains("armeabi-v7a") -> "armeabi-v7a"
      else -> supported.firstOrNull() ?: "arm64-v8a"
    }
  }

  private fun streamLogs(process: Process) {
    thread(isDaemon = true, name = "hobbyhashd-logs") {
      // The loop ends at end of stream, which happens when the process exits.
      process.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
        lines.forEach { rawLine ->
          val line = redactLogLine(rawLine)
          appendLog(line)
          // Tests the raw line so the hint still fires if redaction changed the text.
          if (rawLine.lowercase(Locale.US).contains("txindex") && rawLine.lowercase(Locale.US).contains("corrupt")) {
            appendLog("Detected possible txindex corruption; user may need a reindex.")
          }
        }
      }
    }
  }

  private fun appendLog(line: String) {
    synchronized(lock) {
      logBuffer.addLast(line)
      // Evicts the oldest lines: the 51st append drops the first.
      while (logBuffer.size > MAX_LOG_LINES) {
        logBuffer.removeFirst()
      }
    }
  }

  private fun redactLogLine(line: String): String {
    // Defense in depth: redact anything that looks like a secret if a node/plugin path logs it.
    // This is intentionally broad; false positives are acceptable for privacy.
    var out = line
    // Keeps the key and masks the value token, so "password=abc" becomes "password=<redacted>" and
    // "seed: x" becomes "seed=<redacted>".
    out = out.replace(
      Regex("""(?i)(authorization|cookie|passphrase|password|private.?key|seed|signed.?raw.?transaction)\s*[:=]\s*\S+"""),
      "$1=<redacted>"
    )
    // Masks everything after these words to the end of the line, so "sendrawtransaction 0200ab"
    // becomes "sendrawtransaction=<redacted>".
    out = out.replace(
      Regex("""(?i)(walletpassphrase|sendrawtransaction)\b[^\n\r]*"""),
      "$1=<redacted>"
    )
    return out
  }

  private fun callStopRpc() {
    callRpc("stop", JSONArray())
  }

  /**
   * Re-reads the cookie on every call, so a regenerated cookie is picked up. Returns null for a
   * missing or malformed cookie, an empty body or a non-null error; I/O and JSON parse errors are
   * thrown.
   */
  private fun callRpc(method: String, params: JSONArray): JSONObject? {
    if (!cookieFile.exists()) return null
    val auth = cookieFile.readText(Charsets.UTF_8).trim()
    if (auth.isBlank() || !auth.contains(':')) return null

    val body = JSONObject()
      .put("jsonrpc", "1.0")
      .put("id", "hobbyhash-android-node")
      .put("method", method)
      .put("params", params)
      .toString()

    val url = URL("http://${config.rpcHost}:${config.rpcPort}/")
    val conn = (url.openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 5000
      readTimeout = 30000
      doOutput = true
      setRequestProperty("Content-Type", "application/json")
      setRequestProperty(
        "Authorization",
        "Basic " + Base64.getEncoder().encodeToString(auth.toByteArray(Charsets.UTF_8))
      )
    }

    try {
      conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // The error stream is read too, so a JSON error body is parsed and then rejected by the
      // error check below.
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
      if (text.isBlank()) return null
      val json = JSONObject(text)
      // isNull is true both when "error" is absent and when it is JSON null.
      return if (json.isNull("error")) json else null
    } finally {
      conn.disconnect()
    }
  }

  companion object {
    private const val MAX_LOG_LINES = 50
    private const val NATIVE_NODE_LIBRARY = "libhobbyhashd.so"
  }
}
