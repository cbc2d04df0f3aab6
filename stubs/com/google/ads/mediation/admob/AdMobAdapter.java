// Stand-in for Google Mobile Ads' AdMobAdapter: only the key under which AdMob's extras go.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
