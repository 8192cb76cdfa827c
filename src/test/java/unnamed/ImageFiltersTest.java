/*
 * Applies each filter of the filter screen to small generated bitmaps and checks one rule per
 * filter, usually with numbers worked out from a known input colour. Original returns the same
 * bitmap, inverse undoes itself, and grey gives equal channels. Contrast, aqua and noise are
 * checked on single-colour images, and emboss on a flat image and on one with an edge. All filters
 * share one FilterContext field.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules each filter of the filter screen keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFiltersTest {

    private final FilterContext context = new FilterContext();

    /** 4x4 image, every pixel a different colour. */
    private static Bitmap sample() {
        // Red rises with x, green falls with y, and blue is their product, so pixel (1,2) is
        // rgb(80, 120, 20).
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                bitmap.setPixel(x, y, Color.rgb(30 + 50 * x, 200 - 40 * y, 10 * x * y));
        return bitmap;
    }

    private static Bitmap flat(int color) {
        Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        // With every pixel the same colour, the centre (2,2) is as far from the edges as a 5x5
        // image allows.
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void assertSamePixels(Bitmap expected, Bitmap actual) {
        for (int x = 0; x < expected.getWidth(); x++)
            for (int y = 0; y < expected.getHeight(); y++)
                assertEquals(Integer.toHexString(expected.getPixel(x, y)), Integer.toHexString(actual.getPixel(x, y)));
    }

    @Test
    public void originalLeavesTheImage() {
        Bitmap source = sample();
        // assertSame requires the very same Bitmap object to come back, not a copy.
        assertSame(source, new OriginalFilter(context).apply(source));
    }

    @Test
    public void inverseOfInverseIsTheOriginal() {
        Bitmap source = sample();
        InverseFilter inverse = new InverseFilter(context);
        Bitmap once = inverse.apply(source);
        // The red value of 80 at (1,2) inverts to 175.
        assertEquals(255 - Color.red(source.getPixel(1, 2)), Color.red(once.getPixel(1, 2)));
        assertSamePixels(source, inverse.apply(once));
    }

    @Test
    public void greyHasEqualChannelsOfTheLuminance() {
        Bitmap grey = new GreyFilter(context).apply(sample());
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++) {
                int p = grey.getPixel(x, y);
                assertEquals(Color.red(p), Color.green(p));
                assertEquals(Color.green(p), Color.blue(p));
            }
        // rgb(80, 120, 20): 0.299*80 + 0.587*120 + 0.114*20 = 96.68
        assertEquals(96, Color.red(grey.getPixel(1, 2)));
    }

    @Test
    public void contrastMovesChannelsAwayFromMidGrey() {
        int p = new ContrastFilter(context).apply(flat(Color.rgb(100, 200, 128))).getPixel(2, 2);
        // Distances from 128 grow by 1.5: 100 is 28 below and becomes 86 (42 below), 200 is 72
        // above and becomes 236 (108 above), and 128 stays put.
        assertEquals(86, Color.red(p));
        assertEquals(236, Color.green(p));
        assertEquals(128, Color.blue(p));
    }

    @Test
    public void aquaDampsRedAndLiftsBlue() {
        int p = new AquaFilter(context).apply(flat(Color.rgb(90, 100, 60))).getPixel(2, 2);
        // Red drops from 90 to a third of it (30), green stays at 100, and blue rises from 60 to
        // 125.
        assertEquals(30, Color.red(p));
        assertEquals(100, Color.green(p));
        assertEquals(125, Color.blue(p));
    }

    @Test
    public void noiseShiftsEachPixelByOneBoundedAmount() {
        Bitmap noisy = new NoiseFilter(context).apply(flat(Color.rgb(100, 120, 140)));
        boolean changed = false;
        for (int x = 0; x < 5; x++)
            for (int y = 0; y < 5; y++) {
                int p = noisy.getPixel(x, y);
                int shift = Color.red(p) - 100;
                assertTrue(Math.abs(shift) <= 40);
                // Green and blue must move by the same shift as red, at most 40 either way.
                assertEquals(shift, Color.green(p) - 120);
                assertEquals(shift, Color.blue(p) - 140);
                changed |= shift != 0;
            }
        // At least one pixel must change, so a filter that does nothing fails.
        assertTrue(changed);
    }

    @Test
    public void embossTurnsFlatAreasGreyAndShowsEdges() {
        Bitmap flatResult = new EmbossFilter(context).apply(flat(Color.rgb(200, 10, 90)));
        int p = flatResult.getPixel(2, 2);
        // A flat area of any colour comes out as grey 127.
        assertEquals(Color.rgb(127, 127, 127), p);

        Bitmap edge = flat(Color.BLACK);
        // A white column at x = 4 makes an edge on a black image, so pixel (3,2) next to it must
        // differ from flat grey.
        for (int y = 0; y < 5; y++)
            edge.setPixel(4, y, Color.WHITE);
        assertNotEquals(Color.rgb(127, 127, 127), new EmbossFilter(context).apply(edge).getPixel(3, 2));
    }
}
