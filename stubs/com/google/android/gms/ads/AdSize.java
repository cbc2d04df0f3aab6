// Stand-in for Google Mobile Ads' AdSize: the standard 320x50 banner.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Holds no width or height; the real BANNER reports 320 by 50.
     */
    public static final AdSize BANNER = new AdSize();
}
