// Stand-in for Capacitor's Android bridge (com.getcapacitor), only what Home calls.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSONArray as the page sends it. */
public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(String json) throws JSONException { super(json); }
}
