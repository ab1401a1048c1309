/*
 * Stand-in for the Facebook SDK's DialogError, the type that the screens' listeners name.
 */
package com.facebook.android;

public class DialogError extends Throwable {
}
