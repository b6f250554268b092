package net.fenmeno.den;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bridge into native stuff the web app can't reach: telling what's
 * installed (name, version), the "let this app install" permission page,
 * downloading and verifying an APK and handing it to the system installer,
 * launching apps and Moonlight, and composing the problem report.
 */
@CapacitorPlugin(name = "Installer")
public class InstallerPlugin extends Plugin {

    // THE key. Pinned in the native layer deliberately. Every store APK's
    // signing certificate must match this before it reaches the installer,
    // updates and first installs both, independent of anything the site claims
    static final String CERT_SHA256 =
        "db7d403d42aaf0a109f71e3c109113e88eec2bce0d2f7675593df0ee0d7eacd7";
    static final String PKG_PREFIX = "net.fenmeno.";
    // Where the catalog comes from if nothing else is set. Another address can
    // be set afterwards with setCatalogUrl. The signature at <url>.sig is
    // checked against CATALOG_PUB regardless of where the file was fetched from
    static final String DEFAULT_CATALOG = "https://foxglen.example/apps.json";
    // The PUBLIC key the catalog's signature is verified against, pinned for
    // the same reason as the APK key above
    static final String CATALOG_PUB = "l5aaLD4OmHImlBSa3z7ysCW6fh8605fvFTKSKT4XHek=";

