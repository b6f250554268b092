package net.fenmeno.den;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Connects and disconnects Tailscale's VPN and reports its state.
 *
 * Talks to Tailscale only through its broadcast receiver
 * (CONNECT_VPN/DISCONNECT_VPN); when that isn't possible it opens the
 * Tailscale app, or its store page when it isn't installed.
 */
@CapacitorPlugin(name = "Tailscale")
public class TailscalePlugin extends Plugin {

    private static final String TS_PKG = "com.tailscale.ipn";
    private static final String ACTION_CONNECT = "com.tailscale.ipn.CONNECT_VPN";
    private static final String ACTION_DISCONNECT = "com.tailscale.ipn.DISCONNECT_VPN";
    /**
     * Naming the receiver's class makes this an explicit broadcast; since Android 8, implicit
     * broadcasts don't reach manifest-registered receivers.
     */
    private static final String TS_RECEIVER = "com.tailscale.ipn.IPNReceiver";

    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback vpnCallback;
    // Last state pushed to JS.
    private volatile boolean vpnConnected = false;

    @Override
    public void load() {
        // If this is null, every state check reads as off and no watching starts.
        cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A VPN already up before this plugin loads must not read as "off".
        vpnConnected = isVpnUp();
        startWatching();
    }

    @Override
    protected void handleOnDestroy() {
        stopWatching();
        super.handleOnDestroy();
    }

    // { connected: bool, installed: bool }
    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        // Read live rather than from vpnConnected, so status() is correct even if an event was
        // missed.
        r.put("connected", isVpnUp());
        r.put("installed", isTailscaleInstalled());
        call.resolve(r);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // Always resolves; failure shows only as sent and opened both being false.
        call.resolve(sendTailscaleIntent(ACTION_CONNECT));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        call.resolve(sendTailscaleIntent(ACTION_DISCONNECT));
    }

    private boolean isVpnUp() {
        if (cm == null) return false;
        try {
            Network[] nets = cm.getAllNetworks();
            if (nets == null) return false;
            for (Network n : nets) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private boolean isTailscaleInstalled() {
        try {
            getContext().getPackageManager().getPackageInfo(TS_PKG, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Sends the action straight to Tailscale's receiver. If Tailscale is
    // missing or the broadcast fails, falls back to opening Tailscale.
    private JSObject sendTailscaleIntent(String action) {
        JSObject r = new JSObject();
        r.put("sent", false);
        r.put("opened", false);
        if (!isTailscaleInstalled()) {
            openTailscaleFallback(r);
            return r;
        }
        try {
            Intent intent = new Intent(action);
            intent.setClassName(TS_PKG, TS_RECEIVER);
            // Without this flag, a broadcast is not delivered to a package in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            getContext().sendBroadcast(intent);
            // "sent" means the broadcast was handed to the system, not that Tailscale acted on it.
            r.put("sent", true);
        } catch (Exception e) {
            openTailscaleFallback(r);
        }
        return r;
    }

    private void openTailscaleFallback(JSObject r) {
        try {
            PackageManager pm = getContext().getPackageManager();
            // Null when there is no launcher activity, which leads to the store page instead.
            Intent open = pm.getLaunchIntentForPackage(TS_PKG);
            if (open != null) {
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(open);
                r.put("opened", true);
            } else {
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TS_PKG));
                store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(store);
                r.put("opened", true);
            }
        } catch (Exception ignored) {}
    }

    // Watch VPN networks so the page follows a toggle made elsewhere.
    private void startWatching() {
        if (cm == null) return;
        // NetworkRequest includes NOT_VPN by default, which would exclude every VPN; removing it
        // lets the VPN transport match.
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        // On loss or change, re-check all networks rather than trusting
        // the single network the callback is about.
        vpnCallback = new ConnectivityManager.NetworkCallback() {
            // A VPN network becoming available is trusted without a re-check.
            @Override public void onAvailable(Network network) { notifyVpnState(true); }
            // Another VPN may still be up after this one is lost, so all networks are checked
            // again.
            @Override public void onLost(Network network) { notifyVpnState(isVpnUp()); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) { notifyVpnState(isVpnUp()); }
        };
        try {
            cm.registerNetworkCallback(req, vpnCallback);
        } catch (Exception ignored) {}
    }

    private void stopWatching() {
        // vpnCallback is null when the plugin was never loaded, so nothing is unregistered.
        if (cm != null && vpnCallback != null) {
            try { cm.unregisterNetworkCallback(vpnCallback); } catch (Exception ignored) {}
        }
    }

    private void notifyVpnState(boolean up) {
        // Network callbacks arrive off the main thread; the volatile field keeps the latest state
        // visible to every thread.
        if (vpnConnected == up) return; // one event per transition
        vpnConnected = up;
        JSObject data = new JSObject();
        data.put("connected", up);
        notifyListeners("stateChange", data);
    }
}
