// Stand-in for Google's Mobile Ads SDK, which no registry here serves and which is not rebuilt:
// initialize() only lets the app's start run; no ads are loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
