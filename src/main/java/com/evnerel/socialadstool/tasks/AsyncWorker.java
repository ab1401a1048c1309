/*
 * Runs a CallbackClass's work off the main thread behind a non-cancelable progress dialog, then
 * hands the outcome back on the main thread. onPreExecute shows the dialog and doInBackground
 * calls doTheThing. onPostExecute or onCancelled then cancels the timer, dismisses the dialog and
 * calls handleResult.
 */
package com.evnerel.socialadstool.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.util.Timer;

/**
 * It's an AsyncTask descendant that allows the main thread to 
 * execute background tasks while displaying progress dialog
 * in common cases.
 *
 */
public class AsyncWorker extends AsyncTask<Bundle, Void, Object> {

	private ProgressDialog progressDialog;	
	private CallbackClass callbackClass;
	private Context callbackContext;
	private String loadingMessage;
	private Handler handler;
	private Timer timer;
	private final static long taskTimeOut = 30000; //30 seconds
	
	/**
	 * The dialog and the Handler are created here, so construction must happen on a thread with a
	 * Looper, normally the UI thread.
	 */
	public AsyncWorker(Context sourceContext, CallbackClass callbackClass, String loadingMessage) {
		this.callbackContext = sourceContext;
		this.progressDialog = new ProgressDialog(callbackContext);
		this.callbackClass = callbackClass;
		this.loadingMessage = loadingMessage;
		this.handler = new Handler();
		this.timer = new Timer();
	}

	@Override
	protected Object doInBackground(Bundle... variableParameters) {
		// Only the first Bundle is used, so execute must be given at least one.
		return callbackClass.doTheThing(variableParameters[0]);		
	}
	
	@Override
	protected void onPostExecute(Object result) {
		timer.cancel();
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();			
		}
		callbackClass.handleResult(result);
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog.setTitle(loadingMessage);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected void onCancelled() {
		timer.cancel();
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A cancelled run reports null, so handleResult must accept null.
		callbackClass.handleResult(null);
	}
}
