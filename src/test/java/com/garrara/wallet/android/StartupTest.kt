/*
 * Launches MainActivity, waits for HOME and checks that the screen shows the same height that
 * getblockchaininfo reports as "blocks" over RPC; the node is stopped after the test.
 */
package com.garrara.wallet.android

import com.garrara.wallet.core.WalletScreenId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = Host.prepare()

    @After
    fun stopNode() = Host.stopNode(app)

    @Test
    fun startReachesHomeWithTheNodeHeight() {
        val activity = Host.launch().get()
        Host.waitUntil("HOME") { activity.screen == WalletScreenId.HOME }
        val height = (Host.rpc(app, "getblockchaininfo") as JSONObject).getInt("blocks")
        assertTrue(Host.screenText(activity), Host.screenText(activity).contains("Height: $height"))
    }
}
