/*
 * Collects whole-image filters that share one pattern. Each reads a bitmap into an ARGB int array
 * with pixels, transforms the array and writes a fresh bitmap with toBitmap. Filters whose output
 * depends only on a channel's own value build a 256-entry table and run it through mapChannels.
 * Tone matching pairs buildToneTables on the source with applyToneTables on the sketch.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import tones.ToneTable;

/**
 * General pixel filters used around the sketch filters: blending, levels, tone matching,
 * sharpening and geometry. Every method returns a new ARGB_8888 bitmap, keeps alpha and leaves
 * its input untouched. The package-private helpers at the bottom are shared with the other
 * effect classes.
 */
public class ImageEffects {
    /**
     * Example: strength 50 gives SketchEffects a stroke gain of 1 + 0.5*3 = 2.5, and radius 3 a
     * 7x7 box blur.
     */
    private static final int DEFAULT_STRENGTH = 50;
    private static final int DEFAULT_RADIUS = 3;

    /** The plain pencil sketch with default stroke strength and blur radius. */
    public static Bitmap defaultSketch(Context ctx, Bitmap src) {
        return SketchEffects.sketch(ctx, src, DEFAULT_STRENGTH, DEFAULT_RADIUS);
    }

    /**
     * Mixes a toward b per channel, alpha included: w 0 gives a, w 1 gives b. Both bitmaps must
     * have the same size.
     */
    public static Bitmap blend(Bitmap a, Bitmap b, float w) {
        int[] pa = pixels(a), pb = pixels(b);
        int[] out = new int[pa.length];
        for (int i = 0; i < pa.length; i++) {
            int c = 0;
            // Unsigned shifts read all four bytes, alpha included. Example: w 0.25 mixes 200 and
            // 100 into 200*0.75 + 100*0.25 = 175.
            for (int shift = 0; shift < 32; shift += 8) {
                int ca = (pa[i] >>> shift) & 0xFF, cb = (pb[i] >>> shift) & 0xFF;
                c |= Math.round(ca * (1 - w) + cb * w) << shift;
            }
            out[i] = c;
        }
        return toBitmap(out, a.getWidth(), a.getHeight());
    }

    /**
     * Brightness shift and contrast scale around mid grey: (c-128)*(1+contrast/100)+128+brightness
     * per colour channel, clamped to 0..255.
     */
    public static Bitmap adjust(Bitmap img, int brightness, int contrast) {
        // Example: contrast 50 and brightness 10 map c 200 to 72*1.5 + 138 = 246, and c 20 to -162
        // + 138 = -24, clamped to 0.
        float scale = 1 + contrast / 100f;
        int[] lut = new int[256];
        for (int c = 0; c < 256; c++) lut[c] = clamp(Math.round((c - 128) * scale + 128 + brightness));
        return mapChannels(img, lut);
    }

    /**
     * Stretches levels so the darkest colour value becomes 0 and the lightest 255. A flat image is
     * returned unchanged (as a copy).
     */
    public static Bitmap postProcess(Bitmap img) {
        int[] px = pixels(img);
        // min and max are taken over all three colour channels together, so one mapping is shared
        // and the colour balance is kept.
        int min = 255, max = 0;
        for (int p : px) {
            for (int shift = 0; shift < 24; shift += 8) {
                int c = (p >> shift) & 0xFF;
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
        }
        int[] lut = new int[256];
        for (int c = 0; c < 256; c++) {
            // Example: values spanning 40..200 map 40 to 0, 120 to 80*255/160 = 127.5 rounded to
            // 128, and 200 to 255.
            lut[c] = max > min ? clamp(Math.round((c - min) * 255f / (max - min))) : c;
        }
        return mapChannels(img, lut);
    }

    /** Histograms of the source's red, green and blue channels, in that order. */
    public static ToneTable[] buildToneTables(Bitmap src) {
        int[][] hist = histograms(pixels(src));
        return new ToneTable[]{new ToneTable(hist[0]), new ToneTable(hist[1]), new ToneTable(hist[2])};
    }

    /**
     * Histogram matching: each channel value of img is replaced by the source value at the same
     * rank, so a grey sketch takes on the source's colours.
     */
    public static Bitmap applyToneTables(ToneTable[] tables, Bitmap img) {
        int[] px = pixels(img);
        int[][] hist = histograms(px);
        int[][] lut = new int[3][256];
        // below counts the pixels in this channel with a lower value than v.
        for (int ch = 0; ch < 3; ch++) {
            long below = 0;
            // Example: in a 100-pixel image where 60 pixels are 255 and 40 lie below, value 255 is
            // looked up at rank (40 + 30)/100 = 0.7.
            for (int v = 0; v < 256; v++) {
                // Mid rank of the pixels sharing value v, so a large tie (blank paper) lands inside
                // the source's range instead of on its lightest value.
                lut[ch][v] = tables[ch].valueAtRank((below + hist[ch][v] / 2f) / px.length);
                // below grows only after the lookup, so each value's rank counts strictly lower
                // values.
                below += hist[ch][v];
            }
        }
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // Each channel uses its own table, so a grey pixel can map to different R, G and B
            // values and pick up colour.
            px[i] = (p & 0xFF000000) | lut[0][(p >> 16) & 0xFF] << 16
                    | lut[1][(p >> 8) & 0xFF] << 8 | lut[2][p & 0xFF];
        }
        return toBitmap(px, img.getWidth(), img.getHeight());
    }

