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

import androidx.work.Constraints;
import androidx.work.Logger;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.NetworkRequestCompat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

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
        // Built exactly as in schedulePeriodic. Changing one without the other gives the two
        // requests different constraints.
        Constraints constraints = new Constraints(new NetworkRequestCompat(null), 2, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet()));
        WorkRequest.Builder request = new WorkRequest.Builder(0, OfflineSyncWorker.class);
        request.workSpec.constraints = constraints;
        TimeUnit unit = TimeUnit.SECONDS;
        Intrinsics.checkNotNullParameter(unit, "timeUnit");
        request.backoffCriteriaSet = true;
        WorkSpec spec = request.workSpec;
        spec.backoffPolicy = 1;
        // Backoff delay is clamped between 10 seconds and 5 hours.
        long backoffMillis = unit.toMillis(30L);
        String logTag = WorkSpec.TAG;
        // 30 seconds is 30000 ms, inside the 10000 to 18000000 range, so neither warning fires.
        if (backoffMillis > 18000000L) {
            Logger.get().warning(logTag, "Backoff delay duration exceeds maximum value");
        }
        if (backoffMillis < 10000L) {
            Logger.get().warning(logTag, "Backoff delay duration less than minimum value");
        }
        spec.backoffDelayDuration = RangesKt.coerceIn(backoffMillis, 10000L, 18000000L);
        request.tags.add(TAG);
        WorkRequest workRequest = request.build();
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The one-off request is submitted under UNIQUE_WORK with policy value 4, through the
        // application context.
        new WorkContinuationImpl(WorkManagerImpl.getInstance(applicationContext), UNIQUE_WORK, 4,
                Collections.singletonList(workRequest), 0).enqueue();
        // Every immediate schedule also resubmits the periodic request.
        schedulePeriodic(context);
    }

    public static void schedulePeriodic(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Constraints constraints = new Constraints(new NetworkRequestCompat(null), 2, false, false, false, false, -1L, -1L, CollectionsKt.toSet(new LinkedHashSet()));
        TimeUnit unit = TimeUnit.MINUTES;
        Intrinsics.checkNotNullParameter(unit, "repeatIntervalTimeUnit");
        WorkRequest.Builder request = new WorkRequest.Builder(1, OfflineSyncWorker.class);
        WorkSpec spec = request.workSpec;
        // Used first as the interval, then as the flex duration.
        long durationMillis = unit.toMillis(15L);
        String logTag = WorkSpec.TAG;
        if (durationMillis < 900000L) {
            Logger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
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
            Logger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        }
        spec.intervalDuration = intervalMillis >= 900000L ? intervalMillis : 900000L;
        if (durationMillis < 300000L) {
            Logger.get().warning(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
        }
        // For the 15-minute value the duration equals spec.intervalDuration, so this warning does
        // not fire.
        if (durationMillis > spec.intervalDuration) {
            Logger.get().warning(logTag, "Flex duration greater than interval duration; Changed to " + intervalMillis);
        }
        // The flex is kept between 300000 and the interval. With both at 900000, the flex spans
        // the whole interval.
        spec.flexDuration = RangesKt.coerceIn(durationMillis, 300000L, spec.intervalDuration);
        request.workSpec.constraints = constraints;
        request.tags.add(TAG);
        PeriodicWorkRequest workRequest = (PeriodicWorkRequest) request.build();
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The periodic request is submitted under PERIODIC_WORK with policy value 2, as a
        // one-element list.
        new WorkContinuationImpl(WorkManagerImpl.getInstance(applicationContext), PERIODIC_WORK, 2,
                Collections.singletonList(workRequest), 0).enqueue();
    }
}
