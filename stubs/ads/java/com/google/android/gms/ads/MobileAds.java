/*
 * Stand-in for the ad SDK's MobileAds (the ad SDK is not rebuilt): initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
