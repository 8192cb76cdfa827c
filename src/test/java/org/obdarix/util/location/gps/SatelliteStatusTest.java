/*
 * Starts SatelliteStatus through Robolectric's activity lifecycle and feeds it one GnssStatus with
 * two satellites through the LocationManager shadow. The sky and signal views are then drawn onto
 * bitmap canvases. ShadowCanvas records each drawing call, so the test can check the colours, bar
 * heights and labels that were drawn.
 */
package org.obdarix.util.location.gps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.zaldaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GPS screen, started as Android starts it, draws the satellites the location service reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteStatusTest {

    /**
     * The bitmap takes the view's laid-out size, so the view must already be laid out;
     * ShadowCanvas keeps a record of every call made while the view draws.
     */
    private static ShadowCanvas draw(SatelliteStatus activity, int id) {
        View view = activity.findViewById(id);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    @Test
    public void satellitesInTheFixAreDrawnAsUsed() {
        SatelliteStatus activity = Robolectric.buildActivity(SatelliteStatus.class).setup().get();
        // PRN 5 is used in the fix, PRN 12 is not.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35f, 45f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 20f, 30f, 200f, true, true, false, false, 0f, false, 0f)
                .build());
        // Idling the main looper delivers the status callback to the activity.
        shadowOf(Looper.getMainLooper()).idle();

        // The sky view draws the satellite used in the fix as satgreen first, then the other as
        // satyellow.
        assertTrue(draw(activity, R.id.skyview).getDescription()
                .matches("(?s).*satgreen at .*\n.*satyellow at .*"));
        ShadowCanvas signal = draw(activity, R.id.signalview);
        // Each bar is a fill, then its outline.
        assertEquals(0xff00bb00, signal.getDrawnRect(0).paint.getColor());
        // Rect 0 is the first bar's fill and rect 2 the second's; rects 1 and 3 are their
        // outlines.
        assertEquals(0xffffcc33, signal.getDrawnRect(2).paint.getColor());
        // The bar heights follow the satellites' signal strengths of 35 and 20, so their ratio is
        // 35 / 20 = 1.75.
        assertEquals(35f / 20f, signal.getDrawnRect(0).rect.height() / signal.getDrawnRect(2).rect.height(), 0.01f);
        // Each bar is labelled with its satellite's PRN, in the order the satellites were
        // reported.
        assertEquals("5", signal.getDrawnTextEvent(0).text);
        assertEquals("12", signal.getDrawnTextEvent(1).text);
    }
}
