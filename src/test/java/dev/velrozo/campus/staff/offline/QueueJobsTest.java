/*
 * Checks the outbox both through the plugin and straight on OutboxStore. token builds a token
 * whose middle segment carries sub and school_id, and signIn in LaunchedApp stores it so the
 * plugin scopes the queue to that user and school. row builds a pending score row for school s1
 * with the given key, user, updatedAt and payload, which the sync tests also use.
 */
package dev.velrozo.campus.staff.offline;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueJobsTest extends LaunchedApp {
    static String token(String user, String school) {
        String claims = "{\"sub\":\"" + user + "\",\"school_id\":\"" + school + "\"}";
        // Encoded URL-safe with no padding or wraps, as token segments are; only the middle one
        // carries claims here.
        return "e30." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".sig";
    }

    static QueuedMutation row(String key, String user, long updatedAt, String payload) {
        // Every row gets createdAt 1, so no test depends on the order of these rows.
        return new QueuedMutation(key, "score", payload, user, "s1", 1, updatedAt, OutboxStore.PENDING, 0, null);
    }

    @Test
    public void enqueueCountsAndLists() throws Exception {
        signIn("u1", "s1");
        // Of four items only the first two have both key and payload, so two are pending.
        JSONObject queued = call("enqueue", "{\"items\":[{\"key\":\"score:a:1\",\"payload\":{\"score\":1}},"
                + "{\"key\":\"attendance:c:1:d\",\"payload\":{\"status\":\"present\"}},{\"payload\":{}},{\"key\":\"score:x\"}]}");
        assertEquals(2, queued.getJSONObject("resolved").getInt("pending"));
        // The prefix "score:" leaves out the attendance row.
        assertEquals(1, call("pendingCount", "{\"prefix\":\"score:\"}").getJSONObject("resolved").getInt("pending"));
        JSONObject item = call("list", "{\"status\":\"pending\",\"limit\":1}").getJSONObject("resolved").getJSONArray("items").getJSONObject(0);
        assertEquals("score", item.getString("kind"));
        assertEquals("u1", item.getString("userId"));
    }

    @Test
    public void enqueueRejects() throws Exception {
        assertEquals("items is required", call("enqueue", "{}").getString("rejected"));
        // No session stored yet, so there is no account to scope the change to.
        assertEquals("Cannot queue this change without a signed-in school account",
                call("enqueue", "{\"items\":[{\"key\":\"score:a:1\",\"payload\":{}}]}").getString("rejected"));
        signIn("u1", "s1");
        // The one item has no payload, so nothing is left to queue.
        assertEquals("No valid changes to queue", call("enqueue", "{\"items\":[{\"key\":\"k\"}]}").getString("rejected"));
    }

    @Test
    public void retryFailedClearAndSignInBringRowsBack() throws Exception {
        signIn("u1", "s1");
        call("enqueue", "{\"items\":[{\"key\":\"score:a:1\",\"payload\":{},\"updatedAt\":5}]}");
        OutboxStore store = new OutboxStore(app.get());
        // updatedAt 5 was queued with the row, so the guard in markFailed matches.
        store.markFailed("score:a:1", 5, "bad");
        assertEquals(1, call("getStatus", "{}").getJSONObject("resolved").getInt("failed"));
        assertEquals(1, call("retryFailed", "{}").getJSONObject("resolved").getInt("pending"));
        store.markNeedsAuth("u1", "s1", "sign in");
        assertEquals(1, call("pendingCount", "{}").getJSONObject("resolved").getInt("needsAuth"));
        // Storing the session again brings the needs-auth row back to pending, as the next count
        // shows.
        signIn("u1", "s1");
        assertEquals(1, call("pendingCount", "{}").getJSONObject("resolved").getInt("pending"));
        // clear answers with the counts after it, here a total of 0.
        assertEquals(0, call("clear", "{}").getJSONObject("resolved").getInt("total"));
    }

    @Test
    public void storeReplacesByKeyAndGuardsUpdatedAt() {
        OutboxStore store = new OutboxStore(app.get());
        store.enqueue(List.of(row("score:a:1", "u1", 1, "{}")));
        // The first pending claims the row sent with updatedAt 1; the enqueue after it replaces
        // the row with updatedAt 2, so deletePushed and markFailed with 1 match nothing.
        List<QueuedMutation> sent = store.pending("u1", "s1");
        store.enqueue(List.of(row("score:a:1", "u1", 2, "{\"v\":2}")));
        store.deletePushed(sent);
        store.markFailed("score:a:1", 1, "old");
        List<QueuedMutation> rows = store.list("u1", "s1", null, null, 10);
        assertEquals(1, rows.size());
        assertEquals("{\"v\":2}", rows.get(0).getPayload());
        assertEquals(OutboxStore.PENDING, rows.get(0).getStatus());
        // The second claim hands out the new row, and deleting it empties the outbox.
        store.deletePushed(store.pending("u1", "s1"));
        assertEquals(0, store.counts("u1", "s1", null).getTotal());
    }

    @Test
    public void storeScopesToUserAndSchoolAndRecoversStuckRows() {
        OutboxStore store = new OutboxStore(app.get());
        store.enqueue(List.of(row("score:a:1", "u1", 1, "{}"),
                row("score:a:2", "u2", 1, "{}")));
        // A null user gives no scope, and the other school matches no row.
        assertEquals(0, store.counts(null, "s1", null).getTotal());
        assertEquals(0, store.counts("u1", "s2", null).getTotal());
        store.clear("u2", "s1");
        // With u2's row cleared, only u1's row is claimed.
        assertEquals(1, store.pending("u1", "s1").size());
        store.recoverStuck();
        QueuedMutation row = store.list("u1", "s1", "score:", OutboxStore.PENDING, 10).get(0);
        // The attempt counted by the claim stays after recoverStuck sets the row pending.
        assertEquals(1, row.getAttempts());
        store.markNeedsAuth("u1", "s1", "sign in");
        assertEquals(1, store.counts("u1", "s1", null).getNeedsAuth());
    }

    @Test
    public void kindComesFromTheKey() {
        assertEquals("score", QueuedMutation.Companion.kindFor("score:a:1"));
    }
}
