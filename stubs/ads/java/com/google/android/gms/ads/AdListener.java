/*
 * Stand-in for the ad SDK's AdListener (the ad SDK is not rebuilt).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
