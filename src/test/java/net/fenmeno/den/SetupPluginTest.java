/*
 * Runs the Setup plugin's check and open calls through the harness. check gets three packages and
 * reports device facts plus an entry per net.fenmeno package, leaving com.other.app out; open is
 * shown to fall back to the security settings page, to reject when no page resolves, and to refuse
 * a package that is not one of ours.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;

public class SetupPluginTest extends HomeHarness {

    @Test
    public void checkReportsPermissionsAndOurApps() throws Exception {
        install("net.fenmeno.snag", 1, null);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("net.fenmeno.snag", true);
        String r = call("Setup", "check",
            "{\"packages\":[\"net.fenmeno.snag\",\"net.fenmeno.tape\",\"com.other.app\"]}").toString();
        // Only net.fenmeno.snag is installed and exempt from battery optimisation;
        // net.fenmeno.tape, not installed, gets just installed:false with no battery key.
        assertEquals(r, "{\"sdk\":35,\"samsung\":false,\"canInstall\":false,\"notifications\":true,"
            + "\"homeHibernationOff\":false,\"apps\":{\"net.fenmeno.snag\":{\"installed\":true,"
            + "\"batteryUnrestricted\":true},\"net.fenmeno.tape\":{\"installed\":false}}}", r);
    }

    @Test
    public void openWalksDownTheFallbacks() throws Exception {
        // With activity checking on, starting an intent that resolves to nothing fails, so open
        // must find an intent that actually resolves.
        shadowOf(app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Security";
        // The security settings intent is the only one made to resolve, so installSources ends up
        // reporting that action as opened.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SECURITY_SETTINGS), settings);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS,
            call("Setup", "open", "{\"what\":\"installSources\"}").getString("opened"));
        // Nothing resolves for battery, so every fallback fails and the call is rejected.
        assertEquals("Couldn't open that Settings page", rejects("Setup", "open", "{\"what\":\"battery\"}"));
        assertEquals("Only our own apps", rejects("Setup", "open", "{\"package\":\"com.other.app\"}"));
    }
}
