/*
 * Holds one campaign's budget, spend, bid, status and display fields. budget keeps the text form
 * while budgetRaw keeps the number, and ordering uses the case-insensitive "sortOrder_name" text.
 */
package com.evnerel.socialadstool.data;

import com.evnerel.socialadstool.facebook.BidInfo;

public class Campaign extends BaseDataEntry implements Comparable<Campaign> 
{
	public String budget;
	public double budgetRaw;
	public String spent;
	public String bidType;
	public BidInfo rawBidInfo;
	public String status;
	public int campaignStatusId;
	public String color;
	public String budgetType;
	public String periodDescription;

	@Override
	public int compareTo(Campaign another) {
		String tmpSort = sortOrder + "_" + name;
		String tmpAnotherSort = another.sortOrder + "_" + another.name;
		return tmpSort.compareToIgnoreCase(tmpAnotherSort);
	}
	
	
}
