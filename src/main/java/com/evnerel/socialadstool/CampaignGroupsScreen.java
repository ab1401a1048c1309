/*
 * Shows the campaign groups of one ad account in a pull-to-refresh list, grouped under status
 * headers, and lets the user open a group's campaigns or change its status. onCreate reads the
 * account from the launching intent and asks the Facebook manager to authorize with
 * statusCallback. When the session reports OPENED, GetCampaignGroupsCallback fetches the groups
 * into dataEntries, and fillListView wraps them in a StoreListAdaptor. A tap is turned into a long
 * press, so both open the same context menu. Its choices either start CampaignsScreen or send a
 * status update through UpdateCampaignGroupCallback, which reloads the list on success. Search
 * either filters the current adapter or rebuilds one from dataEntries.
 */
package com.evnerel.socialadstool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.markupartist.android.widget.PullToRefreshListView;
import com.evnerel.socialadstool.data.CampaignGroup;
import com.evnerel.socialadstool.shared.SeparatedListAdapter;
import com.evnerel.socialadstool.shared.Session;
import com.evnerel.socialadstool.tasks.CallbackClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CampaignGroupsScreen extends BasicScreen {
	/**
	 * Kept so that checkIfAuthorized, which doRefresh can run again later, hands the Facebook
	 * manager the state this activity was created with.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * Campaign groups from the last load, null until the first load finishes; StoreListAdaptor
	 * sorts this list in place, and doSearch filters from it.
	 */
	private ArrayList<CampaignGroup> dataEntries;
	private String accountId;
	private String actId;
	/**
	 * Only a default: when extras exist, it is replaced by the intent's value, which
	 * Bundle.getString gives as null if the key is absent.
	 */
	private String currency = "EUR";
	private String timezone;
	protected String accountName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSavedInstanceState = savedInstanceState;
		setAuthCallback(statusCallback);

		loadingMessage = getString(R.string.loadingCampaigns);
		updatingMessage = getString(R.string.updatingCampaign);

		// The account details come from the extras of the starting intent and are passed on
		// unchanged to CampaignsScreen.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			accountId = extras.getString("account_id");
			actId = extras.getString("actId");
			currency = extras.getString("currency");
			timezone = extras.getString("timezone");
			accountName = extras.getString("account_name");
		}

		setHeaderTitle(getString(R.string.campaignsList), accountName.toUpperCase());

		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.itemsList);

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling the list down reloads from the server; fillListView ends the refresh
				// state when the result arrives.
				asyncLoadData(new GetCampaignGroupsCallback());
			}
		});

		// The context menu is the only way to act on a row; see onCreateContextMenu.
		registerForContextMenu(listView);
		cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
		cookieManager = CookieManager.getInstance();
		// Must exist before any StoreListAdaptor is built, because that constructor registers each
		// status section with it.
		separatedListAdapter = new SeparatedListAdapter(getApplicationContext());

		fbManager = ((SocialAdsToolApplication) getApplication()).getFbManager(CampaignGroupsScreen.this);

		// fbManager is assigned above before this call because checkIfAuthorized uses it.
		mPrefs = getSharedPreferences(FILENAME, 0);
		checkIfAuthorized();

		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Turns a short tap into a long press, so a tap opens the same context menu as a
				// long press.
				view.performLongClick();
			}
		});

		setupSearch();
	}

	@Override
	protected void checkIfAuthorized() {
		// statusCallback loads the groups when the session reports OPENED, so this is also the
		// path to the list's first load.
		fbManager.authorize(mSavedInstanceState, statusCallback);
	}

	private void fillListView() {
		PullToRefreshListView itemsList = (PullToRefreshListView) findViewById(R.id.itemsList);
		// Clears the old rows before the adapter is replaced or the error is shown.
		itemsList.removeAllViewsInLayout();

		// A missing or empty result together with a recorded Facebook error shows that error and
		// sets no new adapter.
		if ((dataEntries == null || dataEntries.size() == 0) && fbManager.lastError.length() > 0) {
			showFbLastError(true);
		}
		else {
			StoreListAdaptor adapter = new StoreListAdaptor(getApplicationContext(), dataEntries);
			itemsList.setAdapter(adapter);
		}

		// Always ends the pull-to-refresh state, labelled with the count, e.g. Currently: 3
		// campaign(s); a null result counts as 0.
		itemsList.onRefreshComplete("Currently: " + (dataEntries == null ? 0 : dataEntries.size()) + " campaign(s)");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook SDK's active session needs this result to finish a login or permission flow
		// started from this activity.
		com.facebook.Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.getId() == R.id.itemsList) {
			// Rows are read from the adapter on screen, so the index matches what the user sees,
			// even after filtering.
			ArrayList<CampaignGroup> items = getListViewItems();

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The list's header row takes position 0, so list position p maps to adapter row p -
			// 1.
			CampaignGroup current = items.get(info.position - 1);
			menu.setHeaderTitle(current.name);
			String[] menuItems = getResources().getStringArray(R.array.campaign_group_menu);
			// Each menu item's id is its index in the array; onContextItemSelected treats id 0 as
			// opening the group's campaigns and id 1 as changing its status.
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		ArrayList<CampaignGroup> items = getListViewItems();
		// Same header offset as in onCreateContextMenu.
		CampaignGroup campaignGroup = items.get(info.position - 1);
		String campaignGroupId = campaignGroup._id;

		if (menuItemIndex == 0) {
			// CampaignsScreen gets the same account extras this screen received, plus the chosen
			// group's id and name.
			Intent adSetsIntent = new Intent(getApplicationContext(), CampaignsScreen.class);
			adSetsIntent.putExtra("account_id", accountId);
			adSetsIntent.putExtra("actId", actId);
			adSetsIntent.putExtra("account_name", accountName);
			adSetsIntent.putExtra("currency", currency);
			adSetsIntent.putExtra("timezone", timezone);
			adSetsIntent.putExtra("campaign_group_id", campaignGroup._id);
			adSetsIntent.putExtra("campaign_group_name", campaignGroup.name);
			startActivity(adSetsIntent);
		}
		else if (menuItemIndex == 1) {
			CharSequence[] statusItems = {"Active", "Paused"};
			int selectedItem = -1;

			// Ids above 1000 are reduced by 1000 to pick the choice to pre-check: 1 or 1001 checks
			// Active, and 2 or 1002 checks Paused. Any other id, such as 3, leaves selectedItem at
			// -1, so no choice is checked.
			int checkStatus = campaignGroup.campaignGroupStatusId;
			if (checkStatus > 1000) {
				checkStatus = checkStatus - 1000;
			}

			for (int i = 0; i < statusItems.length; i++) {
				if (i == checkStatus - 1) {
					selectedItem = i;
				}
			}

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int item) {
					Bundle parameters = new Bundle();
					parameters.putString("campaign_group_id", campaignGroupId);
					// The chosen index plus one is sent as the new status: Active sends 1 and
					// Paused sends 2, the same ids getView draws as active and paused.
					parameters.putString("campaign_group_status", String.valueOf(item + 1));

					// On success the callback reloads the whole list, so the row's icon changes
					// only after that reload.
					asyncUpdateData(parameters, new UpdateCampaignGroupCallback());
					dialogInterface.dismiss();
				}
			};

			showStatusUpdateDialog(getString(R.string.changeStatus), statusItems, selectedItem, onClickListener);
		}

		return true;
	}

	private ArrayList<CampaignGroup> getListViewItems() {
		ListView listView = (ListView) findViewById(R.id.itemsList);
		// Relies on the list wrapping its adapter in a HeaderViewListAdapter, which ListView does
		// when it has header views such as the pull-to-refresh header.
		StoreListAdaptor adaptor = (StoreListAdaptor) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();

		// The rows on screen, which the search key's filter may have narrowed.
		ArrayList<CampaignGroup> items = new ArrayList<CampaignGroup>();
		for (int i = 0; i < adaptor.getCount(); i++) {
			items.add(adaptor.getItem(i));
		}
		return items;
	}

	private void showStatusUpdateDialog(String title, CharSequence[] items, int selectedItem, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(CampaignGroupsScreen.this);
		builder.setTitle(title);
		// Tapping a choice fires onClickListener at once; the dialog has no OK button.
		builder.setSingleChoiceItems(items, selectedItem, onClickListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onSearchRequested() {
		EditText searchText = (EditText) findViewById(R.id.searchField);
		ListView listView = (ListView) findViewById(R.id.itemsList);

		StoreListAdaptor adapter = (StoreListAdaptor) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		// Narrows the current adapter with ArrayAdapter's own filter, unlike doSearch, which
		// rebuilds the adapter from dataEntries.
		adapter.getFilter().filter(searchText.getText().toString().toLowerCase());

		return true;
	}

	public void doSearch() {
		// Does nothing before the first load. Matching is a case-insensitive substring test on the
		// name, so an empty field keeps every group, and 'sum' matches 'Summer Sale'.
		if (dataEntries != null) {
			EditText searchText = (EditText) findViewById(R.id.searchField);
			String searchString = searchText.getText().toString().toLowerCase();

			ArrayList<CampaignGroup> filtered = new ArrayList<CampaignGroup>();
			for (int i = 0; i < dataEntries.size(); i++) {
				CampaignGroup tmpCampaignGroup = dataEntries.get(i);
				if (tmpCampaignGroup.name.toLowerCase().contains(searchString)) {
					filtered.add(tmpCampaignGroup);
				}
			}

			ListView listView = (ListView) findViewById(R.id.itemsList);
			// The new adapter sorts and sections only the filtered groups.
			listView.setAdapter(new StoreListAdaptor(getApplicationContext(), filtered));
		}
	}

	public void doRefresh(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		// Reloads indirectly: authorization is run again with statusCallback, which loads the
		// groups on OPENED.
		checkIfAuthorized();
	}

	public Context getCurrentContext() {
		return this;
	}

	/**
	 * List adaptor for the campaign groups, sectioned by status
	 *
	 */
	class StoreListAdaptor extends ArrayAdapter<CampaignGroup> implements SectionIndexer, Filterable {
		String currentDate = "";
		ArrayList<CampaignGroup> items;
		Context context;
		/**
		 * Maps each status to the first row index where it appears after sorting; getView draws a
		 * section header on exactly those rows.
		 */
		HashMap<String, Integer> alphaIndexer;
		/**
		 * Status names in order of first appearance, returned as the SectionIndexer sections.
		 */
		String[] sections;
		boolean iniated = false;
		int lastPos = -1;

		public StoreListAdaptor(Context context, ArrayList<CampaignGroup> items) {
			super(context, R.layout.accountslistrow, items);
			this.items = items;
			this.context = context;

			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();
			// Sorts the passed list in place by CampaignGroup's own ordering, so dataEntries is
			// reordered too when it is the list passed in.
			Collections.sort(this.items);
			StringBuilder sectionsTmp = new StringBuilder();
			// Records the first index of each status and joins the names with ### before
			// splitting. Sorted statuses ACTIVE, ACTIVE, PAUSED give alphaIndexer {ACTIVE=0,
			// PAUSED=2} and sections [ACTIVE, PAUSED]. A status seen again later gets no second
			// entry.
			for (int x = 0; x < size; x++) {
				CampaignGroup s = this.items.get(x);
				String ch = s.status;
				if (!alphaIndexer.containsKey(ch)) {
					if (sectionsTmp.length() > 0) {
						sectionsTmp.append("###");
					}
					sectionsTmp.append(ch);
					alphaIndexer.put(ch, x);
					// Registers this adapter once per distinct status with the shared
					// separatedListAdapter.
					separatedListAdapter.addSection(ch, this);
				}
			}

			sections = sectionsTmp.toString().split("###");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Recycled rows are reused, so each per-row setting below, including the header slot,
			// is reset on every call.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.campaigngrouplistrow, null, true);
			}

			String rowColor;
			// Alternating backgrounds: odd positions get #111111 and even ones #222222.
			if (position % 2 > 0) {
				rowColor = "#111111";
			}
			else {
				rowColor = "#222222";
			}

			LinearLayout listItemRow = (LinearLayout) rowView.findViewById(R.id.listItemRow);
			listItemRow.setBackgroundColor(Color.parseColor(rowColor));

			LinearLayout sectionHeader = (LinearLayout) rowView.findViewById(R.id.sectionHeader);
			// A recycled row may still hold the header from its previous position.
			sectionHeader.removeAllViews();

			CampaignGroup item = getItem(position);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			textView.setText(item.name);

			ImageView status = (ImageView) rowView.findViewById(R.id.status);

			int iconId = R.drawable.question;

			// Ids 1, 2, 3, 1001 and 1002 have their own icons; any other id keeps the question
			// icon.
			switch (item.campaignGroupStatusId) {
				case 1:
					iconId = R.drawable.status_active;
					break;
				case 2:
					iconId = R.drawable.status_paused;
					break;
				case 3:
					iconId = R.drawable.status_rejected;
					break;
				case 1001:
					iconId = R.drawable.status_scheduled;
					break;
				case 1002:
					iconId = R.drawable.status_completed;
					break;

			}
			status.setImageDrawable(getResources().getDrawable(iconId));

			// True only on the first row of a status, which then shows the status name in bold
			// above the row.
			if (alphaIndexer.containsValue(position)) {
				TextView rowHeader = new TextView(context);
				ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rowHeader.setLayoutParams(param);
				rowHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				rowHeader.setTypeface(Typeface.SANS_SERIF);
				rowHeader.setPadding(10, 10, 10, 10);
				rowHeader.setTextColor(Color.parseColor("#000000"));
				rowHeader.setTypeface(Typeface.SERIF);

				String ch = item.status;

				rowHeader.setText(Html.fromHtml("<b>" + ch + "</b>"));
				sectionHeader.addView(rowHeader);
			}

			return rowView;
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index outside sections returns position 0 instead of throwing.
			int result = 0;
			try {
				result = alphaIndexer.get(sections[section]);
			}
			catch (ArrayIndexOutOfBoundsException e) {
			}
			return result;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Reports section 0 for every position.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}
	}

	class GetCampaignGroupsCallback extends CallbackClass {
		/**
		 * Stores the result in dataEntries as well as returning it; handleResult reads it from
		 * there through fillListView.
		 */
		public Object doTheThing(Bundle params) {
			Bundle campaignGroupParams = new Bundle();
			campaignGroupParams.putString("accountId", accountId);
			campaignGroupParams.putString("actId", actId);
			campaignGroupParams.putString("timezone", timezone);

			dataEntries = fbManager.getCampaignGroups(campaignGroupParams);
			return dataEntries;
		}

		@Override
		public void handleResult(Object result) {
			fillListView();
		}
	}

	class UpdateCampaignGroupCallback extends CallbackClass {
		public Object doTheThing(Bundle params) {
			return fbManager.updateCampaignGroup(params);
		}

		@Override
		public void handleResult(Object result) {
			// The update result is a Boolean: false shows the manager's last error, and true
			// reloads the groups.
			Boolean updateResult = (Boolean) result;
			if (!updateResult) {
				showFbLastError(false);
			}
			else {
				asyncLoadData(new GetCampaignGroupsCallback());
			}
		}
	}

	Facebook.DialogListener authorizeCallback = new Facebook.DialogListener() {

		public void onFacebookError(FacebookError e) {
			Toast.makeText(getApplicationContext(), getString(R.string.fbError) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		public void onError(DialogError e) {
			Toast.makeText(getApplicationContext(), getString(R.string.dialogError) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		public void onComplete(Bundle values) {
			// Resets the forceAuthorize preference after a completed login dialog, then extends
			// the shared Session and loads the groups.
			if (mPrefs.getBoolean("forceAuthorize", false)) {
				mPrefs.edit().putBoolean("forceAuthorize", false).commit();
			}

			Session.getInstance().extend();
			asyncLoadData(new GetCampaignGroupsCallback());
		}

		@Override
		public void onCancel() {
			handleFBLoginCancelled();
		}
	};

	private com.facebook.Session.StatusCallback statusCallback = new com.facebook.Session.StatusCallback() {
		@Override
		public void call(com.facebook.Session session, SessionState state, Exception exception) {
			// Only OPENED loads data; every other state just reports its exception, if there is
			// one.
			switch (state) {

				case OPENED:
					Session.getInstance().extend();
					asyncLoadData(new GetCampaignGroupsCallback());
					break;

				default:
					// The pending-request message is skipped, so an open attempt made while
					// another is in flight shows no toast; any other exception is shown.
					if (exception != null && !exception.getMessage().equals("Session: an attempt was made to open a session that has a pending request.")) {
						Toast.makeText(getApplicationContext(), getString(R.string.dialogError) + "\n" + exception.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
}
