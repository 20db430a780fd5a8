package com.velbenor;

import android.widget.TextView;

public class TextStyler {

	/**
	 * The font size changes only when AdConfig.categoryTextSize is nonzero; otherwise the existing size
	 * stays.
	 */
	public void setStyledText(final TextView tv, final String styleType) {
		if (AdConfig.categoryTextSize != 0) {
			tv.setTextSize(AdConfig.categoryTextSize);
		}
		tv.setText(styleType);

	}
}