    @Override
    public void load() {
        // Keep the default handler (the process must still die), but leave
        // the trace where the next launch can find it, so reportProblem can
        // include it
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                final java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                String trace = sw.toString();
                // Capped at 4000 characters so one deep stack can't bloat the prefs file or the
                // report.
                if (trace.length() > 4000) trace = trace.substring(0, 4000);
                // commit, not apply: the process is about to die, and apply's write to disk might
                // never finish.
                prefs().edit()
                    .putString("lastCrash", System.currentTimeMillis() + "\n" + trace)
                    .commit();
            } catch (Throwable ignore) {}
            // Chained after the save so the platform handler still ends the process. The trace is
            // always written first.
            if (prev != null) prev.uncaughtException(t, e);
        });

        // Results of installs are broadcast by the system installer; catch
        // them here and forward to JS as an event so the UI can ask for
        // confirmation and update its state
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                InstallerPlugin.this.onInstallStatus(intent);
            }
        };
        IntentFilter f = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The flag exists from API 33. It stops other apps from sending INSTALL_STATUS, while
            // the installer's PendingIntent is still delivered because it is sent on this app's
            // behalf.
            getContext().registerReceiver(receiver, f, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, f);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering a receiver that was never registered throws, and that is ignored on the
        // way out.
        try { if (receiver != null) getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
    }

    // receives install session results
    private BroadcastReceiver receiver;
    static final String ACTION = "net.fenmeno.den.INSTALL_STATUS";

    /** { package: { installed, versionName, versionCode } } for the given list. */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        PackageManager pm = getContext().getPackageManager();
        // A missing "packages" array yields an empty result. Empty names are skipped.
        JSArray pkgs = call.getArray("packages", new JSArray());
        for (int i = 0; i < pkgs.length(); i++) {
            String pkg = pkgs.optString(i, "");
            if (pkg.isEmpty()) continue;
            JSObject item = new JSObject();
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, 0);
                item.put("installed", true);
                item.put("versionName", pi.versionName);
                item.put("versionCode", PackageInfoCompat.getLongVersionCode(pi));
            } catch (PackageManager.NameNotFoundException e) {
                item.put("installed", false);
            }
            out.put(pkg, item);
        }
        call.resolve(out);
    }

    // Uninstall any non-Home app.
    // ACTION_DELETE so the system asks for consent, never silent.
    @PluginMethod
    public void uninstall(PluginCall call) {
        String pkg = call.getString("package", "");
        // The app refuses to start its own uninstall.
        if (pkg == null || pkg.isEmpty() || pkg.equals(getContext().getPackageName())) {
            call.reject("Not allowed");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Couldn't open the uninstall screen");
        }
    }

    // Open another app by its launch activity
    @PluginMethod
    public void launch(PluginCall call) {
        final String pkg = call.getString("package", "");
        final Intent i = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) { call.reject("That app isn't installed"); return; }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void openApp(PluginCall call) {
        // Launch the Moonlight client for streaming. Opens the app if it's installed,
        // otherwise hands off to Google Play so the user can install it. The package
        // name is fixed (one app, one target) so a caller can't redirect this
        final String pkg = call.getString("package", "");
        // Only this one package is accepted; anything else is rejected before any intent is built.
        if (!"com.limelight".equals(pkg)) { call.reject("Not allowed"); return; }
        final Context ctx = getContext();
        try {
            Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                JSObject r = new JSObject(); r.put("opened", "app"); call.resolve(r);
                return;
            }
        } catch (Exception e) { call.reject("Couldn't open Moonlight"); return; }
        try {
            // Not installed, send them to the Play Store (market:// opens the app there)
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e2) { call.reject("Couldn't open Moonlight"); return; }
        }
        JSObject r = new JSObject(); r.put("opened", "store"); call.resolve(r);
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        boolean allowed = true;
        // Below API 26 there is no per-app permission to query, so true is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            allowed = getContext().getPackageManager().canRequestPackageInstalls();
        }
        JSObject out = new JSObject();
        out.put("allowed", allowed);
        call.resolve(out);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // ── Own update server ──────────────────────────────────────────────────
    // The catalog URL is user-settable so updates can come from a home mirror
    // or a Tailscale address instead of only the default one

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /** True for addresses that never leave the local network, CGNAT range
     *  (Tailscale) included. Plain http is acceptable only there */
    static boolean privateHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(java.util.Locale.ROOT);
        // The leading dot means the name must end with a whole label, not just contain the text.
        if (host.endsWith(".ts.net") || host.endsWith(".local")) return true;
        if (host.matches("^10\\.\\d+\\.\\d+\\.\\d+$")) return true;
        if (host.matches("^192\\.168\\.\\d+\\.\\d+$")) return true;
        if (host.matches("^172\\.(1[6-9]|2\\d|3[01])\\.\\d+\\.\\d+$")) return true;
        if (host.matches("^100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.\\d+\\.\\d+$")) return true;
        return false;
    }

    static boolean catalogUrlOk(String u) {
        try {
            final URL l = new URL(u);
            if ("https".equals(l.getProtocol())) return true;
            // Any other protocol, or a URL that doesn't parse, is refused.
            return "http".equals(l.getProtocol()) && privateHost(l.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    private String catalogUrl() {
        return prefs().getString("catalogUrl", DEFAULT_CATALOG);
    }

    /** Point catalog + APK downloads somewhere else: a LAN mirror or a
     *  Tailscale address. Empty resets to the default catalog */
    @PluginMethod
    public void setCatalogUrl(PluginCall call) {
        // Trimmed, so a value made only of whitespace resets to the default.
        final String u = call.getString("url", "").trim();
        if (u.isEmpty()) {
            prefs().edit().remove("catalogUrl").apply();
            call.resolve();
            return;
        }
        if (!catalogUrlOk(u)) {
            call.reject("Use an https address, or http on your home network / Tailscale");
            return;
        }
        prefs().edit().putString("catalogUrl", u).apply();
        call.resolve();
    }

    // ── Background update check ────────────────────────────────────────────

    /** Schedule or cancel the background job from the settings toggle */
    @PluginMethod
    public void setBgCheck(PluginCall call) {
        // A missing "on" defaults to true, while an explicit null reads as false.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        prefs().edit().putBoolean("bgCheck", on).apply();
        // The pref is written first, so it already holds the new value when schedule runs.
        UpdateCheckJob.schedule(getContext());
        JSObject out = new JSObject();
        out.put("on", on);
        call.resolve(out);
    }

    // draw the homescreen widget: three text lines, a "bad" flag and the
    // number of updates
    @PluginMethod
    public void setWidget(PluginCall call) {
        HomeWidget.set(getContext(),
            call.getString("l1", ""), call.getString("l2", ""),
            call.getString("l3", ""), Boolean.TRUE.equals(call.getBoolean("bad", false)),
            call.getInt("upd", -1));
        call.resolve();
    }

    // which apps are pinned, as a comma list. Length cap and strict charset
    // so nothing else can be stored under this key
    @PluginMethod
    public void setPins(PluginCall call) {
        String list = call.getString("list", "");
        if (list == null) list = "";
        // Only letters, digits, "_", "." and "," are allowed, up to 8000 characters. An empty list
        // is allowed and clears the pins.
        if (list.length() > 8000 || !list.matches("[A-Za-z0-9_.,]*")) {
            call.reject("bad list");
            return;
        }
        prefs().edit().putString("pins", list).apply();
        JSObject out = new JSObject();
        // split drops trailing empty entries: "a,b,c" counts 3 and "a,b," counts 2.
        out.put("count", list.isEmpty() ? 0 : list.split(",").length);
        call.resolve(out);
    }

    @PluginMethod
    public void bgCheckState(PluginCall call) {
        JSObject out = new JSObject();
        out.put("on", prefs().getBoolean("bgCheck", true));
        out.put("checkedAt", prefs().getLong("bgCheckedAt", 0));
        call.resolve(out);
    }

    /** Run one update check right now (the settings "check" button) instead
     *  of waiting for the background job. Returns the names that have
     *  updates, so the UI can say something immediately */
    @PluginMethod
    public void bgCheckNow(PluginCall call) {
        // Runs on its own thread so the plugin call doesn't block while the check runs.
        new Thread(() -> {
            try {
                // a manual check is allowed to notify again
                prefs().edit().remove("bgNotified").apply();
                List<String> names = UpdateCheckJob.check(getContext());
                JSObject out = new JSObject();
                out.put("updates", new JSONArray(names));
                call.resolve(out);
            } catch (Exception e) {
                // A null message becomes the text "null".
                call.reject(String.valueOf(e.getMessage()));
            }
        }).start();
    }

    // ── The catalog: signature read and verified IN THE APP ────────────────
    // The catalog and its detached signature are fetched here and checked
    // with the pinned key; the page gets the text plus the verdict

    @PluginMethod
    public void fetchCatalog(PluginCall call) {
        // Network I/O is not allowed on the main thread, so the fetch runs on its own thread.
        new Thread(() -> {
            final String url = catalogUrl();
            try {
                // The catalog is capped at 2,000,000 bytes and its signature at 4096 bytes.
                final byte[] body = get(url, 2_000_000);
                final JSObject out = new JSObject();
                out.put("url", url);
                out.put("text", new String(body, StandardCharsets.UTF_8));
                String status = "unsigned";
                try {
                    byte[] sigBytes = get(url + ".sig", 4096);
                    // DEFAULT decoding accepts line breaks, and trim drops a trailing newline in
                    // the .sig file.
                    byte[] sig = Base64.decode(
                        new String(sigBytes, StandardCharsets.US_ASCII).trim(), Base64.DEFAULT);
                    // The signature is checked over the exact bytes received, before any JSON
                    // parsing.
                    if (verifyCatalog(body, sig)) {
                        JSONObject cat = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        final long seq = cat.optLong("seq", 0);
                        // the last accepted signed sequence number, so an older
                        // signed catalog shows up as a replay
                        long lastAcceptedSeq = prefs().getLong("catalogSeq", 0);
                        long expires = cat.optLong("expires", 0);
                        // An equal seq is accepted, so refetching the same catalog stays "signed".
                        // Only a strictly lower seq counts as a replay.
                        if (seq < lastAcceptedSeq) {
                            status = "replayed";
                        } else if (expires > 0 && expires * 1000 < System.currentTimeMillis()) {
                            status = "expired";
                        } else {
                            status = "signed";
                            // The stored seq only advances for a catalog that verified and is
                            // neither replayed nor expired.
                            prefs().edit().putLong("catalogSeq", seq).apply();
                        }
                    } else {
                        status = "bad-signature";
                    }
                } catch (Exception e) {
                    // a missing or unreadable .sig leaves the catalog "unsigned"
                }
                out.put("signature", status);
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Can't reach the catalog" : e.getMessage());
            }
        }).start();
    }

    /** Detached Ed25519 check against CATALOG_PUB: the platform's Ed25519
     *  where it has one, the bundled implementation otherwise */
    static boolean verifyCatalog(byte[] msg, byte[] sig) {
        // Any exception below, including a key that doesn't decode to 32 bytes, lands in the
        // bundled fallback. A plain false from the platform check is returned as is.
        final byte[] pub = Base64.decode(CATALOG_PUB, Base64.DEFAULT);
        try {
            // SubjectPublicKeyInfo: the fixed Ed25519 prefix + the 32 raw bytes
            final byte[] spki = new byte[44];
            System.arraycopy(new byte[]{
                0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
            }, 0, spki, 0, 12);
            System.arraycopy(pub, 0, spki, 12, 32);
            java.security.PublicKey key = java.security.KeyFactory.getInstance("Ed25519")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(spki));
            java.security.Signature s = java.security.Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(msg);
            return s.verify(sig);
        } catch (Exception e) {
            // no platform Ed25519 on this device
            return Ed25519.verify(pub, msg, sig);
        }
    }

    static byte[] get(String u, int cap) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        // Caches are off so every check sees the server's current catalog and signature.
        c.setUseCaches(false);
        // getResponseCode opens the connection, and any status other than 200, redirects included,
        // is an error.
        if (c.getResponseCode() != 200)
            throw new Exception("The catalog answered " + c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n, total = 0;
            while ((n = in.read(b)) > 0) {
                total += n;
                // The cap is checked before the chunk is buffered, so at most cap bytes are ever
                // held.
                if (total > cap) throw new Exception("Catalog too big");
                o.write(b, 0, n);
            }
            return o.toByteArray();
        }
    }

    // an APK URL is accepted only from the default site, or from the same
    // origin the catalog is served from (and only if that origin passes
    // catalogUrlOk). Anything else is refused, and the hash is checked on
    // top of that
    private boolean apkUrlOk(String u) {
        // The trailing slash stops a longer host name that merely begins with the same text from
        // matching.
        if (u.startsWith("https://foxglen.example/")) return true;
        try {
            final URL a = new URL(u), c = new URL(catalogUrl());
            if (!a.getProtocol().equals(c.getProtocol())) return false;
            // getPort is -1 when no port is written, so "host" and "host:443" count as different
            // origins.
            if (!a.getHost().equals(c.getHost()) || a.getPort() != c.getPort()) return false;
            // a http catalog (home mirror) can't vouch for a https APK, keep the
            // downloads on the same link the catalog came over
            return catalogUrlOk(u);
        } catch (Exception e) { return false; }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints it as unsigned, so -1 becomes "ff" and 10 becomes "0a". The result
        // is always lowercase with 2 characters per byte.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** SHA-256 of the signer certificate: the last entry of the signing
     *  history where there is one, else of the signers. More than one
     *  signer is refused */
    private static String certOf(PackageInfo pi) throws Exception {
        android.content.pm.Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            // Only one digest is compared against CERT_SHA256, so an APK with several signers
            // can't be judged by one of them.
            if (pi.signingInfo.hasMultipleSigners())
                throw new Exception("This APK has more than one signer");
            sigs = pi.signingInfo.getSigningCertificateHistory();
            if (sigs == null || sigs.length == 0)
                sigs = pi.signingInfo.getApkContentsSigners();
        } else {
            sigs = pi.signatures;
        }
        if (sigs == null || sigs.length == 0)
            throw new Exception("This APK isn't signed");
        // The signing history lists the oldest certificate first, so the last entry is the current
        // signer after a key rotation. Both the APK and the installed copy go through this same
        // path.
        return hex(MessageDigest.getInstance("SHA-256")
            .digest(sigs[sigs.length - 1].toByteArray()));
    }

    private PackageInfo archiveInfo(File apk) {
        PackageManager pm = getContext().getPackageManager();
        int flags;
        // signingInfo is only filled from API 28 with GET_SIGNING_CERTIFICATES. Older releases
        // only fill the signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) flags = PackageManager.GET_SIGNING_CERTIFICATES;
        else flags = android.content.pm.PackageManager.GET_SIGNATURES;
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // the archive's applicationInfo needs its paths set to be usable
        if (pi != null && pi.applicationInfo != null) {
            pi.applicationInfo.sourceDir = apk.getAbsolutePath();
            pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        return pi;
    }

    /**
     * Download an APK into app-private storage, verify everything we know
     * how to check, then hand it to PackageInstaller. The user still sees the
     * system install dialog.
     *
     * args: { url, sha256, size, package, versionCode, name, deltas }
     * fires "progress" { fraction, package } and resolves once the install
     * session is committed; the outcome arrives as the "install" event.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        final String url = call.getString("url", "");
        // Lowercased because hex() only produces lowercase, and every comparison below is exact.
        final String sha = call.getString("sha256", "").toLowerCase(Locale.ROOT);
        // A size of 0 or less means unknown and switches off every size check below. Only the hash
        // check then bounds the file.
        final long size = call.getData().optLong("size", 0);
        final String pkg = call.getString("package", "");
        // A versionCode of 0 skips the version match in verifyApk.
        final long expectedVersion = call.getData().optLong("versionCode", 0);
        // Every character outside [A-Za-z0-9._-] becomes "_", so a slash can't place the file
        // outside "apks". For example, "a/b c.apk" becomes "a_b_c.apk".
        final String name = call.getString("name", "app.apk").replaceAll("[^A-Za-z0-9._-]", "_");

        // checked here, not trusted from the JS that called us
        if (!apkUrlOk(url)) { call.reject("Home only installs apps from foxglen.example or your own catalog"); return; }
        if (!pkg.startsWith(PKG_PREFIX)) { call.reject("Home only installs Foxglen apps"); return; }
        // 64 hex characters are the 32 bytes of a SHA-256.
        if (sha.length() != 64) { call.reject("The catalog has no checksum for this app"); return; }

        new Thread(() -> {
            File out = null;
            try {
                final File dir = new File(getContext().getFilesDir(), "apks");
                dir.mkdirs();
                // only the file for this download is kept, anything else in
                // the folder is stale
                for (File old : dir.listFiles() == null ? new File[0] : dir.listFiles())
                    if (!old.getName().equals(name)) old.delete();
                out = new File(dir, name);

                // If the verified file is already here, skip the network
                if (out.exists() && (size <= 0 || out.length() == size)
                        && sha.equals(sha256Of(out))) {
                    verifyApk(out, pkg, expectedVersion);
                    JSObject done = new JSObject();
                    done.put("fraction", 1.0);
                    done.put("package", pkg);
                    done.put("cached", true);
                    notifyListeners("progress", done);
                    // Written with commit so the marker is on disk before the system installer
                    // takes over and the app may be backgrounded or killed.
                    prefs().edit()
                        .putString("pending", new JSONObject()
                            .put("package", pkg).put("versionCode", expectedVersion)
                            .put("file", out.getAbsolutePath())
                            .put("time", System.currentTimeMillis()).toString())
                        .commit();
                    installSession(out, pkg);
                    call.resolve();
                    return;
                }

                // try patching the installed copy before a full download
                if (tryDelta(call, out, sha, size, pkg)) {
                    verifyApk(out, pkg, expectedVersion);
                    final JSObject done = new JSObject();
                    done.put("fraction", 1.0);
                    done.put("package", pkg);
                    done.put("delta", true);
                    notifyListeners("progress", done);
                    prefs().edit()
                        .putString("pending", new JSONObject()
                            .put("package", pkg).put("versionCode", expectedVersion)
                            .put("file", out.getAbsolutePath())
                            .put("time", System.currentTimeMillis()).toString())
                        .commit();
                    installSession(out, pkg);
                    call.resolve();
                    return;
                }

                final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (c.getResponseCode() != 200)
                    throw new Exception("The site answered " + c.getResponseCode());
                long total = c.getContentLengthLong();
                // Content-Length is -1 when the server doesn't send one. A declared length that
                // disagrees with the catalog is refused before any byte is read.
                if (size > 0 && total > 0 && total != size)
                    throw new Exception("The download is the wrong size");

                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long done = 0;
                long lastSent = 0;
                try (java.io.InputStream in = c.getInputStream();
                     FileOutputStream fo = new FileOutputStream(out)) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        fo.write(b, 0, n);
                        md.update(b, 0, n);
                        done += n;
                        // an over-long (or dishonest) host must not be able
                        // to fill storage before we check
                        if (size > 0 && done > size)
                            throw new Exception("The download is bigger than expected");
                        // ~6fps is plenty for a bar and keeps the bridge quiet
                        long expect = size > 0 ? size : total;
                        long now = System.currentTimeMillis();
                        if (expect > 0 && now - lastSent > 150) {
                            lastSent = now;
                            JSObject ev = new JSObject();
                            ev.put("fraction", (double) done / expect);
                            ev.put("package", pkg);
                            notifyListeners("progress", ev);
                        }
                    }
                }
                // Catches a stream that ended early. The loop above already stops one that runs
                // long.
                if (size > 0 && done != size)
                    throw new Exception("The download is the wrong size");
                if (!sha.equals(hex(md.digest())))
                    throw new Exception("The download was damaged (checksum mismatch). Try again.");

                verifyApk(out, pkg, expectedVersion);
                JSObject fin = new JSObject();
                fin.put("fraction", 1.0);
                fin.put("package", pkg);
                notifyListeners("progress", fin);
                // persist before handing to the installer, so pendingUpdate
                // can report it later
                prefs().edit()
                    .putString("pending", new JSONObject()
                        .put("package", pkg).put("versionCode", expectedVersion)
                        .put("file", out.getAbsolutePath())
                        .put("time", System.currentTimeMillis()).toString())
                    .commit();
                installSession(out, pkg);
                call.resolve();
            } catch (Exception e) {
                // a failed download or check leaves no file behind
                if (out != null) out.delete();
                call.reject(e.getMessage() == null ? "Download failed" : e.getMessage());
            }
        }).start();
    }

    /**
     * Try to reach the new APK by patching the one already on the device
     * instead of pulling the whole file. The caller has to offer deltas, one
     * has to be listed for the SHA-256 of the installed APK, the patch has its
     * own SHA-256, and the RESULT has to hash to the full APK's SHA-256 or it
     * is thrown away.
     *
     * Never throws and never installs: any failure returns false and the caller
     * does the normal full download.
     */
    private boolean tryDelta(PluginCall call, File out, String fullSha, long fullSize, String pkg) {
        try {
            final JSArray deltas = call.getArray("deltas");
            if (deltas == null || deltas.length() == 0) return false;

            final ApplicationInfo inst =
                getContext().getPackageManager().getApplicationInfo(pkg, 0);
            final File stock = new File(inst.sourceDir);
            // The installed APK may sit where this app can't read it. In that case no delta can be
            // built.
            if (!stock.canRead()) return false;

            final String from = sha256Of(stock);
            JSONObject delta = null;
            for (int i = 0; i < deltas.length(); i++) {
                JSONObject d = deltas.getJSONObject(i);
                // The "from" hash in the catalog is lowercased to match sha256Of's output.
                if (from.equals(d.optString("from").toLowerCase(java.util.Locale.ROOT))) {
                    delta = d; break;
                }
            }
            if (delta == null) return false;

            final String dUrl = delta.optString("url");
            final String dSha = delta.optString("sha256").toLowerCase(java.util.Locale.ROOT);
            final long dSize = delta.optLong("size", 0);
            if (!apkUrlOk(dUrl) || dSha.length() != 64 || dSize <= 0) return false;
            // A patch at least as big as the full APK saves nothing, so the full download is used
            // instead.
            if (fullSize > 0 && dSize >= fullSize) return false;

            // the patch download fills the bar up to 0.90
            final File part = new File(out.getParentFile(), out.getName() + ".pdelta");
            final HttpURLConnection c = (HttpURLConnection) new URL(dUrl).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) return false;

            final MessageDigest dmd = MessageDigest.getInstance("SHA-256");
            long done = 0;
            try (java.io.InputStream in = c.getInputStream();
                 FileOutputStream fo = new FileOutputStream(part)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) {
                    fo.write(b, 0, n);
                    dmd.update(b, 0, n);
                    done += n;
                    if (done > dSize) throw new Exception("patch too big");
                    JSObject ev = new JSObject();
                    // Patch progress maps onto 0 to 0.90. For example, 1 MB of a 2 MB patch gives
                    // 0.45.
                    ev.put("fraction", 0.9 * done / dSize);
                    ev.put("package", pkg);
                    ev.put("delta", true);
                    ev.put("bytes", dSize);
                    notifyListeners("progress", ev);
                }
            }
            // A short patch (done < dSize) or a wrong hash is discarded before it is applied.
            if (done != dSize || !dSha.equals(hex(dmd.digest()))) {
                // incomplete or damaged patch
                part.delete();
                return false;
            }

            final String produced;
            try (InputStream patch = new FileInputStream(part)) {
                // Passes the catalog's full size, or 1L << 31 (2,147,483,648) when the catalog
                // gives none.
                produced = ApkDelta.apply(stock, from, patch, out,
                    fullSize > 0 ? fullSize : 1L << 31);
            } finally {
                part.delete();
            }
            // the rebuilt file must be exactly the APK the catalog names
            if (!fullSha.equals(produced)) { out.delete(); return false; }
            // A length check on top of the hash, applied when the catalog gives a size.
            if (fullSize > 0 && out.length() != fullSize) { out.delete(); return false; }
            android.util.Log.i("HomeDelta", "delta update used for " + pkg
                + ": " + dSize + " bytes instead of " + fullSize);
            return true;
        } catch (Throwable t) {
            // Throwable, not Exception, so an Error while patching also just
            // falls back to the full download
            android.util.Log.w("HomeDelta", "delta update not used, full download instead: " + t);
            // Leaves no half-rebuilt file for the full download to trip over.
            try { out.delete(); } catch (Throwable ignored) {}
            return false;
        }
    }

    // package name, version and signer are re-checked from the bytes
    // that will actually be installed, not from anything the JS passed in
    private void verifyApk(File f, String pkg, long expectedVersion) throws Exception {
        PackageInfo pi = archiveInfo(f);
        if (pi == null) throw new Exception("That file isn't a valid app");
        if (!pkg.equals(pi.packageName))
            throw new Exception("The download is a different app (" + pi.packageName + ")");
        long got = PackageInfoCompat.getLongVersionCode(pi);
        // Compared only when the catalog gave a versionCode greater than 0.
        if (expectedVersion > 0 && got != expectedVersion)
            throw new Exception("The download's version doesn't match the catalog");
        if (pi.applicationInfo != null && pi.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new Exception("This version needs a newer Android");
        String cert = certOf(pi);
        if (!CERT_SHA256.equals(cert))
            throw new Exception("The app isn't signed with the Foxglen key");

        // never offer an update that isn't one, or one whose signer differs
        // from what's installed (android would refuse it anyway, but showing
        // a doomed consent screen is a worse message than a clear one)
        PackageManager pm = getContext().getPackageManager();
        try {
            PackageInfo installed = pm.getPackageInfo(pkg,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : android.content.pm.PackageManager.GET_SIGNATURES);
            // An equal versionCode is allowed, so the same build can be reinstalled. Only a
            // strictly older one is refused.
            if (PackageInfoCompat.getLongVersionCode(installed) > got)
                throw new Exception("That would be an older version than you have");
            // same routine both sides
            if (!cert.equals(certOf(installed)))
                throw new Exception("The installed app was signed with a different key. Uninstall it once, then install again.");
        } catch (PackageManager.NameNotFoundException ignored) {
            // not installed yet, nothing to compare against
        }
    }

    /** Hand the file to PackageInstaller; the result comes back through the
     *  registered receiver, not by resolving this call. */
    private void installSession(File apk, String pkg) throws Exception {
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Binds the session to this package name, so the commit fails if the written APK declares
        // a different one.
        p.setAppPackageName(pkg);
        p.setSize(apk.length());
        // ask the OS to always show its confirmation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        // The session id doubles as the PendingIntent request code. With FLAG_UPDATE_CURRENT, two
        // sessions sharing one code would overwrite each other's "pkg" extra, so each session gets
        // its own PendingIntent.
        int id = installer.createSession(p);
        try (PackageInstaller.Session s = installer.openSession(id)) {
            try (java.io.InputStream in = new FileInputStream(apk);
                 java.io.OutputStream o = s.openWrite("base.apk", 0, apk.length())) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) o.write(b, 0, n);
                // Flushes the written bytes to disk before commit, so the installer never reads a
                // partly written base.apk.
                s.fsync(o);
            }
            // setPackage limits delivery to this app, and the receiver registered in load()
            // listens for exactly this action.
            Intent i = new Intent(ACTION).setPackage(getContext().getPackageName()).putExtra("pkg", pkg);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The installer adds EXTRA_STATUS and the confirm intent to this intent before
            // broadcasting it, which a FLAG_IMMUTABLE PendingIntent would not allow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), id, i, flags);
            s.commit(pi.getIntentSender());
        }
    }

    private void onInstallStatus(Intent intent) {
        // A missing status extra is treated as a plain failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        String pkg = intent.getStringExtra("pkg");
        JSObject ev = new JSObject();
        ev.put("package", pkg);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(confirm);
            }
            ev.put("state", "confirm");
            // don't clear the pending marker yet, the consent screen is open
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            ev.put("state", "done");
            // After a successful install the APK has served its purpose, so the marker and the
            // file are both removed.
            clearPending();
        } else {
            ev.put("state", status == PackageInstaller.STATUS_FAILURE_ABORTED
                ? "cancelled" : "failed");
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (msg != null) ev.put("message", msg);
            ev.put("status", status);
            // an install blocked by the device (status or message says so)
            // is reported as such instead of a vague error
            boolean blocked = status == PackageInstaller.STATUS_FAILURE_BLOCKED
                || (msg != null && msg.toLowerCase(Locale.ROOT).contains("block"));
            ev.put("blocked", blocked);
            // On failure or cancel the marker goes but the file stays. A retry with the same name,
            // size and hash then takes the cached path without downloading again.
            clearPending(false);
        }
        notifyListeners("install", ev);
    }

    private void clearPending() { clearPending(true); }

    private void clearPending(boolean deleteFile) {
        String pendingJson = prefs().getString("pending", null);
        if (deleteFile && pendingJson != null) try {
            new File(new JSONObject(pendingJson).optString("file")).delete();
        } catch (Exception ignored) {}
        prefs().edit().remove("pending").apply();
    }

    private static String sha256Of(File f) {
        try (java.io.InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
            return hex(md.digest());
        } catch (Exception e) { return ""; }
    }

    /** The link MainActivity stashed, handed over once and then cleared */
    @PluginMethod
    public void takeLink(PluginCall call) {
        JSObject out = new JSObject();
        String link = MainActivity.pendingLink;
        MainActivity.pendingLink = null;
        out.put("link", link);
        call.resolve(out);
    }

    /** An install handed to the system earlier, and whether it has finished.
     *  The marker is dropped once finished or older than a day. */
    @PluginMethod
    public void pendingUpdate(PluginCall call) {
        String pendingJson = prefs().getString("pending", null);
        JSObject out = new JSObject();
        if (pendingJson == null) { out.put("pending", false); call.resolve(out); return; }
        try {
            JSONObject j = new JSONObject(pendingJson);
            String pkg = j.optString("package");
            long vc = j.optLong("versionCode");
            long installed = -1, updated = 0;
            try {
                PackageInfo pi = getContext().getPackageManager().getPackageInfo(pkg, 0);
                installed = PackageInfoCompat.getLongVersionCode(pi);
                updated = pi.lastUpdateTime;
            } catch (Exception ignored) {}
            out.put("pending", true);
            out.put("package", pkg);
            out.put("versionCode", vc);
            // installed stays -1 when the package is missing. For example, installed 41 against
            // expected 42 gives false. Without a versionCode, only an install after the marker
            // counts.
            final boolean finished = installed >= vc && (vc > 0 || updated > j.optLong("time"));
            out.put("finished", finished);
            // 86,400,000 ms is 24 hours. A stale marker is dropped together with its file.
            if (finished || System.currentTimeMillis() - j.optLong("time") > 86_400_000L)
                clearPending();
        } catch (Exception e) { clearPending(); out.put("pending", false); }
        call.resolve(out);
    }

    /** Open an update file in the real browser, limited by the same rule the
     *  download path uses, as the manual fallback */
    @PluginMethod
    public void openInBrowser(PluginCall call) {
        String url = call.getString("url", "");
        if (!apkUrlOk(url)) { call.reject("Not a Foxglen download link"); return; }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // ── Report a problem ───────────────────────────────────────────────────
    //
    // The report is built here, from things the app already knows, scrubbed,
    // and HANDED TO the user through the share sheet rather than sent anywhere.

    /**
     * Compose the problem bundle natively, scrub it, and open the system share
     * sheet with the result. The user picks the destination and sees exactly
     * what is in it before it goes anywhere.
     */
    @PluginMethod
    public void reportProblem(PluginCall call) {
        final StringBuilder s = new StringBuilder();
        final Context ctx = getContext();
        s.append("Home problem report\n");
        s.append("Android ").append(android.os.Build.VERSION.RELEASE)
            .append(" (SDK ").append(Build.VERSION.SDK_INT).append("), ")
            .append(android.os.Build.MANUFACTURER).append(" ")
            .append(android.os.Build.MODEL).append("\n");
        // versionCode as well as name: a name alone cannot tell two different
        // builds apart
        final android.content.pm.PackageManager pm = ctx.getPackageManager();
        // The fixed package list keeps the report to these packages. Missing ones are just left
        // out.
        for (final String p : new String[] {
            "net.fenmeno.den", "net.fenmeno.giflay",
            "net.fenmeno.snag", "net.fenmeno.craft",
            "net.fenmeno.reader", "net.fenmeno.tape"
        }) {
            try {
                final android.content.pm.PackageInfo pi = pm.getPackageInfo(p, 0);
                s.append(p).append(" ").append(pi.versionName)
                    .append(" (").append(PackageInfoCompat.getLongVersionCode(pi)).append(")\n");
            } catch (Exception e) {
                // not installed, normal
            }
        }
        final String note = call.getString("note", "");
        if (!note.isEmpty()) s.append("\nWhat happened: ").append(note).append("\n");
        final String err = call.getString("lastError", "");
        if (!err.isEmpty()) s.append("\nLast page error: ").append(err).append("\n");
        final String crash = prefs().getString("lastCrash", "");
        if (!crash.isEmpty()) s.append("\nLast crash:\n").append(crash).append("\n");

        // scrub before it leaves the app
        final String scrubbed = redact(s.toString());

        final android.content.Intent send = new android.content.Intent(
            android.content.Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_TEXT, scrubbed)
            .putExtra(android.content.Intent.EXTRA_SUBJECT, "Home problem report");
        final android.content.Intent chooser = android.content.Intent.createChooser(
            send, "Send problem report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);

        final JSObject out = new JSObject();
        // the text actually shared, so the page can show exactly that
        out.put("text", scrubbed);
        call.resolve(out);
    }

    /** Shape of a value, not the value: secrets, emails, IPv4 addresses,
     *  device paths and JWTs are replaced by placeholders */
    static String redact(String text) {
        // A null input becomes an empty report.
        if (text == null) return "";
        // token=..., bearer ..., password: ..., secret=..., key=...
        text = text.replaceAll("(?i)(token|bearer|password|secret|key)[=: ]+[^\\s&\"']+", "$1=[hidden]");
        // email, before [ip] because a mail host can be an IPv4 address
        text = text.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "[email]");
        // literal IPv4
        text = text.replaceAll("\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b", "[ip]");
        // device storage paths
        text = text.replaceAll("(/data/user/0|/data/data|/storage/emulated/0|/sdcard)/[^\\s:)]*", "[path]");
        // JWT (header.payload.sig)
        text = text.replaceAll("eyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+", "[token]");
        return text;
    }
}
