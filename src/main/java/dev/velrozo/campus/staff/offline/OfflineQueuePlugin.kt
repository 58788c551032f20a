/*
 * Bridges the WebView to native Android through Capacitor. The web code can queue outbox
 * mutations, read their counts and lists, trigger sync, keep key/value pairs in the secure store,
 * check notification and battery state, and save, download, print or install files. load() builds
 * the OutboxStore and SecureStore that every later method reads, starts the schedulers and
 * registers a receiver that turns QUEUE_CHANGED broadcasts into queueChanged events. Queue reads
 * and writes are scoped to the user and school taken from the access token stored under the active
 * auth storage key, so configure and storageSet change what the queue methods see. Below Android Q
 * a storage permission request may route a save or download through storagePermissionCallback
 * before it runs.
 */
package dev.velrozo.campus.staff.offline

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Capacitor bridge for the offline outbox: queued mutations, sync triggers, secure
 * key/value storage and notifications, plus file saving, downloads, printing and
 * the APK installer.
 */
@CapacitorPlugin(
    name = "OfflineQueue",
    permissions = [
        Permission(alias = "storage", strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])
    ]
)
class OfflineQueuePlugin : Plugin() {
    /**
     * Assigned in load(); a plugin method or broadcast that touched it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var store: OutboxStore
    /**
     * Holds both configuration values and session strings; currentAccessToken reads it in two
     * steps and storageSet writes the active key into it.
     */
    private lateinit var secure: SecureStore
    /**
     * Non-null only while the QUEUE_CHANGED receiver is registered. registerQueueReceiver returns
     * early when it is set, and handleOnDestroy clears it so a later registration would go ahead.
     */
    private var receiver: BroadcastReceiver? = null

    override fun load() {
        // The stores are created before the receiver is registered, because its callback calls
        // countsForCurrentScope, which reads both.
        store = OutboxStore(context)
        secure = SecureStore(context)
        // getStatus later reports AppForeground.isForeground(), which relies on this registration.
        AppForeground.register(context.applicationContext as Application)
        SyncScheduler.schedulePeriodic(context)
        NotificationPoller.ensureChannel(context)
        // Registered last, so a broadcast that arrives at once already finds store and secure
        // initialized.
        registerQueueReceiver()
    }

    override fun handleOnDestroy() {
        // Unregister errors are swallowed, and the field is cleared either way.
        receiver?.let { try { context.unregisterReceiver(it) } catch (_: Exception) {} }
        receiver = null
    }

