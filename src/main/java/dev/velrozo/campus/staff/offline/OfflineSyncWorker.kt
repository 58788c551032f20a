/*
 * Uploads queued offline edits for the signed-in user and school, then records when the sync
 * happened. doWork loads the stored session and refreshes it if it has expired, persisting the new
 * tokens. It then groups pending items by kind and hands each group to pushGroup. pushGroup sends
 * the group as one array and, on a non-transient rejection, falls back to pushIndividually. Every
 * push goes through post and yields an Outcome, which doWork turns into a WorkManager Result.
 */
package dev.velrozo.campus.staff.offline

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Batch-uploads the outbox to Supabase. Queued changes of the same kind (scores, attendance) are
 * sent as a single PostgREST upsert call. A 401 becomes [Outcome.AUTH]; any other non-transient
 * error on a grouped batch falls back to one-at-a-time POSTs.
 */
class OfflineSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  private val store by lazy { OfflineWorkerTask(this, 0).invoke() as OutboxStore }
  private val secure by lazy { OfflineWorkerTask(this, 1).invoke() as SecureStore }
  /**
   * Holds only the last successful sync time, stored under KEY_LAST_SYNC_AT.
   */
  private val syncPrefs by lazy { OfflineWorkerTask(this, 2).invoke() as SharedPreferences }
  private val client by lazy { createHttpClient() }

  override fun doWork(): Result {
    store.recoverStuck()
    // With no stored session there is nothing to authenticate with, so success ends the run and
    // WorkManager does not schedule a retry.
    val config = SessionConfig.load(secure) ?: return Result.success()
    val active = if (config.isExpired()) {
      // An expired session is never refreshed while the app is in the foreground; retry defers the
      // run instead.
      if (AppForeground.isForeground()) return Result.retry()
      try {
        refreshSession(config)
      } catch (e: SessionRevokedException) {
        // A revoked session is final, so the items are flagged as needing sign-in and success
        // stops further retries.
        store.markNeedsAuth(config.userId, config.schoolId, e.message ?: AUTH_MESSAGE)
        SyncScheduler.notifyChanged(applicationContext)
        return Result.success()
      } catch (e: Exception) {
        // Any other refresh failure, such as the IOException thrown for a 5xx or a malformed
        // response, is treated as temporary.
        return Result.retry()
      }
    } else {
      config
    }
    NotificationPoller.pollIfDue(applicationContext, active)
    val items = store.pending(active.userId, active.schoolId)
    if (items.isEmpty()) return Result.success()
    var needsRetry = false
    // groupBy keeps kinds in first-seen order, so three scores and two attendance rows become two
    // POSTs.
    for ((kind, grouped) in items.groupBy { it.kind }) {
      when (pushGroup(active, kind, grouped)) {
        Outcome.OK -> Unit
        Outcome.RETRY -> needsRetry = true
        // An auth failure ends the loop at once; groups not yet reached stay pending.
        Outcome.AUTH -> {
          store.markNeedsAuth(active.userId, active.schoolId, AUTH_MESSAGE)
          SyncScheduler.notifyChanged(applicationContext)
          return Result.success()
        }
      }
    }
    // The timestamp is written even when some groups still need a retry, since every group was
    // attempted.
    syncPrefs.edit().putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis()).apply()
    SyncScheduler.notifyChanged(applicationContext)
    return if (needsRetry) Result.retry() else Result.success()
  }

  private fun pushGroup(config: SessionConfig, kind: String, items: List<QueuedMutation>): Outcome {
    val endpoint = endpoint(config, kind)
    when {
      endpoint == null -> {
        // Unsupported kinds are marked failed and return OK, so they never trigger a retry.
        items.forEach { store.markFailed(it.key, it.updatedAt, "Unsupported queued change type: $kind") }
        return Outcome.OK
      }
      else -> Unit
    }
    val body = try {
      // One unparsable payload throws here, and the group goes row by row so only the bad row is
      // marked failed.
      JSONArray().also { rows -> items.forEach { rows.put(JSONObject(it.payload)) } }.toString()
    } catch (e: Exception) {
      return pushIndividually(config, endpoint, items)
    }
    val response = try {
      post(endpoint, config, body)
    } catch (e: IOException) {
      return Outcome.RETRY
    }
    return when {
      response.isSuccessful -> { store.deletePushed(items); Outcome.OK }
      response.code == 401 -> Outcome.AUTH
      isTransient(response.code) -> Outcome.RETRY
      else -> pushIndividually(config, endpoint, items)
    }
  }

  /** Retries a rejected batch one row at a time so only genuinely bad rows end up failed. */
  private fun pushIndividually(
    config: SessionConfig,
    endpoint: String,
    items: List<QueuedMutation>,
  ): Outcome {
    // Rows are deleted or marked failed as they go, so an early 401 return leaves earlier rows
    // already settled and later rows still pending.
    var needsRetry = false
    for (item in items) {
      val body = try {
        JSONArray().put(JSONObject(item.payload)).toString()
      } catch (e: Exception) {
        store.markFailed(item.key, item.updatedAt, "Queued change is not valid JSON")
        continue
      }
      val response = try {
        post(endpoint, config, body)
      } catch (e: IOException) {
        needsRetry = true
        continue
      }
      when {
        response.isSuccessful -> store.deletePushed(listOf(item))
        response.code == 401 -> return Outcome.AUTH
        isTransient(response.code) -> needsRetry = true
        else -> store.markFailed(item.key, item.updatedAt, errorMessage(response.body))
      }
    }
    return if (needsRetry) Outcome.RETRY else Outcome.OK
  }

  private fun post(endpoint: String, config: SessionConfig, body: String): HttpResult {
    val request = Request.Builder()
      .url(endpoint)
      .header("apikey", config.anonKey)
      .header("Authorization", "Bearer ${config.accessToken}")
      .header("Content-Type", "application/json")
      .header("Prefer", "resolution=merge-duplicates,return=minimal")
      .post(body.toRequestBody(JSON_MEDIA_TYPE))
      .build()
    // The body is read inside use, before the response is closed, and copied into HttpResult.
    return client.newCall(request).execute().use { HttpResult(it.code, it.body?.string(), it.isSuccessful) }
  }

  private fun refreshSession(config: SessionConfig): SessionConfig {
    // Without a refresh token the session cannot be renewed, so it is treated as revoked.
    if (config.refreshToken.isBlank()) throw SessionRevokedException(AUTH_MESSAGE)
    val body = JSONObject().put("refresh_token", config.refreshToken).toString()
      .toRequestBody(JSON_MEDIA_TYPE)
    val request = Request.Builder()
      .url("${config.supabaseUrl}/auth/v1/token?grant_type=refresh_token")
      .header("apikey", config.anonKey)
      .header("Content-Type", "application/json")
      .post(body)
      .build()
    client.newCall(request).execute().use { response ->
      val text = response.body?.string()
      if (!response.isSuccessful) {
        // A 4xx from the token endpoint, other than a transient one, means the refresh token was
        // rejected; other failures throw IOException so doWork retries.
        if (response.code in 400..499 && !isTransient(response.code)) throw SessionRevokedException(AUTH_MESSAGE)
        throw IOException("Token refresh failed with ${response.code}")
      }
      val payload = try {
        JSONObject(text ?: throw IOException("Empty refresh response"))
      } catch (e: Exception) {
        throw IOException("Invalid refresh response", e)
      }
      val accessToken = payload.optString("access_token")
      if (accessToken.isBlank()) throw IOException("Refresh response has no access token")
      val nowSeconds = System.currentTimeMillis() / 1000
      // The absolute expires_at is preferred; otherwise expiry is now plus expires_in, defaulting
      // to 3600, so nowSeconds 1000 gives 4600.
      val expiresAt = payload.optLong("expires_at", 0L).takeIf { it > 0L }
        ?: (nowSeconds + payload.optLong("expires_in", 3_600L))
      // The new values are merged into the stored session JSON so fields not returned here are
      // kept; unparsable stored JSON starts from an empty object.
      val raw = try { JSONObject(config.rawJson) } catch (e: Exception) { JSONObject() }
      raw.put("access_token", accessToken)
      payload.optString("refresh_token").takeIf(String::isNotBlank)?.let { raw.put("refresh_token", it) }
      raw.put("expires_at", expiresAt)
      raw.put("expires_in", payload.optLong("expires_in", 3_600L))
      payload.optString("token_type").takeIf(String::isNotBlank)?.let { raw.put("token_type", it) }
      payload.optJSONObject("user")?.let { raw.put("user", it) }
      secure.put(config.storageKey, raw.toString())
      // If the response had no new refresh token, raw still holds the old one, and the fallback
      // covers its absence.
      val nextRefresh = raw.optString("refresh_token", config.refreshToken)
      return config.copy(
        accessToken = accessToken,
        refreshToken = nextRefresh,
        expiresAt = expiresAt,
        userId = Jwt.subject(accessToken) ?: config.userId,
        schoolId = Jwt.schoolId(accessToken) ?: config.schoolId,
        rawJson = raw.toString(),
      )
    }
  }

  /**
   * The on_conflict columns, together with the merge-duplicates Prefer header, make each POST an
   * upsert keyed on those columns.
   */
  private fun endpoint(config: SessionConfig, kind: String): String? = when (kind) {
    "score" ->
      "${config.supabaseUrl}/rest/v1/assessment_scores?on_conflict=assessment_id,student_id"
    "attendance" ->
      "${config.supabaseUrl}/rest/v1/attendance_records?on_conflict=class_id,student_id,date"
    else -> null
  }

  /**
   * Timeouts, too-early, rate limiting and server errors are retried later rather than marked
   * failed.
   */
  private fun isTransient(code: Int): Boolean = code == 408 || code == 425 || code == 429 || code in 500..599

  private fun errorMessage(body: String?): String {
    // Picks the first non-blank of message, details and hint from a JSON error body, else the
    // first 300 characters of the raw body.
    if (body.isNullOrBlank()) return "The server rejected this change"
    return try {
      val json = JSONObject(body)
      json.optString("message").ifBlank { json.optString("details") }.ifBlank { json.optString("hint") }
        .ifBlank { body.take(300) }
    } catch (e: Exception) {
      body.take(300)
    }
  }

  enum class Outcome { OK, RETRY, AUTH }

  data class HttpResult(val code: Int, val body: String?, val isSuccessful: Boolean)

  companion object {
    private const val AUTH_MESSAGE = "Sign in again to sync your offline changes"
    const val KEY_LAST_SYNC_AT = "last_sync_at"
    private const val SYNC_PREFS = "velrozo_sync"
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    @JvmStatic fun outboxStoreFor(worker: OfflineSyncWorker) = OutboxStore(worker.applicationContext)

    @JvmStatic fun secureStoreFor(worker: OfflineSyncWorker) = SecureStore(worker.applicationContext)

    @JvmStatic fun syncPrefsFor(worker: OfflineSyncWorker): SharedPreferences =
      worker.applicationContext.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)

    /**
     * Retrying connection failures only covers connection setup; HTTP error statuses are still
     * handled by pushGroup and pushIndividually.
     */
    private fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build()
  }
}
