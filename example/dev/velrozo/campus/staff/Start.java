/*
 * The start: launches the real MainActivity under Robolectric and passes it the page's plugin
 * calls. Each line of standard input is `method {json}`; each answer prints as {"resolved": …} or
 * {"rejected": "…"}, and each event as {"event": name, "data": …}. A permission the app asks for
 * is granted, as the user would on Android's dialog; each notification the app posts prints as
 * {"notification": title, "text": …}; the line `home` sends the app to the background, as the Home
 * button does.
 */
package dev.velrozo.campus.staff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import keystore.InMemoryKeyStore;

import mediastore.DownloadsProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0004";

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches the app as Android does, on a device with a keystore and a Downloads provider. */
    public static ActivityController<MainActivity> launch() {
        InMemoryKeyStore.install();
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls the plugin as the page does, answers a permission request, and gives the answer. */
    public static JSONObject call(MainActivity activity, String method, JSONObject data) throws Exception {
        PluginCall call = activity.getBridge().call("OfflineQueue", method, data);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (call.resolved == null && call.rejected == null && request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return call.rejected != null ? new JSONObject().put("rejected", call.rejected)
                : new JSONObject().put("resolved", call.resolved == null ? JSONObject.NULL : call.resolved);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        Bridge bridge = activity.getBridge();
        bridge.listener = (name, data) -> System.out.println(new JSObject().put("event", name).put("data", data));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // Input ends either way.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = 0;
        // After the input ends, background work gets a few seconds to report.
        for (long endAt = Long.MAX_VALUE; System.currentTimeMillis() < endAt; ) {
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            for (List<Notification> shade = shadowOf(notifications).getAllNotifications(); shown < shade.size(); shown++) {
                Notification posted = shade.get(shown);
                System.out.println(new JSONObject().put("notification", posted.extras.getString(Notification.EXTRA_TITLE))
                        .put("text", posted.extras.getString(Notification.EXTRA_TEXT)));
            }
            if (END.equals(line)) {
                endAt = System.currentTimeMillis() + 3000;
            } else if (line != null && "home".equals(line.trim())) {
                app.pause().stop();
            } else if (line != null && !line.isBlank()) {
                String[] parts = line.trim().split("\\s+", 2);
                try {
                    System.out.println(call(activity, parts[0], new JSONObject(parts.length > 1 ? parts[1] : "{}")));
                } catch (Exception e) {
                    System.out.println(new JSONObject().put("rejected", String.valueOf(e.getMessage())));
                }
            }
        }
    }
}
