/*
 * Stand-in for the ad SDK's internal logger (the ad SDK is not rebuilt).
 */
package com.google.android.gms.internal;

import android.util.Log;

public class kk {
    public static void b(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
