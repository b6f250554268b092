/*
 * Exercises the installer plugin's smaller methods through the bridge. These cover package status,
 * launching, uninstalling, opening the one allowed app or its store page, and install permission.
 * They also cover catalog address and pin list rules, install-result broadcasts, pending update
 * markers, browser links and scrubbed problem reports. Installed apps are faked in the shadow
 * package manager, and preferences are read back directly.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class InstallerPluginTest extends HomeHarness {

    private void launchable(String pkg) {
        // An installed package alone isn't launchable; the shadow package manager also needs a
        // main activity with a launcher filter.
        install(pkg, 3, null);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
    }

    @Test
    public void statusListsInstalledAndMissingApps() throws Exception {
        install("net.fenmeno.snag", 7, null);
        // The empty name is dropped, leaving two entries, and the missing app reports installed
        // false.
        JSObject r = call("Installer", "status", "{\"packages\":[\"net.fenmeno.snag\",\"net.fenmeno.tape\",\"\"]}");
        assertEquals("{\"installed\":true,\"versionName\":\"v7\",\"versionCode\":7}",
            r.getJSONObject("net.fenmeno.snag").toString());
        assertFalse(r.getJSONObject("net.fenmeno.tape").getBoolean("installed"));
        assertEquals(2, r.length());
    }

    @Test
    public void launchStartsAnInstalledApp() throws Exception {
        launchable("net.fenmeno.snag");
        call("Installer", "launch", "{\"package\":\"net.fenmeno.snag\"}");
        assertEquals("net.fenmeno.snag.Main", nextStarted().getComponent().getClassName());
        assertEquals("That app isn't installed", rejects("Installer", "launch", "{\"package\":\"net.fenmeno.tape\"}"));
    }

    @Test
    public void uninstallAsksTheSystemAndNeverForHome() throws Exception {
        call("Installer", "uninstall", "{\"package\":\"net.fenmeno.snag\"}");
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:net.fenmeno.snag", i.getDataString());
        // Both the app's own package and a call naming no package are refused.
        assertEquals("Not allowed", rejects("Installer", "uninstall", "{\"package\":\"net.fenmeno.den\"}"));
        assertEquals("Not allowed", rejects("Installer", "uninstall", "{}"));
    }

    @Test
    public void openAppOpensMoonlightOrItsStorePage() throws Exception {
        // When the app isn't installed, the call opens its store page. Once it is launchable, the
        // same call opens the app, and any other package is refused.
        assertEquals("store", call("Installer", "openApp", "{\"package\":\"com.limelight\"}").getString("opened"));
        assertEquals("market://details?id=com.limelight", nextStarted().getDataString());
        launchable("com.limelight");
        assertEquals("app", call("Installer", "openApp", "{\"package\":\"com.limelight\"}").getString("opened"));
        assertEquals("com.limelight", nextStarted().getComponent().getPackageName());
        assertEquals("Not allowed", rejects("Installer", "openApp", "{\"package\":\"net.fenmeno.snag\"}"));
    }

    @Test
    public void installPermissionIsReportedAndItsPageOpened() throws Exception {
        assertFalse(call("Installer", "canInstall", "{}").getBoolean("allowed"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("Installer", "canInstall", "{}").getBoolean("allowed"));
        call("Installer", "openInstallSettings", "{}");
        Intent i = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:net.fenmeno.den", i.getDataString());
    }

    @Test
    public void catalogAddressRules() throws Exception {
        String refused = "Use an https address, or http on your home network / Tailscale";
        // https is accepted for any host, but http only for the local and private-network forms
        // listed here. The refused list sits just outside the edges of each accepted numeric
        // range. It also includes a bare host, another scheme and text that isn't an address.
        for (String ok : new String[] {"https://mirror.example/apps.json", "http://nas.local/a",
                "http://box.tail1.ts.net/a", "http://10.1.2.3/a", "http://192.168.0.9/a",
                "http://172.16.0.1/a", "http://172.31.9.9/a", "http://100.64.0.1/a", "http://100.127.1.1/a"}) {
            call("Installer", "setCatalogUrl", "{\"url\":\"" + ok + "\"}");
            assertEquals(ok, prefs().getString("catalogUrl", null));
        }
        for (String bad : new String[] {"http://example.com/a", "http://172.15.0.1/a", "http://172.32.0.1/a",
                "http://100.63.0.1/a", "http://100.128.0.1/a", "http://192.169.0.1/a", "http://local/a",
                "ftp://nas.local/a", "not a url"}) {
            assertEquals(bad, refused, rejects("Installer", "setCatalogUrl", "{\"url\":\"" + bad + "\"}"));
        }
        // A whitespace-only address clears the stored one instead of being refused.
        call("Installer", "setCatalogUrl", "{\"url\":\"  \"}");
        assertFalse(prefs().contains("catalogUrl"));
    }

    @Test
    public void pinsKeepTheirCharsetAndLength() throws Exception {
        // The trailing comma adds no entry, so the count is 2, and the list is stored as given.
        assertEquals(2, call("Installer", "setPins", "{\"list\":\"net.fenmeno.snag,net.fenmeno.tape,\"}").getInt("count"));
        assertEquals("net.fenmeno.snag,net.fenmeno.tape,", prefs().getString("pins", null));
        assertEquals("bad list", rejects("Installer", "setPins", "{\"list\":\"a;b\"}"));
        // 8000 characters is the longest accepted list; one more is refused, as is a character
        // outside the allowed set such as a semicolon.
        assertEquals("bad list", rejects("Installer", "setPins", "{\"list\":\"" + "a".repeat(8001) + "\"}"));
        assertEquals(1, call("Installer", "setPins", "{\"list\":\"" + "a".repeat(8000) + "\"}").getInt("count"));
        assertEquals(0, call("Installer", "setPins", "{}").getInt("count"));
    }

    private void installResult(int status, String message, Intent confirm) {
        // Mimics the status broadcast PackageInstaller sends back. setPackage targets this app,
        // and idling the main looper delivers the broadcast to the receiver.
        Intent i = new Intent(InstallerPlugin.ACTION).setPackage(app.getPackageName())
            .putExtra("pkg", "net.fenmeno.snag").putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File pending(long time) throws Exception {
        File apk = new File(app.getFilesDir(), "snag.apk");
        apk.createNewFile();
        // Writes the pending marker the plugin reads: package, target version, downloaded file and
        // start time.
        prefs().edit().putString("pending", new JSONObject().put("package", "net.fenmeno.snag")
            .put("versionCode", 5).put("file", apk.getPath()).put("time", time).toString()).commit();
        return apk;
    }

    @Test
    public void installResultsBecomeEvents() throws Exception {
        start(null);
        File apk = pending(System.currentTimeMillis());
        // Needing user action starts the system's confirm intent and keeps the marker, so
        // pendingUpdate still reports pending.
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("confirm.INSTALL"));
        assertEquals("confirm.INSTALL", nextStarted().getAction());
        assertTrue(call("Installer", "pendingUpdate", "{}").getBoolean("pending"));

        installResult(PackageInstaller.STATUS_FAILURE, "Install blocked by policy", null);
        // A failure clears the marker but keeps the downloaded file; a success removes both.
        assertTrue(apk.exists());
        assertFalse(prefs().contains("pending"));

        pending(System.currentTimeMillis());
        installResult(PackageInstaller.STATUS_SUCCESS, null, null);
        assertFalse(apk.exists());
        assertFalse(prefs().contains("pending"));

        // No marker exists now, yet the aborted result still yields a cancelled event. The
        // expected events show status 1 with blocked true for the policy message, and status 3
        // with blocked false.
        installResult(PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        assertEquals("[Installer.install {\"package\":\"net.fenmeno.snag\",\"state\":\"confirm\"}, "
            + "Installer.install {\"package\":\"net.fenmeno.snag\",\"state\":\"failed\",\"message\":\"Install blocked by policy\",\"status\":1,\"blocked\":true}, "
            + "Installer.install {\"package\":\"net.fenmeno.snag\",\"state\":\"done\"}, "
            + "Installer.install {\"package\":\"net.fenmeno.snag\",\"state\":\"cancelled\",\"status\":3,\"blocked\":false}]",
            events.toString());
    }

    @Test
    public void pendingUpdateReportsAndDropsFinishedOrStaleMarkers() throws Exception {
        assertFalse(call("Installer", "pendingUpdate", "{}").getBoolean("pending"));
        File apk = pending(System.currentTimeMillis());
        // The installed version now equals the marker's 5, so the update counts as finished and
        // both the marker and the file are removed.
        install("net.fenmeno.snag", 5, null);
        JSObject r = call("Installer", "pendingUpdate", "{}");
        assertTrue(r.getBoolean("finished"));
        assertFalse(prefs().contains("pending"));
        assertFalse(apk.exists());

        install("net.fenmeno.snag", 4, null);
        // 86_400_001 ms is one day plus one, so this marker is stale. With version 4 still
        // installed, it is reported once as pending, not finished, and then dropped.
        pending(System.currentTimeMillis() - 86_400_001L);
        r = call("Installer", "pendingUpdate", "{}");
        assertTrue(r.getBoolean("pending"));
        assertFalse(r.getBoolean("finished"));
        assertFalse(prefs().contains("pending"));
    }

    @Test
    public void openInBrowserOnlyForDownloadLinks() throws Exception {
        call("Installer", "openInBrowser", "{\"url\":\"https://foxglen.example/snag.apk\"}");
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://foxglen.example/snag.apk", i.getDataString());
        // A host that only begins with the allowed one is refused.
        assertEquals("Not a Foxglen download link",
            rejects("Installer", "openInBrowser", "{\"url\":\"https://foxglen.example.evil/x.apk\"}"));
    }

    @Test
    public void problemReportCarriesTheLastCrashScrubbed() throws Exception {
        install("net.fenmeno.tape", 12, null);
        start(null);
        // Feeds a crash to the default uncaught-exception handler in place after start, as an app
        // crash would, so the report can carry it.
        Thread.getDefaultUncaughtExceptionHandler()
            .uncaughtException(Thread.currentThread(), new IllegalStateException("boom at /sdcard/x.txt"));
        // The note holds an email address and the page error holds a token, and both must come
        // back scrubbed along with the crash's path.
        JSObject r = call("Installer", "reportProblem",
            "{\"note\":\"mail me at kim@mail.example\",\"lastError\":\"GET /api?token=abc123 failed\"}");
        String text = r.getString("text");
        assertTrue(text, text.contains("net.fenmeno.tape v12 (12)\n"));
        assertTrue(text, text.contains("What happened: mail me at [email]"));
        assertTrue(text, text.contains("Last page error: GET /api?token=[hidden] failed"));
        assertTrue(text, text.contains("Last crash:\n"));
        assertTrue(text, text.contains("IllegalStateException: boom at [path]"));
        // The started intent wraps the share intent in EXTRA_INTENT, and that share intent carries
        // the same text.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void redactHidesSecretsAndShapes() {
        // Secret names keep their label with = and lose the value, whatever separator came before.
        // The value stops at &, so x=1 survives.
        assertEquals("password=[hidden] Bearer=[hidden] key=[hidden]&x=1",
            InstallerPlugin.redact("password: hunter2 Bearer abc.def key=zz&x=1"));
        assertEquals("[email] at [ip] in [path]: ok",
            InstallerPlugin.redact("a.b@c.org at 192.168.1.20 in /data/user/0/net.fenmeno.den/files: ok"));
        // Three dot-joined base64url parts are treated as a token.
        assertEquals("jwt [token]", InstallerPlugin.redact("jwt eyJhbGciOiJIUzI1.eyJzdWIiOiIx.c2ln"));
        assertEquals("", InstallerPlugin.redact(null));
    }
}
