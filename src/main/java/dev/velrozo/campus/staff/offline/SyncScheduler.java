/*
 * Schedules OfflineSyncWorker and announces queue changes. notifyChanged broadcasts
 * ACTION_QUEUE_CHANGED, limited to this app's package. schedule builds a one-off request with a
 * 30-second backoff and submits it under UNIQUE_WORK. It then always calls schedulePeriodic, which
 * builds a 15-minute request and submits it under PERIODIC_WORK. Both requests carry identical
 * constraints and the shared TAG, so callers of schedule get both.
 */
package dev.velrozo.campus.staff.offline;

import android.content.Context;
import android.content.Intent;

import f2.p_2;

import g2.g_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import w1.b0_2;
import w1.d_2;
import w1.u_2;
import w1.w_2;
import w1.x_2;

import x1.n_2;
import x1.q_2;

public final class SyncScheduler {
    public static final String ACTION_QUEUE_CHANGED = "dev.velrozo.campus.staff.QUEUE_CHANGED";
    public static final SyncScheduler INSTANCE = new SyncScheduler();
    private static final String PERIODIC_WORK = "velrozo-offline-sync-periodic";
    private static final String TAG = "velrozo-offline-sync";
    private static final String UNIQUE_WORK = "velrozo-offline-sync";

    private SyncScheduler() {
    }

    public static void notifyChanged(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // setPackage keeps the broadcast from reaching receivers in other apps.
        Intent intent = new Intent(ACTION_QUEUE_CHANGED).setPackage(context.getPackageName());
        Intrinsics.checkNotNullExpressionValue(intent, "setPackage(...)");
        context.sendBroadcast(intent);
    }

    public static void schedule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object defaultRequest = g_2.b;
        // Built exactly as in schedulePeriodic. Changing one without the other gives the two
        // requests different constraints.
        d_2 constraints = new d_2(new g_2(null), 2, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet()));
        w_2 request = new w_2(0, OfflineSyncWorker.class);
        request.c.j = constraints;
        TimeUnit unit = TimeUnit.SECONDS;
        Intrinsics.checkNotNullParameter(unit, "timeUnit");
        request.a = true;
        p_2 spec = request.c;
        spec.l = 1;
        // Backoff delay is clamped between 10 seconds and 5 hours.
        long backoffMillis = unit.toMillis(30L);
        String logTag = p_2.y;
        // 30 seconds is 30000 ms, inside the 10000 to 18000000 range, so neither warning fires.
        if (backoffMillis > 18000000L) {
            u_2.e().h(logTag, "Backoff delay duration exceeds maximum value");
        }
        if (backoffMillis < 10000L) {
            u_2.e().h(logTag, "Backoff delay duration less than minimum value");
        }
        spec.m = RangesKt.coerceIn(backoffMillis, 10000L, 18000000L);
        request.d.add(TAG);
        x_2 workRequest = (x_2) request.a();
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The one-off request is submitted under UNIQUE_WORK with policy value 4, through the
        // application context.
        new n_2(q_2.F(applicationContext), UNIQUE_WORK, 4, Collections.singletonList(workRequest), 0).E();
        // Every immediate schedule also resubmits the periodic request.
        schedulePeriodic(context);
    }

    public static void schedulePeriodic(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Object defaultRequest = g_2.b;
        d_2 constraints = new d_2(new g_2(null), 2, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet()));
        TimeUnit unit = TimeUnit.MINUTES;
        Intrinsics.checkNotNullParameter(unit, "repeatIntervalTimeUnit");
        w_2 request = new w_2(1, OfflineSyncWorker.class);
        p_2 spec = request.c;
        // Used first as the interval, then as the flex duration.
        long durationMillis = unit.toMillis(15L);
        spec.getClass();
        String logTag = p_2.y;
        long minInterval = 900000L;
        if (durationMillis < 900000L) {
            u_2.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        }
        long intervalMillis;
        // 15 minutes is 900000 ms, exactly the minimum, so the interval stays 900000 and no
        // interval warning is logged.
        if (durationMillis < 900000L) {
            intervalMillis = 900000L;
        } else {
            intervalMillis = durationMillis;
        }
        if (durationMillis < 900000L) {
            durationMillis = 900000L;
        }
        if (intervalMillis < 900000L) {
            u_2.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        }
        spec.h = intervalMillis >= 900000L ? intervalMillis : minInterval;
        if (durationMillis < 300000L) {
            u_2.e().h(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
        }
        // For the 15-minute value the duration equals spec.h, so this warning does not fire.
        if (durationMillis > spec.h) {
            u_2.e().h(logTag, "Flex duration greater than interval duration; Changed to " + intervalMillis);
        }
        // The flex is kept between 300000 and the interval. With both at 900000, the flex spans
        // the whole interval.
        spec.i = RangesKt.coerceIn(durationMillis, 300000L, spec.h);
        request.c.j = constraints;
        request.d.add(TAG);
        b0_2 workRequest = (b0_2) request.a();
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The periodic request is submitted under PERIODIC_WORK with policy value 2, as a
        // one-element list.
        new n_2(q_2.F(applicationContext), PERIODIC_WORK, 2, Collections.singletonList(workRequest), 0).E();
    }
}
