/*
 * Stand-in for the Facebook SDK's SessionState: only the states that this app's sessions pass
 * through.
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED
}
