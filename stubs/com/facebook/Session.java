/*
 * Stand-in for the Facebook SDK's Session, with only the members the app calls. Opening goes to
 * the sign-in stand-in, which needs no login screen: the session opens at once and reports
 * OPENED through the callback; closing clears the token and reports CLOSED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import standin.SignInService;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public synchronized void openForRead(List<String> permissions, StatusCallback callback) {
		accessToken = SignInService.signIn(permissions);
		state = SessionState.OPENED;
		callback.call(this, state, null);
	}

	public synchronized void closeAndClearTokenInformation(StatusCallback callback) {
		SignInService.signOut(accessToken);
		accessToken = null;
		state = SessionState.CLOSED;
		callback.call(this, state, null);
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	/**
	 * No login activity is ever started, so there is no result to take.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
