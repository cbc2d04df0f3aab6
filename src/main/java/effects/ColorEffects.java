/*
 * Builds a 256-entry colour table from the gradient stops, then recolours each pixel by its luma
 * through that table, using ImageEffects' pixel helpers.
 */
package effects;

import android.graphics.Bitmap;

import static effects.ImageEffects.grey;
import static effects.ImageEffects.pixels;
import static effects.ImageEffects.toBitmap;

/**
 * Colour pencil look. Returns a new bitmap, keeps alpha and leaves its input untouched.
 */
public class ColorEffects {
    /**
     * Gradient stops by brightness: deep blue lead, warm orange for light strokes, white paper.
     * Blue falls while red and green rise up to the middle stop, so the channels do not share one
     * tone order and histogram matching (applyToneTables) cannot undo the colouring.
     */
    private static final int[] STOP_AT = {0, 190, 255};
    private static final int[] STOP_COLOR = {0xFF2B3A67, 0xFFD08040, 0xFFFFFFFF};

    /**
     * Maps each pixel's brightness onto the pencil gradient by linear interpolation between the
     * stops, so dark strokes turn coloured and white stays white.
     */
    public static Bitmap colorize(Bitmap img) {
        int[] lut = new int[256];
        for (int v = 0; v < 256; v++) {
            // Values up to 190 use the first segment and values above it the second. Example: v 95
            // gives s 0 and t 0.5, halfway between the first two stop colours; v 255 gives s 1 and
            // t 1, the last stop.
            int s = v <= STOP_AT[1] ? 0 : 1;
            float t = (v - STOP_AT[s]) / (float) (STOP_AT[s + 1] - STOP_AT[s]);
            int a = STOP_COLOR[s], b = STOP_COLOR[s + 1];
            int rgb = 0;
            // Only the three colour bytes are interpolated, so table entries carry alpha 0 and the
            // pixel's own alpha is ORed in below.
            for (int shift = 0; shift < 24; shift += 8) {
                int ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
                rgb |= Math.round(ca + (cb - ca) * t) << shift;
            }
            lut[v] = rgb;
        }
        int[] px = pixels(img);
        for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xFF000000) | lut[grey(px[i])];
        return toBitmap(px, img.getWidth(), img.getHeight());
    }
}
