package com.evnerel.socialadstool.facebook;

/**
 * Shared constants: the app ID and the permission names it requests.
 */
public interface Config {	
	String facebookAppId = "YOUR_FACEBOOK_APP_ID";
	String [] facebookPermissions = {"ads_management", "user_location", "user_hometown", "email"};
}
