/*
 * Stand-in for the Facebook SDK's Facebook class: only the dialog listener type that the screens
 * name.
 */
package com.facebook.android;

import android.os.Bundle;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
