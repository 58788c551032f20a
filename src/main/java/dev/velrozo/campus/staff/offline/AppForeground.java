/*
 * Process-wide singleton that tells whether any activity of the app is currently started. register
 * installs lifecycle callbacks on the Application once; onActivityStarted raises a shared count
 * and onActivityStopped lowers it. isForeground reads that count. Every read and write goes
 * through the INSTANCE lock, so the count stays consistent across threads.
 */
package dev.velrozo.campus.staff.offline;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

public final class AppForeground {
    public static final AppForeground INSTANCE = new AppForeground();
    /**
     * Set under the lock before the callbacks are installed, so repeated or concurrent register
     * calls install only one set.
     */
    private static boolean registered;
    /**
     * Number of activities currently started. It is package-visible and only changed while holding
     * INSTANCE's lock.
     */
    static int started;

    private AppForeground() {
    }

    public static boolean isForeground() {
        boolean foreground;
        synchronized (INSTANCE) {
            // Until register has run, nothing updates the count, so this returns false.
            foreground = started > 0;
        }
        return foreground;
    }

    public static void register(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        synchronized (INSTANCE) {
            if (registered) {
                return;
            }
            registered = true;
        }
        // Counts started activities to tell whether the app is in the foreground.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                Intrinsics.checkNotNullParameter(bundle, "outState");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                AppForeground appForeground = AppForeground.INSTANCE;
                synchronized (appForeground) {
                    AppForeground.started++;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                AppForeground appForeground = AppForeground.INSTANCE;
                synchronized (appForeground) {
                    int count = AppForeground.started;
                    // The count never goes below zero. A stop for an activity that started before
                    // register ran leaves it at 0 instead of -1.
                    if (count > 0) {
                        AppForeground.started = count - 1;
                    }
                }
            }
        });
    }
}
