// Stand-in for Capacitor's Android bridge (com.getcapacitor), only what Home calls.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/** An activity showing the page's WebView, with the plugins registered before onCreate. */
public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) { pluginClasses.add(plugin); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
    }

    public Bridge getBridge() { return bridge; }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.destroy();
        super.onDestroy();
    }
}
