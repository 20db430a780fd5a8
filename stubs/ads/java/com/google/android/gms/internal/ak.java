/*
 * Stand-in for an internal marker annotation of the ad SDK, so that its banner container
 * (com.google.android.gms.ads.d.b) compiles. The ad SDK is not rebuilt.
 */
package com.google.android.gms.internal;

public @interface ak {
}
