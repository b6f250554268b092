/*
 * Base for the Robolectric tests. It starts MainActivity, records every bridge event as
 * plugin.event data, and sends plugin calls through the bridge the way the page would, idling the
 * main looper until they settle. It also fakes installed packages in the shadow package manager.
 * It runs a loopback HTTP server that logs requests in order, created on the first serve call and
 * stopped after each test.
 */
package net.fenmeno.den;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the device does and calls plugins through its bridge, as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both lists are copy-on-write because hits is filled from the server's handler threads while
     * the test thread reads it.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The paths the server was asked for, in order. */
    protected final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void noLinkYet() {
        // pendingLink is static, so a link left by one test would otherwise reach the next test's
        // activity.
        MainActivity.pendingLink = null;
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        activity.getBridge().addEventListener((p, e, d) -> events.add(p + "." + e + " " + d));
        return activity;
    }

    /** What the call resolves; a reject throws ExecutionException. */
    protected JSObject call(String plugin, String method, String json) throws Exception {
        if (activity == null) start(null);
        CompletableFuture<JSObject> f =
            activity.getBridge().callPluginMethod(plugin, method, new JSObject(json));
        // Robolectric's main looper is paused, so work the plugin posts to it runs only when idled
        // here. The loop polls every 5 ms for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; !f.isDone(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail(plugin + "." + method + " never settled");
        }
        return f.get();
    }

    /** The message the call rejects with. */
    protected String rejects(String plugin, String method, String json) throws Exception {
        try {
            // fail throws an AssertionError, which this catch doesn't take. So a resolved call
            // fails the test and the final return is never reached.
            fail("resolved " + call(plugin, method, json));
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
        return null;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("updater", 0);
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected PackageInfo install(String pkg, long versionCode, File apk) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "v" + versionCode;
        pi.setLongVersionCode(versionCode);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // Given a file, the installed app's sourceDir points at it, so code that reads the
        // installed APK finds those bytes.
        if (apk != null) pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        return pi;
    }

    /** Serves body at path from this machine, as http://home-mirror.local:port (see src/test/hosts). */
    protected String serve(String path, int status, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back when building the
            // address.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        server.createContext(path, x -> {
            hits.add(path);
            // -1 tells the server there is no body, so a 404 with empty bytes goes out with
            // nothing after the headers.
            x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return "http://home-mirror.local:" + server.getAddress().getPort() + path;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }
}
