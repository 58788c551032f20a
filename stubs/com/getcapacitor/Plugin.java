/*
 * Stand-in for Capacitor's Plugin: what a plugin gets from the bridge (context, activity, bridge),
 * its lifecycle, its events to the page, and its permissions by alias, asked of Android.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
    private Activity activity;
    private Bridge bridge;

    void attach(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.listener.accept(eventName, data);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer goes to the named callback method. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int requestCode = bridge.addPermissionCallback(() -> {
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException e) {
                call.reject("Permission callback " + callbackName + " failed", e);
            }
        });
        activity.requestPermissions(permissions(alias), requestCode);
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                return permission.strings();
            }
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }
}
