package com.evnerel.socialadstool.facebook;

import java.util.TreeMap;

/**
 * Collects bid fields into a sorted map; a repeated name replaces the earlier value, and build
 * hands over this same map, not a copy.
 */
public class BidInfoBuilder {
	private TreeMap<String, Double> bidInfoMap;
	
	public BidInfoBuilder() {
		bidInfoMap = new TreeMap<String, Double>();
	}
	
	public BidInfoBuilder addField(String fieldName, Double value) {
		bidInfoMap.put(fieldName, value);
		return this;
	}
	
	public BidInfo build() {
		return new BidInfo(bidInfoMap);
	}
}
