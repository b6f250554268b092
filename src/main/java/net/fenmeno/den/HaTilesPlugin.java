package net.fenmeno.den;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pins a Home Assistant tile to the home screen. Tapping the shortcut sends
 * RUN_TILE with the tile to MainActivity, which hands the page
 * home://tile/<tile>/run.
 */
@CapacitorPlugin(name = "HaTiles")
public class HaTilesPlugin extends Plugin {

    @PluginMethod
    public void pin(PluginCall call) {
        final String tile = call.getString("tile", "");
        if (tile.isEmpty()) { call.reject("No tile given"); return; }
        final Context c = getContext();
        Intent run = new Intent("net.fenmeno.den.RUN_TILE")
            .setClass(c, MainActivity.class)
            .putExtra("tile", tile);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(c, "tile-" + tile)
            .setShortLabel(call.getString("label", tile))
            .setIcon(IconCompat.createWithResource(c, R.mipmap.ic_launcher))
            .setIntent(run)
            .build();
        // false when the launcher doesn't take pin requests
        JSObject out = new JSObject();
        out.put("pinned", ShortcutManagerCompat.requestPinShortcut(c, shortcut, null));
        call.resolve(out);
    }
}
