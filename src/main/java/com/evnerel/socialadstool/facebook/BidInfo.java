package com.evnerel.socialadstool.facebook;

import com.evnerel.socialadstool.shared.Util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps a map of bid field names to amounts, which it shares rather than copies, and renders them
 * as text or as whole hundredths.
 */
public class BidInfo {
	Map<String, Double> bidData;
	
	public BidInfo(Map<String, Double> bidData) {
		this.bidData = bidData;
	}
	
	public Map<String, Double> getBidData() {
		return bidData;
	}
	
	/**
	 * Builds one newline-and-tab-prefixed line per non-null entry, in the map's key order, so
	 * {CPC=1.5} gives "\n\tCPC: 1.50" in an English locale.
	 */
	public String format(String currency) {
		NumberFormat formatter = Util.getFormatter(currency);
		StringBuilder stringBuilder = new StringBuilder();
		for (String key : bidData.keySet()) {
			if (bidData.get(key) != null) {
				stringBuilder.append("\n").append("\t").append(key).append(": ").append(formatter.format(bidData.get(key)));
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Hundredths of each value as written, truncated toward zero: 1.5 becomes 150, 0.29 becomes 29
	 * and 0.295 becomes 29.
	 */
	public Map<String, Integer> getRawBidData() {
		Map<String, Integer> result = new TreeMap<String, Integer>();
		for (String key : bidData.keySet()) {
			// valueOf goes through Double.toString, so 0.29 stays 0.29 here instead of the binary
			// value just below it.
			result.put(key, BigDecimal.valueOf(bidData.get(key)).movePointRight(2).intValue());
		}
		return result;
	}
}
