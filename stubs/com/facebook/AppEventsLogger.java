/*
 * Stand-in for the Facebook SDK's AppEventsLogger: the analytics call only writes the
 * activation to the log.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context) {
		Log.i("AppEventsLogger", "App activated: " + context.getClass().getName());
	}
}
