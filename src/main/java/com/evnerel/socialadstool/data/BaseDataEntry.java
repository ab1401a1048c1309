/*
 * Shared id, name, status and sort fields for the data entries, with text-key ordering and
 * lowercase display.
 */
package com.evnerel.socialadstool.data;

import com.evnerel.socialadstool.facebook.AdGroupStatus;

public class BaseDataEntry {
	public String _id;
	public String name;
	public AdGroupStatus statusId;
	public int sortOrder;
	/**
	 * The comparison is on text, not numbers: "10_a" sorts before "2_b".
	 */
	public int compareTo(BaseDataEntry another) {
		String tmpSort = sortOrder + "_" + name;
		String tmpAnotherSort = another.sortOrder + "_" + another.name;
		return tmpSort.compareToIgnoreCase(tmpAnotherSort);
	}
	@Override
	public String toString() {
		return name.toLowerCase();
	}
}