    private fun registerQueueReceiver() {
        if (receiver != null) return
        // The callback ignores the intent's extras. Each matching broadcast recomputes counts for
        // whoever is signed in at that moment.
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                notifyQueueChanged()
            }
        }
        receiver = r
        // Only broadcasts carrying exactly this action string reach the receiver.
        val filter = IntentFilter("dev.velrozo.campus.staff.QUEUE_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
            context.registerReceiver(r, filter, null, null, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Pre-Tiramisu there is no not-exported flag: guard the receiver with the
            // app's own DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION instead.
            var perm = "${context.applicationContext.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
            // checkSelfPermission tells whether this app itself holds the guard permission.
            // Registering with a permission means senders that lack it are not delivered to.
            val hasPerm = androidx.core.content.PermissionChecker.checkSelfPermission(
                context, perm
            ) == androidx.core.content.PermissionChecker.PERMISSION_GRANTED
            if (!hasPerm) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and later the permission may be named after the op package instead.
                    perm = "${context.opPackageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION"
                    if (androidx.core.content.PermissionChecker.checkSelfPermission(
                            context, perm
                        ) == androidx.core.content.PermissionChecker.PERMISSION_GRANTED
                    ) {
                        // The op-package-named permission is granted, so it guards the receiver
                        // and the package-named fallback below is skipped.
                        context.registerReceiver(r, filter, perm, null)
                        return
                    }
                }
                // Reached when neither permission name is held. The exception propagates out of
                // load(), so the plugin fails at startup rather than running without queue events.
                throw RuntimeException(
                    "Permission $perm is required by your application to receive broadcasts, " +
                        "please add it to your manifest"
                )
            }
            // Guards the receiver with the package-named permission, so only senders holding it
            // are delivered.
            context.registerReceiver(r, filter, perm, null)
        }
    }

    /**
     * Called from the receiver and from each queue-changing plugin method. Listeners receive the
     * same four-field object that pendingCount resolves with.
     */
    private fun notifyQueueChanged() {
        val counts = countsForCurrentScope()
        notifyListeners("queueChanged", counts)
    }

    /**
     * Lookup takes two steps: auth_storage_key names the secure-store entry whose value is the
     * session JSON. For example, auth_storage_key = "k-auth-token" leads to the entry under
     * "k-auth-token", and its access_token field is the result. Null comes back if any link is
     * missing, the JSON does not parse, or the token is blank.
     */
    private fun currentAccessToken(): String? {
        val activeKey = secure.get("auth_storage_key") ?: return null
        val session = secure.get(activeKey) ?: return null
        return try {
            // optString returns an empty string when the field is absent, and the blank check
            // turns that into null.
            val token = JSONObject(session).optString("access_token")
            if (token.isBlank()) null else token
        } catch (_: Exception) {
            null
        }
    }

    private fun currentIdentity(): Pair<String?, String?> {
        // With no token both parts are null. Otherwise Jwt supplies subject and school separately,
        // and either may still be null.
        val token = currentAccessToken() ?: return Pair(null, null)
        return Pair(Jwt.subject(token), Jwt.schoolId(token))
    }

    /**
     * A null userId or schoolId is passed to OutboxStore.counts unchanged, and prefix is passed
     * through as given. The four count fields are copied onto a plain JSObject for the web layer.
     */
    private fun countsForCurrentScope(prefix: String? = null): JSObject {
        val (userId, schoolId) = currentIdentity()
        val counts = store.counts(userId, schoolId, prefix)
        val out = JSObject()
        out.put("pending", counts.pending)
        out.put("failed", counts.failed)
        out.put("needsAuth", counts.needsAuth)
        out.put("total", counts.total)
        return out
    }

    // ── Configuration & rows ──────────────────────────────────────────

    @PluginMethod
    fun configure(call: PluginCall) {
        // Each option is written only when present and non-blank, so leaving one out keeps the
        // stored value. The URL is trimmed and loses every trailing slash: " host/api// " becomes
        // "host/api".
        call.getString("supabaseUrl")?.trim()?.trimEnd('/')?.ifBlank { null }?.let { secure.put("supabase_url", it) }
        call.getString("anonKey")?.ifBlank { null }?.let { secure.put("anon_key", it) }
        // storageKey becomes the active session key that currentAccessToken looks up.
        call.getString("storageKey")?.ifBlank { null }?.let { secure.put("auth_storage_key", it) }
        call.resolve()
    }

    @PluginMethod
    fun enqueue(call: PluginCall) {
        val items = call.getArray("items") ?: return call.reject("items is required")
        // Read once before the loop, so every item in the batch falls back to the same token.
        val fallbackToken = currentAccessToken()
        val rows = ArrayList<QueuedMutation>(items.length())
        for (i in 0 until items.length()) {
            // Entries that are not objects, have a blank key, or have no payload are skipped
            // without failing the batch.
            val item = try { items.getJSONObject(i) } catch (_: Exception) { continue }
            val key = item.optString("key").ifBlank { null } ?: continue
            val payloadValue = item.opt("payload") ?: continue
            // The payload is kept as JSON text. Text that is not a JSON object parses to an empty
            // object here, so identity then has to come from the item fields or the token.
            val payload = payloadValue.toString()
            val payloadObject = try { JSONObject(payload) } catch (_: Exception) { JSONObject() }
            val itemSchool = item.optString("schoolId").ifBlank { null }
            val itemUser = item.optString("userId").ifBlank { null }
            // School resolution order is item schoolId, then payload school_id, then the token's
            // school. An item without schoolId but with payload {"school_id":"s1"} is queued under
            // s1 whoever is signed in.
            val schoolId = itemSchool
                ?: payloadObject.optString("school_id").ifBlank { null }
                ?: fallbackToken?.let { Jwt.schoolId(it) }
            // User resolution order is item userId, then payload updated_by, then marked_by, then
            // the token's subject.
            val userId = itemUser
                ?: payloadObject.optString("updated_by").ifBlank { null }
                ?: payloadObject.optString("marked_by").ifBlank { null }
                ?: fallbackToken?.let { Jwt.subject(it) }
            // Every queued mutation must name its school and user.
            if (schoolId.isNullOrBlank() || userId.isNullOrBlank()) {
                // One item without a school or user rejects the whole call. Nothing from the batch
                // is stored, because rows are written only after the loop.
                return call.reject("Cannot queue this change without a signed-in school account")
            }
            rows.add(
                QueuedMutation(
                    key = key,
                    kind = item.optString("kind").ifBlank { null } ?: QueuedMutation.kindFor(key),
                    payload = payload,
                    userId = userId,
                    schoolId = schoolId,
                    createdAt = item.optLong("createdAt", System.currentTimeMillis()),
                    updatedAt = item.optLong("updatedAt", System.currentTimeMillis())
                )
            )
        }
        // Reached when every entry was skipped.
        if (rows.isEmpty()) return call.reject("No valid changes to queue")
        // Rows are persisted before scheduling so the sync run can find them. The resolved counts
        // use the signed-in scope, which can differ from the scopes just queued.
        store.enqueue(rows)
        SyncScheduler.schedule(context)
        notifyQueueChanged()
        call.resolve(countsForCurrentScope())
    }

    @PluginMethod
    fun pendingCount(call: PluginCall) {
        // An absent prefix arrives as null, which gives the unfiltered counts for the scope.
        call.resolve(countsForCurrentScope(call.getString("prefix")))
    }

    @PluginMethod
    fun list(call: PluginCall) {
        val (userId, schoolId) = currentIdentity()
        // limit defaults to 500. prefix and status are optional and passed to the store unchanged.
        val rows = store.list(
            userId,
            schoolId,
            call.getString("prefix"),
            call.getString("status"),
            call.getInt("limit") ?: 500
        )
        val arr = JSArray()
        rows.forEach {
            // The payload text is parsed again so JS receives an object; text that is not a JSON
            // object becomes {}.
            val payload = try { JSONObject(it.payload) } catch (_: Exception) { JSONObject() }
            arr.put(
                JSObject().apply {
                    put("key", it.key)
                    put("kind", it.kind)
                    put("payload", payload)
                    put("userId", it.userId)
                    put("schoolId", it.schoolId)
                    put("status", it.status)
                    put("attempts", it.attempts)
                    // JSONObject.NULL keeps lastError as an explicit JS null instead of dropping
                    // the key.
                    put("lastError", it.lastError ?: JSONObject.NULL)
                    put("createdAt", it.createdAt)
                    put("updatedAt", it.updatedAt)
                }
            )
        }
        call.resolve(JSObject().put("items", arr))
    }

    @PluginMethod
    fun retryFailed(call: PluginCall) {
        val (userId, schoolId) = currentIdentity()
        // Applies to the current scope only. A sync is then scheduled so the retried rows are
        // sent.
        store.retryFailed(userId, schoolId)
        SyncScheduler.schedule(context)
        notifyQueueChanged()
        call.resolve(countsForCurrentScope())
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        val (userId, schoolId) = currentIdentity()
        // Scoped like retryFailed, but no sync is scheduled afterwards.
        store.clear(userId, schoolId)
        notifyQueueChanged()
        call.resolve(countsForCurrentScope())
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        val counts = countsForCurrentScope()
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If PowerManager is unavailable the app is treated as exempt, so batteryRestricted
        // reports false.
        val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
        val prefs = context.getSharedPreferences("velrozo_sync", Context.MODE_PRIVATE)
        val out = JSObject()
        // optInt with a default of 0 keeps each field numeric even if a count were missing.
        out.put("pending", counts.optInt("pending", 0))
        out.put("failed", counts.optInt("failed", 0))
        out.put("needsAuth", counts.optInt("needsAuth", 0))
        out.put("total", counts.optInt("total", 0))
        // 0 means no sync time is recorded in the velrozo_sync preferences.
        out.put("lastSyncAt", prefs.getLong("last_sync_at", 0L))
        out.put("foreground", AppForeground.isForeground())
        // True when the app is not exempt from battery optimization.
        out.put("batteryRestricted", !ignoring)
        call.resolve(out)
    }

    @PluginMethod
    fun syncNow(call: PluginCall) {
        // This only schedules work. The returned counts are taken before that work runs.
        SyncScheduler.schedule(context)
        call.resolve(countsForCurrentScope())
    }

    @PluginMethod
    fun canInstallPackages(call: PluginCall) {
        // Whether this app may launch the package installer.
        val allowed = context.packageManager.canRequestPackageInstalls()
        // When allowed is false, the web layer can send the user to openInstallSettings before
        // calling installApk.
        call.resolve(JSObject().put("allowed", allowed))
    }

    // ── Durable storage ──

    @PluginMethod
    fun storageGet(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key is required")
        val value = secure.get(key)
        // A missing key resolves with value null rather than rejecting.
        call.resolve(JSObject().put("value", value ?: JSONObject.NULL))
    }

    @PluginMethod
    fun storageSet(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key is required")
        val value = call.getString("value") ?: return call.reject("value is required")
        // The value is written before the suffix check, so the session is already stored when
        // retryAfterAuth and the scheduled sync read it.
        secure.put(key, value)
        // A key with the auth suffix holds the session: remember it as the active
        // key and let rows that were waiting for sign-in sync again.
        if (key.endsWith(AUTH_KEY_SUFFIX)) {
            secure.put("auth_storage_key", key)
            store.retryAfterAuth()
            SyncScheduler.schedule(context)
        }
        call.resolve()
    }

    @PluginMethod
    fun storageRemove(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key is required")
        // auth_storage_key is left as it is, even when the removed key is the active session key.
        secure.remove(key)
        call.resolve()
    }

    // ── Notifications ──

    @PluginMethod
    fun notificationStatus(call: PluginCall) {
        call.resolve(notificationState())
    }

    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // The channel is created before either branch, so it exists whether the call resolves now
        // or in the callback.
        NotificationPoller.ensureChannel(context)
        // Below Tiramisu there is no runtime notification permission, so only the system switch is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // Capacitor later passes this same call to notificationsPermissionCallback, which
            // resolves with the new state whether the user granted or denied.
            return requestPermissionForAlias("notifications", call, "notificationsPermissionCallback")
        }
        call.resolve(notificationState())
    }

    @PermissionCallback
    private fun notificationsPermissionCallback(call: PluginCall) {
        call.resolve(notificationState())
    }

    private fun notificationState(): JSObject {
        // On Android 12, granted is always true while enabled can still be false if the user
        // turned notifications off.
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("notifications") == PermissionState.GRANTED
        return JSObject().put(
            "granted",
            permissionGranted
        ).put(
            "enabled",
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        )
    }

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        // The call resolves after the screen is started; if startActivity throws, the exception
        // leaves this method.
        openAppSettingsInternal()
        call.resolve()
    }

    /**
     * Ask Android to exempt this app from battery optimization, or open the battery
     * optimization list when it is already exempt. If the intent can't launch, fall
     * back to the app-details screen.
     */
    @PluginMethod
    fun openBatterySettings(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Here an unavailable PowerManager counts as not exempt, the opposite default from
        // getStatus, so the request dialog is tried.
        val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        try {
            val intent = if (!ignoring) {
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}"))
            } else {
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            }
            // NEW_TASK is needed for startActivity when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (_: Exception) {
            // Any launch failure, such as no activity handling the intent, falls back to the
            // app-details screen, and the call still resolves.
            openAppSettingsInternal()
            call.resolve()
        }
    }

    /**
     * No fallback exists here: a failure to start this screen surfaces to the caller.
     */
    private fun openAppSettingsInternal() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // ── Document bridge ───────────────────────────────────────────────

    /** Open the Android print dialog for the page shown in the WebView. */
    @PluginMethod
    fun printPage(call: PluginCall) {
        val activity = activity ?: return call.reject("No activity to print from")
        // A missing jobName falls back to a fixed default name.
        val jobName = call.getString("jobName") ?: "Example App"
        // Print jobs must enter Android's framework on the UI thread.
        activity.runOnUiThread(Runnable {
            try {
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                printManager.print(
                    jobName,
                    bridge.webView.createPrintDocumentAdapter(jobName),
                    null
                )
                // Resolves once the dialog is handed to the framework, not when printing finishes.
                call.resolve()
            } catch (e: Exception) {
                call.reject("Could not open the print dialog", e)
            }
        })
    }

    /**
     * Save a base64-encoded file to public Downloads. Below Android Q this first asks
     * for the storage permission.
     */
    @PluginMethod
    fun saveFile(call: PluginCall) {
        // From Q on the file goes through MediaStore, which needs no storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            getPermissionState("storage") != PermissionState.GRANTED
        ) {
            // Capacitor keeps the call and hands it, with its original options, to
            // storagePermissionCallback.
            return requestPermissionForAlias("storage", call, "storagePermissionCallback")
        }
        saveFileNow(call)
    }

    @PermissionCallback
    private fun storagePermissionCallback(call: PluginCall) {
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            // A denial rejects whichever of the two operations was waiting.
            return call.reject("Storage permission is required to save files to Downloads")
        }
        // A call with a url came from downloadFile; otherwise it came from saveFile.
        val url = call.getString("url")
        // Both saveFile and downloadFile request the same alias with the same callback, so the
        // presence of url tells them apart.
        if (!url.isNullOrBlank()) {
            val filename = sanitizeFileName(call.getString("filename") ?: "download")
            val mimeType = call.getString("mimeType") ?: "application/octet-stream"
            return downloadFileNow(call, url, filename, mimeType)
        }
        saveFileNow(call)
    }

    private fun saveFileNow(call: PluginCall) {
        // The name is cleaned before use: "a/b:c.pdf" becomes "a-b-c.pdf".
        val filename = sanitizeFileName(call.getString("filename") ?: "download")
        val mimeType = call.getString("mimeType") ?: "application/octet-stream"

        val data = call.getString("data") ?: return call.reject("data is required")

        val bytes = try {
            // Malformed input throws IllegalArgumentException, which is reported as a rejection
            // before anything is written.
            Base64.decode(data, Base64.DEFAULT)
        } catch (e: Exception) {
            return call.reject("The file data is not valid base64", e)
        }

        try {
            // Both branches return a content URI, so uri has the same form on every Android
            // version.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStore(filename, mimeType, bytes)
            } else {
                saveToLegacyDownloads(filename, mimeType, bytes)
            }
            call.resolve(
                JSObject()
                    .put("uri", uri.toString())
                    .put("filename", filename)
            )
        } catch (e: Exception) {
            call.reject(e.message ?: "Could not save the file", e)
        }
    }

    private fun saveToMediaStore(filename: String, mimeType: String, bytes: ByteArray): Uri {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, filename)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            // IS_PENDING = 1 hides the new entry from other apps until its bytes are written.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // insert returns null when the provider cannot create the row, and that becomes an error.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("The Downloads folder is unavailable")
        try {
            resolver.openOutputStream(uri).use { out ->
                if (out == null) throw IllegalStateException("Could not open the new file")
                out.write(bytes)
            }
            values.clear()
            // Clearing IS_PENDING publishes the finished file.
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        } catch (e: Exception) {
            // Deletes the half-written entry so no empty or pending file stays in Downloads, then
            // rethrows the original error.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun saveToLegacyDownloads(filename: String, mimeType: String, bytes: ByteArray): Uri {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists() && !dir.mkdirs()) {
            throw IllegalStateException("The Downloads folder is unavailable")
        }
        // Picks a free name so an existing file is never overwritten; the MediaStore path does not
        // use this.
        val out = uniqueFile(dir, filename)
        FileOutputStream(out).use { it.write(bytes) }
        // Let file managers see the new file.
        MediaScannerConnection.scanFile(context, arrayOf(out.absolutePath), arrayOf(mimeType), null)
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths, and the callers turn that into a rejection.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
    }

    // ── Native downloads ──

    /** Download a URL from the native layer and save it to Downloads. */
    @PluginMethod
    fun downloadFile(call: PluginCall) {
        // url is checked before any permission request, so a call without it is rejected at once.
        val url = call.getString("url") ?: return call.reject("url is required")
        val filename = sanitizeFileName(call.getString("filename") ?: "download")
        val mimeType = call.getString("mimeType") ?: "application/octet-stream"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            getPermissionState("storage") != PermissionState.GRANTED
        ) {
            return requestPermissionForAlias("storage", call, "storagePermissionCallback")
        }
        downloadFileNow(call, url, filename, mimeType)
    }

    /**
     * The request runs synchronously on the calling thread, and the whole body is read into memory
     * before it is saved.
     */
    private fun downloadFileNow(call: PluginCall, url: String, filename: String, mimeType: String) {
        try {
            val request = Request.Builder()
                .url(url)
                // Skip caches so the file is current.
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .build()
            // A new client is built per call, with a 20-second connect timeout and a 120-second
            // read timeout; redirects are followed.
            val client = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
            // use closes the response even when saving throws.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Any non-2xx status fails, for example a 404 becomes "The server answered
                    // 404".
                    throw IllegalStateException("The server answered ${response.code}")
                }
                val body = response.body
                    ?: throw IllegalStateException("The download was empty")
                // The size reported as bytes is this array's length, for example 2048 for a 2 KiB
                // file.
                val bytes = body.bytes()
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveToMediaStore(filename, mimeType, bytes)
                } else {
                    saveToLegacyDownloads(filename, mimeType, bytes)
                }
                call.resolve(
                    JSObject()
                        .put("uri", uri.toString())
                        .put("filename", filename)
                        .put("bytes", bytes.size)
                )
            }
        } catch (e: Exception) {
            // Network, HTTP and save errors all end here with their message, or a generic one if
            // none.
            call.reject(e.message ?: "The download failed", e)
        }
    }

    // ── Installer bridge (in-app updates) ─────────────────────────────

    /** Copy or download an APK into the cache and open the system installer for it. */
    @PluginMethod
    fun installApk(call: PluginCall) {
        val uriString = call.getString("uri")
        val url = call.getString("url")
        try {
            val input = when {
                // A non-blank uri wins over url when both are given.
                !uriString.isNullOrBlank() -> copyUpdateToCache(Uri.parse(uriString))
                // Downloads default to a fixed APK name, cleaned like any other file name.
                !url.isNullOrBlank() -> downloadUpdateToCache(url, sanitizeFileName(call.getString("filename") ?: "example-app-update.apk"))
                else -> return call.reject("uri or url is required")
            }

            // The installer receives a content URI from the app's FileProvider, not a file path.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                input
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Grant read access to every installer that can handle the intent.
            @Suppress("DEPRECATION")
            val resolved = context.packageManager
                .queryIntentActivities(
                    intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
            for (resolveInfo in resolved) {
                // The flag on the intent covers the activity that is actually started; these
                // grants extend read access to every matching installer.
                context.grantUriPermission(
                    resolveInfo.activityInfo.packageName,
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            context.startActivity(intent)
            call.resolve(
                JSObject()
                    .put("uri", uri.toString())
                    .put("bytes", input.length())
            )
        } catch (e: Exception) {
            call.reject(e.message ?: "Could not open the installer", e)
        }
    }

    /** Send the user to the "allow installs" approval page for this app. */
    @PluginMethod
    fun openInstallSettings(call: PluginCall) {
        try {
            // Opens the per-app switch that decides whether canInstallPackages reports true.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Could not open the install settings", e)
        }
    }

    @PluginMethod
    fun openFile(call: PluginCall) {
        // The URI must already be readable by the target app. Only the intent's read flag is
        // given, without the per-package grants installApk makes.
        val uriString = call.getString("uri") ?: return call.reject("uri is required")
        val mimeType = call.getString("mimeType") ?: "application/octet-stream"
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.parse(uriString), mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            // Any launch failure, including no matching viewer, is reported with this one message.
            call.reject("No app on this phone can open that file", e)
        }
    }

    /**
     * Unlike downloadFileNow, this streams the body straight into the cache file instead of
     * holding it in memory.
     */
    private fun downloadUpdateToCache(url: String, filename: String): File {
        val request = Request.Builder()
            .url(url)
            // Skip caches so the file is current.
            .header("Cache-Control", "no-cache")
            .header("Pragma", "no-cache")
            .build()
        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("The server answered ${response.code}")
            }
            val body = response.body
                ?: throw IllegalStateException("The download was empty")
            // Getting the target path first empties the updates folder.
            val output = updateCacheFile(filename)
            body.byteStream().use { input ->
                FileOutputStream(output).use { target ->
                    input.copyTo(target)
                }
            }
            // A successful response with an empty body leaves a zero-length file, which is
            // rejected here.
            if (output.length() == 0L) {
                throw IllegalStateException("The download was empty")
            }
            return output
        }
    }

    /**
     * Every call deletes all files in cacheDir/updates before returning the new path, so only the
     * latest APK is kept. The returned file is created only when it is written.
     */
    private fun updateCacheFile(filename: String): File {
        val dir = File(context.cacheDir, "updates")
        if (!dir.exists() && !dir.mkdirs()) {
            throw IllegalStateException("The update folder is unavailable")
        }
        // Delete results are not checked.
        dir.listFiles()?.forEach { it.delete() }
        return File(dir, filename)
    }

    private fun copyUpdateToCache(uri: Uri): File {
        // Copies from a content URI always use the fixed update name.
        val output = updateCacheFile("example-app-update.apk")
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("The downloaded update is missing")
        input.use { source ->
            FileOutputStream(output).use { target ->
                source.copyTo(target)
            }
        }
        if (output.length() == 0L) {
            throw IllegalStateException("The downloaded update is empty")
        }
        return output
    }

    /** Strip path separators and control characters so the name can't escape the folder. */
    private fun sanitizeFileName(name: String): String {
        // Every separator, reserved character and control character becomes "-": "  ../a:b?.apk "
        // becomes "..-a-b-.apk".
        val cleaned = name.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "-").trim()
        // A name that trims to empty becomes "download"; longer names are cut to their first 120
        // characters.
        return cleaned.ifEmpty { "download" }.take(120)
    }

    /** Never overwrite an existing download — save as "name (1).ext" instead. */
    private fun uniqueFile(dir: File, filename: String): File {
        var candidate = File(dir, filename)
        if (!candidate.exists()) return candidate
        // The extension is split at the last dot: "report.v2.pdf" gives base "report.v2" and ext
        // "pdf".
        val dot = filename.lastIndexOf('.')
        val base = if (dot == -1) filename else filename.substring(0, dot)
        val ext = if (dot == -1) "" else filename.substring(dot + 1)
        var i = 1
        // Counts up until a name is free: with "a.pdf" and "a (1).pdf" present, the result is "a
        // (2).pdf".
        while (candidate.exists()) {
            candidate = File(dir, if (ext.isEmpty()) "$base ($i)" else "$base ($i).$ext")
            i++
        }
        return candidate
    }

    companion object {
        // Storage keys ending in this suffix hold an auth session.
        private const val AUTH_KEY_SUFFIX = "-auth-token"
    }
}
