package net.fenmeno.den;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Date;

// Home's widget. One card, three lines, filled by the app and by the
// update job. It only shows what was last stored, with an "as of" stamp
// saying when. Tapping opens home://updates when updates wait, otherwise
// home://refresh.
public class HomeWidget extends AppWidgetProvider {

    /**
     * Opens the same "updater" file as UpdateCheckJob.prefs, so the widget keys start with "w_" to
     * keep clear of the job's own keys.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        draw(c, mgr, ids);
    }

    // Repaints every placed widget from what's stored.
    static void refresh(Context c) {
        // Throwable is caught so a widget failure can never break set() or setUpdates(), which the
        // update job calls mid-check.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, HomeWidget.class));
            if (ids != null && ids.length > 0) draw(c, mgr, ids);
        } catch (Throwable ignored) {
            // nothing useful to do about it from here
        }
    }

    static void draw(Context c, AppWidgetManager mgr, int[] ids) {
        SharedPreferences p = prefs(c);
        String l1 = p.getString("w_l1", "Open Home once to fill this in");
        String l2 = p.getString("w_l2", "");
        String l3 = p.getString("w_l3", "");
        long at = p.getLong("w_at", 0);
        // -1 means no count was ever stored; only a positive count sends a tap to Updates.
        int upd = p.getInt("w_upd", -1);
        boolean bad = p.getBoolean("w_bad", false);
        // A zero timestamp means nothing was ever stored, so the stamp stays empty rather than
        // showing the epoch.
        String stamp = at > 0
                ? "as of " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(at))
                : "";

        // Whole card: go to Updates when some await, otherwise refresh.
        String event = upd > 0 ? "updates" : "refresh";
        // All placed widgets share this one PendingIntent. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12+.
        PendingIntent pi = PendingIntent.getActivity(c, 4712,
                new Intent(Intent.ACTION_VIEW, Uri.parse("home://" + event), c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.home_widget);
            v.setTextViewText(R.id.w_l1, l1);
            v.setTextViewText(R.id.w_l2, l2);
            v.setTextViewText(R.id.w_l3, l3);
            v.setTextViewText(R.id.w_at, stamp);
            // first line turns red when something is wrong, white otherwise
            v.setTextColor(R.id.w_l1, bad ? 0xFFFF8A80 : 0xFFFFFFFF);
            v.setOnClickPendingIntent(R.id.w_root, pi);
            mgr.updateAppWidget(id, v);
        }
    }

    // Stores the three lines (each cut to one short line), the problem
    // flag and the update count, then repaints.
    static void set(Context c, String l1, String l2, String l3, boolean bad, int updates) {
        // apply() updates the in-memory prefs at once and writes to disk later, so the refresh
        // below already reads the new values.
        prefs(c).edit()
                .putString("w_l1", cut(l1)).putString("w_l2", cut(l2)).putString("w_l3", cut(l3))
                .putBoolean("w_bad", bad).putInt("w_upd", updates)
                .putLong("w_at", System.currentTimeMillis()).apply();
        refresh(c);
    }

    // Used by the update job to keep the count current between opens.
    static void setUpdates(Context c, int updates) {
        // Only the third line and the count change; the first two lines, the problem flag and the
        // "as of" stamp keep what set() stored last.
        prefs(c).edit().putString("w_l3", updates <= 0
                    ? "All apps up to date"
                    : (updates == 1 ? "1 update ready" : updates + " updates ready"))
                .putInt("w_upd", updates).apply();
        refresh(c);
    }

    private static String cut(String s) {
        if (s == null) return "";
        // Runs of line breaks become one space, so each stored line stays a single line.
        s = s.replaceAll("[\\r\\n]+", " ").trim();
        // Over 80 characters keeps 79 plus the ellipsis; a 100-character line becomes 80
        // characters.
        return s.length() > 80 ? s.substring(0, 79) + "…" : s;
    }
}
