/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.evnerel.socialadstool;

public final class Manifest {
	public final static class permission {
		public final static String C2D_MESSAGE = "com.evnerel.socialadstool.permission.C2D_MESSAGE";
	}
}
