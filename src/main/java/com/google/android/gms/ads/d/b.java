/*
 * A view group that sizes itself for an ad and centres its first child. Getters and setters for
 * the listener, size and unit id forward to the field a. onMeasure measures the first child when
 * it exists and is not gone. Otherwise it uses the AdSize converted to pixels, or 0 by 0 when no
 * size is available. The result is raised to the suggested minimum and resolved against the
 * parent's specs, and onLayout centres the child in that box.
 */
package com.google.android.gms.ads.d;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.internal.ak;
import com.google.android.gms.internal.atq;
import com.google.android.gms.internal.kk;

@ak
public final class b extends ViewGroup {

    /**
     * showAd-style getters and setters all go through this field; getAdSize gives null until a
     * size is set, which onMeasure treats as no size.
     */
    private atq a;

    /**
     * Passes null to the ViewGroup constructor and creates the field a eagerly, so every getter
     * and setter below has an object to call.
     */
    protected b() {
        super(null);
        a = new atq();
    }

    public final AdListener getAdListener() {
        return a.b();
    }

    public final AdSize getAdSize() {
        return a.c();
    }

    public final String getAdUnitId() {
        return a.e();
    }

    // Centres the first child inside this view.
    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View childAt = getChildAt(0);
        // A gone child is not positioned at all.
        if (childAt != null && childAt.getVisibility() != View.GONE) {
            int measuredWidth = childAt.getMeasuredWidth();
            int measuredHeight = childAt.getMeasuredHeight();
            // Offsets split the spare space evenly: a 320-pixel-wide box with a 300-pixel child
            // gives a left of 10. A child wider than the box gets a negative offset and overhangs
            // both sides equally.
            int childLeft = ((right - left) - measuredWidth) / 2;
            int childTop = ((bottom - top) - measuredHeight) / 2;
            childAt.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        AdSize adSize;
        int measuredHeight;
        int maxHeight;
        int measuredWidth = 0;
        View childAt = getChildAt(0);
        if (childAt == null || childAt.getVisibility() == View.GONE) {
            // A NullPointerException from getAdSize is passed to kk.b with a message and handled
            // like a null size, giving 0 by 0.
            try {
                adSize = getAdSize();
            } catch (NullPointerException e) {
                kk.b("Unable to retrieve ad size.", e);
                adSize = null;
            }
            if (adSize != null) {
                Context context = getContext();
                measuredWidth = adSize.getWidthInPixels(context);
                measuredHeight = adSize.getHeightInPixels(context);
            } else {
                measuredHeight = 0;
                measuredWidth = 0;
            }
        } else {
            measureChild(childAt, widthMeasureSpec, heightMeasureSpec);
            measuredWidth = childAt.getMeasuredWidth();
            measuredHeight = childAt.getMeasuredHeight();
        }
        int maxWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
        // resolveSize keeps an EXACTLY spec's size, caps at an AT_MOST spec's size, and uses the
        // computed value when the spec is UNSPECIFIED.
        setMeasuredDimension(View.resolveSize(maxWidth, widthMeasureSpec), View.resolveSize(maxHeight, heightMeasureSpec));
    }

    public final void setAdListener(AdListener adListener) {
        a.a(adListener);
    }

    public final void setAdSize(AdSize adSize) {
        a.a(new AdSize[]{adSize});
    }

    public final void setAdUnitId(String adUnitId) {
        a.a(adUnitId);
    }
}
