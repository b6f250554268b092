// Stand-in for Capacitor's Android bridge (com.getcapacitor), only what Home calls.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put never throws and returns itself. */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, long value) { return put(key, (Object) value); }
    @Override public JSObject put(String key, double value) { return put(key, (Object) value); }

    @Override
    public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }
}
