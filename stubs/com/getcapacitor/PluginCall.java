/*
 * Stand-in for Capacitor's PluginCall: the page's arguments to one plugin method, and how the call
 * ended: resolved with data, rejected with a message, or neither while it waits.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    private final JSONObject data;
    public JSObject resolved;
    public String rejected;

    PluginCall(JSONObject data) {
        this.data = data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public JSArray getArray(String key) {
        JSONArray items = data.optJSONArray(key);
        return items == null ? null : new JSArray(items);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        resolved = result;
    }

    public void reject(String message) {
        rejected = message;
    }

    public void reject(String message, Exception error) {
        reject(message);
    }
}
