package com.evnerel.socialadstool.facebook;

/**
 * Bid types whose toString returns the carried text, identical to each constant's name.
 */
public enum BidType {
	NONE("NONE"),
	CPC("CPC"),
	CPM("CPM"),	
	MULTI_PREMIUM("MULTI_PREMIUM"),
	RELATIVE_OCPM("RELATIVE_OCPM"),
	ABSOLUTE_OCPM("ABSOLUTE_OCPM"),
	CPA("CPA");
	
	private final String text;
	
	BidType(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
