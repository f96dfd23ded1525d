/*
 * Application subclass whose constructor fills the static decodedValue and clientValue through
 * AppUtils; interstitialAd is set by loadInterstitialAd's callback.
 */
package com.calvotro.shortstories.Utils;

import android.app.Application;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class Constants extends Application {

    public static String decodedValue;
    public static String clientValue;
    public static InterstitialAd interstitialAd;

    public Constants() {
        AppUtils.decodeValue();
        AppUtils.decodeClientValue();
    }
}
