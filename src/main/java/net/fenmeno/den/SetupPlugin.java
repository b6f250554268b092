/*
 * Answers the setup page's two kinds of request, reading the system afresh on each call with no
 * state shared between them. check() gathers device and permission facts into one result, with a
 * per-package map built only for requested names under the net.fenmeno. prefix. open() turns a
 * page name into an ordered list of Settings intents and starts the first one the system accepts,
 * reporting which action opened.
 */
package net.fenmeno.den;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The device side of the guided setup.
 *
 * Two jobs: read the settings that decide whether our apps keep working
 * (battery exemption, install permission, notifications, hibernation),
 * and open the right Settings page for the user. It never changes a
 * system setting itself.
 */
@CapacitorPlugin(name = "Setup")
public class SetupPlugin extends Plugin {

    /**
     * Resolves with sdk, samsung, canInstall, notifications, homeHibernationOff and apps; the page
     * reads those keys.
     */
    @PluginMethod
    public void check(PluginCall call) {
        Context c = getContext();
        PackageManager pm = c.getPackageManager();
        PowerManager pwr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

        JSObject r = new JSObject();
        r.put("sdk", Build.VERSION.SDK_INT);
        // Samsung devices have their own Auto Blocker page (see open()).
        r.put("samsung", "samsung".equalsIgnoreCase(Build.MANUFACTURER));
        // Below Android 8 there is no per-app install permission, so it reads as granted, and
        // canRequestPackageInstalls is only called on 8 and later.
        r.put("canInstall", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || pm.canRequestPackageInstalls());
        r.put("notifications", NotificationManagerCompat.from(c).areNotificationsEnabled());
        // Android 11+: whether Home is exempt from losing its permissions
        // when unused. Null where it can't be read.
        Boolean unused = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // isAutoRevokeWhitelisted answers for the calling app, so this reflects Home itself,
            // not the requested packages; any failure leaves the value null.
            try { unused = pm.isAutoRevokeWhitelisted(); } catch (Exception ignored) {}
        }
        r.put("homeHibernationOff", unused);

        JSObject apps = new JSObject();
        // A missing "packages" list gives an empty array, so apps comes back as an empty object
        // rather than failing.
        JSArray want = call.getArray("packages", new JSArray());
        for (int i = 0; i < want.length(); i++) {
            String pkg = want.optString(i, "");
            // For example, ["net.fenmeno.x", "com.other"] yields an apps map holding only
            // "net.fenmeno.x"; a repeated name just overwrites its own entry.
            if (!pkg.startsWith("net.fenmeno.")) continue; // our apps only
            JSObject a = new JSObject();
            boolean installed = true;
            try { pm.getPackageInfo(pkg, 0); } catch (PackageManager.NameNotFoundException e) { installed = false; }
            a.put("installed", installed);
            // batteryUnrestricted is absent for apps that aren't installed or when PowerManager is
            // unavailable, so the page must treat a missing key as unknown.
            if (installed && pwr != null)
                a.put("batteryUnrestricted", pwr.isIgnoringBatteryOptimizations(pkg));
            apps.put(pkg, a);
        }
        r.put("apps", apps);
        call.resolve(r);
    }

    @PluginMethod
    public void open(PluginCall call) {
        // With no arguments this opens Home's own app info page.
        String what = call.getString("what", "appInfo");
        String pkg = call.getString("package", getContext().getPackageName());
        // only our own apps' Settings pages, never anyone else's
        if (!pkg.startsWith("net.fenmeno.")) {
            call.reject("Only our own apps");
            return;
        }
        // Only the package-specific intents below carry this URI; the others open general pages.
        Uri uri = Uri.parse("package:" + pkg);
        Intent[] tries;
        // Any unrecognised name falls through to the app info page.
        switch (what) {
            case "installSources":
                tries = new Intent[] {
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                    new Intent(Settings.ACTION_SECURITY_SETTINGS)
                };
                break;
            case "battery":
                tries = new Intent[] {
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri),
                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                };
                break;
            case "notifications":
                tries = new Intent[] {
                    new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
                    new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                };
                break;
            case "tts":
                tries = new Intent[] {
                    new Intent("com.android.settings.TTS_SETTINGS"),
                    new Intent(Settings.ACTION_SETTINGS)
                };
                break;
            case "autoBlocker":
                // Samsung's page, with general fallbacks; walk down the list until one opens.
                tries = new Intent[] {
                    new Intent("com.samsung.android.settings.action.AUTO_BLOCKER"),
                    new Intent("com.samsung.android.settings.security.AUTO_BLOCKER"),
                    new Intent(Settings.ACTION_SECURITY_SETTINGS),
                    new Intent(Settings.ACTION_SETTINGS)
                };
                break;
            case "security":
                tries = new Intent[] {
                    new Intent(Settings.ACTION_SECURITY_SETTINGS),
                    new Intent(Settings.ACTION_SETTINGS)
                };
                break;
            case "unused": // Android 11+ auto-revoke ("remove permissions if unused")
                // For Home itself, try the direct auto-revoke page first;
                // for other apps, open their app info page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && pkg.equals(getContext().getPackageName())) {
                    tries = new Intent[] {
                        new Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS", uri),
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                    };
                } else {
                    tries = new Intent[] { new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri) };
                }
                break;
            case "appInfo":
            default:
                tries = new Intent[] { new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri) };
        }
        // Intents are tried in list order; a missing activity or a SecurityException moves on to
        // the next entry. For example, autoBlocker on a device where neither Samsung action
        // resolves ends at the security page, and "opened" reports that action.
        for (Intent t : tries) {
            try {
                t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(t);
                JSObject r = new JSObject();
                r.put("opened", t.getAction());
                call.resolve(r);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {}
        }
        // Reached only after every intent in the list failed to start.
        call.reject("Couldn't open that Settings page");
    }
}
