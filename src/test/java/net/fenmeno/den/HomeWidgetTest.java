/*
 * Places a home widget through the shadow widget manager and checks the lines stored by setWidget.
 * A tap opens the updates link when updates are waiting, or the refresh link when none are.
 */
package net.fenmeno.den;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class HomeWidgetTest extends HomeHarness {

    private String line(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsTheStoredLinesAndOpensTheRightLink() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(HomeWidget.class, R.layout.home_widget);
        assertEquals("Open Home once to fill this in", line(widgets.getViewFor(id), R.id.w_l1));

        // The newline in l2 shows as a space, bad turns l1 to the alert colour, and upd of 2 makes
        // a tap open the updates link.
        call("Installer", "setWidget", "{\"l1\":\"Server down\",\"l2\":\"line\\ntwo\",\"l3\":\"3\",\"bad\":true,\"upd\":2}");
        View v = widgets.getViewFor(id);
        assertEquals("Server down", line(v, R.id.w_l1));
        assertEquals("line two", line(v, R.id.w_l2));
        assertEquals(0xFFFF8A80, ((TextView) v.findViewById(R.id.w_l1)).getCurrentTextColor());
        assertTrue(line(v, R.id.w_at).startsWith("as of "));
        v.findViewById(R.id.w_root).performClick();
        assertEquals("home://updates", nextStarted().getDataString());

        // Zero updates replaces the stored third line and switches the tap to refresh.
        HomeWidget.setUpdates(app, 0);
        v = widgets.getViewFor(id);
        assertEquals("All apps up to date", line(v, R.id.w_l3));
        v.findViewById(R.id.w_root).performClick();
        assertEquals("home://refresh", nextStarted().getDataString());
    }
}
