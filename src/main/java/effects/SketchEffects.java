/*
 * Computes the pencil sketch by colour-dodging each pixel's luma against a blurred copy, then
 * provides passes that work on the result. Tone-only passes go through 256-entry tables and
 * mapChannels. The edge passes share one private Sobel gradient, and sketch relies on a private
 * float box blur. All of them use ImageEffects' pixel helpers.
 */
package effects;

import android.content.Context;
import android.graphics.Bitmap;

import static effects.ImageEffects.clamp;
import static effects.ImageEffects.grey;
import static effects.ImageEffects.mapChannels;
import static effects.ImageEffects.pixels;
import static effects.ImageEffects.toBitmap;

/**
 * Pencil sketch building blocks: the dodge sketch itself plus the shading, edge and rendering
 * passes the editing screen chains after it. Every method returns a new bitmap, keeps alpha and
 * leaves its input untouched.
 */
public class SketchEffects {
    /** How much strength 100 multiplies the stroke darkness on top of the plain dodge (1 + 3). */
    private static final float STROKE_GAIN = 3f;
    /**
     * Dodge darkness (in levels) still counted as blank paper at strength 100, so the rounding steps
     * of smooth gradients do not turn into faint stripes once strength amplifies them. Lower
     * strengths keep up to PAPER_NOISE_SOFT more levels blank, for a cleaner, softer sketch.
     */
    private static final float PAPER_NOISE = 3f;
    /**
     * Example: strength 50 gives paper 3 + 0.5*12 = 9 levels, and strength 0 gives 15.
     */
    private static final float PAPER_NOISE_SOFT = 12f;
    /** Sobel magnitude at which outline darkens a pixel to black. */
    private static final float OUTLINE_SCALE = 255f;

