/*
 * Checks the plugin's device methods on a freshly launched app per test, calling them as the page
 * does and looking at what each leaves behind: the stored preferences, the next started activity,
 * files served by the app's providers, and the print jobs asked for. RecordingPrintManager stands
 * in for PrintManager.print in this class and keeps job names in a static list, which the print
 * test clears before its call. started() takes intents off the application's queue one at a time,
 * so each call that opens something is followed by exactly one started().
 */
package dev.velrozo.campus.staff.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobsTest.RecordingPrintManager.class)
public class DeviceJobsTest extends LaunchedApp {
    /** Android's print dialog, as far as the test sees it: the job names it was opened with. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it keeps names across tests until cleared.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobs.add(printJobName);
            return null;
        }
    }

    Intent started() {
        // Takes the intent off the queue, so the next call reads the next one started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    String read(String uri) throws Exception {
        // Opens through the launched app's resolver, so the uri must be one its providers serve,
        // such as the Downloads provider set up at launch.
        try (InputStream in = app.get().getContentResolver().openInputStream(Uri.parse(uri))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void storageKeepsValuesEncrypted() throws Exception {
        call("storageSet", "{\"key\":\"k\",\"value\":\"secret\"}");
        assertEquals("secret", call("storageGet", "{\"key\":\"k\"}").getJSONObject("resolved").getString("value"));
        // Dumps the raw stored map; the plain value must not appear in it.
        String raw = app.get().getSharedPreferences("velrozo_secure", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(raw, raw.contains("secret"));
        call("storageRemove", "{\"key\":\"k\"}");
        assertTrue(call("storageGet", "{\"key\":\"k\"}").getJSONObject("resolved").isNull("value"));
        assertEquals("key is required", call("storageGet", "{}").getString("rejected"));
        assertEquals("value is required", call("storageSet", "{\"key\":\"k\"}").getString("rejected"));
    }

    @Test
    public void notificationsAreAskedFor() throws Exception {
        // Nothing granted yet, so false; the next call's permission request is granted by
        // Start.call.
        assertFalse(call("notificationStatus", "{}").getJSONObject("resolved").getBoolean("granted"));
        JSONObject state = call("requestNotifications", "{}").getJSONObject("resolved");
        assertTrue(state.getBoolean("granted"));
        assertTrue(state.getBoolean("enabled"));
        // Nothing in the test allows installs, so the answer is false.
        assertFalse(call("canInstallPackages", "{}").getJSONObject("resolved").getBoolean("allowed"));
    }

    @Test
    public void settingsAndFilesOpen() throws Exception {
        call("openAppSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        call("openBatterySettings", "{}");
        Intent battery = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:dev.velrozo.campus.staff", battery.getDataString());
        call("openInstallSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        // The uri need not exist: only the intent's data and type are checked.
        call("openFile", "{\"uri\":\"content://x/1\",\"mimeType\":\"text/plain\"}");
        Intent view = started();
        assertEquals("content://x/1", view.getDataString());
        assertEquals("text/plain", view.getType());
        assertEquals("uri is required", call("openFile", "{}").getString("rejected"));
    }

    @Test
    public void printPageOpensThePrintDialog() throws Exception {
        RecordingPrintManager.jobs.clear();
        assertTrue(call("printPage", "{\"jobName\":\"Report\"}").has("resolved"));
        assertEquals(List.of("Report"), RecordingPrintManager.jobs);
    }

    @Test
    public void saveFileWritesDownloads() throws Exception {
        // A slash in the name comes back as a dash, and the stored bytes read back as "hello".
        JSONObject saved = call("saveFile", "{\"data\":\"aGVsbG8=\",\"filename\":\"a/b.txt\",\"mimeType\":\"text/plain\"}").getJSONObject("resolved");
        assertEquals("a-b.txt", saved.getString("filename"));
        assertEquals("hello", read(saved.getString("uri")));
        // A single character can't make up a whole base64 byte.
        assertEquals("The file data is not valid base64", call("saveFile", "{\"data\":\"a\"}").getString("rejected"));
    }

    @Test
    public void downloadAndInstall() throws Exception {
        // The server answers in queue order: the first download gets the bytes, the second the
        // 404, and the url install the last bytes.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("apk-bytes"));
            server.enqueue(new MockResponse().setResponseCode(404));
            server.enqueue(new MockResponse().setBody("apk-bytes"));
            String url = server.url("/app.apk").toString();
            JSONObject downloaded = call("downloadFile", "{\"url\":\"" + url + "\",\"filename\":\"app.apk\"}").getJSONObject("resolved");
            assertEquals("apk-bytes", read(downloaded.getString("uri")));
            assertEquals("The server answered 404", call("downloadFile", "{\"url\":\"" + url + "\"}").getString("rejected"));

            // A url install leaves the file in the cache's updates folder and hands it out through
            // the file provider's uri.
            call("installApk", "{\"url\":\"" + url + "\",\"filename\":\"new.apk\"}");
            Intent install = started();
            assertEquals("content://dev.velrozo.campus.staff.fileprovider/updates/new.apk", install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(new File(app.get().getCacheDir(), "updates/new.apk").exists());

            // A uri install makes no request; 9 is the length of "apk-bytes".
            JSONObject fromUri = call("installApk", "{\"uri\":\"" + downloaded.getString("uri") + "\"}").getJSONObject("resolved");
            assertEquals(9, fromUri.getInt("bytes"));
            assertEquals("apk-bytes", read(started().getDataString()));
            assertEquals("uri or url is required", call("installApk", "{}").getString("rejected"));
        }
    }

    @Test
    public void queueChangedFollowsAChange() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Replacing the listener keeps only the event data, in order.
        app.get().getBridge().listener = (name, data) -> events.add(data);
        signIn("u1", "s1");
        call("enqueue", "{\"items\":[{\"key\":\"score:a:1\",\"payload\":{}}]}");
        // The last event, sent after the enqueue, reports the one row pending.
        assertEquals(1, events.get(events.size() - 1).getInt("pending"));
    }
}
