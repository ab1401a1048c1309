package com.evnerel.socialadstool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerel.socialadstool.shared.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdsApiService;

/**
 * Runs the app's screens on a fresh copy of stubs/ads-data.json, signed out, with the PIN set up
 * and off and the tips shown already, and the background loads run at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public abstract class ScreenTestSupport {
	/**
	 * Each test gets its own directory, deleted afterwards, so replaceInData never changes
	 * stubs/ads-data.json.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected File data;

	@Before
	public void freshApp() throws IOException {
		data = folder.newFile("ads-data.json");
		// newFile has already created the file, so without REPLACE_EXISTING the copy would throw
		// FileAlreadyExistsException.
		Files.copy(Paths.get("stubs/ads-data.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(AdsApiService.DATA_FILE_PROPERTY, data.getPath());
		// Both sessions are cleared, so a test starts signed out whatever the test before it did.
		com.facebook.Session.setActiveSession(null);
		Session.getInstance().invalidate();
		Session.tipsDisplayed = true;
		pinPrefs().edit().putBoolean("is_setup_done", true).commit();
		// With Runnable::run, an AsyncTask's background work runs inline on the thread that
		// executes the task, so its result is ready for the next idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void defaultData() {
		System.clearProperty(AdsApiService.DATA_FILE_PROPERTY);
	}

	protected static SharedPreferences pinPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("pin", 0);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls at most 100 times, 20 ms apart, for about two seconds. It returns quietly on timeout,
	 * so the test's own assertion must report a condition that never held.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	protected void replaceInData(String text, String replacement) throws IOException {
		String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		Files.write(data.toPath(), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
	}

	protected static AccountsScreen startApp() {
		AccountsScreen screen = Robolectric.buildActivity(AccountsScreen.class).setup().get();
		idle();
		return screen;
	}

	/**
	 * The last start of this screen by the app, or null; the starts before it are passed over.
	 */
	protected static Intent started(Class<? extends Activity> screen) {
		Intent found = null;
		// getNextStartedActivity removes each Intent it returns, so this drains the queue, and a
		// later call sees only starts made after this one.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Builds the screen from the Intent that the app started it with.
	 */
	protected static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen, started(screen)).setup().get();
		idle();
		return activity;
	}

	protected static CampaignGroupsScreen openGroups(String account) {
		// An account tap starts the groups screen directly, while group and ad set taps open a
		// dialog whose item starts the next screen.
		tap(startApp(), account);
		return open(CampaignGroupsScreen.class);
	}

	protected static CampaignsScreen openAdSets(String account, String group) {
		tap(openGroups(account), group);
		choose("View ad sets");
		return open(CampaignsScreen.class);
	}

	protected static AdGroupsScreen openAds(String account, String group, String adSet) {
		tap(openAdSets(account, group), adSet);
		choose("View ads");
		return open(AdGroupsScreen.class);
	}

	/**
	 * The text of the list's header row.
	 */
	protected static String header(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		// Position 0 is the list's header, a TextView.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/**
	 * Each row's texts and status icon, as " | "-joined text.
	 */
	protected static List<String> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		List<String> rows = new ArrayList<String>();
		// The null check gives an empty list while the screen has no adapter yet.
		for (int position = 1; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
			// text() puts " | " before each part, so substring(3) drops the first separator: " | A
			// | B" becomes "A | B".
			rows.add(text(list.getAdapter().getView(position, null, list)).substring(3));
		}
		return rows;
	}

	protected static List<String> names(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		List<String> names = new ArrayList<String>();
		for (int position = 1; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
			names.add(((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.label)).getText().toString());
		}
		return names;
	}

	protected static String text(View view) {
		if (view instanceof TextView) {
			return " | " + ((TextView) view).getText();
		}
		// The status ImageView is reported by the resource entry name its drawable was created
		// from.
		if (view.getId() == R.id.status) {
			int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			return " | " + view.getResources().getResourceEntryName(icon);
		}
		StringBuilder text = new StringBuilder();
		// Other views are walked depth-first in child order; a view that is neither adds nothing.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	/**
	 * The data entry of the row with this name.
	 */
	protected static Object item(Activity screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		return list.getAdapter().getItem(position(list, name));
	}

	/**
	 * Taps the row with this name, as a finger would on the list.
	 */
	protected static void tap(Activity screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		int position = position(list, name);
		// A ListView holds child views only for rows on screen, so the child index is the position
		// minus the first visible position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	/**
	 * The list position of the row with this name; the data entries' text is the lower-cased name.
	 */
	private static int position(ListView list, String name) {
		for (int position = 1; position < list.getAdapter().getCount(); position++) {
			// Names match the lower-cased item text, so "Spring Sale" finds the item "spring
			// sale"; the first match wins.
			if (list.getAdapter().getItem(position).toString().equals(name.toLowerCase())) {
				return position;
			}
		}
		// fail throws, so the -1 only satisfies the compiler.
		fail("No row " + name);
		return -1;
	}

	/**
	 * Picks the item with this text in the dialog on top.
	 */
	protected static void choose(String item) {
		// This assumes the latest dialog is a list AlertDialog, such as the menu that a row tap
		// opens.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("No item " + item);
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * dialogButton is an AlertDialog button constant such as DialogInterface.BUTTON_POSITIVE.
	 */
	protected static void press(int dialogButton) {
		dialog().getButton(dialogButton).performClick();
		idle();
	}

	/**
	 * Clicks the view with this text, such as a header button.
	 */
	protected static void click(Activity screen, String text) {
		List<View> found = new ArrayList<View>();
		// findViewsWithText matches text that contains the given text, ignoring case, so the loop
		// clicks only the first exact match; the cast assumes every match is a TextView.
		screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
				idle();
				return;
			}
		}
		fail("Nothing reads " + text);
	}
}
