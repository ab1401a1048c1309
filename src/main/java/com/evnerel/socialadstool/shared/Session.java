package com.evnerel.socialadstool.shared;

/**
 * Process-wide singleton that tracks whether there was activity within the last validityPeriod
 * milliseconds; extend stamps the current time and invalidate clears it.
 */
public class Session {
	public static boolean tipsDisplayed = false;
	private long lastActivity = 0;
	private long validityPeriod = 60000; //1 minute by default
	
	private Session() {}
	
	public boolean isValid() {
		long checkTimeInMillis = System.currentTimeMillis();
		// With the default period, after extend at time t a check at t+59999 is valid and one at
		// t+60000 is not.
		return ((checkTimeInMillis - lastActivity) < validityPeriod);
	}
	
	public void extend() {
		lastActivity = System.currentTimeMillis();
	}
	
	public void invalidate() {
		lastActivity = 0;
	}
	
	private static class SessionHolder {
		public static final Session instance = new Session();
	}
	
	public static Session getInstance() {
		return SessionHolder.instance;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}
}
