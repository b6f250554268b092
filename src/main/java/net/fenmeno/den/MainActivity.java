package net.fenmeno.den;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import net.fenmeno.crash.CrashPlugin;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // The latest incoming link, held until the page confirms it received it.
    static volatile String pendingLink;

    // A link can arrive as a home:// or purrhome:// deep link, or as a
    // RUN_TILE intent carrying the tile in its "tile" extra. Both become a
    // home: URL before the WebView sees them.
    private void takeLink(Intent intent) {
        if (intent == null) return;
        String url = null;
        Uri data = intent.getData();
        if (data != null && ("home".equals(data.getScheme()) || "purrhome".equals(data.getScheme()))) {
            url = data.toString();
        } else if ("net.fenmeno.den.RUN_TILE".equals(intent.getAction())
                && intent.getStringExtra("tile") != null) {
            url = "home://tile/" + Uri.encode(intent.getStringExtra("tile")) + "/run";
        }
        // The 300-character limit is checked before the arrival stamp is added, so the stored link
        // can be a little longer.
        if (url == null || url.length() > 300) return;
        // stamp the arrival time so repeated taps are distinguishable
        url = url + (url.contains("?") ? "&" : "?") + "arrived=" + System.currentTimeMillis();
        // Stored before the WebView check, so a link that arrives before the bridge is ready is
        // still held.
        pendingLink = url;
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // Ask the page if it took the link; only a yes clears pendingLink.
        final String attempt = url;
        // post() runs the script on the WebView's thread. JSONObject.quote turns the URL into an
        // escaped JS string literal. Any result other than the literal "true" leaves the link
        // pending.
        getBridge().getWebView().post(() ->
            getBridge().getWebView().evaluateJavascript(
                "(function(){try{if(window.denLink){window.denLink("
                    + JSONObject.quote(attempt) + ");return true}}catch(e){}return false})()",
                v -> { if ("true".equals(v)) pendingLink = null; }));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the activity's intent, so later getIntent() calls return this newest link
        // instead of the launch intent.
        setIntent(intent);
        takeLink(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(InstallerPlugin.class);
        registerPlugin(HaTilesPlugin.class);
        registerPlugin(SetupPlugin.class);
        registerPlugin(TailscalePlugin.class);
        registerPlugin(CrashPlugin.class);
        super.onCreate(savedInstanceState);
        // A recreated activity (rotation, restore) still holds the intent it was opened with, whose
        // link was already taken.
        if (savedInstanceState == null) takeLink(getIntent());
        // the periodic update check; schedule() leaves an already pending job alone
        UpdateCheckJob.schedule(this);
        // Hardware back button: let the page handle it first, and only
        // background the app when the page doesn't.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a WebView, nothing can claim the back press, so the app is backgrounded.
                if (getBridge() == null || getBridge().getWebView() == null) { moveTaskToBack(true); return; }
                // A missing denBack, an exception or any result other than "true" backgrounds the
                // app.
                getBridge().getWebView().evaluateJavascript(
                    "(function(){try{return window.denBack?window.denBack():false}catch(e){return false}})()",
                    v -> { if (!"true".equals(v)) MainActivity.this.moveTaskToBack(true); });
            }
        });
    }
}
