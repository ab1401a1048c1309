/*
 * Holds one campaign group's objective, status and color, ordered by the case-insensitive
 * "sortOrder_name" text like the other entries.
 */
package com.evnerel.socialadstool.data;

public class CampaignGroup extends BaseDataEntry implements Comparable<CampaignGroup>{
	public String objective;
	public String status;
	public int campaignGroupStatusId;
	public String color;
	public String campaignStatusName;
	
	@Override
	public int compareTo(CampaignGroup another) {
		String tmpSort = sortOrder + "_" + name;
		String tmpAnotherSort = another.sortOrder + "_" + another.name;
		return tmpSort.compareToIgnoreCase(tmpAnotherSort);
	}
}
