/*
 * Checks the Tailscale plugin through the harness: with the app missing, status reports not
 * connected and not installed and connect opens the store listing instead; once installed, connect
 * and disconnect go out as broadcasts to IPNReceiver in that order; and a VPN network appearing
 * and then being lost reaches the page as exactly one stateChange event each way, read from the
 * harness's events list.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class TailscalePluginTest extends HomeHarness {

    @Test
    public void connectOpensTheStoreWhenTailscaleIsMissing() throws Exception {
        assertEquals("{\"connected\":false,\"installed\":false}", call("Tailscale", "status", "{}").toString());
        assertEquals("{\"sent\":false,\"opened\":true}", call("Tailscale", "connect", "{}").toString());
        // nextStarted gives the activity connect started; its data is the store link for the
        // Tailscale package.
        assertEquals("market://details?id=com.tailscale.ipn", nextStarted().getDataString());
    }

    @Test
    public void connectAndDisconnectGoToTailscalesReceiver() throws Exception {
        install("com.tailscale.ipn", 1, null);
        assertEquals("{\"sent\":true,\"opened\":false}", call("Tailscale", "connect", "{}").toString());
        call("Tailscale", "disconnect", "{}");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last two broadcasts are the disconnect and, just before it, the connect.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.tailscale.ipn.DISCONNECT_VPN", last.getAction());
        assertEquals("com.tailscale.ipn/.IPNReceiver", last.getComponent().flattenToShortString());
        assertEquals("com.tailscale.ipn.CONNECT_VPN", sent.get(sent.size() - 2).getAction());
    }

    @Test
    public void aVpnComingAndGoingSendsOneEventEach() throws Exception {
        start(null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // start registers the plugin's network callback; the test takes the first registered one
        // and fires it by hand.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network vpn = ShadowNetwork.newInstance(42);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The network and its VPN capabilities are registered with the ConnectivityManager before
        // the callback fires, so a lookup made from the callback sees a VPN.
        shadowOf(cm).addNetwork(vpn, null);
        shadowOf(cm).setNetworkCapabilities(vpn, caps);
        cb.onAvailable(vpn);
        cb.onCapabilitiesChanged(vpn, caps);
        assertTrue(call("Tailscale", "status", "{}").getBoolean("connected"));
        shadowOf(cm).removeNetwork(vpn);
        cb.onLost(vpn);
        // onLost fires twice, yet only one connected:false event is expected, so a repeated loss
        // sends nothing more.
        cb.onLost(vpn);
        assertEquals("[Tailscale.stateChange {\"connected\":true}, Tailscale.stateChange {\"connected\":false}]",
            events.toString());
    }
}
