/*
 * Stand-in for Capacitor's Bridge: the WebView, the plugins created for it, and the page's side of
 * them: a call by plugin and method name with JSON arguments, and the listener that gets the
 * plugins' events.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public class Bridge {
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    /** The page's listener: the name and data of each event a plugin notifies. */
    public BiConsumer<String, JSObject> listener = (eventName, data) -> { };

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.attach(activity, this);
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /** Calls a plugin method as the page does; the call tells how it ended, or waits still. */
    public PluginCall call(String pluginName, String methodName, JSONObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                call.reject(pluginName + "." + methodName + " is not implemented");
            } else {
                method.invoke(plugin, call);
            }
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause().getMessage()));
        }
        return call;
    }

    int addPermissionCallback(Runnable callback) {
        int requestCode = permissionCallbacks.size() + 1;
        permissionCallbacks.put(requestCode, callback);
        return requestCode;
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.run();
        }
    }

    void destroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }
}
