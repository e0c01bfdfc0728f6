/*
 * Keeps a desktop bridge server informed that this install is active, and turns the feed it
 * returns into in-app announcements and system notifications. start launches two daemon loops: one
 * posts heartbeat payloads, the other fetches the feed by install id and locale. Both loops, and
 * pingNow, pass successful feeds to processFeed. processFeed notifies the listener only when the
 * feed's signature changes, and hands every push to notifyAdminPushOnce. That method records push
 * ids in a capped set, persisted to a file, so each notification is shown once across restarts,
 * while every sighting is still acknowledged to the server.
 */
package com.garrara.wallet.android

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.garrara.wallet.core.DESKTOP_FEED_INTERVAL_MS
import com.garrara.wallet.core.DESKTOP_PRESENCE_INTERVAL_MS
import com.garrara.wallet.rpc.BridgeHttpClient
import com.garrara.wallet.rpc.DesktopAnnouncement
import com.garrara.wallet.rpc.DesktopFeed
import com.garrara.wallet.rpc.DesktopPresencePayload
import com.garrara.wallet.rpc.DesktopPushNotification
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class DesktopPresenceCoordinator(
    private val context: Context,
    private val httpClient: BridgeHttpClient,
    private val dataDir: File,
    private val i18n: WalletI18n,
) {
    /**
     * Gate that makes start a no-op while the loops are active; stop clears it, and each loop
     * exits the next time it checks after waking from its sleep.
     */
    private val running = AtomicBoolean(false)
    /** Bumped by each start, so loops left sleeping from an earlier start end instead of doubling. */
    @Volatile private var generation = 0
    /**
     * Written by setAnnouncementListener and read in processFeed; while it is null, announcements
     * are dropped but the signature still advances.
     */
    private var onAnnouncements: ((List<DesktopAnnouncement>) -> Unit)? = null
    /**
     * Every signature contains two '|' separators, so the first successful feed always differs
     * from this initial value and reaches the listener.
     */
    private var lastFeedSignature: String = ""
    private val pushLock = Any()
    /**
     * Insertion order lets the oldest ids be evicted first once the cap is passed.
     */
    private val seenPushIds = LinkedHashSet<Long>()
    /**
     * Loaded at construction, so pushes seen before a restart stay suppressed.
     */
    init {
        loadSeenPushIds()
    }


    fun setAnnouncementListener(listener: ((List<DesktopAnnouncement>) -> Unit)?) {
        onAnnouncements = listener
    }

    /**
     * Reuses the id stored in dataDir when it parses as a UUID; otherwise it creates one and tries
     * to save it. Write failures are ignored, so while the file cannot be written, each call
     * returns a new id.
     */
    fun ensureInstallId(): String {
        dataDir.mkdirs()
        val file = File(dataDir, INSTALL_ID_FILE)
        val existing = runCatching {
            if (file.exists()) file.readText(Charsets.UTF_8).trim().lowercase() else ""
        }.getOrDefault("")
        // The check runs after trim and lowercase, so stored text such as " ABCDEF01-... " with a
        // valid version and variant digit is still accepted.
        if (UUID_PATTERN.matches(existing)) return existing
        val newId = UUID.randomUUID().toString().lowercase()
        runCatching { file.writeText(newId, Charsets.UTF_8) }
        return newId
    }

    fun start(getPayload: () -> DesktopPresencePayload) {
        // compareAndSet lets only one of several concurrent callers proceed.
        if (!running.compareAndSet(false, true)) return
        // Each loop captures this value, so a later start ends these loops even if running is true
        // again by then.
        val current = ++generation

        Thread {
            // The first heartbeat waits 20 s; the feed loop waits 15 s, so the two first requests
            // do not coincide.
            sleepQuiet(20_000L)
            while (running.get() && generation == current) {
                // getPayload is called on every cycle for fresh data; runCatching turns any
                // failure into a skipped cycle instead of ending the thread.
                runCatching { sendHeartbeat(getPayload()) }
                sleepQuiet(DESKTOP_PRESENCE_INTERVAL_MS)
            }
        }.apply {
            // Daemon threads do not keep the process's JVM alive on their own.
            isDaemon = true
            name = "hobc-desktop-presence"
            start()
        }

        Thread {
            sleepQuiet(15_000L)
            while (running.get() && generation == current) {
                runCatching { refreshFeedOnly() }
                sleepQuiet(DESKTOP_FEED_INTERVAL_MS)
            }
        }.apply {
            isDaemon = true
            name = "hobc-desktop-feed"
            start()
        }
    }

    fun stop() {
        running.set(false)
    }

    /**
     * Sends one heartbeat on its own thread whether or not the loops are running; the response
     * still flows through processFeed.
     */
    fun pingNow(payload: DesktopPresencePayload) {
        Thread { runCatching { sendHeartbeat(payload) } }.apply {
            isDaemon = true
            name = "hobc-desktop-presence-now"
            start()
        }
    }

    private fun sendHeartbeat(payload: DesktopPresencePayload) {
        val feed = httpClient.postDesktopPresence(payload)
        if (feed.ok) {
            processFeed(feed, payload.installId)
        }
    }

    private fun refreshFeedOnly() {
        // The feed loop uses the stored install id, while heartbeats use payload.installId.
        val installId = ensureInstallId()
        val feed = httpClient.fetchDesktopFeed(installId, i18n.currentLocale())
        if (feed.ok) {
            processFeed(feed, installId)
        }
    }

    /**
     * Serialises the heartbeat, feed and ping threads, so comparing and replacing
     * lastFeedSignature happens as one step.
     */
    @Synchronized
    private fun processFeed(feed: DesktopFeed, installId: String) {
        val signature = buildString {
            append(feed.locale)
            append('|')
            // Only ids and title hashes are included, so a change to any other announcement field,
            // such as its body, does not notify the listener.
            append(feed.announcements.joinToString(",") { "${it.id}:${it.title.hashCode()}" })
            append('|')
            append(feed.pushes.joinToString(",") { "${it.id}" })
        }
        if (signature != lastFeedSignature) {
            lastFeedSignature = signature
            onAnnouncements?.invoke(feed.announcements)
        }
        // Pushes are handled on every feed, even if the signature is unchanged; duplicates are
        // filtered in notifyAdminPushOnce.
        for (push in feed.pushes) {
            notifyAdminPushOnce(installId, push)
        }
    }

    private fun notifyAdminPushOnce(installId: String, push: DesktopPushNotification) {
        // Ids of zero or below are neither shown nor acknowledged; loadSeenPushIds drops them as
        // well.
        if (push.id <= 0) return
        val shouldShow = synchronized(pushLock) {
            if (push.id in seenPushIds) {
                false
            } else {
                seenPushIds.add(push.id)
                // For example, adding a 201st id removes the oldest one, leaving 200; an evicted
                // id would show again if the server resent it.
                while (seenPushIds.size > MAX_SEEN_PUSH_IDS) {
                    val first = seenPushIds.firstOrNull() ?: break
                    seenPushIds.remove(first)
                }
                // The write happens under pushLock, so concurrent callers cannot interleave file
                // writes.
                persistSeenPushIds()
                true
            }
        }
        // The acknowledgement is sent for seen and unseen pushes alike, and its failures are
        // ignored.
        runCatching { httpClient.ackDesktopPush(installId, push.id, false) }
        if (!shouldShow) return

        // The id is already marked seen, so a push that arrives while the permission is denied is
        // never shown later.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!granted) return

        createChannel()
        val title = push.title.ifBlank { i18n.t("notification.push_title", "HobbyHash Wallet") }
        val body = push.body
        // With a link, the notification opens whatever handles ACTION_VIEW for that URI; otherwise
        // it brings MainActivity to the front, reusing the top instance.
        val launchIntent = if (push.linkUrl.isNotBlank()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(push.linkUrl))
        } else {
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        // The request code and the notification id use the same offset; for example, push id 42
        // gives 28_742. Distinct ids therefore keep separate PendingIntents and notifications.
        val pendingIntent = PendingIntent.getActivity(
            context,
            (PUSH_NOTIFICATION_BASE + push.id).toInt(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify((PUSH_NOTIFICATION_BASE + push.id).toInt(), notification)
    }

    /**
     * A missing file leaves the set empty; unparsable lines are skipped.
     */
    private fun loadSeenPushIds() {
        synchronized(pushLock) {
            seenPushIds.clear()
            val file = File(dataDir, SEEN_PUSH_FILE)
            if (!file.exists()) return
            file.readLines(Charsets.UTF_8)
                .mapNotNull { it.trim().toLongOrNull() }
                .filter { it > 0 }
                .forEach { seenPushIds.add(it) }
        }
    }

    /**
     * Writes one id per line, oldest first, which is the format loadSeenPushIds reads. The caller
     * holds pushLock, and write exceptions propagate to it.
     */
    private fun persistSeenPushIds() {
        dataDir.mkdirs()
        File(dataDir, SEEN_PUSH_FILE).writeText(
            seenPushIds.joinToString("\n"),
            Charsets.UTF_8,
        )
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            i18n.t("notification.push_title", "HobbyHash Wallet"),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = "Admin announcements and wallet alerts"
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun sleepQuiet(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        private const val CHANNEL_ID = "hobbyhash_admin_push"
        private const val INSTALL_ID_FILE = "presence-install-id.txt"
        private const val SEEN_PUSH_FILE = "seen-admin-push-ids.txt"
        private const val MAX_SEEN_PUSH_IDS = 200
        private const val PUSH_NOTIFICATION_BASE = 28_700L

        /**
         * Accepts lowercase only, which is why ensureInstallId lowercases before matching.
         */
        private val UUID_PATTERN = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        )
    }
}
