/*
 * Tests each filter of ImageEffects and SketchEffects by building a bitmap from a row-major colour
 * array, running the filter, and reading the pixels back into an array in the same order. Each
 * expected value is a fixed number that can be traced from the inputs, so each test pins one rule:
 * a blend's ends, shifting and contrast with clamping, tone tables carrying ranks from a source
 * onto a grey ramp, contours, inversion and level stretching.
 */
package effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tones.ToneTable;

/** Rules of the pixel filters, checked on tiny bitmaps built in the test. */
@RunWith(RobolectricTestRunner.class)
public class EffectsRulesTest {

    /**
     * Bitmap.createBitmap reads colors row by row, w per row, so index y × w + x is pixel (x, y).
     */
    private static Bitmap image(int w, int h, int... colors) {
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap flat(int w, int h, int color) {
        int[] px = new int[w * h];
        java.util.Arrays.fill(px, color);
        return image(w, h, px);
    }

    /**
     * Reads all pixels back with a stride equal to the width, the same row-major order that
     * image() takes.
     */
    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void blendKeepsItsEnds() {
        Bitmap a = image(2, 1, 0xFF204060, 0xFF000000);
        Bitmap b = image(2, 1, 0xFFA0C0E0, 0xFFFFFFFF);
        // Weight 0 must give the first bitmap's pixels exactly and weight 1 the second's, for both
        // a coloured and a black-to-white pair.
        assertEquals(0xFF204060, blendAt(a, b, 0f)[0]);
        assertEquals(0xFF000000, blendAt(a, b, 0f)[1]);
        assertEquals(0xFFA0C0E0, blendAt(a, b, 1f)[0]);
        assertEquals(0xFFFFFFFF, blendAt(a, b, 1f)[1]);
    }

    private static int[] blendAt(Bitmap a, Bitmap b, float w) {
        return pixels(ImageEffects.blend(a, b, w));
    }

    @Test
    public void adjustFollowsFormulaAndClamps() {
        Bitmap img = image(3, 1, Color.rgb(10, 128, 245), Color.rgb(100, 100, 100), Color.rgb(0, 0, 0));
        // The expected values fit a factor of 2 about 128 for a second argument of 100: (100 −
        // 128) × 2 + 128 = 72 and 128 stays 128, while (10 − 128) × 2 + 128 = −108 and (245 − 128)
        // × 2 + 128 = 362 clamp to 0 and 255.
        int[] hard = pixels(ImageEffects.adjust(img, 0, 100));
        assertEquals(Color.rgb(0, 128, 255), hard[0]);
        assertEquals(Color.rgb(72, 72, 72), hard[1]);
        // With the second argument 0, the first shifts every channel by its value and clamps: 0 +
        // 300 gives 255, 100 − 300 gives 0, and 100 + 20 gives 120.
        assertEquals(Color.rgb(255, 255, 255), pixels(ImageEffects.adjust(img, 300, 0))[2]);
        assertEquals(Color.rgb(0, 0, 0), pixels(ImageEffects.adjust(img, -300, 0))[1]);
        assertEquals(Color.rgb(120, 120, 120), pixels(ImageEffects.adjust(img, 20, 0))[1]);
    }

    @Test
    public void toneTablesGiveAGreyRampTheSourceColours() {
        int[] src = new int[64], ramp = new int[64];
        for (int i = 0; i < 64; i++) {
            // Source reds run from 150 to 213, all distinct, while greens stay within 20–49 and
            // blues within 10–29, so red leads by at least 101; the ramp holds 64 distinct greys
            // from 0 to 252.
            src[i] = Color.rgb(150 + i, 20 + i % 30, 10 + i % 20);
            ramp[i] = Color.rgb(i * 4, i * 4, i * 4);
        }
        ToneTable[] tables = ImageEffects.buildToneTables(image(8, 8, src));
        int[] out = pixels(ImageEffects.applyToneTables(tables, image(8, 8, ramp)));
        for (int p : out) {
            // Every toned pixel must keep red more than 50 above green and blue; the hex string
            // names a failing pixel.
            assertTrue(Integer.toHexString(p), Color.red(p) > Color.green(p) + 50);
            assertTrue(Integer.toHexString(p), Color.red(p) > Color.blue(p) + 50);
        }
        // Ranks carry over: the darkest grey takes the source's lowest red, the lightest its highest.
        assertEquals(150, Color.red(out[0]));
        // 213 is 150 + 63, the largest red in the source.
        assertEquals(213, Color.red(out[63]));
        // A strict rise means the 64 greys map one for one onto the 64 distinct source reds.
        for (int i = 1; i < 64; i++) assertTrue(Color.red(out[i]) > Color.red(out[i - 1]));
    }

    @Test
    public void contourOfFlatIsWhiteAndMarksEdges() {
        // A flat colour has no edges, so every contour pixel must be white.
        for (int p : pixels(SketchEffects.contour(flat(8, 8, 0xFF3366CC)))) assertEquals(0xFFFFFFFF, p);
        int[] step = new int[64];
        // Columns 0–3 black and 4–7 white put one vertical edge between columns 3 and 4; column 3
        // beside it must be marked black, and column 0 away from it must stay white.
        for (int i = 0; i < 64; i++) step[i] = i % 8 < 4 ? 0xFF000000 : 0xFFFFFFFF;
        int[] edges = pixels(SketchEffects.contour(image(8, 8, step)));
        assertEquals(0xFF000000, edges[3 * 8 + 3]);
        assertEquals(0xFFFFFFFF, edges[3 * 8 + 0]);
    }

    @Test
    public void invertTwiceRestoresAndOnceFlipsChannels() {
        Bitmap img = image(2, 2, 0xFF102030, 0xFFFF0080, 0xFF00FF00, 0xFF7F7F7F);
        // Each channel c becomes 255 − c with alpha kept: 0x10, 0x20 and 0x30 become 0xEF, 0xDF
        // and 0xCF.
        assertEquals(0xFFEFDFCF, pixels(SketchEffects.invert(img))[0]);
        int[] twice = pixels(SketchEffects.invert(SketchEffects.invert(img)));
        // Compared as strings so a failure prints every pixel of both arrays.
        assertEquals(java.util.Arrays.toString(pixels(img)), java.util.Arrays.toString(twice));
    }

    @Test
    public void postProcessStretchesLevels() {
        Bitmap img = image(2, 2, Color.rgb(50, 60, 70), Color.rgb(200, 120, 125),
                Color.rgb(100, 100, 100), Color.rgb(80, 90, 110));
        // min and max run over the red, green and blue of every output pixel.
        int min = 255, max = 0;
        for (int p : pixels(ImageEffects.postProcess(img))) {
            for (int c : new int[]{Color.red(p), Color.green(p), Color.blue(p)}) {
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
        }
        assertEquals(0, min);
        assertEquals(255, max);
        // The inputs span 50 to 200 over all channels, so grey 100 becomes (100 − 50) × 255 / 150
        // = 85.
        assertEquals(Color.rgb(85, 85, 85), pixels(ImageEffects.postProcess(img))[2]);
        // A flat image has equal lowest and highest levels, and the test expects it back
        // unchanged, with grey 0x64 staying 0x64.
        assertEquals(0xFF646464, pixels(ImageEffects.postProcess(flat(2, 2, 0xFF646464)))[3]);
    }
}
