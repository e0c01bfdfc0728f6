package com.garrara.wallet.android

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.garrara.wallet.core.WalletScreenId
import com.garrara.wallet.rpc.LocalCookieRpcClient
import com.garrara.wallet.rpc.RpcEndpoint
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.AndroidKeyStoreProvider

/**
 * The host's part for tests and the start example: points nativeLibraryDir at the stand-ins in
 * stubs/bin, registers the keystore stand-in, grants notifications, starts the web stand-in, and
 * drives the main looper.
 */
object Host {
    val projectDir: File = File(System.getProperty("user.dir")).absoluteFile

    /** The web stand-in, started once per JVM and ended when the JVM exits; its log lines are kept. */
    object Web {
        val log = CopyOnWriteArrayList<String>()
        private val process: Process by lazy {
            val tls = File(projectDir, "target/stub-tls")
            val process = ProcessBuilder("python3", "stubs/web/server.py", "$tls/cert.pem", "$tls/key.pem")
                .directory(projectDir).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { log += it } }
            val deadline = System.currentTimeMillis() + 15_000
            while (log.none { it.contains("listening") }) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "Web stand-in did not start: $log" }
                Thread.sleep(50)
            }
            process
        }

        fun start() {
            process
        }
    }

    fun prepare(): HobbyHashWalletApplication {
        val app = RuntimeEnvironment.getApplication() as HobbyHashWalletApplication
        app.applicationInfo.nativeLibraryDir = File(projectDir, "stubs/bin").path
        AndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return app
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Lets background work post to the main thread and runs it, until the condition holds. */
    fun waitUntil(what: String, timeoutMs: Long = 90_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(30)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(activity: MainActivity): List<String> =
        views(activity.window.decorView).filter { it is TextView && it !is EditText && it.visibility == View.VISIBLE }
            .map { (it as TextView).text.toString() }

    fun screenText(activity: MainActivity): String = texts(activity).joinToString("\n")

    fun shows(activity: MainActivity, text: String): Boolean = screenText(activity).contains(text)

    /** Clicks the index-th button with this label (a list repeats its buttons per row). */
    fun click(activity: MainActivity, label: String, index: Int = 0) {
        val button = views(activity.window.decorView).filterIsInstance<Button>().filter { it.text.toString() == label }.getOrNull(index)
            ?: error("No button \"$label\" on ${activity.screen}: ${texts(activity)}")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: MainActivity, hint: String, value: String, index: Int = 0) {
        val field = views(activity.window.decorView).filterIsInstance<EditText>().filter { it.hint?.toString() == hint }.getOrNull(index)
            ?: error("No field \"$hint\" on ${activity.screen}")
        field.setText(value)
    }

    const val PASSWORD = "correct horse 42"

    /** Starts the app and creates its wallet through HOME, as a user would. */
    fun launchWithWallet(): MainActivity {
        val activity = launch().get()
        waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        type(activity, "Wallet password", PASSWORD)
        click(activity, "Create Encrypted Wallet")
        waitUntil("the wallet") { activity.uiState.walletSummaryLoaded }
        return activity
    }

    /** Mines blocks to an address on the node stand-in; 101 make the first reward spendable. */
    fun mine(app: HobbyHashWalletApplication, address: String, blocks: Int = 101) {
        rpc(app, "generatetoaddress", listOf(blocks, address))
    }

    /** A JSON-RPC call to the node stand-in, for setting a test's scene (funding with generatetoaddress). */
    fun rpc(app: HobbyHashWalletApplication, method: String, params: List<Any?> = emptyList(), wallet: String? = null): Any? =
        runBlocking { LocalCookieRpcClient(app.nodeProcessManager.getCookieFile()).call(method, params, RpcEndpoint(walletName = wallet)) }

    fun stopNode(app: HobbyHashWalletApplication) {
        app.nodeProcessManager.stop()
    }
}
