/*
 * Drives the accounts screen in Robolectric and checks what it shows and starts: the three
 * accounts loaded at start, their order by status section, search, the three ways to reload,
 * logout, the website link and the two-press exit. Tests that change the served data call
 * replaceInData before the load they check, so each assertion sees only what that load brought.
 */
package com.evnerel.socialadstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AccountsScreenTest extends ScreenTestSupport {

	@Test
	public void startSignsInAndListsTheAccountsByStatus() {
		// Read before the load and again in the check below, so a minute that turns while the
		// screen starts can't fail the clock match.
		String berlinNow = clock("Europe/Berlin");
		AccountsScreen screen = startApp();
		assertTrue(screen.getFbManager().isAuthorized());
		assertEquals("Currently: 3 account(s)", header(screen));
		List<String> rows = rows(screen);
		// A row reads section, icon, name, then the local time in the account's zone; only the
		// first row of a section carries the section's name, which is why the second Active row
		// starts with its icon.
		assertTrue(rows.get(0), rows.get(0).matches("Active \\| account_browse \\| Harbour Coffee Roasters \\| \\d\\d:\\d\\d Europe/Berlin"));
		assertTrue(rows.get(0).endsWith(berlinNow + " Europe/Berlin") || rows.get(0).endsWith(clock("Europe/Berlin") + " Europe/Berlin"));
		assertTrue(rows.get(1), rows.get(1).startsWith("account_browse | Maple Street Books | "));
		assertTrue(rows.get(2), rows.get(2).startsWith("Disabled | pixel | Kiwi Surf School | "));
		assertEquals(3, rows.size());
	}

	@Test
	public void accountStatusesSortIntoTheirSectionsWithUnknownOnesLast() throws Exception {
		// Status 42 is not in ACCOUNT_STATUS_IDS, so getAccounts gives it sortOrder 7, the length
		// of ACCOUNT_STATUSES, and the unknown label, behind every known status. The long match
		// below names currency and zone too, so only the EUR account turns from 1, index 0, to 9,
		// index 1.
		replaceInData("\"account_status\": 2", "\"account_status\": 42");
		replaceInData("\"currency\": \"EUR\",\n      \"timezone_id\": 47,\n      \"timezone_name\": \"Europe/Berlin\",\n      \"account_status\": 1", "\"currency\": \"EUR\",\n      \"timezone_id\": 47,\n      \"timezone_name\": \"Europe/Berlin\",\n      \"account_status\": 9");
		List<String> rows = rows(startApp());
		assertTrue(rows.get(0), rows.get(0).startsWith("Active | account_browse | Maple Street Books"));
		assertTrue(rows.get(1), rows.get(1).startsWith("In grace period | pixel | Harbour Coffee Roasters"));
		assertTrue(rows.get(2), rows.get(2).startsWith("unknown | pixel | Kiwi Surf School"));
	}

	@Test
	public void searchKeepsTheRowsWhoseNameHasTheText() throws Exception {
		AccountsScreen screen = startApp();
		EditText search = (EditText) screen.findViewById(R.id.searchField);
		search.setText("SURF");
		assertEquals(Arrays.asList("Kiwi Surf School"), names(screen));
		search.setText("no such account");
		assertEquals(0, names(screen).size());

		// The search key filters by the start of a word: "s" begins a word of two of the three.
		search.setText("s");
		assertEquals(3, names(screen).size());
		// The search key switches to the word-start filter, which lands after plain typing does,
		// hence the wait for the list to shrink.
		screen.onSearchRequested();
		waitFor(() -> names(screen).size() < 3);
		assertEquals(Arrays.asList("Maple Street Books", "Kiwi Surf School"), names(screen));
		tap(screen, "Kiwi Surf School");
		// The tapped row's account_id goes to the campaign groups screen as an extra.
		assertEquals("700800900", started(CampaignGroupsScreen.class).getStringExtra("account_id"));

		screen.findViewById(R.id.searchIcon).performClick();
		assertTrue(search.hasFocus());
		assertTrue(shadowOf((InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}

	@Test
	public void pullRefreshButtonAndMenuReloadWhatChanged() throws Exception {
		AccountsScreen screen = startApp();
		// Changed after the first load, so the new name can only show through a reload; each of
		// the three reloads below gets its own new name for that reason.
		replaceInData("Maple Street Books", "Maple Street Bookshop");
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		// A press near the top, a long drag down and a release make the pull gesture; idle then
		// lets the reload finish.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 20, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 20, 400, 0));
		idle();
		assertTrue(names(screen).contains("Maple Street Bookshop"));

		replaceInData("Maple Street Bookshop", "Maple Lane Books");
		click(screen, "Refresh");
		assertTrue(names(screen).contains("Maple Lane Books"));

		replaceInData("Maple Lane Books", "Maple Books");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		idle();
		assertTrue(names(screen).contains("Maple Books"));
	}

	@Test
	public void logoutAsksFirstThenStartsOverFromTheAccounts() {
		AccountsScreen screen = startApp();
		click(screen, "Log out");
		assertEquals(screen.getString(R.string.logoutExplanation), shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// The session is closed here, yet a fresh accounts screen still reaches all three
		// accounts.
		assertFalse(screen.getFbManager().isAuthorized());
		assertTrue(screen.isFinishing());
		AccountsScreen again = open(AccountsScreen.class);
		assertEquals("Currently: 3 account(s)", header(again));
	}

	@Test
	public void websiteButtonOpensTheSiteInABrowser() {
		AccountsScreen screen = startApp();
		click(screen, "Website");
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(screen.getString(R.string.satUrl), browse.getDataString());
	}

	@Test
	public void backTwiceWithinThreeSecondsGoesHomeFromAccountsAndPinScreens() {
		for (Activity screen : new Activity[] {startApp(), Robolectric.buildActivity(PinScreen.class).setup().get()}) {
			started(Activity.class);
			// One press only warns with a toast and starts nothing; a second one within the three
			// seconds starts the home screen.
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(screen.getString(R.string.exitBackMsg), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(screen).getNextStartedActivity());
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		}
	}

	/**
	 * HH:mm in the given zone, the form the account rows end with.
	 */
	private static String clock(String timeZone) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format.format(new Date());
	}
}
