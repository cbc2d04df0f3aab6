// Stand-in for Google Mobile Ads' LoadAdError: never produced, since every load succeeds here.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
