/*
 * Locks the app behind a numeric PIN stored in the pin preferences. A TextWatcher checks the entry
 * once it reaches PinSetup.PINCODE_LENGTH digits. A match extends the shared Session and closes
 * the screen, while a miss counts a try. After MAX_TRIES misses, or on the force-logout button,
 * useBasicScreenLogout logs out of Facebook, wipes the PIN settings and restarts at
 * AccountsScreen. Leaving without the right PIN invalidates the Session, and Back must be pressed
 * twice to reach the home screen.
 */
package com.evnerel.socialadstool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.SessionState;
import com.evnerel.socialadstool.facebook.FacebookManager;
import com.evnerel.socialadstool.shared.Session;

public class PinScreen extends Activity {
	/**
	 * Static, so the miss count survives this activity being recreated in the same process; it is
	 * reset to 0 on a correct PIN or on lockout.
	 */
	private static int tries = 0;
	private static final int MAX_TRIES = 3;
	private long backPressedLastTime = 0;
	/**
	 * In seconds, compared with times that onKeyDown reduces to whole seconds.
	 */
	private int backPressIntervalToExit = 3;
	private static int instancesCount = 0;
	private SharedPreferences mPrefs;
	private String pinCode;
	/**
	 * Set only by a correct PIN; while it is false, onPause invalidates the Session.
	 */
	private boolean inputtedCorrectPin = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSharedPreferences("pin", 0);
		// Falls back to "0" when no PIN has been saved.
		pinCode = mPrefs.getString("pin", "0");
		setContentView(R.layout.pin);

		final TextView triesRemaining = (TextView) findViewById(R.id.pinTriesRemaining);
		triesRemaining.setText(Html.fromHtml("Tries remaining: <b>" + (MAX_TRIES - tries) + "</b>"));

		final EditText pinCodeEdit = (EditText) findViewById(R.id.pinCode);
		pinCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		pinCodeEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		TextWatcher watcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//not needed
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change, including the clear after a miss, but only a full-length
				// entry is checked, so partial or emptied input does nothing.
				if (s.toString().length() == PinSetup.PINCODE_LENGTH) {
					if (s.toString().equals(pinCode)) {
						Session.getInstance().extend();
						tries = 0;
						imm.hideSoftInputFromWindow(pinCodeEdit.getApplicationWindowToken(), 0);
						inputtedCorrectPin = true;
						finish();
					}

					else {
						// Clearing the field calls this method again with an empty string, which
						// the length check ignores.
						pinCodeEdit.setText("");
						tries++;
						Toast.makeText(getApplicationContext(), "Wrong pin code", Toast.LENGTH_SHORT).show();
						triesRemaining.setText(Html.fromHtml("Tries remaining: <b>" + (MAX_TRIES - tries) + "</b>"));

						// With MAX_TRIES at 3, the label counts down 2, 1, 0, and the third miss
						// resets the count and logs out.
						if (tries >= MAX_TRIES) {
							tries = 0;
							useBasicScreenLogout(pinCodeEdit);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				//not needed
			}
		};
		pinCodeEdit.addTextChangedListener(watcher);

		final LinearLayout pinEditContainer = (LinearLayout) findViewById(R.id.pinEditContainer);
		// Both gradient stops are the same colour, so the focused container is a solid rounded box
		// with a matching 1px border.
		final GradientDrawable pinEditContainerBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				Color.parseColor("#0094b3"), Color.parseColor("#0094b3"), });

		pinEditContainerBg.setShape(GradientDrawable.RECTANGLE);
		pinEditContainerBg.setCornerRadius(10);
		pinEditContainerBg.setStroke(1, Color.parseColor("#0094b3"));

		// Together with the focus holder below, this makes the PIN field start unfocused, without
		// the focused border.
		pinCodeEdit.clearFocus();
		pinCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int color;
				if (hasFocus) {
					color = Color.parseColor("#0094b3");
				}
				else {
					color = Color.parseColor("#FFd9d9d9");
				}

				if (hasFocus) {
					pinEditContainerBg.setStroke(1, color);
					pinEditContainer.setBackgroundDrawable(pinEditContainerBg);
				}
				else {
					// Losing focus drops the border and hides the keyboard.
					pinEditContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.pixel));
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
			}
		});

		TextView pinScreenFocusHolder = (TextView) findViewById(R.id.pinScreenFocusHolder);
		pinScreenFocusHolder.requestFocus();

		LinearLayout forceLogout = (LinearLayout) findViewById(R.id.forceLogout);

		forceLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
				useBasicScreenLogout(pinCodeEdit);
			}
		});
	}

	private void useBasicScreenLogout(EditText pinCode) {
		final FacebookManager fbManager = ((SocialAdsToolApplication) getApplication()).getFbManager(PinScreen.this);

		// Created on the calling UI thread, so the logout callback's work is posted back to that
		// thread.
		final Handler handler = new Handler();
		fbManager.logout(new com.facebook.Session.StatusCallback() {
			@Override
			public void call(com.facebook.Session session, SessionState state, Exception exception) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Intent initialScreen = new Intent(PinScreen.this, AccountsScreen.class);

						SharedPreferences pinPrefs = getSharedPreferences("pin", 0);
						SharedPreferences.Editor editor = pinPrefs.edit();

						// Wipes the stored PIN and marks the PIN as neither set up nor enabled.
						editor.putBoolean("is_setup_done", false);
						editor.putBoolean("pin_enabled", false);
						editor.putString("pin", "");
						editor.commit();

						initialScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						initialScreen.putExtra("doLogout", true);

						startActivity(initialScreen);
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onPause() {
		// Any exit without the correct PIN, including the jump to the home screen from onKeyDown,
		// leaves the Session invalidated.
		if (!inputtedCorrectPin) {
			Session.getInstance().invalidate();
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Times are in whole seconds: presses at 100 s and 102 s differ by 2, which is under
			// 3, so the second press goes home. The first press compares against 0 and only shows
			// the toast.
			long currentBackPressMs = System.currentTimeMillis() / 1000;

			if ((currentBackPressMs - backPressedLastTime) < backPressIntervalToExit) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			else {
				Toast.makeText(PinScreen.this, getString(R.string.exitBackMsg), Toast.LENGTH_SHORT).show();
			}
			backPressedLastTime = currentBackPressMs;
		}
		else {
			// Back is always consumed above, so it never finishes this screen; other keys get the
			// default handling.
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}
