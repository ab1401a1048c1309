/*
 * Holds one ad account's fields and orders accounts case-insensitively by the text key sortOrder,
 * underscore, name.
 */
package com.evnerel.socialadstool.data;

public class Account extends BaseDataEntry implements Comparable<Account> {
	public String actId;
	public String currency;
	public String status;
	public String timezoneName;
	public int accountStatusId;
	public int timezoneId;
	@Override
	public int compareTo(Account another) {
		String tmpSort = sortOrder + "_" + name;
		String tmpAnotherSort = another.sortOrder + "_" + another.name;
		return tmpSort.compareToIgnoreCase(tmpAnotherSort);
	}
}
