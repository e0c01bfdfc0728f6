/*
 * Checks the presence coordinator against the web server: announcement text on HOME, a push posted
 * once as a notification, and its ack line in the server log. A second coordinator built over the
 * same data directory must ack the same push again without posting it.
 */
package com.garrara.wallet.android

import android.app.Notification
import android.app.NotificationManager
import com.garrara.wallet.rpc.DesktopPresencePayload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    private val app = Host.prepare()

    @After
    fun stopNode() = Host.stopNode(app)

    @Test
    fun announcementsShowAndEachPushIsPostedOnceAndAcked() {
        Host.Web.start()
        val activity = Host.launch().get()
        Host.waitUntil("the announcement on HOME") { Host.screenText(activity).contains("Update the wallet to get the faster sync.") }
        assertEquals(true, Host.screenText(activity).contains("Height: 120 / 120"))

        val manager = app.getSystemService(NotificationManager::class.java)
        // A lambda, so each call rereads the titles of all notifications currently posted.
        val posted = { shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) } }
        Host.waitUntil("the push notification") { "Maintenance window" in posted() }
        // The ack line carries the install id, so the expected line is rebuilt from it.
        val installId = app.desktopPresenceCoordinator.ensureInstallId()
        val ack = "push-ack install=$installId push=12 clicked=false"
        Host.waitUntil("the ack") { ack in Host.Web.log }
        // Clearing here lets the empty check at the end see only posts from the second
        // coordinator.
        manager.cancelAll()

        // A restarted process builds its coordinator again over the same data directory.
        val acks = Host.Web.log.count { it == ack }
        // The count is taken first so the wait below needs a new ack, not the one already logged.
        DesktopPresenceCoordinator(app, app.bridgeHttpClient, app.nodeProcessManager.getDataDir(), app.i18n)
            .pingNow(DesktopPresencePayload(installId, BuildConfig.VERSION_NAME, "en"))
        Host.waitUntil("the second ack") { Host.Web.log.count { it == ack } > acks }
        assertEquals(emptyList<String?>(), posted())
    }
}
