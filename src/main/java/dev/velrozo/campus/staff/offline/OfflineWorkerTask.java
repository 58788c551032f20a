/*
 * Deferred supplier bound to an OfflineSyncWorker. b() returns the worker's outbox store for kind
 * 0 and its secure store for kind 1. Any other kind returns its sync preferences. Each value is
 * fetched through the worker's static accessors at call time.
 */
package dev.velrozo.campus.staff.offline;

public final class OfflineWorkerTask implements l4.a_2 {
    public final int kind;
    public final OfflineSyncWorker worker;

    public OfflineWorkerTask(OfflineSyncWorker offlineSyncWorker, int i) {
        this.kind = i;
        this.worker = offlineSyncWorker;
    }

    @Override
    public final Object b() {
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