    /** Sharpens large saves with the 3x3 kernel (0,-1,0,-1,5,-1,0,-1,0); edges are clamped. */
    public static Bitmap processLarge(Context ctx, Bitmap img) {
        // Example: a channel of 100 with neighbours 100, 100, 100 and 120 gives 5*100 - 420 = 80,
        // so the step next to the lighter side is deepened.
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            // Border rows and columns reuse their own row or column, so edge pixels are compared
            // with themselves instead of reading outside the image.
            int up = Math.max(y - 1, 0) * w, down = Math.min(y + 1, h - 1) * w;
            for (int x = 0; x < w; x++) {
                int left = Math.max(x - 1, 0), right = Math.min(x + 1, w - 1);
                int c = px[y * w + x];
                int[] n = {px[up + x], px[down + x], px[y * w + left], px[y * w + right]};
                // Alpha is copied unchanged; only the colour bytes are filtered and clamped.
                int result = c & 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    int v = 5 * ((c >> shift) & 0xFF);
                    for (int q : n) v -= (q >> shift) & 0xFF;
                    result |= clamp(v) << shift;
                }
                out[y * w + x] = result;
            }
        }
        return toBitmap(out, w, h);
    }

    /** Rotates by degrees, clockwise for positive values; 90 and -90 swap width and height. */
    public static Bitmap rotate(Bitmap img, float degrees) {
        // Non-ARGB_8888 inputs are converted first, so the rotation starts from that config.
        Bitmap in = img.getConfig() == Bitmap.Config.ARGB_8888
                ? img : img.copy(Bitmap.Config.ARGB_8888, false);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the resampling for angles that are not multiples of 90.
        Bitmap out = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
        // createBitmap hands back its (immutable) input for an identity matrix.
        return out == img ? img.copy(Bitmap.Config.ARGB_8888, true) : out;
    }

    /**
     * Mode 1 mirrors top to bottom (row y goes to h-1-y), mode 2 left to right; any other mode
     * returns a copy.
     */
    public static Bitmap flip(Bitmap img, int mode) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Example: mode 2 on a row 4 wide moves x 0 to 3 and x 1 to 2; any other mode
                // leaves both coordinates as they are.
                int tx = mode == 2 ? w - 1 - x : x;
                int ty = mode == 1 ? h - 1 - y : y;
                out[ty * w + tx] = px[y * w + x];
            }
        }
        return toBitmap(out, w, h);
    }

    // ---- shared helpers ----

    /** The bitmap's pixels as unpremultiplied ARGB ints, row by row. */
    static int[] pixels(Bitmap img) {
        int w = img.getWidth(), h = img.getHeight();
        // One int per pixel, so this array costs 4 bytes a pixel on top of the bitmap itself.
        int[] px = new int[w * h];
        img.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** A new mutable ARGB_8888 bitmap holding px. */
    static Bitmap toBitmap(int[] px, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** Luma of an ARGB pixel, 0..255. */
    static int grey(int p) {
        // The weights 299, 587 and 114 sum to 1000, and the +500 rounds. White gives (1000*255 +
        // 500)/1000 = 255.
        return (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF) + 500) / 1000;
    }

    static int clamp(int v) {
        // Example: -24 gives 0 and 300 gives 255.
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Applies one 256-entry lookup table to R, G and B, keeping alpha. */
    static Bitmap mapChannels(Bitmap img, int[] lut) {
        int[] px = pixels(img);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = (p & 0xFF000000) | lut[(p >> 16) & 0xFF] << 16
                    | lut[(p >> 8) & 0xFF] << 8 | lut[p & 0xFF];
        }
        return toBitmap(px, img.getWidth(), img.getHeight());
    }

    /**
     * Counts each colour value per channel, R at index 0, G at 1 and B at 2; alpha is ignored.
     */
    private static int[][] histograms(int[] px) {
        int[][] hist = new int[3][256];
        for (int p : px) {
            hist[0][(p >> 16) & 0xFF]++;
            hist[1][(p >> 8) & 0xFF]++;
            hist[2][p & 0xFF]++;
        }
        return hist;
    }
}
