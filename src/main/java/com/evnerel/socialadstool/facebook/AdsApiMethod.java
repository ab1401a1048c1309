package com.evnerel.socialadstool.facebook;

/**
 * Relative paths of ads API requests; interface fields are implicitly public, static and final.
 */
public interface AdsApiMethod {
	String getAccounts = "me/adaccounts";
	String getCampaignGroups = "adcampaign_groups";
	String getCampaigns = "adcampaigns";
	String getAdGroups = "adgroups";	
	String getAdGroupStats = "adgroupstats";
	String getCampaignStats = "adcampaignstats";
}
