package dev.velrozo.campus.staff.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import dev.velrozo.campus.staff.MainActivity;
import dev.velrozo.campus.staff.Start;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.InMemoryKeyStore;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import supabase.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * One score change whose key and payload carry assessment a1 and student st1.
     */
    private static final String SCORE = "{\"key\":\"score:a1:st1\",\"payload\":{\"assessment_id\":\"a1\",\"student_id\":\"st1\",\"score\":9}}";
    private StandInServer server;
    private ActivityController<MainActivity> app;
    private boolean home;
    /**
     * Events in arrival order; tests read the last one.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();

    record Event(String name, JSONObject data) {
    }

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, "anon");
    }

    @After
    public void close() {
        // goHome already paused and stopped the app, so close only destroys it then.
        if (app != null && !home) {
            app.pause().stop();
        }
        if (app != null) {
            app.destroy();
        }
        server.stop();
    }

    void launch() {
        app = Start.launch();
        app.get().getBridge().listener = (name, data) -> events.add(new Event(name, data));
    }

    void goHome() {
        app.pause().stop();
        home = true;
    }

    JSONObject call(String method, Object json) throws Exception {
        JSONObject answer = Start.call(app.get(), method, new JSONObject(json.toString()));
        // A resolved answer is unwrapped; a rejection is kept whole so its "rejected" text can be
        // read.
        return answer.has("resolved") ? answer.optJSONObject("resolved") : answer;
    }

    String http(String path, String token, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(server.url() + path).header("apikey", "anon");
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // Without a body the request stays a GET.
            request.post(RequestBody.create(body, MediaType.get("application/json")));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** Signs up with tokens that live the given seconds; later tokens live an hour. */
    JSONObject signUp(long expiresIn) throws Exception {
        // The lifetime is set only for the signup, then put back to 3600 so refreshed tokens live
        // an hour.
        server.expiresIn = expiresIn;
        JSONObject session = new JSONObject(http("/auth/v1/signup", null, "{\"email\":\"t@x\",\"password\":\"pw\",\"data\":{\"school_id\":\"s1\"}}"));
        server.expiresIn = 3600;
        return session;
    }

    void signIn(JSONObject session) throws Exception {
        // Configured before the session is stored, so the plugin has the url and key when it sees
        // the session.
        call("configure", new JSONObject().put("supabaseUrl", server.url()).put("anonKey", "anon"));
        call("storageSet", new JSONObject().put("key", "sb-test-auth-token").put("value", session.toString()));
    }

    JSONObject status() throws Exception {
        return call("getStatus", "{}");
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Each round checks the condition, runs what the main looper holds, fails after 15000 ms
        // and sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the sync did not end in time", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void syncNowPushesBothKindsRecordsTimeAndPostsNotification() throws Exception {
        launch();
        JSONObject session = signUp(3600);
        String token = session.getString("access_token");
        // The notification row is stored before sign-in, so the first poll finds it.
        http("/rest/v1/notifications?on_conflict=id", token, new JSONArray().put(new JSONObject().put("id", "n1")
                .put("user_id", session.getJSONObject("user").getString("id")).put("title", "Timetable")
                .put("body", "Room changed").put("created_at", "2026-12-25T08:00:00Z")).toString());
        signIn(session);
        call("enqueue", "{\"items\":[" + SCORE + ",{\"key\":\"attendance:c1:st1:d1\",\"payload\":"
                + "{\"class_id\":\"c1\",\"student_id\":\"st1\",\"date\":\"d1\",\"status\":\"present\"}}]}");
        call("syncNow", "{}");
        // Done only when a sync time is recorded, the outbox is empty and the last event also
        // reports a total of 0.
        await(() -> {
            JSONObject status = status();
            return status.getLong("lastSyncAt") > 0 && status.getInt("total") == 0
                    && events.get(events.size() - 1).data().getInt("total") == 0;
        });
        assertEquals("queueChanged", events.get(events.size() - 1).name());
        // The score reached the server's table with its value 9.
        assertEquals(9, new JSONArray(http("/rest/v1/assessment_scores?student_id=eq.st1", token, null)).getJSONObject(0).getInt("score"));
        assertEquals(1, new JSONArray(http("/rest/v1/attendance_records", token, null)).length());
        NotificationManager notifications = (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The poll posted exactly the one stored row, with its title.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Timetable", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void rejectedRowIsFailedWithServerMessageWhileOthersGo() throws Exception {
        launch();
        signIn(signUp(3600));
        // The second row has no student_id; the test calls no syncNow and only waits for the sync.
        call("enqueue", "{\"items\":[" + SCORE + ",{\"key\":\"score:a1:st2\",\"payload\":{\"assessment_id\":\"a1\"}}]}");
        await(() -> {
            JSONObject status = status();
            return status.getInt("failed") == 1 && status.getInt("pending") == 0;
        });
        JSONObject failed = call("list", "{\"status\":\"failed\"}").getJSONArray("items").getJSONObject(0);
        assertEquals("score:a1:st2", failed.getString("key"));
        // lastError is the server's message word for word.
        assertEquals("null value in column \"student_id\" violates not-null constraint", failed.getString("lastError"));
        assertEquals(1, status().getInt("total"));
    }

    @Test
    public void expiredSessionIsRefreshedInTheBackgroundAndStored() throws Exception {
        launch();
        // The app is sent home before sign-in, so the sync runs with the activity stopped.
        goHome();
        // Tokens that live 30 seconds; the stored session must end with a new refresh token and a
        // later expires_at.
        JSONObject session = signUp(30);
        signIn(session);
        call("enqueue", "{\"items\":[" + SCORE + "]}");
        await(() -> status().getInt("total") == 0);
        JSONObject stored = new JSONObject(call("storageGet", "{\"key\":\"sb-test-auth-token\"}").getString("value"));
        assertNotEquals(session.getString("refresh_token"), stored.getString("refresh_token"));
        assertTrue(stored.getLong("expires_at") > session.getLong("expires_at"));
    }

    @Test
    public void revokedRefreshTokenMarksRowsNeedsAuth() throws Exception {
        launch();
        goHome();
        // The refresh token is replaced, so the refresh fails and the row waits for sign-in.
        signIn(signUp(30).put("refresh_token", "revoked"));
        call("enqueue", "{\"items\":[" + SCORE + "]}");
        await(() -> status().getInt("needsAuth") == 1);
    }

    @Test
    public void periodicWorkScheduledAtLoadSyncsTheStoredQueue() throws Exception {
        // The queue and session exist before the app starts; only launch is left to start the
        // sync.
        JSONObject session = signUp(3600);
        OutboxStore store = signedInStore(server.url(), session.toString());
        String user = session.getJSONObject("user").getString("id");
        // The row's user is the signed-up user, so the store's scope matches it.
        store.enqueue(List.of(QueueJobsTest.row("score:a1:st1", user, 1, "{\"assessment_id\":\"a1\",\"student_id\":\"st1\"}")));
        launch();
        await(() -> store.counts(user, "s1", null).getTotal() == 0);
    }

    /** Stores the service and the session as a signed-in page leaves them, and gives the outbox. */
    static OutboxStore signedInStore(String url, String session) {
        // The keystore goes in before SecureStore is built.
        InMemoryKeyStore.install();
        Application context = RuntimeEnvironment.getApplication();
        SecureStore secure = new SecureStore(context);
        secure.put("supabase_url", url);
        secure.put("anon_key", "anon");
        secure.put("auth_storage_key", "sb-test-auth-token");
        secure.put("sb-test-auth-token", session);
        return new OutboxStore(context);
    }

    // The worker's branches, against a server that answers as the test says.

    static OutboxStore signedInStore(MockWebServer web) {
        // The token's claims are u1 and s1, matching rows built by QueueJobsTest.row.
        return signedInStore(web.url("/").toString(), "{\"access_token\":\"" + QueueJobsTest.token("u1", "s1") + "\"}");
    }

    static ListenableWorker.Result runWorker() {
        // Runs the worker once, synchronously, on the test thread.
        return new OfflineSyncWorker(RuntimeEnvironment.getApplication(), new WorkerParameters()).doWork();
    }

    @Test
    public void workerSendsOneUpsertPerKindAndFallsBackRowByRow() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            web.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // Reads a clone so the recorded body can still be read later by the test.
                    return request.getBody().clone().readUtf8().contains("bad")
                            ? new MockResponse().setResponseCode(400).setBody("{\"message\":\"bad row\"}")
                            : new MockResponse().setResponseCode(201);
                }
            });
            OutboxStore store = signedInStore(web);
            store.enqueue(List.of(QueueJobsTest.row("score:a:1", "u1", 1, "{\"v\":\"good\"}"),
                    QueueJobsTest.row("score:a:2", "u1", 1, "{\"v\":\"bad\"}"),
                    new QueuedMutation("attendance:c:1:d", "attendance", "{}", "u1", "s1", 2, 1, OutboxStore.PENDING, 0, null)));
            // Five requests in order: the poll, the score batch that fails on the bad row, the two
            // score rows sent one by one, then the attendance batch.
            assertEquals(ListenableWorker.Result.success(), runWorker());
            // The notifications poll gets an answer it can't read, and the sync goes on.
            assertTrue(web.takeRequest().getPath().startsWith("/rest/v1/notifications?"));
            RecordedRequest batch = web.takeRequest();
            assertEquals("/rest/v1/assessment_scores?on_conflict=assessment_id,student_id", batch.getPath());
            assertEquals(2, new JSONArray(batch.getBody().readUtf8()).length());
            // The two single score rows; only the bad one fails.
            web.takeRequest();
            web.takeRequest();
            assertEquals("/rest/v1/attendance_records?on_conflict=class_id,student_id,date", web.takeRequest().getPath());
            assertEquals(5, web.getRequestCount());
            List<QueuedMutation> left = store.list("u1", "s1", null, null, 10);
            assertEquals(1, left.size());
            assertEquals("bad row", left.get(0).getLastError());
            assertEquals(OutboxStore.FAILED, left.get(0).getStatus());
        }
    }

    @Test
    public void unparsablePayloadFailsOnlyItsRow() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            // The poll gets an empty array, and the score batch a 201.
            web.enqueue(new MockResponse().setBody("[]"));
            web.enqueue(new MockResponse().setResponseCode(201));
            OutboxStore store = signedInStore(web);
            // "not json" fails before any request, so the good row goes alone.
            store.enqueue(List.of(QueueJobsTest.row("score:a:1", "u1", 1, "{}"), QueueJobsTest.row("score:a:2", "u1", 1, "not json")));
            assertEquals(ListenableWorker.Result.success(), runWorker());
            List<QueuedMutation> left = store.list("u1", "s1", null, null, 10);
            assertEquals(1, left.size());
            assertEquals("score:a:2", left.get(0).getKey());
            assertEquals("Queued change is not valid JSON", left.get(0).getLastError());
        }
    }

    @Test
    public void workerRetriesTransientCodesAndStopsOnUnauthorized() throws Exception {
        try (MockWebServer web = new MockWebServer()) {
            web.enqueue(new MockResponse().setBody("[]"));
            // The 503 makes the first run ask for a retry, and the row counts as pending again.
            web.enqueue(new MockResponse().setResponseCode(503));
            // The second run skips the poll, as the first one recorded its time under fifteen
            // minutes ago, so this 401 answers the push.
            web.enqueue(new MockResponse().setResponseCode(401));
            OutboxStore store = signedInStore(web);
            store.enqueue(List.of(QueueJobsTest.row("score:a:1", "u1", 1, "{}")));
            assertEquals(ListenableWorker.Result.retry(), runWorker());
            assertEquals(1, store.counts("u1", "s1", null).getPending());
            assertEquals(ListenableWorker.Result.success(), runWorker());
            assertEquals(1, store.counts("u1", "s1", null).getNeedsAuth());
        }
    }
}
