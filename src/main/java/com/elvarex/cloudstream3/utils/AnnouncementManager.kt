/*
 * Fetches active announcements over HTTP, keeps a filtered newest-first copy in memory, and
 * decides what to show using a set of seen keys stored in SharedPreferences. refresh fills cached
 * and lastFetchAt, which nextOnOpenAnnouncement and newDirect read by default, so before a
 * successful refresh they only see an empty list. Callers show an item and then call markSeen so
 * it is filtered out later, except on_open items in every_open mode, which skip the seen check.
 * notifyDirect posts a direct item as a system notification, creating its channel first.
 */
package com.elvarex.cloudstream3.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mvvm.logError

/**
 * JetStream — Announcement system.
 *
 * Alur:
 *  - Ambil daftar announcement aktif dari endpoint ANNOUNCEMENTS_ACTIVE.
 *  - `type: direct` → dikirim sebagai notifikasi Android; yang sudah
 *    ditandai di SharedPreferences tidak dikirim ulang.
 *  - `type: on_open` → untuk ditampilkan saat app dibuka.
 *  - `display_mode: once` → hanya muncul sampai ditandai sudah dilihat.
 *  - `display_mode: every_open` → muncul SETIAP kali app dibuka.
 *
 * Prefs disimpan per announcement.stableKey.
 */
object AnnouncementManager {

    private const val PREFS = "jetstream_announcements"
    private const val KEY_SEEN_IDS = "seen_announcement_ids"
    /**
     * Cap on stored seen keys; markSeen keeps only the last 60 entries of its working list.
     */
    private const val MAX_SEEN_IDS = 60

    const val CHANNEL_ID = "announcement"
    private const val CHANNEL_NAME = "Pengumuman"
    private const val CHANNEL_DESCRIPTION = "Pemberitahuan dan peringatan resmi dari JetStream"

    const val TYPE_DIRECT = "direct"
    const val TYPE_ON_OPEN = "on_open"
    const val MODE_ONCE = "once"
    const val MODE_EVERY_OPEN = "every_open"

    /** Cache terakhir dari API. */
    @Volatile
    var cached: List<Announcement> = emptyList()
        private set

    /** Waktu (epoch ms) terakhir fetch berhasil. */
    @Volatile
    var lastFetchAt: Long = 0L
        private set

    /** URL endpoint announcement aktif. */
    val ANNOUNCEMENTS_URL: String get() = JetstreamEndpoints.ANNOUNCEMENTS_ACTIVE

    /**
     * Ambil daftar announcement aktif dari API.
     * Timeout 10 detik; kalau gagal, kembalikan cache.
     */
    suspend fun refresh(): List<Announcement> {
        // A network or parse exception is logged and handled like a null parse result, so refresh
        // never throws and falls back to the cache.
        val response = try {
            val resp = app.get(ANNOUNCEMENTS_URL, timeout = 10L)
            resp.parsedSafe<AnnouncementsResponse>()
        } catch (t: Throwable) {
            t.logError()
            null
        }
        // A null response leaves cached and lastFetchAt unchanged and returns the old list, while
        // an empty server list does replace the cache.
        val raw = response?.announcements ?: return cached
        // Buang item kosong (cuma ngotori UI) dan urutkan terbaru dulu.
        val cleaned = raw
            .filter { !it.title.isNullOrBlank() || !it.body.isNullOrBlank() }
            .sortedByDescending { it.createdAt.orEmpty() }
        // createdAt is compared as a plain string, so items without it become empty strings and
        // sort last.
        cached = cleaned
        lastFetchAt = System.currentTimeMillis()
        return cleaned
    }

    /**
     * A null displayMode compares unequal, so such items behave like once.
     */
    fun isEveryOpen(announcement: Announcement): Boolean =
        announcement.displayMode.equals(MODE_EVERY_OPEN, ignoreCase = true)

    /**
     * Pilih announcement `on_open` yang masih boleh dimunculkan berdasarkan
     * history SharedPreferences.
     */
    fun nextOnOpenAnnouncement(context: Context, list: List<Announcement> = cached): Announcement? {
        // Returns the first match in list order, so an every_open item ahead in the list is
        // returned on every call and unseen items after it are never reached.
        val seen = seenIds(context)
        return list
            .filter { it.type.equals(TYPE_ON_OPEN, ignoreCase = true) }
            .firstOrNull { isEveryOpen(it) || it.stableKey !in seen }
    }

    /** Semua announcement direct yang belum pernah dikirim. */
    fun newDirect(context: Context, list: List<Announcement> = cached): List<Announcement> {
        // The type match ignores case, and a null type never matches.
        val seen = seenIds(context)
        return list
            .filter { it.type.equals(TYPE_DIRECT, ignoreCase = true) && it.stableKey !in seen }
    }

    /** Tandai announcement ini sudah tampil — supaya tidak muncul lagi. */
    fun markSeen(context: Context, announcement: Announcement) {
        try {
            val current = seenIds(context).toMutableList()
            // The duplicate check stops repeated calls from adding the same key twice.
            if (announcement.stableKey !in current) current.add(announcement.stableKey)
            // With 60 keys stored, adding a new one gives 61, and takeLast(60) drops the first
            // entry of the list.
            val trimmed = if (current.size > MAX_SEEN_IDS) current.takeLast(MAX_SEEN_IDS) else current
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(KEY_SEEN_IDS, trimmed.toSet())
                .apply()
        } catch (t: Throwable) {
            // Failures are only logged, so the item stays unseen and will be offered again.
            t.logError()
        }
    }

    /**
     * Any preferences error yields an empty set, which makes every announcement look unseen.
     */
    private fun seenIds(context: Context): Set<String> =
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_SEEN_IDS, emptySet())
                ?.toSet()
                ?: emptySet()
        } catch (t: Throwable) {
            emptySet()
        }

    /**
     * Kirim notifikasi Android untuk announcement type=direct.
     */
    fun notifyDirect(context: Context, announcement: Announcement) {
        try {
            ensureChannel(context)
            // On Android 13 and later, a missing notification permission makes this return
            // silently without posting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) return

            val tapIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            val piFlags =
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The key's hash serves as both request code and notification id, so a repeat for the
            // same key replaces the earlier notification and updates its intent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                announcement.stableKey.hashCode(),
                tapIntent,
                piFlags
            )
            // A null or blank title falls back to a fixed label, and a null body becomes empty
            // text.
            val title = announcement.title?.takeIf { it.isNotBlank() } ?: "Pengumuman JetStream"
            val body = announcement.body.orEmpty()

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_baseline_notifications_active_24)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
            NotificationManagerCompat.from(context)
                .notify(announcement.stableKey.hashCode(), builder.build())
        } catch (t: Throwable) {
            t.logError()
        }
    }

    private fun ensureChannel(context: Context) {
        try {
            // Notification channels exist only from Android O, so older versions skip creating
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppContextUtils.createNotificationChannel(
                    context,
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    CHANNEL_DESCRIPTION
                )
            }
        } catch (t: Throwable) {
            t.logError()
        }
    }
}
