/*
 * Stand-in for the Facebook SDK's FacebookError: an error reply of the Graph API, with its code.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private final int errorCode;

	public FacebookError(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
