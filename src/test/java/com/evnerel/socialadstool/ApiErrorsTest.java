/*
 * Checks the error dialog that follows a failed ads call: the API's own message, a Re-authenticate
 * button for a refused token or a missing permission, a retry for an unreachable API, and no extra
 * button for a refused value.
 */
package com.evnerel.socialadstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;

import standin.SignInService;

public class ApiErrorsTest extends ScreenTestSupport {

	@Test
	public void anEndedSessionShowsTheApiMessageAndOffersToSignInAgain() {
		AccountsScreen screen = startApp();
		// The token is signed out behind the app's back, so the next refresh is refused with the
		// API's validation message.
		SignInService.signOut(com.facebook.Session.getActiveSession().getAccessToken());
		click(screen, "Refresh");
		assertTrue(message(), message().startsWith("Error validating access token"));
		assertEquals("Re-authenticate", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(screen.getFbManager().isAuthorized());
		assertEquals("Currently: 3 account(s)", header(open(AccountsScreen.class)));
	}

	@Test
	public void anUnreachableApiOffersRetryWhichLoadsOnceItAnswers() throws Exception {
		AccountsScreen screen = startApp();
		// Deleting the served data leaves the API unreachable; failed() then sets code -1, which
		// canRetry accepts, and getAccounts returns an empty list, hence zero accounts.
		byte[] saved = Files.readAllBytes(data.toPath());
		data.delete();
		click(screen, "Refresh");
		assertTrue(message(), message().startsWith("The ads API could not be reached"));
		assertEquals("Currently: 0 account(s)", header(screen));
		Files.write(data.toPath(), saved);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Currently: 3 account(s)", header(screen));
	}

	@Test
	public void aRefusedValueShowsTheApiMessageWithOkAlone() {
		CampaignsScreen adSets = openAdSets("Harbour Coffee Roasters", "Winter drinks");
		tap(adSets, "Berlin commuters");
		choose("Change budget");
		((EditText) dialog().findViewById(R.id.numericValue)).setText("0");
		// Error 100 is not in TEMPORARY_ERRORS, so the dialog keeps only OK.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("(#100) daily_budget must be a positive whole number of cents, not 0", message());
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void aSessionWithoutAdsManagementGetsErrorNumber294AndNoRetry() {
		// A session opened with only the email permission makes the ads calls fail with 294, also
		// outside TEMPORARY_ERRORS.
		com.facebook.Session session = new com.facebook.Session(RuntimeEnvironment.getApplication());
		com.facebook.Session.setActiveSession(session);
		session.openForRead(Arrays.asList("email"), (opened, state, exception) -> { });
		AccountsScreen screen = startApp();
		assertTrue(message(), message().startsWith("(#294)"));
		assertFalse(screen.getFbManager().canRetry());
		assertEquals("Re-authenticate", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}
}
