/*
 * Stand-in for WorkManager's WorkManagerImpl: the work manager of an application. Work runs on one
 * background thread: the worker class is created with the application context and its parameters
 * and doWork is run; a retry runs it again after the request's backoff, periodic work runs again
 * each interval, and work that needs a network waits a backoff while none is connected.
 */
package androidx.work.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManagerImpl {
    private static final Map<Context, WorkManagerImpl> MANAGERS = new WeakHashMap<>();
    private final Context context;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "work-manager");
        thread.setDaemon(true);
        return thread;
    });
    /** The last work enqueued under each unique name; done once it has ended. */
    final Map<String, CompletableFuture<Void>> unique = new HashMap<>();

    private WorkManagerImpl(Context context) {
        this.context = context;
    }

    public static synchronized WorkManagerImpl getInstance(Context context) {
        return MANAGERS.computeIfAbsent(context.getApplicationContext(), WorkManagerImpl::new);
    }

    /** Runs the request once the given work has ended, whatever its end. */
    CompletableFuture<Void> start(WorkRequest request, CompletableFuture<Void> after) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        after.whenComplete((result, error) -> executor.execute(() -> run(request, 1, done)));
        return done;
    }

    private void run(WorkRequest request, int attempt, CompletableFuture<Void> done) {
        ListenableWorker.Result result;
        if (request.workSpec.constraints != null && request.workSpec.constraints.networkType == 2 && !connected()) {
            result = ListenableWorker.Result.retry();
        } else {
            try {
                result = ((Worker) request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters())).doWork();
            } catch (Exception e) {
                Log.e("WorkManager", "Work failed", e);
                result = ListenableWorker.Result.success();
            }
        }
        if (result == ListenableWorker.Result.retry()) {
            long delay = request.workSpec.backoffPolicy == 1
                    ? request.workSpec.backoffDelayDuration << Math.min(attempt - 1, 20)
                    : request.workSpec.backoffDelayDuration * attempt;
            executor.schedule(() -> run(request, attempt + 1, done), Math.min(delay, 18000000L), TimeUnit.MILLISECONDS);
        } else if (request instanceof PeriodicWorkRequest) {
            executor.schedule(() -> run(request, 1, done), request.workSpec.intervalDuration, TimeUnit.MILLISECONDS);
        } else {
            done.complete(null);
        }
    }

    private boolean connected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
