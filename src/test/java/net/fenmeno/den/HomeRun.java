/*
 * Runs the app once under Robolectric as a command-line session. It builds the launch intent from
 * system properties, places a widget, then replays each call line from a file and prints what
 * changed after each step. report drains the recorded events and started activities and prints
 * only broadcasts not seen before. It prints the pending job, notification texts and widget lines
 * only when they differ from the last print.
 */
package net.fenmeno.den;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start command's runner (see README): launches MainActivity with -Dlink or -Dtile, places a
 * widget, then passes each line of -Dcalls ("Plugin.method {json}") through the bridge.
 */
public class HomeRun extends HomeHarness {
    /**
     * Holds the last printed value for the job, notification and widget lines, in slots 0 to 2.
     */
    private final String[] last = new String[3];
    private int broadcasts;

    private void report(ShadowAppWidgetManager widgets, int widget) {
        for (String e : events) System.out.println("  event     " + e);
        events.clear();
        for (Intent i; (i = nextStarted()) != null; ) System.out.println("  started   " + i.toUri(0));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents keeps every broadcast sent, so broadcasts counts the ones already
        // printed.
        for (; broadcasts < sent.size(); broadcasts++) System.out.println("  broadcast " + sent.get(broadcasts).toUri(0));
        show(0, "job       ", String.valueOf(app.getSystemService(JobScheduler.class).getPendingJob(UpdateCheckJob.JOB_ID)));
        StringBuilder n = new StringBuilder();
        for (var s : app.getSystemService(NotificationManager.class).getActiveNotifications())
            n.append(s.getNotification().extras.getCharSequence("android.text")).append("; ");
        show(1, "notified  ", n.toString());
        View v = widgets.getViewFor(widget);
        show(2, "widget    ", String.join(" | ", text(v, R.id.w_l1), text(v, R.id.w_l2), text(v, R.id.w_l3), text(v, R.id.w_at)));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void show(int slot, String label, String now) {
        if (!now.equals(last[slot])) System.out.println("  " + label + now);
        last[slot] = now;
    }

    @Test
    public void run() throws Exception {
        Intent launch = null;
        // A link takes priority; the tile is used only when no link is given.
        if (System.getProperty("link") != null)
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link"))).setClass(app, MainActivity.class);
        else if (System.getProperty("tile") != null)
            launch = new Intent("net.fenmeno.den.RUN_TILE").setClass(app, MainActivity.class)
                .putExtra("tile", System.getProperty("tile"));
        start(launch);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(HomeWidget.class, R.layout.home_widget);
        System.out.println("started MainActivity" + (launch == null ? "" : " with " + launch.toUri(0)));
        report(widgets, widget);
        String calls = System.getProperty("calls");
        for (String line : calls == null ? List.<String>of() : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits at the first dot and the next whitespace into at most three parts. So
            // Installer.status {"packages":[]} gives the plugin, the method and the JSON
            // untouched. A line without JSON is called with {}.
            String[] c = line.split("[.\\s]", 3);
            System.out.println("> " + line);
            try {
                System.out.println("  resolve   " + call(c[0], c[1], c.length > 2 ? c[2] : "{}"));
            } catch (ExecutionException e) {
                System.out.println("  reject    " + e.getCause().getMessage());
            }
            report(widgets, widget);
        }
    }
}
