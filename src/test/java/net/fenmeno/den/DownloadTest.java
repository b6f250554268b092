/*
 * Drives downloadAndInstall through the bridge against a local server and a shadowed package
 * manager, one check at a time: request vetting, size and checksum, archive package and version,
 * then the signing key. The archive signature set here never passes the key check, so KEY_REFUSED
 * marks that every earlier step succeeded. Delta tests install the stock bytes as the current app
 * and serve a bsdiff patch from them to the new APK. The last test calls ApkDelta directly.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class DownloadTest extends HomeHarness {
    private static final String KEY_REFUSED = "The app isn't signed with the Foxglen key";
    private final byte[] stock = new byte[20000];
    private final byte[] apk;
    {
        // A fixed seed keeps the bytes the same on every run. The APK is the stock copy padded
        // with 100 zero bytes to 20100, plus one changed byte, so the patch stays small.
        new Random(1).nextBytes(stock);
        apk = Arrays.copyOf(stock, 20100);
        apk[100] ^= 7;
    }

    private static String sha(byte[] b) throws Exception {
        return InstallerPlugin.hex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    private File apkFile() {
        return new File(new File(app.getFilesDir(), "apks"), "snag.apk");
    }

    private String args(String url, String sha, long size, String more) {
        return "{\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\",\"size\":" + size
            + ",\"package\":\"net.fenmeno.snag\",\"versionCode\":5,\"name\":\"snag.apk\"" + more + "}";
    }

    /** What the package manager reads from the downloaded file. */
    private void archive(String pkg, long version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.setLongVersionCode(version);
        // Three arbitrary bytes stand in for the signature, so a download that passes every other
        // check ends refused with KEY_REFUSED.
        pi.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile().getAbsolutePath(), pi);
    }

    @Test
    public void badRequestsAreRefused() throws Exception {
        String sha = sha(apk);
        // Each request fails on one field: first a host outside the allowed set, then a package
        // outside the app family, then an empty checksum.
        assertEquals("Home only installs apps from foxglen.example or your own catalog",
            rejects("Installer", "downloadAndInstall", args("https://elsewhere.example/a.apk", sha, 1, "")));
        assertEquals("Home only installs Foxglen apps", rejects("Installer", "downloadAndInstall",
            args("https://foxglen.example/a.apk", sha, 1, "").replace("net.fenmeno.snag", "com.other")));
        assertEquals("The catalog has no checksum for this app",
            rejects("Installer", "downloadAndInstall", args("https://foxglen.example/a.apk", "", 1, "")));
    }

    @Test
    public void aDamagedDownloadLeavesNoFile() throws Exception {
        String url = serve("/snag.apk", 200, apk);
        prefs().edit().putString("catalogUrl", url).commit();
        archive("net.fenmeno.snag", 5);
        // The listed hash is the stock file's, not the served APK's. The next call lists the right
        // hash but a size one byte too big.
        assertEquals("The download was damaged (checksum mismatch). Try again.",
            rejects("Installer", "downloadAndInstall", args(url, sha(stock), apk.length, "")));
        assertEquals("The download is the wrong size",
            rejects("Installer", "downloadAndInstall", args(url, sha(apk), apk.length + 1, "")));
        assertFalse(apkFile().exists());
    }

    @Test
    public void aGoodDownloadIsCheckedAndRefusedWithoutTheKey() throws Exception {
        String url = serve("/snag.apk", 200, apk);
        prefs().edit().putString("catalogUrl", url).commit();
        String good = args(url, sha(apk), apk.length, "");
        // No archive info is registered yet, so the package manager can't read the file. Each
        // following step registers info that passes one more check.
        assertEquals("That file isn't a valid app", rejects("Installer", "downloadAndInstall", good));
        archive("net.fenmeno.tape", 5);
        assertEquals("The download is a different app (net.fenmeno.tape)", rejects("Installer", "downloadAndInstall", good));
        archive("net.fenmeno.snag", 6);
        assertEquals("The download's version doesn't match the catalog", rejects("Installer", "downloadAndInstall", good));
        archive("net.fenmeno.snag", 5);
        assertEquals(KEY_REFUSED, rejects("Installer", "downloadAndInstall", good));
        assertFalse(apkFile().exists());
        // Reaching the key check means the download completed, reported with fraction 1, even
        // though the file is then removed.
        assertTrue(events.toString(), events.contains("Installer.progress {\"fraction\":1,\"package\":\"net.fenmeno.snag\"}"));
    }

    @Test
    public void aVerifiedFileSkipsTheNetwork() throws Exception {
        apkFile().getParentFile().mkdirs();
        Files.write(apkFile().toPath(), apk);
        archive("net.fenmeno.snag", 5);
        // The file already on disk matches both hash and size, so no request reaches the server.
        assertEquals(KEY_REFUSED, rejects("Installer", "downloadAndInstall",
            args("https://foxglen.example/snag.apk", sha(apk), apk.length, "")));
        assertTrue(hits.isEmpty());
        assertFalse(apkFile().exists());
    }

    private String deltaArgs(byte[] patch, String patchSha) throws Exception {
        File installed = new File(app.getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), stock);
        // The installed app's sourceDir points at the stock bytes, which the delta is built
        // against.
        install("net.fenmeno.snag", 4, installed);
        String full = serve("/snag.apk", 200, apk);
        prefs().edit().putString("catalogUrl", full).commit();
        // from is listed in upper case. The patch is still fetched, so matching it with the
        // installed file's hash doesn't depend on case.
        String delta = ",\"deltas\":[{\"from\":\"" + sha(stock).toUpperCase() + "\",\"url\":\""
            + serve("/snag.patch", 200, patch) + "\",\"sha256\":\"" + patchSha + "\",\"size\":" + patch.length + "}]";
        archive("net.fenmeno.snag", 5);
        return args(full, sha(apk), apk.length, delta);
    }

    private byte[] patch() throws Exception {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        Diff.diff(stock, apk, p);
        return p.toByteArray();
    }

    @Test
    public void aDeltaRebuildsTheApkFromTheInstalledOne() throws Exception {
        byte[] patch = patch();
        assertEquals(KEY_REFUSED, rejects("Installer", "downloadAndInstall", deltaArgs(patch, sha(patch))));
        // Only the patch is fetched; the full APK is never downloaded.
        assertEquals("[/snag.patch]", hits.toString());
        assertEquals("Installer.progress {\"fraction\":0.9,\"package\":\"net.fenmeno.snag\",\"delta\":true,"
            + "\"bytes\":" + patch.length + "}", events.get(events.size() - 1));
    }

    @Test
    public void aDamagedPatchFallsBackToTheFullDownload() throws Exception {
        byte[] patch = patch();
        String listed = sha(patch);
        // The listed hash belongs to the intact patch. After this flip the patch fails its
        // checksum, and the full APK is fetched after it.
        patch[patch.length / 2] ^= 1;
        assertEquals(KEY_REFUSED, rejects("Installer", "downloadAndInstall", deltaArgs(patch, listed)));
        assertEquals("[/snag.patch, /snag.apk]", hits.toString());
    }

    @Test
    public void apkDeltaChecksItsInputAndBoundsItsOutput() throws Exception {
        File installed = new File(app.getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), stock);
        File out = new File(app.getFilesDir(), "out.apk");
        assertEquals(sha(apk), ApkDelta.apply(installed, sha(stock), new ByteArrayInputStream(patch()), out, apk.length));
        // In the first case the hash matches, but the cap of 19999 is below the 20100 bytes the
        // patch writes. In the second the cap fits, but the installed file holds the stock bytes,
        // not the ones the hash names.
        for (String[] c : new String[][] {{sha(stock), "19999"}, {sha(apk), "20100"}}) {
            try {
                ApkDelta.apply(installed, c[0], new ByteArrayInputStream(patch()), out, Long.parseLong(c[1]));
                fail("patched past " + c[1]);
            } catch (Exception expected) {}
        }
    }
}
