/*
 * Stand-in for Capacitor's JSArray: a JSON array, here also a copy of one the page sent.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    JSArray(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            put(items.opt(i));
        }
    }
}
