package com.evnerel.socialadstool.facebook;

/**
 * Ad group states; each toString returns the exact text the constant carries, which matches the
 * constant's own name.
 */
public enum AdGroupStatus {
	ACTIVE("ACTIVE"),	
	DELETED("DELETED"),
	PENDING_REVIEW("PENDING_REVIEW"),
	DISAPPROVED("DISAPPROVED"),
	PENDING_BILLING_INFO("PENDING_BILLING_INFO"),
	CAMPAIGN_PAUSED("CAMPAIGN_PAUSED"),
	ADGROUP_PAUSED("ADGROUP_PAUSED"),
	PAUSED("PAUSED");
	
	private final String text;
	
	AdGroupStatus(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
