/*
 * Reads claims from a token's payload segment. claims splits the token on dots, Base64-decodes the
 * second segment as UTF-8 JSON and parses it. The other methods take exp, school_id and sub from
 * that object. A token that fails to split, decode or parse yields null claims, so expiresAt
 * returns 0 and schoolId and subject return null.
 */
package dev.velrozo.campus.staff.offline;

import android.util.Base64;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class Jwt {
    private static final long EXPIRY_SKEW_SECONDS = 60;
    public static final Jwt INSTANCE = new Jwt();

    private Jwt() {
    }

    public static JSONObject claims(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        List<String> parts = StringsKt.split(token, new char[]{'.'}, false, 0);
        // A token without a dot has no payload segment and gives null.
        if (parts.size() < 2) {
            return null;
        }
        try {
            // Payload is the second segment, URL-safe Base64 without padding.
            byte[] payload = Base64.decode(parts.get(1), 11);
            Intrinsics.checkNotNull(payload);
            return new JSONObject(new String(payload, Charsets.UTF_8));
        } catch (Exception unused) {
            return null;
        }
    }

    public static long expiresAt(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        JSONObject claims = claims(token);
        if (claims != null) {
            return claims.optLong("exp");
        }
        return 0L;
    }

    public static boolean isExpired(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        long expiresAt = expiresAt(token);
        // A token with no readable positive exp is treated as never expiring.
        if (expiresAt <= 0) {
            return false;
        }
        // The token counts as expired once exp is within 60 seconds of now. With now at 1000 s,
        // exp 1060 is expired and exp 1061 is not.
        return expiresAt <= (System.currentTimeMillis() / 1000) + EXPIRY_SKEW_SECONDS;
    }

    public static String schoolId(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        JSONObject claims = claims(token);
        if (claims != null) {
            String value = claims.optString("school_id");
            if (value != null && !StringsKt.isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    public static String subject(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        JSONObject claims = claims(token);
        if (claims != null) {
            String value = claims.optString("sub");
            if (value != null && !StringsKt.isBlank(value)) {
                return value;
            }
        }
        return null;
    }
}
