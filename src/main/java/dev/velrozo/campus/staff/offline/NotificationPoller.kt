/*
 * Brings the signed-in user's new rows of the notifications table to the phone. ensureChannel
 * creates the app's channel; pollIfDue fetches, at most once per interval, the rows created after
 * the newest one already shown and posts each as a notification. A failure only skips this poll.
 */
package dev.velrozo.campus.staff.offline

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.concurrent.TimeUnit

object NotificationPoller {
    private const val CHANNEL_ID = "velrozo_staff_updates"
    private const val PREFS = "velrozo_notifications"
    private const val KEY_LAST_POLL_AT = "last_poll_at"
    private const val KEY_LAST_CREATED_AT = "last_created_at"
    /**
     * Fifteen minutes between polls: 15 * 60 * 1000 gives 900000 ms.
     */
    private const val INTERVAL_MS = 15 * 60 * 1000L
    private val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * pollIfDue calls this before posting, so rows can appear even if nothing else created the
     * channel first.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Campus updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun pollIfDue(context: Context, config: SessionConfig) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing poll time reads as 0, so the first call always polls. With a last poll at
        // 1000000 ms, a call at 1500000 returns here because 500000 is under 900000.
        if (now - prefs.getLong(KEY_LAST_POLL_AT, 0L) < INTERVAL_MS) return
        try {
            val since = prefs.getString(KEY_LAST_CREATED_AT, null)
            // Asks for this user's rows, only those created after the stored mark when one exists,
            // oldest first so the loop ends on the newest.
            val url = "${config.supabaseUrl}/rest/v1/notifications".toHttpUrl().newBuilder()
                .addQueryParameter("select", "title,body,created_at")
                .addQueryParameter("user_id", "eq.${config.userId}")
                .apply { if (since != null) addQueryParameter("created_at", "gt.$since") }
                .addQueryParameter("order", "created_at.asc")
                .build()
            val request = Request.Builder().url(url)
                .header("apikey", config.anonKey)
                .header("Authorization", "Bearer ${config.accessToken}")
                .build()
            // A failed status or a missing body returns from pollIfDue itself, not just from the
            // block, and nothing is saved, so the next call polls again.
            val rows = client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                JSONArray(response.body?.string() ?: return)
            }
            ensureChannel(context)
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Starting from the stored mark keeps it when the answer is an empty array.
            var newest = since
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val createdAt = row.optString("created_at")
                // The id comes from the channel and created_at, so two rows with the same
                // created_at share an id and the later one replaces the earlier on the phone.
                manager.notify(
                    "$CHANNEL_ID:$createdAt".hashCode(),
                    Notification.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(row.optString("title"))
                        .setContentText(row.optString("body"))
                        .setAutoCancel(true)
                        .build()
                )
                // Holds the newest only because the query asked for ascending created_at.
                newest = createdAt
            }
            // Poll time and mark are saved together and only after every row was posted; an
            // exception before this leaves both as they were, so the same rows come back on the
            // next poll.
            prefs.edit().putLong(KEY_LAST_POLL_AT, now).putString(KEY_LAST_CREATED_AT, newest).apply()
        } catch (_: Exception) {
            // The next sync polls again.
        }
    }
}
