/*
 * Deferred supplier bound to an OfflineSyncWorker. invoke() returns the worker's outbox store for
 * kind 0 and its secure store for kind 1. Any other kind returns its sync preferences. Each value
 * is fetched through the worker's static accessors at call time.
 */
package dev.velrozo.campus.staff.offline;

import kotlin.jvm.functions.Function0;

public final class OfflineWorkerTask implements Function0<Object> {
    public final int kind;
    public final OfflineSyncWorker worker;

    public OfflineWorkerTask(OfflineSyncWorker offlineSyncWorker, int i) {
        this.kind = i;
        this.worker = offlineSyncWorker;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return OfflineSyncWorker.outboxStoreFor(this.worker);
            case 1:
                return OfflineSyncWorker.secureStoreFor(this.worker);
            default:
                return OfflineSyncWorker.syncPrefsFor(this.worker);
        }
    }
}
