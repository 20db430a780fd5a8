package com.velbenor;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages within one page of centre, and hides pages further out.
 */
public abstract class ScalePageTransformer implements ViewPager.PageTransformer{
    @Override
    public void transformPage(View page, float position) {
        float normalizedPosition = position;

        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        // Pages at exactly -1 or 1 still take the middle branch, with scale 0.85 and alpha 0.5.
        if (normalizedPosition < -1) {
            page.setAlpha(0);

        } else if (normalizedPosition <= 1) {
            // Modify the default slide transition to
            // shrink the page as well
            float scaleFactor = Math.max(0.85f, 1 - Math.abs(normalizedPosition));
            // Example: a 1000×1600 page at -0.1 gets scale 0.9, horzMargin 50, vertMargin 80 and
            // translationX 50 − 40 = 10. Its alpha is 0.5 + (0.05 / 0.15) · 0.5 ≈ 0.67.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;

            if (normalizedPosition < 0) {
                page.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                page.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between 0.85 and 1)
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            page.setAlpha(0.5f + (scaleFactor - 0.85f) / (1 - 0.85f) * (1 - 0.5f));

        } else {
            // Fade the page out.
            page.setAlpha(0);
        }
    }
}
