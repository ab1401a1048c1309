/*
 * Checks the tips screen and the PIN lock, both driven by the app's own Session singleton and by
 * shared preferences. Tests reset Session.tipsDisplayed before starting the app, since that static
 * flag decides whether the tips open after the first load.
 */
package com.evnerel.socialadstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnerel.socialadstool.shared.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PinAndTipsTest extends ScreenTestSupport {

	@Test
	public void tipsOpenOnceAfterTheFirstLoadAndWrapAround() {
		Session.tipsDisplayed = false;
		AccountsScreen screen = startApp();
		TipsScreen tips = open(TipsScreen.class);
		TextView tip = (TextView) tips.findViewById(R.id.tipsText);
		String first = tip.getText().toString();
		assertTrue(first, first.startsWith("Tap an ad account"));
		// Previous from the first tip wraps to the last, and Next from there wraps back.
		click(tips, "Previous");
		assertTrue(tip.getText().toString().endsWith("http://www.promoapp.example"));
		click(tips, "Next");
		assertEquals(first, tip.getText().toString());
		click(tips, "Next");
		assertTrue(tip.getText().toString().startsWith("Pull a list down"));
		click(tips, "Close");
		assertTrue(tips.isFinishing());

		// A later load leaves the tips shut, while the Tips button opens them with no history
		// entry.
		click(screen, "Refresh");
		assertNull(started(TipsScreen.class));
		click(screen, "Tips");
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, started(TipsScreen.class).getFlags());
	}

	@Test
	public void doNotShowKeepsTheTipsAwayForThirtyDays() {
		Session.tipsDisplayed = false;
		startApp();
		CheckBox doNotShow = (CheckBox) open(TipsScreen.class).findViewById(R.id.showOnStartup);
		assertFalse(doNotShow.isChecked());
		// Checking the box keeps the tips from opening on the next start, and the box shows
		// checked when the tips reopen.
		doNotShow.performClick();

		Session.tipsDisplayed = false;
		startApp();
		assertNull(started(TipsScreen.class));
		assertTrue(((CheckBox) Robolectric.buildActivity(TipsScreen.class).setup().get().findViewById(R.id.showOnStartup)).isChecked());

		// Backdates the stored disabling by exactly monthInterval; the tips open again, so a full
		// interval counts as elapsed.
		long thirtyDaysAgo = System.currentTimeMillis() - TipsScreen.monthInterval;
		RuntimeEnvironment.getApplication().getSharedPreferences("tips", 0).edit().putLong("disabled", thirtyDaysAgo).commit();
		Session.tipsDisplayed = false;
		startApp();
		assertNotNull(started(TipsScreen.class));
	}

	@Test
	public void pinSetupTakesAMatchingPinAndATimeoutOrTurnsThePinOff() {
		pinPrefs().edit().putBoolean("is_setup_done", false).commit();
		startApp();
		PinSetup setup = open(PinSetup.class);
		Button set = (Button) setup.findViewById(R.id.setPinCodeBtn);
		((EditText) setup.findViewById(R.id.pin1)).setText("123");
		((EditText) setup.findViewById(R.id.pin2)).setText("124");
		assertEquals("Confirmation pin code does not match", ((TextView) setup.findViewById(R.id.pinErrorMessage)).getText().toString());
		assertFalse(set.isEnabled());
		((EditText) setup.findViewById(R.id.pin2)).setText("123");
		assertTrue(set.isEnabled());
		((Spinner) setup.findViewById(R.id.timeoutsSpinner)).setSelection(3);
		set.performClick();
		assertEquals("123", pinPrefs().getString("pin", null));
		assertTrue(pinPrefs().getBoolean("pin_enabled", false));
		assertEquals(600000, pinPrefs().getLong("validityPeriod", 0));
		assertEquals(600000, Session.getInstance().getValidityPeriod());
		assertTrue(setup.isFinishing());

		PinSetup again = Robolectric.buildActivity(PinSetup.class).setup().get();
		assertEquals("10", ((Spinner) again.findViewById(R.id.timeoutsSpinner)).getSelectedItem().toString());
		((CheckBox) again.findViewById(R.id.disablePinCode)).performClick();
		assertFalse(pinPrefs().getBoolean("pin_enabled", true));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());
	}

	@Test
	public void pinLockAfterTheTimeoutTakesTheRightPinAndLogsOutAfterThreeWrongOnes() {
		pinPrefs().edit().putBoolean("pin_enabled", true).putString("pin", "123").commit();
		AccountsScreen screen = startApp();
		// With the session invalidated, the next touch on the screen brings up the lock.
		Session.getInstance().invalidate();
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		PinScreen lock = open(PinScreen.class);
		((EditText) lock.findViewById(R.id.pinCode)).setText("123");
		assertTrue(lock.isFinishing());
		assertTrue(Session.getInstance().isValid());

		Session.getInstance().invalidate();
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lock = open(PinScreen.class);
		// Three wrong PINs log out of Facebook, clear the pin, pin_enabled and is_setup_done
		// preferences, and start the accounts screen again.
		for (int i = 0; i < 3; i++) {
			((EditText) lock.findViewById(R.id.pinCode)).setText("999");
		}
		idle();
		assertEquals("Wrong pin code", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.getFbManager().isAuthorized());
		assertEquals("", pinPrefs().getString("pin", null));
		assertFalse(pinPrefs().getBoolean("pin_enabled", true));
		assertFalse(pinPrefs().getBoolean("is_setup_done", true));
		assertNotNull(started(AccountsScreen.class));
	}

	@Test
	public void lockItemOffersPinSetupWhileThePinIsOff() {
		AccountsScreen screen = startApp();
		// With the PIN off, the lock item explains so and its neutral button opens the setup; with
		// the PIN on, the item locks at once.
		shadowOf(screen).clickMenuItem(R.id.lockPin);
		assertEquals(screen.getString(R.string.pinDisabled), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertNotNull(started(PinSetup.class));

		pinPrefs().edit().putBoolean("pin_enabled", true).commit();
		shadowOf(screen).clickMenuItem(R.id.lockPin);
		assertNotNull(started(PinScreen.class));
		assertFalse(Session.getInstance().isValid());
	}
}
