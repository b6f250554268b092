/*
 * Drives MainActivity through the harness's start and controller to check what a launch sets up:
 * which plugins the bridge holds, whether the update job is scheduled depending on the bgCheck
 * preference, how view intents become a stamped pendingLink that the page is offered and can take
 * once, how back is first asked of the page, and how a pinned tile shortcut comes back in as a
 * link. pageCallback stands in for the page's answers to script the activity evaluates.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends HomeHarness {

    /**
     * An explicit intent aimed at MainActivity, so it reaches the activity whatever the URI scheme
     * is.
     */
    private Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity.class);
    }

    /**
     * Idling the main looper first lets queued script run, so the callback returned belongs to the
     * latest evaluation and not an older one.
     */
    private ValueCallback<String> pageCallback() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
    }

    @Test
    public void startLoadsPluginsAndSchedulesTheUpdateJob() {
        start(null);
        for (String name : new String[] {"Installer", "HaTiles", "Setup", "Tailscale", "Crash"})
            assertNotNull(name, activity.getBridge().getPlugin(name));
        assertNotNull(activity.getBridge().getWebView());
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(UpdateCheckJob.JOB_ID);
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, a six-hour period.
        assertEquals(6 * 60 * 60 * 1000L, job.getIntervalMillis());
    }

    @Test
    public void startWithBackgroundCheckOffSchedulesNothing() {
        // commit writes synchronously, so the preference is in place before start runs.
        prefs().edit().putBoolean("bgCheck", false).commit();
        start(null);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(UpdateCheckJob.JOB_ID));
    }

    @Test
    public void linksAreStampedOfferedAndHandedOverOnce() throws Exception {
        start(view("home://updates"));
        // pendingLink is static, so it outlives the activity instance; the recreate below checks
        // that it is cleared rather than replayed.
        String link = MainActivity.pendingLink;
        assertTrue(link, link.startsWith("home://updates?arrived="));
        pageCallback();
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
            .contains("window.denLink(" + JSONObject.quote(link) + ")"));
        // takeLink hands the link over once: the second call returns an object with no link key.
        assertEquals(link, call("Installer", "takeLink", "{}").getString("link"));
        assertFalse(call("Installer", "takeLink", "{}").has("link"));
        // a rotation or restore does not bring the launch link back
        activity = controller.recreate().get();
        assertNull(MainActivity.pendingLink);

        controller.newIntent(view("purrhome://app/x?y=1"));
        assertTrue(MainActivity.pendingLink.startsWith("purrhome://app/x?y=1&arrived="));
        // the page took it: nothing stays pending
        pageCallback().onReceiveValue("true");
        assertNull(MainActivity.pendingLink);

        controller.newIntent(view("https://elsewhere.example/"));
        controller.newIntent(view("home://" + "a".repeat(294)));
        assertNull(MainActivity.pendingLink);
        controller.newIntent(view("home://" + "a".repeat(293)));
        assertNotNull(MainActivity.pendingLink);
    }

    @Test
    public void backGoesToThePageFirst() {
        start(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Answering "true" plays the page having handled back itself, so the task stays; "false"
        // lets the activity move the task back.
        pageCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        pageCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pinnedTileRunsThroughMainActivity() throws Exception {
        // The tile id holds a space, which shows up percent-encoded as lamp%201 in the link
        // checked below.
        assertTrue(call("HaTiles", "pin", "{\"tile\":\"lamp 1\",\"label\":\"Lamp\"}").getBoolean("pinned"));
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        Intent run = pinned.get(0).getIntent();
        assertEquals("Lamp", pinned.get(0).getShortLabel().toString());
        assertEquals("net.fenmeno.den.RUN_TILE", run.getAction());

        start(run);
        assertTrue(MainActivity.pendingLink, MainActivity.pendingLink.startsWith("home://tile/lamp%201/run?arrived="));
        // pin with no tile key is rejected with this message.
        assertEquals("No tile given", rejects("HaTiles", "pin", "{\"label\":\"Lamp\"}"));
    }
}
