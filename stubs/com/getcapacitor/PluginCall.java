// Stand-in for Capacitor's Android bridge (com.getcapacitor), only what Home calls.
package com.getcapacitor;

import org.json.JSONArray;

import java.util.concurrent.CompletableFuture;

/** One call from the page: its options, and its answer, given once from any thread. */
public class PluginCall {
    private final JSObject data;
    final CompletableFuture<JSObject> result = new CompletableFuture<>();

    PluginCall(JSObject data) { this.data = data; }

    public JSObject getData() { return data; }

    /** The string under key; a missing or non-string value gives the default. */
    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    /** A missing key gives the default, an explicit null gives null. */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        if (!data.has(key)) return defaultValue;
        if (data.isNull(key)) return null;
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public JSArray getArray(String key) { return getArray(key, null); }

    public JSArray getArray(String key, JSArray defaultValue) {
        Object v = data.opt(key);
        if (!(v instanceof JSONArray)) return defaultValue;
        try { return new JSArray(v.toString()); } catch (Exception e) { return defaultValue; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject value) { result.complete(value); }

    public void reject(String message) { result.completeExceptionally(new Exception(message)); }
}
