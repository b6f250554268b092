package net.fenmeno.den;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// A background job that checks the catalog every six hours and notifies
// when updates wait.
//
// It reads the same signed catalog as the in-app checker and verifies it
// with the same code; an unverifiable catalog means no notification. The
// result is stored in prefs, where the widget reads it.
public class UpdateCheckJob extends JobService {
    /**
     * Also used as the notification ID, so each new notification replaces the previous one.
     */
    static final int JOB_ID = 4711;
    private static final String CHANNEL = "home_updates";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        // Background checks are on unless "bgCheck" is stored as false, which cancels any
        // scheduled job.
        if (!prefs(c).getBoolean("bgCheck", true)) { js.cancel(JOB_ID); return; }
        // Leave an already pending job alone, so launching the app doesn't
        // restart the six-hour clock.
        for (JobInfo pending : js.getAllPendingJobs()) {
            if (pending.getId() == JOB_ID) return;
        }
        JobInfo.Builder job = new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdateCheckJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)  // any connection
                .setPeriodic(6 * 60 * 60 * 1000)                   // six hours
                .setPersisted(true);                               // survives reboot
        try { js.schedule(job.build()); } catch (Exception e) { Log.w("HomeUpdates", "schedule: " + e.getMessage()); }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the network check runs on its own thread.
        // Returning true keeps the job alive until jobFinished.
        new Thread(() -> {
            try { check(this); }
            catch (Exception e) { Log.w("HomeUpdates", "check: " + e.getMessage()); }
            // false asks for no retry, even after a failed check; the next periodic run tries
            // again.
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; } // reschedule: a stopped check tries again later

    /**
     * Returns the names of installed apps with updates waiting, stores the
     * result in prefs and the widget, and notifies when the set of waiting
     * updates changed.
     */
    static List<String> check(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        String url = p.getString("catalogUrl", InstallerPlugin.DEFAULT_CATALOG);
        byte[] cat = InstallerPlugin.get(url, 2000000);
        byte[] sigBytes = InstallerPlugin.get(url + ".sig", 4096);
        // The .sig file holds base64 text; trim drops a trailing newline. Malformed base64 throws
        // out of check() and is logged by onStartJob.
        byte[] sig = Base64.decode(
            new String(sigBytes, StandardCharsets.US_ASCII).trim(),
            Base64.DEFAULT);
        if (!InstallerPlugin.verifyCatalog(cat, sig)) {
            // unverifiable: no verdict, nothing stored, no notification
            Log.w("HomeUpdates", "catalog signature not ok: no notification");
            return new ArrayList<>();
        }
        JSONObject catalog = new JSONObject(new String(cat, StandardCharsets.UTF_8));
        // A lower seq is ignored and an equal one passes. A catalog without seq reads as 0 and
        // passes only while the stored catalogSeq is 0 or less.
        if (catalog.optLong("seq", 0) < p.getLong("catalogSeq", 0)) {
            // older catalog than one already seen: ignore it
            return new ArrayList<>();
        }
        JSONArray apps = catalog.optJSONArray("apps");
        List<String> waiting = new ArrayList<>();
        StringBuilder fingerprint = new StringBuilder(); // of the updates that wait
        PackageManager pm = c.getPackageManager();
        // An empty "pins" splits into {""}, which matches no package, because empty packages are
        // skipped below.
        Set<String> pins = new HashSet<>(Arrays.asList(
            p.getString("pins", "").split(",")));
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            String pkg = a.optString("package", "");
            JSONObject downloads = a.optJSONObject("downloads");
            JSONObject androidObj = downloads == null ? null : downloads.optJSONObject("android");
            // Skips entries without a package name or an Android download.
            if (pkg.isEmpty() || androidObj == null) continue;
            // pinned apps are never reported
            if (pins.contains(pkg)) continue;
            long code = androidObj.optLong("versionCode", 0);
            try {
                PackageInfo info = pm.getPackageInfo(pkg, 0);
                // getLongVersionCode needs API 28; older devices only have the int versionCode.
                long have = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
                // A missing versionCode reads as 0 and so never counts as an update.
                if (code > have) {
                    waiting.add(a.optString("name", pkg));
                    // The fingerprint follows catalog order, for example "a.b:12;c.d:7;". The same
                    // updates listed in a new order count as a change.
                    fingerprint.append(pkg).append(':').append(code).append(';');
                }
            } catch (PackageManager.NameNotFoundException ignored) {} // not installed here
        }
        // store the result before deciding whether to notify
        String fingerprintStr = fingerprint.toString();
        // The fingerprint is stored even when nothing waits, as "". After everything is updated,
        // the same pending updates coming back later will notify again.
        boolean isNew = !fingerprintStr.equals(p.getString("bgNotified", ""));
        p.edit().putString("bgNotified", fingerprintStr)
            .putLong("bgCheckedAt", System.currentTimeMillis()).apply();
        // A widget failure must not stop the notification below.
        try { HomeWidget.setUpdates(c, waiting.size()); } catch (Throwable ignored) {}
        if (!waiting.isEmpty() && isNew) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists leaves it as it is, so repeating this
                // each run is harmless.
                nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "App updates", NotificationManager.IMPORTANCE_DEFAULT));
            }
            String msg = waiting.size() == 1
                ? "1 update ready: " + waiting.get(0)
                : waiting.size() + " updates ready: " + String.join(", ", waiting);
            // tapping opens the Updates tab through the home:// deep link
            PendingIntent tap = PendingIntent.getActivity(c, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse("home://updates"),
                           c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
            Notification n = nb.setContentTitle("Home").setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg)) // long lists show in full
                .setSmallIcon(c.getApplicationInfo().icon)
                .setContentIntent(tap).setAutoCancel(true).build();
            // A refused notification is only logged; the stored result and the widget count stay.
            try { nm.notify(JOB_ID, n); }
            catch (SecurityException e) { Log.w("HomeUpdates", "notifications not allowed"); }
        }
        // An unverifiable or stale catalog also returns an empty list, the same as when nothing
        // waits.
        return waiting;
    }
}
