package com.evnerel.socialadstool.tasks;

import android.os.Bundle;

/**
 * doTheThing runs on the background thread; handleResult runs on the UI thread.
 */
public abstract class CallbackClass {
	/**
	 * Returns an object of any type
	 */
	abstract public Object doTheThing(Bundle params);
	
	abstract public void handleResult(Object result);
}
