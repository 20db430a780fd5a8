package com.velbenor;

import android.content.Context;

import java.util.Random;

public class DiacriticInserter {
	public Context context;

	String[] diacritics = { "\u064b", "\u064e", "\u0640", "\u0652", "\u06e7", "\u064c \u064c\u064c\u064c\u064c" };

	public DiacriticInserter(Context context) {
		this.context = context;
	}

	/**
	 * This function accepts any string and randomly inserts diacritics into it.
	 * 
	 * @param str
	 *            the original string
	 * 
	 * @return the string with tashkeel inserted into it
	 */
	public String insertDiacritics(String str) {

		String temp = null, returns = null;
		str = str.trim();
		int idx, n = str.length(); // get length of the string
		int counter = 0;
		Random generator = new Random();

		for (idx = 0; idx < n; ++idx) {
			temp = str.substring(idx, idx + 1);

			if (counter == 2) {
				returns = returns + temp + diacritics[generator
						.nextInt(diacritics.length)];

				counter = 0;

			} else {
				returns += temp;
				counter++;
			}

		}
		// Empty or all-whitespace input skips the loop and returns null.
		if (returns != null) {

			// returns starts as null, so the first += produces the text "null". This removes that
			// prefix and nothing of the input.
			returns = returns.replaceFirst("^null", "");

		}
		return returns; // return the string
	}

}
