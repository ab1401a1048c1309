/*
 * Walks from an account into its campaign groups, ad sets and ads, and checks each list's rows,
 * sections, header and search, plus the status, budget and bid changes made through each row's
 * menu. Each change is followed by a look at the rows, so a test checks both the write and the
 * reload that puts the row into its new section.
 */
package com.evnerel.socialadstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ClipDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnerel.socialadstool.data.Campaign;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class CampaignScreensTest extends ScreenTestSupport {

	@Test
	public void anAccountOpensItsCampaignGroupsSortedInStatusSections() {
		CampaignGroupsScreen groups = openGroups("Harbour Coffee Roasters");
		assertEquals("HARBOUR COFFEE ROASTERS", ((TextView) ((android.view.ViewGroup) groups.findViewById(R.id.naviDetailsHolder)).getChildAt(0)).getText().toString());
		// Sections follow SECTIONS through readable(): ACTIVE gives Active at 0, PAUSED gives
		// Paused at 2, ARCHIVED gives Archived at 4.
		assertEquals(Arrays.asList(
				"Active | status_active | Winter drinks",
				"Paused | status_paused | Loyalty app installs",
				"Archived | status_rejected | Summer iced coffee"), rows(groups));
		assertEquals("Currently: 3 campaign(s)", header(groups));
		((EditText) groups.findViewById(R.id.searchField)).setText("summer");
		assertTrue(groups.onSearchRequested());
		assertEquals(Arrays.asList("Summer iced coffee"), names(groups));
	}

	@Test
	public void aGroupsMenuChangesItsStatusAndOpensItsAdSets() {
		CampaignGroupsScreen groups = openGroups("Harbour Coffee Roasters");
		tap(groups, "Winter drinks");
		choose("Change status");
		// The status dialog marks the current status, position 0 for Active.
		assertEquals(0, dialog().getListView().getCheckedItemPosition());
		// Paused goes out as the screens' id 2, which update() turns into PAUSED; the group then
		// sorts after the other paused one by name and, as a second row, shows no section label.
		choose("Paused");
		assertEquals(Arrays.asList(
				"Paused | status_paused | Loyalty app installs",
				"status_paused | Winter drinks",
				"Archived | status_rejected | Summer iced coffee"), rows(groups));

		tap(groups, "Winter drinks");
		choose("View ad sets");
		CampaignsScreen adSets = open(CampaignsScreen.class);
		assertEquals("Currently: 5 campaign(s)", header(adSets));
		assertTrue(rows(adSets).contains("Paused | status_paused | Weekend regulars | Budget (daily): » 10.00 | Spent today: » 0.00 | 1 Sep 2026 - ongoing"));
	}

	@Test
	public void adSetsShowBudgetSpendAndPeriodAndTakeStatusBudgetAndBids() {
		CampaignsScreen adSets = openAdSets("Harbour Coffee Roasters", "Winter drinks");
		// Dates decide status before the API does: an end in the past gives Completed (1002)
		// whatever the API says, and an ACTIVE set that starts later gives Scheduled (1001). A
		// daily_budget of 2500 cents shows as 25.00; a daily budget pairs with today's spend in
		// the account's zone, a lifetime one with all spend.
		assertEquals(Arrays.asList(
				"Active | status_active | Berlin commuters | Budget (daily): » 25.00 | Spent today: » 5.70 | 1 Nov 2026 - ongoing",
				"status_active | Students near campus | Budget (lifetime): » 500.00 | Spent: » 62.00 | 1 Oct 2026 - 30 Jun 2030",
				"Scheduled | status_scheduled | New year launch | Budget (daily): » 15.00 | Spent today: » 0.00 | 1 Jan 2030 - ongoing",
				"Paused | status_paused | Weekend regulars | Budget (daily): » 10.00 | Spent today: » 0.00 | 1 Sep 2026 - ongoing",
				"Completed | status_completed | Autumn tasting | Budget (lifetime): » 300.00 | Spent: » 120.00 | 1 Sep 2025 - 31 Oct 2025"), rows(adSets));
		// The bar is a ClipDrawable, whose level runs to 10000: 5.70 spent of 25.00 gives 2280,
		// and 120.00 of 300.00 gives 4000.
		assertEquals(2280, spentBar(adSets, 1));
		assertEquals(4000, spentBar(adSets, 5));

		tap(adSets, "Weekend regulars");
		choose("Change status");
		choose("Active");
		// Once active, the set sorts into the Active section by name, third after the two already
		// there.
		assertTrue(rows(adSets).get(2).startsWith("status_active | Weekend regulars"));

		tap(adSets, "Berlin commuters");
		choose("Change budget");
		((EditText) dialog().findViewById(R.id.numericValue)).setText("");
		// An empty budget is refused with an Error toast, and the old budget stays.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error"));
		assertTrue(rows(adSets).get(0).contains("Budget (daily): » 25.00"));
		tap(adSets, "Berlin commuters");
		choose("Change budget");
		((EditText) dialog().findViewById(R.id.numericValue)).setText("30.5");
		press(AlertDialog.BUTTON_POSITIVE);
		tap(adSets, "Students near campus");
		choose("Change budget");
		((EditText) dialog().findViewById(R.id.numericValue)).setText("450");
		press(AlertDialog.BUTTON_POSITIVE);
		List<String> rows = rows(adSets);
		assertTrue(rows.get(0), rows.get(0).contains("Budget (daily): » 30.50"));
		assertTrue(rows.get(1), rows.get(1).contains("Budget (lifetime): » 450.00"));

		tap(adSets, "Students near campus");
		choose("Change bids");
		((EditText) dialog().findViewById(1)).setText("");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("{ACTIONS=1.2, CLICKS=0.6}", ((Campaign) item(adSets, "Students near campus")).rawBidInfo.getBidData().toString());
		tap(adSets, "Students near campus");
		choose("Change bids");
		((EditText) dialog().findViewById(0)).setText("1.35");
		((EditText) dialog().findViewById(1)).setText("0.29");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("{ACTIONS=1.35, CLICKS=0.29}", ((Campaign) item(adSets, "Students near campus")).rawBidInfo.getBidData().toString());
		((EditText) adSets.findViewById(R.id.searchField)).setText("autumn");
		assertTrue(adSets.onSearchRequested());
		assertEquals(Arrays.asList("Autumn tasting"), names(adSets));
	}

	@Test
	public void adsShowBidAndSpendAndTakeStatusAndBids() {
		AdGroupsScreen ads = openAds("Harbour Coffee Roasters", "Winter drinks", "Berlin commuters");
		// Ad labels come from readable(AdGroupStatus): PENDING_REVIEW gives Pending review,
		// ADGROUP_PAUSED gives Ad paused, and DISAPPROVED gives a string resource. Spend is
		// today's cents over 100, and each bid key shows after a tab.
		assertEquals(Arrays.asList(
				"Active | status_active | Flat white morning | Bid: \tCLICKS: 0.85 | Spent today: 4.20",
				"status_active | Premium placement | Bid: \tCLICKS: 1.00 \tIMPRESSIONS: 5.00 | Spent today: 1.50",
				"Pending review | status_pending | Loyalty card | Bid: \tCLICKS: 0.75 | Spent today: 0.00",
				"Disapproved | status_rejected | Free refill claim | Bid: \tCLICKS: 0.90 | Spent today: 0.00",
				"Ad paused | status_paused | Oat milk offer | Bid: \tCLICKS: 0.80 | Spent today: 0.00"), rows(ads));

		tap(ads, "Free refill claim");
		choose("Change status");
		// A disapproved ad offers no status choice, only a message.
		assertEquals(ads.getString(R.string.no_status_change), shadowOf(dialog()).getMessage().toString());

		tap(ads, "Oat milk offer");
		choose("Change status");
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		choose("Active");
		// Active again, the ad sorts by name between the two other active ads.
		assertEquals("status_active | Oat milk offer | Bid: \tCLICKS: 0.80 | Spent today: 0.00", rows(ads).get(1));

		tap(ads, "Premium placement");
		// This ad's menu holds a single entry.
		assertEquals(1, dialog().getListView().getCount());
		dialog().dismiss();
		tap(ads, "Flat white morning");
		choose("Change ad bid");
		((EditText) dialog().findViewById(0)).setText("abc");
		// Text that is not a number is refused with an Error toast.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error"));
		tap(ads, "Flat white morning");
		choose("Change ad bid");
		((EditText) dialog().findViewById(0)).setText("0.95");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(rows(ads).get(0), rows(ads).get(0).contains("Bid: \tCLICKS: 0.95"));
		((EditText) ads.findViewById(R.id.searchField)).setText("oat");
		assertTrue(ads.onSearchRequested());
		assertEquals(Arrays.asList("Oat milk offer"), names(ads));
	}

	/**
	 * The level of the spent-of-budget bar in the row at this list position.
	 */
	private static int spentBar(CampaignsScreen screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.itemsList);
		ImageView bar = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.smallProgress);
		return ((ClipDrawable) bar.getDrawable()).getLevel();
	}
}