    /**
     * Grey scale, then a colour dodge of the grey with its blurred inverse (radius is the box blur
     * radius); strength (0..100) darkens the strokes and lets fainter detail through. The result is
     * grey in R=G=B.
     */
    public static Bitmap sketch(Context ctx, Bitmap src, int strength, int radius) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = pixels(src);
        int[] grey = new int[px.length];
        for (int i = 0; i < px.length; i++) grey[i] = grey(px[i]);
        // A box blur commutes with inversion: blur(255 - grey) == 255 - blur(grey).
        float[] blurredGrey = boxBlur(grey, w, h, Math.max(0, radius));
        // Example: strength 50 gives gain 1 + 0.5*3 = 2.5.
        float gain = 1 + strength / 100f * STROKE_GAIN;
        float paper = PAPER_NOISE + (1 - strength / 100f) * PAPER_NOISE_SOFT;
        for (int i = 0; i < px.length; i++) {
            float b = 255 - blurredGrey[i];
            // 255 - b equals the blurred grey, so the dodge is grey*255/blur. Example: grey 100 on
            // a blur of 110 gives about 231.8. Where the blur is 0, b is 255 and the pixel is
            // white.
            float dodge = b >= 255 ? 255 : Math.min(255, grey[i] * 255 / (255 - b));
            // Darkness up to paper counts as blank, and the rest is multiplied by gain. Continuing
            // at strength 50: (255 - 231.8 - 9) * 2.5 is about 35.5, so g is 220.
            int g = clamp(Math.round(255 - Math.max(0, 255 - dodge - paper) * gain));
            px[i] = (px[i] & 0xFF000000) | g << 16 | g << 8 | g;
        }
        return toBitmap(px, w, h);
    }

    /** Darkens mid tones with the gamma curve 255*(c/255)^1.6; black and white stay put. */
    public static Bitmap shade(Bitmap img) {
        int[] lut = new int[256];
        // Example: c 128 gives 255*(0.502^1.6), about 85, while 0 and 255 map to themselves.
        for (int c = 0; c < 256; c++) lut[c] = (int) Math.round(255 * Math.pow(c / 255.0, 1.6));
        return mapChannels(img, lut);
    }

    /** Darkens each pixel by its Sobel edge strength: channels times (1 - min(1, mag/scale)). */
    public static Bitmap outline(Bitmap img) {
        int[] px = pixels(img);
        float[] mag = sobel(px, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            // Example: a magnitude of 102 keeps 60% of each channel, and a magnitude of 255 or
            // more turns the pixel black.
            float keep = 1 - Math.min(1f, mag[i] / OUTLINE_SCALE);
            int p = px[i];
            px[i] = (p & 0xFF000000) | Math.round(((p >> 16) & 0xFF) * keep) << 16
                    | Math.round(((p >> 8) & 0xFF) * keep) << 8 | Math.round((p & 0xFF) * keep);
        }
        return toBitmap(px, img.getWidth(), img.getHeight());
    }

    /** The edges alone, as grey lines on white: 255 - clamp(Sobel magnitude). */
    public static Bitmap contour(Bitmap img) {
        int[] px = pixels(img);
        float[] mag = sobel(px, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) {
            // Magnitudes above 255 clamp to black lines, and flat areas with magnitude 0 stay
            // white.
            int g = 255 - clamp(Math.round(mag[i]));
            px[i] = (px[i] & 0xFF000000) | g << 16 | g << 8 | g;
        }
        return toBitmap(px, img.getWidth(), img.getHeight());
    }

    /** 255 minus each colour channel. */
    public static Bitmap invert(Bitmap img) {
        int[] lut = new int[256];
        for (int c = 0; c < 256; c++) lut[c] = 255 - c;
        return mapChannels(img, lut);
    }

    /** A mutable ARGB_8888 copy, ready for the colour filters. */
    public static Bitmap prepareColor(Bitmap img) {
        // The copy is made even for an ARGB_8888 input, so the result is a separate, writable
        // bitmap.
        return img.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Final pencil pass: deepens the strokes with c*c/255 (white stays white) and, when grayscale
     * is set, first drops colour to the grey value.
     */
    public static Bitmap render(Context ctx, Bitmap img, boolean grayscale) {
        int[] px = pixels(img);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            // In grayscale mode all three channels take the luma before squaring.
            if (grayscale) r = g = b = grey(p);
            // (c*c + 127)/255 is c*c/255 rounded. Example: 128 gives 16511/255 = 64, while 0 and
            // 255 map to themselves.
            px[i] = (p & 0xFF000000) | (r * r + 127) / 255 << 16 | (g * g + 127) / 255 << 8
                    | (b * b + 127) / 255;
        }
        return toBitmap(px, img.getWidth(), img.getHeight());
    }

    /**
     * Separable box blur of a single-channel image, edges clamped. It stays unrounded, so smooth
     * gradients do not turn into dodge stripes.
     */
    private static float[] boxBlur(int[] in, int w, int h, int r) {
        // A row pass and then a column pass, each summing 2r+1 clamped samples. With r 3 each pass
        // sums 7 samples and the total is divided by 49.
        int size = 2 * r + 1;
        int[] rows = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0;
                // Clamping repeats the edge pixel, so a border value counts several times instead
                // of the window shrinking.
                for (int k = -r; k <= r; k++) sum += in[y * w + Math.min(Math.max(x + k, 0), w - 1)];
                rows[y * w + x] = sum;
            }
        }
        float[] out = new float[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int k = -r; k <= r; k++) sum += rows[Math.min(Math.max(y + k, 0), h - 1) * w + x];
                // Sums stay integers until this single division, which keeps the full fraction.
                out[y * w + x] = sum / (float) (size * size);
            }
        }
        return out;
    }

    /** Sobel gradient magnitude of the grey value, edges clamped. */
    private static float[] sobel(int[] px, int w, int h) {
        int[] g = new int[px.length];
        for (int i = 0; i < px.length; i++) g[i] = grey(px[i]);
        float[] mag = new float[px.length];
        for (int y = 0; y < h; y++) {
            // At the borders, up and down, and l and r below, fall back to the pixel's own row or
            // column.
            int up = Math.max(y - 1, 0) * w, mid = y * w, down = Math.min(y + 1, h - 1) * w;
            for (int x = 0; x < w; x++) {
                int l = Math.max(x - 1, 0), r = Math.min(x + 1, w - 1);
                // gx is the right column minus the left with weights 1, 2, 1, and gy is the bottom
                // row minus the top. Example: on a vertical step from 0 to 255, gx is 1020 and gy
                // is 0, so the magnitude is 1020.
                int gx = g[up + r] + 2 * g[mid + r] + g[down + r] - g[up + l] - 2 * g[mid + l] - g[down + l];
                int gy = g[down + l] + 2 * g[down + x] + g[down + r] - g[up + l] - 2 * g[up + x] - g[up + r];
                mag[mid + x] = (float) Math.sqrt(gx * gx + gy * gy);
            }
        }
        return mag;
    }
}
