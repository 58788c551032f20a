package dev.velrozo.campus.staff.offline;

import dev.velrozo.campus.staff.MainActivity;
import dev.velrozo.campus.staff.Start;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as the start does before each test, and calls its plugin as the page does. */
public abstract class LaunchedApp {
    ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Start.launch();
    }

    @After
    public void close() {
        app.pause().stop().destroy();
    }

    JSONObject call(String method, String json) throws Exception {
        return Start.call(app.get(), method, new JSONObject(json));
    }

    /** Stores a session for the user and school, as the page's Supabase client does on sign-in. */
    void signIn(String user, String school) throws Exception {
        call("storageSet", new JSONObject().put("key", "sb-test-auth-token")
                .put("value", new JSONObject().put("access_token", QueueJobsTest.token(user, school)).toString()).toString());
    }
}
