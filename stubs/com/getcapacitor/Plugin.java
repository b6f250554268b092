// Stand-in for Capacitor's Android bridge (com.getcapacitor), only what Home calls.
package com.getcapacitor;

import android.content.Context;

/** Base of a native plugin: created and loaded by the Bridge. */
public class Plugin {
    Bridge bridge;
    String name;

    public Context getContext() { return bridge.getContext(); }

    /** Called once the bridge has created the plugin. */
    public void load() {}

    /** Called when the activity holding the bridge is destroyed. */
    protected void handleOnDestroy() {}

    /** Sends an event to the page's listeners. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.sendEvent(name, eventName, data);
    }
}
