/*
 * Capacitor bridge activity that registers the offline queue plugin before the base class creates
 * the bridge.
 */
package dev.velrozo.campus.staff;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import dev.velrozo.campus.staff.offline.OfflineQueuePlugin;

public class MainActivity extends BridgeActivity {
    public final void onCreate(Bundle bundle) {
        registerPlugin(OfflineQueuePlugin.class);
        super.onCreate(bundle);
    }
}
