/*
 * Exercises the CPU miner both through the mining screen and through CpuMinerController directly.
 * The first test saves settings, starts mining, builds CpuMiningService itself from the intent the
 * app recorded, then waits for a hashrate, pool blocks and the miner process to exit. The second
 * checks that a blank address starts no miner and that saved percent and worker values are clamped
 * or refused. The @After hook stops the miner and the node even when a test fails, so no child
 * process carries over into the next test.
 */
package com.garrara.wallet.android

import android.content.Context
import com.garrara.wallet.android.mining.CpuMinerController
import com.garrara.wallet.android.mining.CpuMiningService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowProcessSignals

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProcessSignals::class])
class MiningTest {
    private val app = Host.prepare()

    @After
    fun stop() {
        CpuMinerController.stop(app)
        Host.stopNode(app)
    }

    /**
     * Counts live child processes of this JVM whose command line contains "rxminer"; a process
     * whose command line cannot be read counts as an empty string and is skipped. The result is a
     * Long, hence the comparisons with 0L.
     */
    private fun miners() = ProcessHandle.current().children().filter { it.isAlive && it.info().commandLine().orElse("").contains("rxminer") }.count()

    @Test
    fun miningStartsHashesShowsPoolBlocksAndStops() {
        Host.Web.start()
        val activity = Host.launchWithWallet()
        Host.click(activity, "More")
        Host.click(activity, "CPU Mining")
        Host.type(activity, "CPU share (10-80%)", "15")
        // The worker "rig 1!" is expected to show as "rig1", so saving drops the space and the
        // exclamation mark; the assertion message is the whole screen so a failure shows what was
        // there.
        Host.type(activity, "Worker", "rig 1!")
        Host.click(activity, "Save mining settings")
        assertTrue(Host.screenText(activity), Host.screenText(activity).contains("CPU share: 15% · Worker: rig1"))

        Host.click(activity, "Start Mining")
        // The host's part: Android would start the recorded foreground service.
        Robolectric.buildService(CpuMiningService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Waits on both the controller snapshot and the rendered screen, so the UI has redrawn
        // with the hashrate and not only the controller.
        Host.waitUntil("a hashrate line") { CpuMinerController.snapshot(activity).hashrate.endsWith(" H/s") && Host.screenText(activity).contains(" H/s") }
        // The miner is expected to pay to the wallet's last receive address.
        assertEquals(activity.uiState.lastReceiveAddress, CpuMinerController.snapshot(activity).address)
        Host.click(activity, "Refresh")
        Host.waitUntil("the pool blocks") { Host.screenText(activity).contains("#118 · 00000000a1c4") }

        Host.click(activity, "Stop Mining")
        // Waits both for no rxminer child and for the "[rxminer] stopped" log line, so the exit is
        // recorded before the snapshot below is read.
        Host.waitUntil("the miner's exit") { miners() == 0L && CpuMinerController.snapshot(activity).recentLog.contains("[rxminer] stopped") }
        val stopped = CpuMinerController.snapshot(activity)
        assertEquals(listOf(false, "Stopped", "—"), listOf(stopped.running, stopped.status, stopped.hashrate))
    }

    @Test
    fun aBlankAddressStartsNothingAndSettingsAreClamped() {
        // A whitespace-only address must set a status message and leave the miner neither enabled
        // nor running.
        CpuMinerController.start(app, "  ", 50, "phone")
        val snapshot = CpuMinerController.snapshot(app)
        assertEquals("Create a receive address first.", snapshot.status)
        assertFalse(snapshot.enabled || snapshot.running)
        assertEquals(0L, miners())

        // 5 is raised to 10 and 95 is lowered to 80, the bounds named in the field hint; the check
        // on 95 reads the stored preference itself, so the clamp applies to what is saved.
        CpuMinerController.savePercent(app, 5)
        assertEquals(10, CpuMinerController.snapshot(app).percent)
        CpuMinerController.savePercent(app, 95)
        assertEquals(80, app.getSharedPreferences("hobbyhash_cpu_miner", Context.MODE_PRIVATE).getInt("percent", 0))
        // "!!!" keeps no characters, and the worker is expected to stay "phone", the value given
        // to start above.
        CpuMinerController.saveWorker(app, "!!!")
        assertEquals("phone", CpuMinerController.snapshot(app).worker)
    }
}
