/*
 * Rebuilds a signed-in session from SecureStore entries: the service URL, the anon key, and the
 * name of a second entry that holds the session JSON. load reads these in order, parses the JSON,
 * takes the user and school from the access token, and returns null when any required piece is
 * missing or unreadable; isExpired then checks the expiry against the clock with a sixty-second
 * margin.
 */
package dev.velrozo.campus.staff.offline

import org.json.JSONObject

data class SessionConfig(
    val supabaseUrl: String,
    val anonKey: String,
    val storageKey: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val schoolId: String,
    val rawJson: String,
) {
    /** True when a known expiry (epoch seconds) falls within the skew window; unknown expiry counts as valid. */
    fun isExpired(): Boolean =
        expiresAt > 0L && expiresAt <= (System.currentTimeMillis() / 1000) + EXPIRY_SKEW_SECONDS

    companion object {
        private const val EXPIRY_SKEW_SECONDS = 60L

        /** Reads the stored session blob. Returns null while it's absent, incomplete or unparseable. */
        fun load(secure: SecureStore): SessionConfig? {
            val supabaseUrl = secure.get("supabase_url")?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
                ?: return null
            val anonKey = secure.get("anon_key")?.takeIf { it.isNotBlank() } ?: return null
            val storageKey = secure.get("auth_storage_key")?.takeIf { it.isNotBlank() }
                ?: return null
            // The session JSON is stored under a key whose name is itself stored, so both entries
            // must exist.
            val rawJson = secure.get(storageKey) ?: return null

            val json = try {
                JSONObject(rawJson)
            } catch (e: Exception) {
                return null
            }
            val accessToken = json.optString("access_token").takeIf { it.isNotBlank() } ?: return null
            val refreshToken = json.optString("refresh_token")
            val userId = Jwt.subject(accessToken) ?: json.optJSONObject("user")?.optString("id")
                ?.takeIf { it.isNotBlank() } ?: return null
            val schoolId = Jwt.schoolId(accessToken) ?: return null
            // A positive expires_at in the JSON wins; otherwise the token's own expiry is used.
            // With expiry 1000 and the clock at 950, isExpired checks 1000 <= 1010 and reports
            // expired.
            val expiresAt = json.optLong("expires_at", 0L).takeIf { it > 0 } ?: Jwt.expiresAt(accessToken)

            return SessionConfig(
                supabaseUrl = supabaseUrl,
                anonKey = anonKey,
                storageKey = storageKey,
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt,
                userId = userId,
                schoolId = schoolId,
                rawJson = rawJson,
            )
        }
    }
}
