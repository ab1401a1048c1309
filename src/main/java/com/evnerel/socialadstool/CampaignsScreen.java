/*
 * Lists the ad campaigns of one campaign group and lets the user open a campaign's ads or change
 * its status, budget or bids. onCreate reads the account and group identifiers from the intent
 * extras and authorizes through fbManager. Once the Facebook session reports OPENED,
 * GetCampaignsCallback fetches campaigns into dataEntries, and fillListView binds them through
 * StoreListAdaptor, which sorts them and groups them under status headers. Tapping a row opens the
 * context menu, whose actions build parameter bundles for UpdateCampaignCallback; a successful
 * update reloads the list. Search rebuilds the adapter over the campaigns whose names contain the
 * typed text.
 */
package com.evnerel.socialadstool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;
import com.markupartist.android.widget.PullToRefreshListView;
import com.evnerel.socialadstool.data.Campaign;
import com.evnerel.socialadstool.facebook.BidInfo;
import com.evnerel.socialadstool.facebook.BidInfoBuilder;
import com.evnerel.socialadstool.shared.SeparatedListAdapter;
import com.evnerel.socialadstool.shared.Session;
import com.evnerel.socialadstool.shared.Util;
import com.evnerel.socialadstool.tasks.CallbackClass;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CampaignsScreen extends BasicScreen {
    /**
     * Campaigns from the last load. StoreListAdaptor sorts the list it is given in place, so
     * binding this list reorders it.
     */
    private ArrayList<Campaign> dataEntries;
    /**
     * Value shared between the budget dialog and its Set handler, which overwrites it with the
     * entered amount in cents; the bid dialog only resets it to 0.
     */
    private double newValue;
    /**
     * Replaced by the "currency" extra in onCreate. It picks the number formatter for rows and
     * labels the budget input field.
     */
    private String currency = "EUR";
    private String accountId;
	protected String accountName;
	private String actId;
	private String campaignGroupName;
	private String timezone;
	private String campaignGroupId;
    private Bundle mSavedInstanceState;
    
    /**
     * Listener for the older dialog-based login. On success it clears any pending forceAuthorize
     * flag, extends the shared session and loads the campaigns.
     */
    Facebook.DialogListener authorizeCallback = new Facebook.DialogListener() {
        public void onFacebookError(FacebookError e) {
        	Toast.makeText(getApplicationContext(), getString(R.string.fbError) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
 
        public void onError(DialogError e) {
        	Toast.makeText(getApplicationContext(), getString(R.string.dialogError) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
 
        public void onComplete(Bundle values) {
        	if (mPrefs.getBoolean("forceAuthorize", false))
				mPrefs.edit().putBoolean("forceAuthorize", false).commit();
        	
        	Session.getInstance().extend();
    		asyncLoadData(new GetCampaignsCallback());	
        }
        
        public void onCancel() {
        	// handle cancellation
        	handleFBLoginCancelled();
        }
    };
    
    /**
     * Session listener passed to fbManager.authorize. Only the OPENED state loads data, so every
     * reload through checkIfAuthorized arrives here.
     */
    private com.facebook.Session.StatusCallback statusCallback = new com.facebook.Session.StatusCallback() {

		@Override
		public void call(com.facebook.Session session, SessionState state,
				Exception exception) {
			switch(state) {
				case OPENED:
					// The session is extended before the load so the request that follows runs
					// against the refreshed session.
					Session.getInstance().extend();
		    		asyncLoadData(new GetCampaignsCallback());	
					break;
				default:
					// ignore this error as it only means that it's been opened before
					if (exception != null && !exception.getMessage().equals("Session: an attempt was made to open a session that has a pending request.")) {
						Toast.makeText(getApplicationContext(), getString(R.string.dialogError) + "\n" + exception.getMessage(), Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
    	
    };
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			// Kept so checkIfAuthorized can pass the saved state to fbManager later.
			mSavedInstanceState = savedInstanceState;
			setAuthCallback(statusCallback);
			
			loadingMessage = getString(R.string.loadingAdSets);
			updatingMessage = getString(R.string.updatingAdSets);
			
			// get the information from the extras
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				accountId = extras.getString("account_id");
				actId = extras.getString("actId");
				currency = extras.getString("currency");
				timezone = extras.getString("timezone");
				accountName = extras.getString("account_name");
				campaignGroupId = extras.getString("campaign_group_id");
				campaignGroupName = extras.getString("campaign_group_name");
			}
			
			// Subtitle is the account name, the separator, then the upper-cased group name.
			String separator = getString(R.string.inline_items_separator);
			this.setHeaderTitle(
				getString(R.string.adSetsList),
				this.accountName + ' ' + separator + ' ' + this.campaignGroupName.toUpperCase()
			);
			
			final PullToRefreshListView listView = (PullToRefreshListView)findViewById(R.id.itemsList); 
			// Pull-to-refresh reloads directly without re-authorizing, unlike doRefresh.
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					asyncLoadData(new GetCampaignsCallback());
				}
			});
			// Registers the list for the context menu that onCreateContextMenu builds.
			registerForContextMenu(listView);
			
			cookieSyncMngr=CookieSyncManager.createInstance(getApplicationContext());
			cookieManager = CookieManager.getInstance();
			
			separatedListAdapter = new SeparatedListAdapter(getApplicationContext());
			// fbManager and mPrefs must exist before checkIfAuthorized runs, since authorization
			// and authorizeCallback use them.
			fbManager = ((SocialAdsToolApplication) this.getApplication()).getFbManager(this);
			
			mPrefs = getSharedPreferences(FILENAME, 0);
			checkIfAuthorized();
			
			listView.setTextFilterEnabled(true);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// default action on click is to open the context menu
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					// A long click opens the context menu, so a plain tap shows the campaign
					// actions.
					view.performLongClick();
				}
			});
			
			setupSearch();
    }
    
    @Override
    protected void checkIfAuthorized() {
    	fbManager.authorize(mSavedInstanceState, statusCallback);
    }
    
    /**
     * Rebinds the list after a load: it shows the manager's last error when nothing came back and
     * an error is recorded, and otherwise builds a fresh adapter.
     */
    private void fillListView() {
    	final PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.itemsList);
		list.removeAllViewsInLayout();
		// An empty result with no recorded error still gets an adapter, which shows an empty list.
		if ((dataEntries == null || dataEntries.size() == 0) && fbManager.lastError.length() > 0) showFbLastError(true);
		else {
			StoreListAdaptor adaptor;
			adaptor = new StoreListAdaptor(getApplicationContext(), dataEntries);
			list.setAdapter(adaptor);
		}
		// Ends the pull-to-refresh spinner with the count, which is 0 when dataEntries is null.
		list.onRefreshComplete("Currently: " + (dataEntries == null ? 0 : dataEntries.size()) + " campaign(s)");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards the login activity's result to the active Facebook session so its open flow can
		// finish and reach statusCallback.
		com.facebook.Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // return and do nothing unless it's for the main list
      if (view.getId() != R.id.itemsList) return;
      
      // Get an instance of the arraylist
      ArrayList<Campaign> items = getListViewItems();
      // Figure out which row was clicked
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	  // The list's adapter is wrapped in a HeaderViewListAdapter, so positions include the
	  // pull-to-refresh header row. Subtracting 1 gives the index into the campaigns currently
	  // shown.
	  int position = info.position - 1;
      menu.setHeaderTitle(items.get(position).name);
      
      String[] menuItems = getResources().getStringArray(R.array.campaign_menu);
      for (int i = 0; i<menuItems.length; i++) {
    	  // Each menu item's id and order equal its array index, and onContextItemSelected
    	  // switches on those ids (0 to 3).
    	  menu.add(Menu.NONE, i, i, menuItems[i]);
      }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	  // Looks up the same filtered rows as onCreateContextMenu, so the index maps to the campaign
	  // the menu was opened on.
	  int menuItemIndex = item.getItemId();
      
      // Get an instance of the arraylist
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      ArrayList<Campaign> items = getListViewItems();
      // Figure out which row was clicked
	  int position = info.position - 1;
	  
	  // get the item and get the id
	  Campaign campaign = items.get(position);
	  final String campaignId = campaign._id;
      
      switch(menuItemIndex) {
		case 0: // view ads
			// Passes the account, group and chosen campaign on to AdGroupsScreen, which opens the
			// ads of this campaign.
			Intent adsIntent = new Intent(getApplicationContext(), AdGroupsScreen.class);
			adsIntent.putExtra("account_id", accountId);
			adsIntent.putExtra("actId", actId);
			adsIntent.putExtra("account_name", accountName);
			adsIntent.putExtra("currency", currency);
			adsIntent.putExtra("campaign_id", campaign._id);
			adsIntent.putExtra("campaign_name", campaign.name);
			adsIntent.putExtra("campaign_group_name", campaignGroupName);
			adsIntent.putExtra("timezone", timezone);
			startActivity(adsIntent);
			break;
        case 1: // changeStatus
        	final CharSequence[] statusItems = new CharSequence[2];
        	statusItems[0] = "Active";
        	statusItems[1] = "Paused";
        	int checkedItem = -1;
        	// Ids above 1000 are shifted down by 1000 before matching. For example, 1001 becomes 1
        	// and preselects Active (index 0), and 1002 becomes 2 and preselects Paused. Id 3
        	// matches no index, so checkedItem stays -1 and nothing is preselected.
        	int checkStatus = campaign.campaignStatusId;
        	if (checkStatus>1000) checkStatus -= 1000;
        	for (int i = 0; i < statusItems.length; i++) {
        		if (i == checkStatus-1)  checkedItem = i;
        	}
    		
        	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {            
            	@Override
            	public void onClick(DialogInterface dialogInterface, int item) {
	    			Bundle parameters = new Bundle();
	    			
	    			parameters.putString("campaign_id", campaignId);
	    			// Statuses are sent 1-based, so choosing Paused (index 1) sends "2".
	    			parameters.putString("campaign_status", String.valueOf(item+1));
	    			asyncUpdateData(parameters, new UpdateCampaignCallback());
	    			dialogInterface.dismiss();
            	}
        	};
    		
        	showStatusUpdateDialog(getString(R.string.changeStatus), statusItems, checkedItem, onClickListener);
            return true;
        case 2: // update budget
        	// budgetRaw is shown in currency units; the dialog converts it to cents on save.
        	showUpdateBudgetDialog(this, R.layout.enter_new_numeric_value, campaign.budgetRaw, campaign.budgetType, campaignId, campaign.name);
            return true;
        case 3: // update max bid
        	showUpdateBidDialog(this, R.layout.bid_edit_container, campaignId, campaign.rawBidInfo, campaign.name);
            return true;
        default:
          return true;
      }
      return true;
    }
    
    /**
     * Show a dialog for editing a bid
     * 
     * @param context
     * @param dialogLayout
     * @param campaignId
     * @param bidInfo
     * @param itemName
     */
    private void showUpdateBidDialog(Context context, int dialogLayout, final String campaignId, final BidInfo bidInfo, String itemName) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final LinearLayout layout = (LinearLayout) inflater.inflate(dialogLayout, null);
		// One row with a label and an input is built for each key of this map. The Set handler
		// walks the same map again to read them back.
		final Map<String, Double> bidData = bidInfo.getBidData();
		
    	Resources r = getResources();
    	// Both the input width and its left margin are 160dp, so each input starts to the right of
    	// its label's area within the row.
    	int inputSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
    	int inputMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
    	int labelMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
        int headerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
    	
		// create a textview of instructions
        int numBidTypes = bidData.keySet().size();
		TextView instructionsView = new TextView(this);
		LinearLayout.LayoutParams instructionLayout = new LinearLayout.LayoutParams(headerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		instructionLayout.setMargins(0, 0, 0, labelMarginPx);
		instructionsView.setLayoutParams(instructionLayout);
		// The wording depends on whether the campaign has several bid types or a single one.
		if (numBidTypes > 1)
			instructionsView.setText("Pick a goal to optimise towards and insert your max bids.");
        else
            instructionsView.setText("Insert a maximum bid to optimise towards.");
		layout.addView(instructionsView);
	        
    	int counter = 0;
    	// EditText ids are given from 0 in key iteration order. The Set handler rebuilds the same
    	// sequence over the same unchanged map, which pairs each id with its key.
    	for (String key : bidData.keySet()) {
        	RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.bid_edit_row, null);

            // add a text view for the bid type
            final TextView bidTypeLabel = new TextView(this);
            RelativeLayout.LayoutParams typeLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            typeLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            bidTypeLabel.setLayoutParams(typeLayout);
            bidTypeLabel.setText(key + ' ' + String.valueOf(bidData.get(key)));
        				
        	// add a numeric field
        	final EditText numField = new EditText(this);
        	RelativeLayout.LayoutParams sizeLayout = new RelativeLayout.LayoutParams(inputSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        	sizeLayout.setMargins(inputMargin, 0, 0, 0);
        	numField.setLayoutParams(sizeLayout);
        	numField.setId(counter++);
        	numField.setText(String.valueOf(bidData.get(key)));
        	row.addView(bidTypeLabel);
            row.addView(numField);
            
            layout.addView(row);
    	}
    	
    	
    	TextView helpLink = new TextView(this);
    	LinearLayout.LayoutParams helpLayout = new LinearLayout.LayoutParams(headerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    	helpLayout.setMargins(0, labelMarginPx, 0, labelMarginPx);
		helpLink.setLayoutParams(helpLayout);
		helpLink.setText("Find out more about bids");
		helpLink.setTextColor(Color.parseColor("#0000FF"));
		layout.addView(helpLink);
		helpLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.adhelper.example/wp-content/uploads/oCPM-DR-Best-Practice.pdf"));
	        	startActivity(browserIntent);
			}
		});
    	
    	
    	
    	// Reset only; this dialog never reads newValue.
    	newValue = 0;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(layout);
    	builder.setTitle(updatingMessage + "\n" + getString(R.string.list_item_separator) + itemName);
    	builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {

	            BidInfoBuilder newBidInfoBuilder = new BidInfoBuilder();
    			int counter = 0;
	            // Rebuilds a bid info from the inputs in the same key order used when the ids were
	            // assigned.
	            for (String key : bidData.keySet()) {
	            	EditText numField = (EditText) layout.findViewById(counter++);
	            	if (numField != null) {
	            		try {
	            			// Any input that does not parse aborts the whole save with a toast and
	            			// leaves the dialog open; no partial update is sent.
	            			newBidInfoBuilder.addField(key, Double.valueOf(numField.getText().toString()));
	            		} catch (NumberFormatException e) {
	            			Toast.makeText(getApplicationContext(), getString(R.string.dialogError) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
	            			return;
	            		}
	            	}
	            }
	            
	            Gson gson = new Gson();
		    	Bundle parameters = new Bundle();
		    	parameters.putString("id", campaignId);
		    	// The bid update keys the campaign as "id" and sends the rebuilt bid data
		    	// serialized to JSON as "bid_info".
		    	parameters.putString("bid_info", gson.toJson(newBidInfoBuilder.build().getRawBidData()));
    			asyncUpdateData(parameters, new UpdateCampaignCallback());
    			
    			dialog.dismiss();
    		}
    	});

    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
    	});
    	AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Will return the listView items from the arraylist
     */
    private ArrayList<Campaign> getListViewItems() {
    	// get the listview then the adapter and finally the arraylist of items
    	ListView listView = (ListView)findViewById(R.id.itemsList); 
    	// The adapter on screen is the wrapper around the header view, so the StoreListAdaptor is
    	// unwrapped first.
    	StoreListAdaptor adaptor = (StoreListAdaptor)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
    	// The rows on screen, which the search key's filter may have narrowed.
		ArrayList<Campaign> items = new ArrayList<Campaign>();
		for (int i = 0; i < adaptor.getCount(); i++) {
			items.add(adaptor.getItem(i));
		}
    	return items;
    }
    
    /**
     * Show a dialog for editing a budget
     * 
     * @param context
     * @param dialogLayout
     * @param budget
     * @param budgetType
     * @param campaignId
     * @param itemName
     */
    private void showUpdateBudgetDialog(Context context, int dialogLayout, double budget, final String budgetType, final String campaignId, String itemName) {
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(dialogLayout, null);
		final EditText numericValue = (EditText) layout.findViewById(R.id.numericValue);
		numericValue.setText(String.valueOf(budget));
		TextView numericValueLabel = (TextView) layout.findViewById(R.id.enterNumericValueLabel);
		numericValueLabel.setText(currency);

		// Seeds newValue with the current budget in currency units; the Set handler replaces it
		// with cents.
		newValue = budget;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setView(layout);
    	builder.setTitle(itemName + "\n" + getString(R.string.updateBudget) + " (" + budgetType + ")");
    	builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// the budget is sent in cents
    			try {
    				// For example, entering 12.345 gives 1234.5 cents, which is rounded below to
    				// 1235.
    				newValue = Double.valueOf(numericValue.getText().toString()) * 100;
    			} catch (NumberFormatException e) {
    				Toast.makeText(getApplicationContext(), getString(R.string.dialogError) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
    				return;
    			}
    			Bundle parameters = new Bundle();
    			// Daily budgets are recognised by comparing with the localized "daily" string; any
    			// other type is sent as a lifetime budget.
    			String budgetKey = budgetType.equals(getString(R.string.daily)) ? "daily_budget" : "lifetime_budget";
    			parameters.putString("campaign_id", campaignId);
    			parameters.putString(budgetKey, String.valueOf((int)Math.round(newValue)));
    			asyncUpdateData(parameters, new UpdateCampaignCallback());
    			dialog.dismiss();
    		}
    	});

    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
    	});

    	AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Show a dialog to change the status
     * 
     * @param title
     * @param items
     * @param checkedItem
     * @param onClickListener
     */
    private void showStatusUpdateDialog(String title, CharSequence[] items, int checkedItem, DialogInterface.OnClickListener onClickListener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	// With a single-choice list, tapping an item fires the listener at once, so the status
    	// update is sent without a confirm button.
    	builder.setSingleChoiceItems(items, checkedItem, onClickListener);
    	AlertDialog updateStatusDialog = builder.create();
    	updateStatusDialog.show();
    }
    
    @Override
    public boolean onSearchRequested() {
        EditText searchText = (EditText) findViewById(R.id.searchField);
        ListView listView = (ListView)findViewById(R.id.itemsList); 
        StoreListAdaptor adaptor = (StoreListAdaptor)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
        // Lower-cases the text and filters through the ArrayAdapter's own filter, which narrows
        // the rows that getListViewItems reads back.
        adaptor.getFilter().filter(searchText.getText().toString().toLowerCase());
        return true;
    }
    
    /**
     * Adapter for campaign rows. It sorts its list, records the first position of each status, and
     * draws a header above that row.
     */
    class StoreListAdaptor extends ArrayAdapter<Campaign> implements SectionIndexer, Filterable {
    	/**
    	 * Maps each status text to the position of its first campaign in the sorted list.
    	 */
    	HashMap<String, Integer> alphaIndexer;
		String currentDate = "";
    	ArrayList<Campaign> items;
		
		String[] sections;
    	
		public StoreListAdaptor(Context context, ArrayList<Campaign> items) {
			super(context, R.layout.accountslistrow, items);
			this.items = items;
			this.context = context;
			
			alphaIndexer = new HashMap<String, Integer>();
			// The list passed in is sorted in place, so when it is dataEntries the activity's list
			// is reordered as well.
			int size = items.size();

			// sort the list
			Collections.sort(this.items);
				
			StringBuilder sectionsTmp = new StringBuilder();
			
			// Walks the sorted list and records a status only the first time it appears. For
			// example, statuses A, A, B give A at 0 and B at 2, with sections "A###B".
			for (int x = 0; x < size; x++) {
				Campaign s = this.items.get(x);
				String ch = s.status;
				if (!alphaIndexer.containsKey(ch)) {
					if (sectionsTmp.length() > 0) sectionsTmp.append("###");
					sectionsTmp.append(ch);
					alphaIndexer.put(ch, x);
					
					// apply the separated list adapter to show the sections
					separatedListAdapter.addSection(ch, this);
				}
			}
			
			// Joining with "###" and splitting again gives the section titles in order of first
			// appearance.
			sections = sectionsTmp.toString().split("###");
		}
		
		boolean iniated = false;
		int lastPos = -1;
		Context context;
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// reuse views
			View rowView = convertView;
			// Reuses a recycled row when one is offered. The row is reset below, because it may
			// still show another campaign's values.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.campaignslistrow, null, true);
			}
			
			String rowColor;
			
			// Odd positions get the darker shade so that adjacent rows alternate.
			if (position%2 > 0)
				rowColor = "#111111"; 
			else
				rowColor = "#222222"; 
			
			// set the row color using alternate colors
			LinearLayout listItemRow = (LinearLayout) rowView.findViewById(R.id.listItemRow);
			listItemRow.setBackgroundColor(Color.parseColor(rowColor));
			
			LinearLayout sectionHeader = (LinearLayout) rowView.findViewById(R.id.sectionHeader);
			// Clears any header left on a recycled row; a header is added back only on a section's
			// first row.
			sectionHeader.removeAllViews();
					
			// set the campaign name
			Campaign item = getItem(position);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			
			// A missing spent value is stored back as "0" so that the parsing below does not fail.
			if (item.spent == null)
				item.spent = "0";
			
			// get the correct formatter for the currency
			NumberFormat formatter = Util.getFormatter(currency);
			
			textView.setText(item.name);
			
			// set budget details
			TextView budgetField = (TextView) rowView.findViewById(R.id.budget);
			String budgetString = getString(R.string.budget) + " (" + item.budgetType + "): ";
			
			// budgetRaw is formatted as is, in currency units.
			budgetString += getString(R.string.list_item_separator) + formatter.format((item.budgetRaw));
			budgetField.setText(budgetString);
			
			// set spent details
			TextView spentField = (TextView) rowView.findViewById(R.id.spent);
			String labelOfSpent = item.budgetType.equals(getString(R.string.daily)) ? getString(R.string.spentToday) : getString(R.string.spent);
			// Spent is held in cents and divided by 100 for display, so "2500" shows as 25.00.
			spentField.setText(labelOfSpent + ": " + getString(R.string.list_item_separator) + formatter.format(Float.parseFloat(item.spent)/100f));
			
			// set period details
			TextView periodField = (TextView) rowView.findViewById(R.id.period); 
			periodField.setText(item.periodDescription);
			
			// set the change status
			ImageView statusImage = (ImageView) rowView.findViewById(R.id.status);
			int drawableId = R.drawable.question;
			// Ids 1 to 3 and 1001 to 1002 have their own icons; any other id keeps the question
			// icon.
			switch (item.campaignStatusId) {
				case 1:
					drawableId = R.drawable.status_active;
					break;
				case 2:
					drawableId = R.drawable.status_paused;
					break;
				case 3:
					drawableId = R.drawable.status_rejected;
					break;
				case 1001:
					drawableId = R.drawable.status_scheduled;
					break;
				case 1002:
					drawableId = R.drawable.status_completed;
					break;
			}
			statusImage.setImageDrawable(getResources().getDrawable(drawableId));
			
			ImageView smallProgressDrawable = (ImageView) rowView.findViewById(R.id.smallProgress);
			ClipDrawable clipDrawable = (ClipDrawable) smallProgressDrawable.getDrawable();
			// Fraction of the budget spent, scaled to the ClipDrawable level range of 0 to 10000.
			// For example, spent "2500" against a budget of 100 gives 25/100 × 10000 = 2500, a
			// quarter filled.
			Double progress = (Double.parseDouble(item.spent) / 100f / item.budgetRaw) * 10000;
			int progressInt = progress.intValue();
			// Overspending is capped at a full bar. With a budget of 0, a positive spend gives
			// Infinity, which intValue turns into Integer.MAX_VALUE and the cap turns into 10000.
			if (progressInt > 10000) progressInt = 10000;
			clipDrawable.setLevel(progressInt);	
			
			// add the section dividers into the listview
			if (alphaIndexer.containsValue(position)) {
				TextView headerText = new TextView(context);
				headerText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				headerText.setTypeface(Typeface.SANS_SERIF);
				headerText.setPadding(10, 10, 10, 10);
				headerText.setTextColor(Color.parseColor("#000000"));
				headerText.setTypeface(Typeface.SERIF);
				String headerValue = item.status;
				headerText.setText(Html.fromHtml("<b>" + headerValue + "</b>"));
				sectionHeader.addView(headerText);
			}
	
			return rowView;
		}
		
		@Override
		public int getPositionForSection(int section) {
			int num = 0;
			try {
				// An index beyond the sections array falls back to position 0.
				num = alphaIndexer.get(sections[section]);
			} catch (ArrayIndexOutOfBoundsException ex) {
				num = 0;
			}
			return num;
		}

		@Override
		public int getSectionForPosition(int arg0) {
			// Always reports section 0, whatever the position.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}
    }
    
    @Override
    public void doSearch() {
        // Does nothing until a first load has filled dataEntries.
        if (dataEntries != null) {
            EditText searchText = (EditText) findViewById(R.id.searchField);
            String searchString = searchText.getText().toString().toLowerCase();
            ArrayList<Campaign> filtered = new ArrayList<Campaign>();
            
            for (int i = 0; i < dataEntries.size(); i++) {
                Campaign tmpCampaign = dataEntries.get(i);
                // Case-insensitive substring match on the campaign name, against all loaded
                // campaigns rather than only the ones shown.
                if (tmpCampaign.name.toLowerCase().contains(searchString)) {
                    filtered.add(tmpCampaign);
                }
            }

        	ListView listView = (ListView)findViewById(R.id.itemsList);
	        // The new adapter sorts the filtered copy in place, which leaves dataEntries in its
	        // existing order.
	        listView.setAdapter(new StoreListAdaptor(getApplicationContext(), filtered));
        }
    }
    
    @Override
    public void doRefresh(View v) {
    	// Re-authorizes instead of loading directly; the load follows through statusCallback once
    	// the session reports OPENED.
    	v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    	checkIfAuthorized();
    }
    
	@Override
	public Context getCurrentContext() {
		return this;
	}
    
    // loads the campaigns of the current campaign group
	class GetCampaignsCallback extends CallbackClass {
		@Override
		public Object doTheThing(Bundle params) {
			// The params handed in are ignored; the request is built from the account, timezone
			// and group that onCreate read.
			Bundle campaignParams = new Bundle();
			campaignParams.putString("accountId", accountId);
			campaignParams.putString("actId", actId);
			campaignParams.putString("timezone", timezone);
			campaignParams.putString("campaign_group_id", campaignGroupId);
			// The fetched list is kept in dataEntries, which fillListView and doSearch read after
			// handleResult.
			dataEntries = fbManager.getCampaigns(campaignParams);
			return dataEntries;
		}
		
		@Override
		public void handleResult(Object result) {
			fillListView();
		}
	}
	
	class UpdateCampaignCallback extends CallbackClass {
		@Override
		public Object doTheThing(Bundle params) {
			// Sends the prepared bundle as is; the result is a Boolean success flag.
			return fbManager.updateCampaign(params);
		}

		@Override
		public void handleResult(Object result) {

			// A failed update shows the manager's last error; a successful one reloads the
			// campaigns so the change is shown.
			Boolean updateResult = (Boolean) result;
			if (!updateResult) showFbLastError(false);
			else asyncLoadData(new GetCampaignsCallback());
		}
	}

	
}
