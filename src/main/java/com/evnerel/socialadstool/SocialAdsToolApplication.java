/*
 * Before any screen starts, loads the saved session timeout into the Session singleton, and holds
 * one shared FacebookManager for activities to fetch.
 */
package com.evnerel.socialadstool;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.evnerel.socialadstool.facebook.FacebookManager;
import com.evnerel.socialadstool.shared.Session;

public class SocialAdsToolApplication extends Application {
	public Facebook facebook;
	private FacebookManager fbManager;
	
	@Override
	public void onCreate() {
		System.out.println("Application created");
		SharedPreferences mPrefs = getSharedPreferences("pin", 0);
		// 300000 ms is five minutes, used when no period has been saved.
		long validityPeriod = 300000;
		if (mPrefs != null) {
			validityPeriod = mPrefs.getLong("validityPeriod", 300000);
		}
		Session.getInstance().setValidityPeriod(validityPeriod);
		super.onCreate();
	}
	
	public void setFbManager(FacebookManager fbManager) {
		this.fbManager = fbManager;
	}
	
	/**
	 * The manager is built from the first activity passed; later calls return that same instance
	 * and ignore their argument unless setFbManager replaced it.
	 */
	public FacebookManager getFbManager(Activity activity) {
		if (fbManager == null) {
			fbManager = new FacebookManager(activity);
		}
		return fbManager;
	}
}
