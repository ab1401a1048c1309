/*
 * Holds one ad group's spend, schedule, status and bid data. compareTo orders groups by the
 * case-insensitive text "sortOrder_name", the same key the other entries use.
 */
package com.evnerel.socialadstool.data;

import com.evnerel.socialadstool.facebook.BidInfo;

public class AdGroup extends BaseDataEntry  implements Comparable<AdGroup>{
	public Double spent;
	public String bidInfo;
	public String timeStart;
	public String timeStop;
	public String status;
	public String bidType;
	public BidInfo rawBidInfo;
	@Override
	public int compareTo(AdGroup another) {
		String tmpSort = sortOrder + "_" + name;
		String tmpAnotherSort = another.sortOrder + "_" + another.name;
		return tmpSort.compareToIgnoreCase(tmpAnotherSort);
	}
	
}
