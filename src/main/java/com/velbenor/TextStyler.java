package com.velbenor;

import android.widget.TextView;

public class TextStyler {

	/**
	 * The font size changes only when AdConfig.adSlotA is nonzero; otherwise the existing size
	 * stays.
	 */
	public void setStyledText(final TextView tv, final String styleType) {
		if (AdConfig.adSlotA != 0) {
			tv.setTextSize(AdConfig.adSlotA);
		}
		tv.setText(styleType);

	}
}
