/*
 * Stand-in for WorkManager's ListenableWorker: holds the application context a worker runs in, and
 * the results a run can end with.
 */
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context applicationContext;

    protected ListenableWorker(Context context, WorkerParameters params) {
        this.applicationContext = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public static final class Result {
        private static final Result SUCCESS = new Result("success");
        private static final Result RETRY = new Result("retry");
        private final String name;

        private Result(String name) {
            this.name = name;
        }

        public static Result success() {
            return SUCCESS;
        }

        /** The run is repeated after the request's backoff. */
        public static Result retry() {
            return RETRY;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
