/*
 * Share actions the adapters hand to their context: text as type 0, images as 1.
 */
package com.velbenor;

import android.content.Intent;

public interface ShareCallback {
    void shareText(Intent sendIntent, String text,int type);

    void shareImage(Intent sendIntent, String text,int type);
}
