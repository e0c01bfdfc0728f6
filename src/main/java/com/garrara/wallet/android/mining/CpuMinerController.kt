/*
 * Runs one bundled native miner as a child process and reports its state to the UI. start saves
 * the settings, then spawn launches the binary from the native library directory. Daemon threads
 * then read its output into hashrate, share and block counters and a 40-line log, restart it after
 * an unexpected exit, and poll the pool API for credited blocks. snapshot combines the saved
 * preferences with these in-memory fields. start clears userStopped before spawning, and stop sets
 * it before signalling, so that the restart thread can tell a crash apart from a requested stop.
 */
package com.garrara.wallet.android.mining

import android.content.Context
import android.content.Intent
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Owns the lifetime of the bundled `hobc-rxminer` process and exposes a
 * single observable [CpuMinerSnapshot].
 */
object CpuMinerController {
    private const val PREFS = "hobbyhash_cpu_miner"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PERCENT = "percent"
    private const val KEY_WORKER = "worker"
    private const val KEY_ADDRESS = "address"
    /**
     * Looked up inside the app's nativeLibraryDir, so the binary has to be packaged there under
     * this exact file name.
     */
    private const val BINARY = "libhobc-rxminer.so"

    /** Stratum endpoint the miner connects to. */
    const val POOL: String = "pool.sample-pool.example:5559"

    /**
     * Guards process, logs and logTail. Signalling and restarting happen outside it.
     */
    private val lock = Any()
    private var process: Process? = null
    /**
     * Starts as true so that no restart can happen before the first start. It is read by the
     * supervisor thread, which is why it is volatile.
     */
    @Volatile private var userStopped: Boolean = true
    /**
     * Reset to this placeholder by spawn, stop and the supervisor until a matching output line
     * arrives.
     */
    private var hashrate: String = "—"
    private var accepted: Long = 0L
    /** Blocks found this session, updated live from the miner's own stdout. */
    private var sessionBlocks: Long = 0L
    private var statusText: String = "Stopped"
    private var logTail: String = ""
    /**
     * Holds at most 40 entries, each cut to 400 characters by appendLog.
     */
    private val logs = ArrayDeque<String>()

    /**
     * Pool blocks credited to this wallet, fetched from the pool API off
     * the UI thread. Refreshed on demand and on a slow background cadence by
     * [ensureBlockPolling].
     */
    private var blocks: List<CpuPoolBlock> = emptyList()
    /**
     * Never reset, so ensureBlockPolling starts at most one polling loop while this object lives.
     */
    private var blockPollStarted = false

    /**
     * Regex for the miner's periodic stdout line, e.g.
     *   `[rxminer] 1234.56 H/s | accepted=10 blocks=0`
     */
    private val hashrateLine =
        Regex("""\[rxminer\]\s+([0-9]+(?:\.[0-9]+)?)\s*H/s\s+\|\s+accepted=(\d+)\s+blocks=(\d+)""")

