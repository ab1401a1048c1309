package com.evnerel.socialadstool.shared;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;

/**
 * Static helpers for joining strings, number formatting and reading bundled assets, plus a shared
 * running total.
 */
public class Util {

	public static float totalSpent = 0;
	
	/**
	 * Puts glue between elements, so {"a","b"} with "," gives "a,b"; an empty array returns null
	 * rather than an empty string.
	 */
	public static String combine(String[] s, String glue) {
		int k = s.length;
		if (k == 0) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		out.append(s[0]);
		for (int x=1; x < k; ++x) {
			out.append(glue).append(s[x]);
		}
		return out.toString();
	}
	
	/**
	 * Returns a default-locale NumberFormat with exactly two
	 * fraction digits; the currency code is not used.
	 */
	public static NumberFormat getFormatter(String currencyCode) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		return nf;
    }
	
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public static InputStream openAsset(Context context, String assetFileName) throws IOException {
		AssetManager manager = context.getAssets();
		return manager.open(assetFileName);
	}
	
	/**
	 * readLine strips every line terminator and the loop appends "\n" after each line, including
	 * the last, which the tips setup relies on when splitting on ');' and a newline.
	 */
	public static String readAssetToString(Context context, String assetFileName) throws IOException {
		InputStream is = openAsset(context, assetFileName);
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String tmpString = null;
		StringBuilder builder = new StringBuilder();
		boolean eof = false;
		try {
			while (!eof) {
				tmpString = in.readLine();
				eof = (tmpString == null);
				if (!eof) {
					builder.append(tmpString + "\n");
				}
			}
		} finally {
			in.close();
		}
		return builder.toString();
	}
	
}
