/*
 * Lets the user choose a pin of PINCODE_LENGTH digits, entered twice, and a session timeout in
 * minutes, or turn the pin off. Choices are saved under the "pin" preferences keys pin,
 * pin_enabled, is_setup_done and validityPeriod. The Session singleton's validity period is set in
 * milliseconds. Every touch on the screen extends the session. The save button stays disabled
 * until the two entries match at full length.
 */
package com.evnerel.socialadstool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnerel.socialadstool.shared.Session;

public class PinSetup extends Activity {

	private EditText pin2;
	private EditText pin1;
	private TextView errorMessageView;
	private String pinCode;
	private SharedPreferences.Editor editor;
	private SharedPreferences mPrefs;
	public static final int PINCODE_LENGTH = 3; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same preferences file that the application reads the saved validityPeriod from at
		// startup.
		mPrefs = getSharedPreferences("pin", 0);
		boolean setupIsDone = mPrefs.getBoolean("is_setup_done", false);
		
		editor = mPrefs.edit();
		// The default "0" has length 1, which is below any real pin, so the later length checks
		// read it as "no pin stored".
		pinCode = mPrefs.getString("pin", "0");
		
		setContentView(R.layout.pin_setup);
		
		pin1 = (EditText) findViewById(R.id.pin1);
		pin2 = (EditText) findViewById(R.id.pin2);
		pin1.setInputType(InputType.TYPE_CLASS_NUMBER);
		pin1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pin2.setInputType(InputType.TYPE_CLASS_NUMBER);
		pin2.setTransformationMethod(PasswordTransformationMethod.getInstance());
		errorMessageView = (TextView) findViewById(R.id.pinErrorMessage);
		
		final Spinner timeouts = (Spinner)findViewById(R.id.timeoutsSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timeouts,
		        android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeouts.setAdapter(adapter);
		int itemsCount = adapter.getCount();
		
		// Preselect the timeout (in minutes) matching the current session validity period
		for (int i = 0; i < itemsCount; i++) {
			// Spinner items are minute counts as text, converted to milliseconds; for example "5"
			// gives 5 * 1000 * 60 = 300000, the application's default period.
			long check = Long.parseLong(adapter.getItem(i).toString()) * 1000 * 60;
			if (check == Session.getInstance().getValidityPeriod()) {
				timeouts.setSelection(i);
				break;
			}
		}
		
		final Button setPinCodeBtn = (Button) findViewById(R.id.setPinCodeBtn);
		// If pin_enabled has never been written, it counts as enabled until setup is done.
		if (pinCode.length() > 1 && mPrefs.getBoolean("pin_enabled", !setupIsDone)) {
			setPinCodeBtn.setText("Change");
		}
		TextWatcher pinEntryWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button is disabled on every edit and is enabled again only below, when both
				// fields have full length and are equal.
				setPinCodeBtn.setEnabled(false);
				
				// Once the first field is complete and the second is still empty, focus moves on
				// so the user can type the confirmation straight away.
				if (pin1.getText().toString().length() == PINCODE_LENGTH && pin2.getText().toString().length() == 0) {
					pin2.requestFocus();
				}
				
				if (pin1.getText().length() == PINCODE_LENGTH && pin2.getText().length() == PINCODE_LENGTH) {
					if (!pin2.getText().toString().equals(pin1.getText().toString())) {
						errorMessageView.setText("Confirmation pin code does not match");
					}
					else {
						errorMessageView.setText("OK");
						setPinCodeBtn.setEnabled(true);
						InputMethodManager imm = (InputMethodManager)getSystemService(
			                Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(pin2.getApplicationWindowToken(), 0);
					}
				}
				else {
					// Shown while either field has any length other than PINCODE_LENGTH.
					errorMessageView.setText("Lenght of pin code must be " + PINCODE_LENGTH + " characters");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		};
		
		pin1.addTextChangedListener(pinEntryWatcher);
		pin2.addTextChangedListener(pinEntryWatcher);
		
		setPinCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only pin1 is stored; the button can be pressed only after pin1 and pin2 were
				// found equal.
				editor.putString("pin", pin1.getText().toString());
				editor.putBoolean("pin_enabled", true);
				editor.putBoolean("is_setup_done", true);
				// Same minutes-to-milliseconds conversion used for the preselection above.
				long newValidityPeriod = Long.parseLong(timeouts.getSelectedItem().toString()) * 1000 * 60;
				Session.getInstance().setValidityPeriod(newValidityPeriod);
				Session.getInstance().extend();
				
				editor.putLong("validityPeriod", newValidityPeriod);
				// commit writes synchronously, so the values are on disk before the activity
				// finishes.
				editor.commit();
				Session.getInstance().extend();
				finish();
			}
		});

		CheckBox disablePinCodeCheck = (CheckBox)findViewById(R.id.disablePinCode);
		// The box shows the opposite of pin_enabled. It is set before the listener is attached, so
		// this initial state writes nothing.
		disablePinCodeCheck.setChecked(!mPrefs.getBoolean("pin_enabled", !setupIsDone));
		
		disablePinCodeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Every toggle is saved at once; checking the box turns the pin off, and
				// unchecking turns it back on.
				editor.putBoolean("pin_enabled", !isChecked);
				editor.putBoolean("is_setup_done", true);
				editor.commit();
				// Only disabling shows the notice, and its OK button also closes this screen.
				if (isChecked) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PinSetup.this);
				builder.setTitle("Notice");
				builder.setMessage("You can enable pin code later by pressing \"Menu\" button and selecting \"Pin code options\"");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
				}
			}
		});
		Button pinSetupClose = (Button)findViewById(R.id.pinSetupClose);
		pinSetupClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// With no stored pin, the default "0" is shorter than PINCODE_LENGTH and counts as
            	// unset.
            	String currentPin = mPrefs.getString("pin", "0");
            	boolean pinEnabled = mPrefs.getBoolean("pin_enabled", false);
            	// A pin that was never fully set cannot stay enabled
            	if (pinEnabled && currentPin.length() < PINCODE_LENGTH) {
            		editor.putBoolean("pin_enabled", false);
            	}
            	// Closing marks setup as done even if nothing was chosen, so the
            	// enabled-until-setup default no longer applies.
            	editor.putBoolean("is_setup_done", true);
				editor.commit();

            	finish();
            }
        });
	}
	
	
	/**
	 * Every touch reaches the activity here before any view gets it, so any interaction extends
	 * the session.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Session.getInstance().extend();
		return super.dispatchTouchEvent(ev);
	}
	
}
