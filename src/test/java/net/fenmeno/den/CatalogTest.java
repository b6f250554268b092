/*
 * Checks the catalog path end to end through the bridge. Fetching reports the catalog text and a
 * signature verdict, and the update check ignores a catalog whose signature fails. The background
 * check job is scheduled, cancelled and run, and the bundled Ed25519 verifier accepts and rejects
 * as expected. Each catalog comes from the harness's local server, reached through the catalogUrl
 * preference.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogTest extends HomeHarness {
    private static final String CATALOG = "{\"seq\":3,\"apps\":[{\"package\":\"net.fenmeno.snag\",\"name\":\"Snag\","
        + "\"downloads\":{\"android\":{\"versionCode\":9}}}]}";

    /** Serves the catalog, with a signature that doesn't verify when signed is true. */
    private String catalog(boolean signed) throws Exception {
        String url = serve("/apps.json", 200, CATALOG.getBytes(StandardCharsets.UTF_8));
        // Only the 64-byte length matches a real Ed25519 signature. With signed false, no .sig
        // path is served, which the plugin reports as unsigned.
        if (signed) serve("/apps.json.sig", 200, Base64.encode(new byte[64], Base64.DEFAULT));
        prefs().edit().putString("catalogUrl", url).commit();
        return url;
    }

    @Test
    public void fetchCatalogGivesTheTextAndItsVerdict() throws Exception {
        String url = catalog(false);
        JSObject r = call("Installer", "fetchCatalog", "{}");
        assertEquals(url, r.getString("url"));
        assertEquals(CATALOG, r.getString("text"));
        assertEquals("unsigned", r.getString("signature"));
        catalog(true);
        assertEquals("bad-signature", call("Installer", "fetchCatalog", "{}").getString("signature"));
        // Neither the unsigned fetch nor the failing one stores the catalog's seq of 3.
        assertEquals(0, prefs().getLong("catalogSeq", 0));

        prefs().edit().putString("catalogUrl", serve("/gone.json", 404, new byte[0])).commit();
        // serve sends no body for empty bytes, so only the 404 status drives this rejection.
        assertEquals("The catalog answered 404", rejects("Installer", "fetchCatalog", "{}"));
    }

    @Test
    public void checkAndFetchReadTheSameDefaultCatalog() throws Exception {
        // No catalogUrl is set here, so both calls go to the built-in default, whose host the
        // message names. Equal messages show that both read the same address.
        String fetch = rejects("Installer", "fetchCatalog", "{}");
        assertTrue(fetch, fetch.contains("foxglen.example"));
        assertEquals(fetch, rejects("Installer", "bgCheckNow", "{}"));
    }

    @Test
    public void bundledEd25519FollowsRfc8032() {
        HexFormat hex = HexFormat.of();
        byte[] pub = hex.parseHex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        byte[] sig = hex.parseHex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
            + "5fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
        assertTrue(Ed25519.verify(pub, new byte[0], sig));
        // Flipping one bit of the valid signature must turn true into false. A 3-byte signature
        // must give false rather than throw.
        sig[5] ^= 1;
        assertFalse(Ed25519.verify(pub, new byte[0], sig));
        assertFalse(Ed25519.verify(pub, new byte[0], new byte[3]));
    }

    @Test
    public void updateCheckIgnoresAnUnverifiableCatalog() throws Exception {
        install("net.fenmeno.snag", 4, null);
        catalog(true);
        // Version 4 is installed and the catalog lists 9, yet the signature fails. So no update is
        // reported, no check time is stored and nothing is notified.
        assertEquals("[]", call("Installer", "bgCheckNow", "{}").getJSONArray("updates").toString());
        assertFalse(prefs().contains("bgCheckedAt"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(0, call("Installer", "bgCheckState", "{}").getLong("checkedAt"));
    }

    @Test
    public void backgroundCheckToggleSchedulesAndCancelsTheJob() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertFalse(call("Installer", "setBgCheck", "{\"on\":false}").getBoolean("on"));
        assertNull(js.getPendingJob(UpdateCheckJob.JOB_ID));
        assertFalse(call("Installer", "bgCheckState", "{}").getBoolean("on"));
        // An empty call turns the check on, while an explicit false or null turns it off.
        assertTrue(call("Installer", "setBgCheck", "{}").getBoolean("on"));
        assertEquals(UpdateCheckJob.JOB_ID, js.getPendingJob(UpdateCheckJob.JOB_ID).getId());
        assertTrue(call("Installer", "bgCheckState", "{}").getBoolean("on"));
        assertFalse(call("Installer", "setBgCheck", "{\"on\":null}").getBoolean("on"));
    }

    @Test
    public void theJobRunsACheckAndFinishes() throws Exception {
        catalog(true);
        UpdateCheckJob job = Robolectric.buildService(UpdateCheckJob.class).create().get();
        // onStartJob returning true means the check carries on in the background. The loop waits
        // up to 2000 times 5 ms for the job to report itself finished.
        assertTrue(job.onStartJob(null));
        for (int i = 0; i < 2000 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(5);
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals("[/apps.json, /apps.json.sig]", hits.toString());
    }
}