    /**
     * Reads enabled, percent, worker and address fresh from preferences on every call. The percent
     * defaults to 20 and a stored 95 comes back as 80.
     */
    fun snapshot(context: Context): CpuMinerSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val running = synchronized(lock) { process?.isAlive == true }
        return CpuMinerSnapshot(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            running = running,
            percent = prefs.getInt(KEY_PERCENT, 20).coerceIn(10, 80),
            hashrate = hashrate,
            acceptedShares = accepted,
            blocksFound = sessionBlocks,
            worker = prefs.getString(KEY_WORKER, "phone").orEmpty().ifBlank { "phone" },
            address = prefs.getString(KEY_ADDRESS, "").orEmpty(),
            status = statusText,
            recentLog = logTail,
            blocks = blocks,
        )
    }

    /**
     * Only takes effect the next time start or startService reads it. An already running miner
     * keeps its -c value.
     */
    fun savePercent(context: Context, percent: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PERCENT, percent.coerceIn(10, 80))
            .apply()
    }

    /**
     * For example, "my phone!" becomes "myphone", and "!!!" strips to blank and becomes "phone".
     */
    fun saveWorker(context: Context, worker: String) {
        // Workers are short alphanumeric tags.
        val clean = worker.replace(Regex("[^A-Za-z0-9_-]"), "").take(32).ifBlank { "phone" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_WORKER, clean)
            .apply()
    }

    /** True when the user previously enabled mining and the process is not running. */
    fun shouldResume(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val running = synchronized(lock) { process?.isAlive == true }
        // resumeAttempted is set by start or markResumeAttempted and never cleared, so this
        // returns true at most until one of those runs.
        return prefs.getBoolean(KEY_ENABLED, false) && !running && !resumeAttempted
    }

    @Volatile private var resumeAttempted: Boolean = false

    fun markResumeAttempted() { resumeAttempted = true }

    /**
     * Persist the user's settings and start the miner immediately in-process.
     */
    fun start(context: Context, address: String, percent: Int, worker: String) {
        // A blank address sets the status and returns without saving anything or spawning.
        val cleanAddress = address.trim()
        if (cleanAddress.isBlank()) {
            statusText = "Create a receive address first."
            return
        }
        val cleanWorker = worker.replace(Regex("[^A-Za-z0-9_-]"), "").take(32)
            .ifBlank { "phone" }
        val clampedPercent = percent.coerceIn(10, 80)
        // commit writes synchronously, so startService and snapshot see these values before the
        // miner is spawned.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, true)
            .putInt(KEY_PERCENT, clampedPercent)
            .putString(KEY_WORKER, cleanWorker)
            .putString(KEY_ADDRESS, cleanAddress)
            .commit()
        // Cleared before spawn so that the supervisor restarts this session's miner if it crashes.
        userStopped = false
        resumeAttempted = true
        // The application context is passed because the reader and supervisor threads keep the
        // context for as long as the process runs.
        spawn(context.applicationContext, cleanAddress, cleanWorker, clampedPercent)
        ensureBlockPolling(context.applicationContext)
    }

    fun stop(context: Context) {
        // Set before the process is detached. The supervisor then finds wasCurrent false or
        // userStopped true and does not respawn.
        userStopped = true
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, false).commit()
        // The reference is swapped out under the lock and signalled after it is released, so the
        // lock is never held during signalling.
        val current: Process?
        synchronized(lock) {
            current = process
            process = null
        }
        if (current != null) askMinerToExit(current)
        hashrate = "—"
        statusText = "Stopped"
        appendLog("CPU mining stopped.")
    }

    /**
     * Reads the child's kernel PID via reflection: first the `pid()` method,
     * then the `pid` field. Returns -1 when neither is available.
     */
    private fun minerPid(proc: Process): Int {
        // Any failure, a missing method or a non-Number result gives -1.
        fun fromImpl(): Int = runCatching {
            val method = proc.javaClass.getMethod("pid")
            (method.invoke(proc) as? Number)?.toInt() ?: -1
        }.getOrDefault(-1)

        // Falls back to a declared field on the runtime class, forcing it accessible. Any
        // reflection error gives -1.
        fun fromField(): Int = runCatching {
            val field = proc.javaClass.getDeclaredField("pid")
            field.isAccessible = true
            field.getInt(proc)
        }.getOrDefault(-1)

        val implPid = fromImpl()
        // Only a positive result from the method is accepted. Otherwise the field value is
        // returned as is.
        if (implPid > 0) return implPid
        return fromField()
    }

    /** Sends SIGTERM, then SIGKILL if the miner has not exited within 3 seconds. */
    private fun askMinerToExit(proc: Process) {
        val pid = minerPid(proc)
        val ourPid = android.os.Process.myPid()
        // Never signals init, PID 1, or this app's own process. When the PID could not be read, no
        // signal is sent.
        if (pid > 1 && pid != ourPid) {
            android.os.Process.sendSignal(pid, SIGTERM)
            Thread({
                // waitFor returns true if the process exits within 3 s. An exception also counts
                // as exited, so no SIGKILL follows.
                val exited = runCatching { proc.waitFor(3, TimeUnit.SECONDS) }
                    .getOrDefault(true)
                if (!exited && pid > 1 && pid != android.os.Process.myPid()) {
                    android.os.Process.sendSignal(pid, SIGKILL)
                }
            }, "hobc-cpu-miner-stop").apply { isDaemon = true; start() }
        }
    }

    /**
     * POSIX signal numbers passed to sendSignal.
     */
    private const val SIGTERM: Int = 15
    private const val SIGKILL: Int = 9

    /**
     * Fetch the pool's block list for the saved payout address on a background
     * thread. Leaves the previous list in place if the fetch fails.
     */
    fun refreshBlocks(context: Context) {
        val address = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ADDRESS, "").orEmpty()
        // Without a saved address there is nothing to look up.
        if (address.isBlank()) return
        Thread({
            val fetched = fetchBlocks(address)
            // A null result from a failed fetch keeps the old list. An empty list from a
            // successful fetch replaces it.
            if (fetched != null) blocks = fetched
        }, "hobc-cpu-blocks").apply { isDaemon = true; start() }
    }

    /** Start a single slow background poll so newly-found blocks appear without a tap. */
    private fun ensureBlockPolling(context: Context) {
        if (blockPollStarted) return
        blockPollStarted = true
        Thread({
            // Each tick hands the request to a short thread from refreshBlocks, so this loop only
            // sleeps for 60 s between ticks.
            while (true) {
                refreshBlocks(context)
                Thread.sleep(60_000)
            }
        }, "hobc-cpu-block-poll").apply { isDaemon = true; start() }
    }

    private fun spawn(context: Context, address: String, worker: String, percent: Int) {
        // Ensure only one instance is ever live.
        val existing: Process?
        synchronized(lock) {
            existing = process
            process = null
        }
        if (existing != null) askMinerToExit(existing)

        val binary = File(context.applicationInfo.nativeLibraryDir, BINARY)
        if (!binary.exists()) {
            statusText = "CPU miner is not in this build."
            appendLog("CPU miner is not in this build.")
            return
        }
        // Makes the file executable for everyone, not only the owner. The return value is ignored.
        binary.setExecutable(true, false)

        // Counters are reset so that the UI shows only the new session.
        hashrate = "—"
        accepted = 0
        sessionBlocks = 0
        statusText = "Starting"
        appendLog("CPU mining started at $percent% for $address.$worker")

        val spawned = try {
            // The percent is passed as -c. redirectErrorStream merges stderr into stdout, so the
            // single reader thread below sees both streams.
            val builder = ProcessBuilder(
                binary.absolutePath,
                "-o", POOL,
                "-u", address,
                "-w", worker,
                "-c", percent.toString(),
                "--light",
            ).redirectErrorStream(true)
            // Lets the binary resolve shared libraries that sit next to it in the same directory.
            builder.environment()["LD_LIBRARY_PATH"] = context.applicationInfo.nativeLibraryDir
            builder.start()
        } catch (e: Exception) {
            statusText = "Could not start the CPU miner."
            appendLog("Could not start the CPU miner. ${e.message.orEmpty()}")
            return
        }
        // The process is published only after a successful start. A failed start leaves process
        // null.
        synchronized(lock) { process = spawned }

        // Drain stdout on a daemon thread so the pipe never back-pressures.
        Thread({
            // The loop ends at EOF, which arrives when the process exits.
            spawned.inputStream.bufferedReader().use { reader ->
                reader.lineSequence().forEach { line ->
                    val text = line.trim()
                    if (text.isEmpty()) return@forEach
                    appendLog(text)
                    // For "[rxminer] 1234.56 H/s | accepted=10 blocks=0" this gives hashrate
                    // "1234.56 H/s", accepted 10 and sessionBlocks 0. Lines that don't match are
                    // only logged.
                    val match = hashrateLine.find(text)
                    if (match != null) {
                        hashrate = "${match.groupValues[1]} H/s"
                        // If the digits overflow a Long, the previous count is kept.
                        accepted = match.groupValues[2].toLongOrNull() ?: accepted
                        sessionBlocks = match.groupValues[3].toLongOrNull() ?: sessionBlocks
                        statusText = "Mining"
                        CpuMiningService.updateNotification(context, hashrate, percent)
                    }
                }
            }
        }, "hobc-cpu-miner-log").apply { isDaemon = true; start() }

        // Supervisor: restart on crash unless the user stopped it.
        Thread({
            val code = spawned.waitFor()
            val wasCurrent = synchronized(lock) {
                // This is an identity check, so only the current process is cleared. If stop or a
                // newer spawn has replaced it, wasCurrent is false and no restart happens.
                if (process === spawned) { process = null; true } else false
            }
            if (wasCurrent && !userStopped) {
                statusText = "Reconnecting"
                hashrate = "—"
                appendLog("CPU miner exited ($code). Restarting in 5s.")
                Thread.sleep(5_000)
                // Checked again after the 5 s wait, because stop, or a start with new settings, may
                // have run during the sleep.
                if (!userStopped && synchronized(lock) { process == null }) spawn(context, address, worker, percent)
            }
        }, "hobc-cpu-miner-wait").apply { isDaemon = true; start() }
    }

    private fun appendLog(line: String) {
        synchronized(lock) {
            // Each line is cut to 400 characters, and then the oldest lines are dropped to keep
            // the tail at 40.
            logs.addLast(line.take(400))
            while (logs.size > 40) {
                logs.removeFirst()
            }
            // The tail is rebuilt on every append, so snapshot reads a ready joined string.
            logTail = logs.joinToString("\n")
        }
    }

    /**
     * GETs the pool's per-address block lookup and pulls out its blocks.
     * Returns null on any failure so callers keep the previous list.
     */
    private fun fetchBlocks(address: String): List<CpuPoolBlock>? {
        // runCatching is inline, so the early returns below leave fetchBlocks directly. Thrown
        // exceptions become null.
        return runCatching {
            val encoded = URLEncoder.encode(address, "UTF-8")
            val url = URL(
                "https://sample-pool.example/api/pool/cpu/overload/?live=1&slim=1&payout=$encoded",
            )
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 12_000
                requestMethod = "GET"
            }
            try {
                // A response outside 2xx returns null, so the previous list survives. The finally
                // block still disconnects.
                if (conn.responseCode !in 200..299) return null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                // A missing lookup object or blocks array counts as no blocks and clears the list.
                val lookup = JSONObject(body).optJSONObject("payout_address_lookup")
                    ?: return emptyList()
                val arr = lookup.optJSONArray("blocks") ?: return emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        val b = arr.optJSONObject(i) ?: continue
                        add(
                            CpuPoolBlock(
                                height = b.optInt("height", -1).takeIf { it >= 0 },
                                hash = b.optString("hash"),
                                time = b.optString("event_time").ifBlank { b.optString("time") },
                                worker = b.optString("worker"),
                            ),
                        )
                    }
                }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /** Convenience for the service: start using the current persisted settings. */
    fun startService(context: Context, address: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Uses the same defaults and clamping as snapshot, so the service starts with the values
        // the UI shows.
        val percent = prefs.getInt(KEY_PERCENT, 20).coerceIn(10, 80)
        val worker = prefs.getString(KEY_WORKER, "phone").orEmpty().ifBlank { "phone" }
        val intent = Intent(context, CpuMiningService::class.java)
            .setAction("com.garrara.wallet.android.cpu.START")
            .putExtra("address", address)
            .putExtra("percent", percent)
            .putExtra("worker", worker)
        // The service is started with an action and extras. Android expects a service started this
        // way to call startForeground shortly afterwards.
        context.startForegroundService(intent)
    }

    fun stopService(context: Context) {
        // stop runs first, clearing the enabled flag and signalling the miner. The service stop is
        // wrapped so that any exception it throws is ignored.
        stop(context)
        runCatching {
            context.stopService(Intent(context, CpuMiningService::class.java))
        }
    }
}
