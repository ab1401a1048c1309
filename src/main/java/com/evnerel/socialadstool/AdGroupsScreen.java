/*
 * Shows the ad groups of one campaign in a pull-to-refresh list and lets the user change each
 * group's status or bid. Account, campaign and display names arrive as intent extras in onCreate,
 * and authorization then goes through the shared Facebook manager. An opened session or a
 * completed login starts GetAdGroupsCallback, whose result is stored in dataEntries and drawn by
 * fillListView through StoreListAdaptor. Tapping a row opens its context menu, and each choice
 * there sends an update through UpdateAdGroupCallback, which reloads the list when it succeeds.
 * The adapter sorts the rows and groups them under status headers, and search either rebuilds or
 * filters that adapter.
 */
package com.evnerel.socialadstool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.evnerel.socialadstool.data.AdGroup;
import com.evnerel.socialadstool.facebook.AdGroupStatus;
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
import java.util.Set;

public class AdGroupsScreen extends BasicScreen{
	/**
	 * Last list fetched by GetAdGroupsCallback; fillListView and doSearch read it, and the adapter
	 * sorts this same list in place.
	 */
	private ArrayList<AdGroup> dataEntries;
	
	/**
	 * Identifiers sent with every fetch; all are read from the intent extras and stay null when
	 * the intent has none.
	 */
	private String accountId;
	private String actId;
	private String campaignId;
	private String accountName;
	private String campaignName;
	private String timezone;
	/**
	 * Currency code passed to Util.getFormatter and to the bid formatter when rows are drawn.
	 */
	private String currency;
	/**
	 * Kept so that checkIfAuthorized, which also runs on refresh, can hand the creation bundle to
	 * authorize.
	 */
	private Bundle mSavedInstanceState;
	private String campaignGroupName;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mSavedInstanceState = savedInstanceState;
		

		
		setAuthCallback(statusCallback);
		
		loadingMessage = getString(R.string.loadingAds);
		updatingMessage = getString(R.string.updatingAd);
		
		
		Bundle extras = getIntent().getExtras(); 
		if(extras != null) {
			accountId = extras.getString("account_id");
			actId = extras.getString("actId");	
			currency = extras.getString("currency");	
			campaignId = extras.getString("campaign_id");
			timezone = extras.getString("timezone");
			accountName = extras.getString("account_name");
			campaignName = extras.getString("campaign_name");
			campaignGroupName = extras.getString("campaign_group_name");
        }	
		
		
		String separator = getString(R.string.inline_items_separator);
		// Subtitle joins the account, campaign group and campaign names with the separator
		// resource, so names A, G and C read as A, separator, G, separator, C.
		setHeaderTitle(getString(R.string.adsList), accountName + " " + separator + " "
	    		+ campaignGroupName
	    		+ " " + separator + " " + campaignName);
		
		
		PullToRefreshListView listView = (PullToRefreshListView)findViewById(R.id.itemsList);

		// Registering the list lets a long press on a row, and the tap below that is forwarded to
		// it, open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){

			@Override
			public void onRefresh() {
				// Pulling the list down starts a fresh fetch with a new callback each time.
				asyncLoadData( new GetAdGroupsCallback());
			}
			
		});
		
		separatedListAdapter = new SeparatedListAdapter(getApplicationContext());
		
		
		fbManager = ((SocialAdsToolApplication)getApplication()).getFbManager(this);
		cookieSyncMngr=CookieSyncManager.createInstance(getApplicationContext());
		cookieManager =CookieManager.getInstance();
		
		mPrefs = getSharedPreferences(FILENAME, MODE_PRIVATE);
		// Called only after fbManager is assigned, because it calls authorize on it.
		checkIfAuthorized();  
		
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A plain tap is turned into a long click, so the same context menu opens either
				// way.
				view.performLongClick();
			}
        	
        });

		super.setupSearch();
		
}
	
	@Override
	protected void checkIfAuthorized() {
		fbManager.authorize(mSavedInstanceState, statusCallback);
	}




	

	
        /**
         * Fill the list view with the loaded ad groups
         */
        public void fillListView() {

        	 PullToRefreshListView itemsList = (PullToRefreshListView)findViewById(R.id.itemsList);
        	 itemsList.removeAllViewsInLayout();
 			
        	// The error is shown only when nothing was loaded and the manager holds an error
        	// message; any loaded data is rendered instead.
        	if ((dataEntries == null || dataEntries.size() == 0) && fbManager.lastError.length() > 0) {
				showFbLastError(true);
				
			} else {
				
	    		StoreListAdaptor adapter = new StoreListAdaptor(getApplicationContext(), dataEntries);
	    		itemsList.setAdapter(adapter);
	    		
	    	}	
        	// The label counts the loaded entries: 3 entries give "Currently: 3 ad(s)" and a null
        	// list gives 0.
        	itemsList.onRefreshComplete("Currently: " + (dataEntries == null ? 0 : dataEntries.size()) + " ad(s)");

		
    }
        
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (v.getId() == R.id.itemsList) {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		
    		ArrayList<AdGroup> items = getListViewItems();
    		// Positions count the pull-to-refresh header row, so position 1 is the first ad group;
    		// items comes from the adapter, so the index matches the sorted, possibly filtered
    		// rows on screen.
    		AdGroup adgroup = items.get(info.position -1 );
    		menu.setHeaderTitle(adgroup.name);
    		String[] menuItems = getResources().getStringArray(R.array.adgroups_menu);
    		for (int i = 0; i<menuItems.length; i++) {
    			// Bid editing is left out for MULTI_PREMIUM bids; each item's id is its array
    			// index, so the remaining items keep their ids and onContextItemSelected still
    			// maps 0 to status and 1 to bid.
    			if ((adgroup.bidType.equals("MULTI_PREMIUM") && menuItems[i].equals("Change ad bid"))) {
    				continue;
    			}
    			menu.add(Menu.NONE, i, i, menuItems[i]);
    		}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	  int menuItemIndex = item.getItemId();
    	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	  ArrayList<AdGroup> items = getListViewItems();
    	  // Same header offset as in onCreateContextMenu.
    	  AdGroup adgroup = items.get(info.position - 1 );
    	  final String adgroupId = adgroup._id;
    	  
    	  
    	  
    	  // Item ids are indexes into R.array.adgroups_menu: 0 opens the status change and 1 the
    	  // bid editor, while any other id does nothing but is still reported as handled.
    	  if( menuItemIndex == 0) {
    		  
    		  
    		  //handle status change menu
    		  if(getString(R.string.disapproved).equals(adgroup.status)) {
    			  
					// The status of a group that matches the localized disapproved string cannot
					// be changed, so only a notice is shown.
					AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentContext());
					builder.setTitle(R.string.notice);
					builder.setMessage(R.string.no_status_change);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog noticeMessage = builder.create();
					
					noticeMessage.show();
    			  
    		  } else {
    			      CharSequence[] statusItems = { "Active","Ad paused" };
    				  String adGroupStatus = adgroup.status;
    				  // Preselects the option whose label equals the current status; any other
    				  // status leaves -1, so nothing is checked.
    				  int selectedItem = -1;
    	    		  for(int i =0; i<statusItems.length; i++ ) {
    	    			  	if (statusItems[i].equals(adGroupStatus)) {
    	    			  		selectedItem = i;
    	    			  	}
    	    		  }
    	    		  DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
    	                    public void onClick(DialogInterface dialogInterface, int item) {
    	                    	Bundle parameters = new Bundle();
    	                    	parameters.putString("id", adgroupId);
    	                		// Choice 0 sends ACTIVE and choice 1 sends ADGROUP_PAUSED,
    	                		// matching the order of statusItems.
    	                		parameters.putString("adgroup_status", item == 0 ? AdGroupStatus.ACTIVE.name() : AdGroupStatus.ADGROUP_PAUSED.name());
    	    					asyncUpdateData(parameters, new UpdateAdGroupCallback());
    	    					dialogInterface.dismiss();
    	                    }
    	    		  };
    	    		  showStatusUpdateDialog(updatingMessage + getString(R.string.list_item_separator) + adgroup.name, statusItems, selectedItem, onClickListener);
    		  }
			  
			 
			 
    	  } else if (menuItemIndex == 1){
    		  
    		  showUpdateBidDialog(this, R.layout.bid_edit_container, campaignId, adgroupId, adgroup.rawBidInfo, adgroup.name);
    		 
    		  
    	  }
    	  return true;
    }
    
    private ArrayList<AdGroup> getListViewItems(){
    	ListView listView = (ListView) findViewById(R.id.itemsList);    
		// The cast through HeaderViewListAdapter holds because a ListView with header views wraps
		// whatever adapter is set on it, including the one set in doSearch.
		StoreListAdaptor adaptor = (StoreListAdaptor) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    	// The rows on screen, which the search key's filter may have narrowed.
    	ArrayList<AdGroup> items = new ArrayList<AdGroup>();
    	for (int i = 0; i < adaptor.getCount(); i++) {
    		items.add(adaptor.getItem(i));
    	}
    	return items;
    }
    
    private void showStatusUpdateDialog(String title, CharSequence[] items, int selectedItem, DialogInterface.OnClickListener onClickListener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentContext());
    	builder.setTitle(title);
		// Picking an option fires onClickListener at once; the dialog has no confirm button.
		builder.setSingleChoiceItems(items, selectedItem, onClickListener);
		AlertDialog alert = builder.create();
		alert.show();
    }

    private void showUpdateBidDialog(Context context, int dialogLayoutId, String campaignId, final String adGroupId, BidInfo bidInfo, final String adGroupName) {
    	final LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	final LinearLayout layout = (LinearLayout) inflater.inflate( dialogLayoutId,null );
    	// The row-building loop and the Set button both walk this map's keys, relying on the
    	// unchanged map yielding the same order each time, so input id n belongs to key n.
    	final Map<String, Double> bidData = bidInfo.getBidData();
    	
		Resources r = getResources();
		// Sizes are converted from dp to pixels for the current density; at density 2.0 the 160 dp
		// input width becomes 320 px and the 15 dp margin becomes 30 px.
		int inputWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());		
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
		int dpMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());
		int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
		
		Set<String> keys = bidData.keySet();
		int valuePosition = 0;
		
		TextView description = new TextView(this);
		LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(dpWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		descriptionParams.setMargins(0, 0, 0, dpMargin);
		description.setLayoutParams(descriptionParams);
		// Several keys mean several optimisation goals, so the wording asks the user to pick one;
		// a single key asks for a single bid.
		if (keys.size() > 1) {
			description.setText("Pick a goal to optimise towards and insert your max bids.");
		} else {
			description.setText("Insert a maximum bid to optimise towards.");
		}
		layout.addView(description);
		
		for (String key : keys) {
			
			RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.bid_edit_row, null);
			
			TextView currentTypeLabel = new TextView(this);
			RelativeLayout.LayoutParams paramsForLabel= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			paramsForLabel.addRule(RelativeLayout.CENTER_VERTICAL);
			currentTypeLabel.setLayoutParams(paramsForLabel);
			// The label shows the key and its current value, so key X holding 1.5 reads "X 1.5".
			currentTypeLabel.setText(key + " " + String.valueOf(bidData.get(key)));
			
			EditText numericValue = new EditText(this);
			RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(inputWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			params.setMargins(margin, 0, 0, 0);
			numericValue.setLayoutParams(params);
			// Ids start at 0 and rise by one per key; the Set button finds the inputs again by
			// these same ids.
			numericValue.setId(valuePosition++);		
			// Each input starts with the current bid, so pressing Set without edits resends the
			// existing values.
			numericValue.setText(String.valueOf(bidData.get(key)));
			
			
			row.addView(currentTypeLabel);
			row.addView(numericValue);
			
			layout.addView(row);
			
		}
		
		TextView link = new TextView(this);
		LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(dpWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		linkParams.setMargins(0, dpMargin, 0, dpMargin);
		link.setLayoutParams(linkParams);
		link.setText("Find out more about bids");
		link.setTextColor(Color.parseColor("#0000FF"));
		layout.addView(link);
		link.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the bid guide in whichever app handles the web address.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/wp-content/uploads/oCPM-DR-Best-Practice.pdf"));
				AdGroupsScreen.this.startActivity(browserIntent);
			}
			
		});
		
		
    	newValue = 0;
    	
    	AlertDialog.Builder builder =  new AlertDialog.Builder( this );
    	builder.setView( layout );
    	builder.setTitle(updatingMessage + "\n" + getString(R.string.list_item_separator) + adGroupName);
    	builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	// The values are collected into a new builder, serialised with Gson and sent as
            	// bid_info; UpdateAdGroupCallback then reloads the list.
            	BidInfoBuilder bidInfoBuilder = new BidInfoBuilder();
            	// Restarts the counter so the lookups mirror the ids assigned while the rows were
            	// built.
            	int valuePosition = 0;
            	for(String key : bidData.keySet()) {
            		EditText numericValue = (EditText)layout.findViewById(valuePosition++);
            		if(numericValue != null ) {
            			// The input text must parse as a double; empty or non-numeric text is
            			// rejected with a toast, and nothing is sent.
            			try {
            				bidInfoBuilder.addField(key, Double.valueOf(numericValue.getText().toString()));
            			} catch (NumberFormatException e) {
            				Toast.makeText(getApplicationContext(),getString(R.string.dialogError) + "\n" + e.getMessage(),Toast.LENGTH_SHORT).show();
            				return;
            			}
            		}
            	}
            	
            	Gson gson = new Gson();
        		Bundle parameters = new Bundle();
        		parameters.putString("id", adGroupId);
        		// Gson turns the built info's raw bid data into the JSON string sent to the
        		// update.
        		parameters.putString("bid_info", gson.toJson(bidInfoBuilder.build().getRawBidData()));
        		asyncUpdateData(parameters, new UpdateAdGroupCallback());
        		dialog.dismiss();
            }
         });

         // Set the action buttons
    	 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	        	 dialog.dismiss();
	            }
	     });
        builder.create().show();
    }
    
    private double newValue;
    
    
	 /**
     *  Async thread inner class
     */
	 class UpdateAdGroupCallback extends CallbackClass{

		@Override
		public Object doTheThing(Bundle params) {
			// Returns the Boolean outcome of updateAdGroup for handleResult to read.
			return fbManager.updateAdGroup(params);
		}

		@Override
		public void handleResult(Object result) {
			Boolean updateResult = (Boolean) result;
			// False shows the manager's last error; true refetches so the edited row shows its new
			// status or bid.
			if (updateResult == false) {
				showFbLastError(true);
			} else {
				asyncLoadData( new GetAdGroupsCallback());
			}
		}
	 }
	
	/**
     * Async thread inner class
     */
	 class GetAdGroupsCallback extends CallbackClass{

		@Override
		public Object doTheThing(Bundle params) {

			//fill parameters for async call
			Bundle adParams = new Bundle();
			// The fetch parameters come from the intent values, and the result is stored in
			// dataEntries as well as returned.
			adParams.putString("accountId", accountId);
			adParams.putString("actId", actId);
			adParams.putString("campaignId", campaignId);
			adParams.putString("timezone", timezone);	
			
			dataEntries = fbManager.getAdGroups(adParams);
			return dataEntries;
			
		}

		@Override
		public void handleResult(Object result) {
			
			// Ignores result and renders from dataEntries, which doTheThing has already set.
			fillListView();
		}
	 }
	 
	/**
	 * Login dialog listener: errors show a toast, cancelling goes to handleFBLoginCancelled, and
	 * success loads the list.
	 */
	Facebook.DialogListener authorizeCallback = new Facebook.DialogListener() {
            public void onFacebookError(FacebookError e) {
            	Toast.makeText(getApplicationContext(),getString(R.string.fbError) + "\n" + e.getMessage(),Toast.LENGTH_SHORT).show();

            }
            public void onError(DialogError e) {
            	Toast.makeText(getApplicationContext(),getString(R.string.dialogError) + "\n" + e.getMessage(),Toast.LENGTH_SHORT).show(); 
            }
            public void onComplete(Bundle values) {
               
        		// A completed login clears any pending forceAuthorize flag in the preferences.
        		if (mPrefs.getBoolean("forceAuthorize", false)) {
     				mPrefs.edit().putBoolean("forceAuthorize", false).commit();
     			}
        		// The shared session is extended before the ad groups are loaded.
        		Session.getInstance().extend();
        		asyncLoadData( new GetAdGroupsCallback());
            	
            }
			@Override
			public void onCancel() {
				handleFBLoginCancelled();
				
				
			}
    };
    
    private com.facebook.Session.StatusCallback statusCallback = new com.facebook.Session.StatusCallback() {
		@Override
		public void call(final com.facebook.Session session,
				SessionState state, Exception exception) {
			// Only OPENED starts a load; every other state at most reports an exception.
			switch (state) {
		        case OPENED:
		        	Session.getInstance().extend();
		        	asyncLoadData( new GetAdGroupsCallback());
		            break;
		        default:
		        	// The pending-request message is skipped, so a repeated open attempt while one
		        	// is still in flight raises no toast; a null exception reports nothing.
		        	if (exception != null && !exception.getMessage().equals("Session: an attempt was made to open a session that has a pending request.")) {
		        		Toast.makeText(getApplicationContext(),getString(R.string.dialogError) + "\n" + exception.getMessage(), Toast.LENGTH_SHORT).show();
		        	}
		            break;
		    }
		}
	};
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Forwards login activity results to the active Facebook session so its login flow can
            // finish.
            com.facebook.Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onSearchRequested() {
    	EditText searchText = (EditText) findViewById(R.id.searchField);
    	ListView listView = (ListView) findViewById(R.id.itemsList);
    	StoreListAdaptor adapter = (StoreListAdaptor) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
    	// Filters the current adapter in place with the lowercased search text, using the
    	// adapter's built-in filter.
    	adapter.getFilter().filter(searchText.getText().toString().toLowerCase());
    	return true;
    }

    @Override
    public void doSearch() {
    	// Does nothing before the first load has set dataEntries.
    	if (dataEntries != null) {
    		EditText searchText = (EditText) findViewById(R.id.searchField);
    		String searchString = searchText.getText().toString().toLowerCase();
    		ArrayList<AdGroup> filtered = new ArrayList<AdGroup>();
    		for (int i = 0; i < dataEntries.size(); i++) {
    			AdGroup tmpAdGroup = dataEntries.get(i);
    			// Case-insensitive substring match on the name: "sum" keeps "Summer Sale", and an
    			// empty search keeps every entry.
    			if (tmpAdGroup.name.toLowerCase().contains(searchString)) {
    				filtered.add(tmpAdGroup);
    			}
    		}
    		ListView listView = (ListView) findViewById(R.id.itemsList);
    		// A new adapter over the filtered copy leaves dataEntries whole for the next search;
    		// that adapter also sorts the copy and registers its status sections again.
    		listView.setAdapter(new StoreListAdaptor(getApplicationContext(), filtered));
    	}
    }

    @Override
    public void doRefresh(View v) {
    	// Gives a tap vibration, then reruns authorization, the same step used at startup.
    	v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    	checkIfAuthorized();
    }

	@Override
	public Context getCurrentContext() {
		// Dialogs in this screen are built on the activity itself.
		return this;
	}
	
    /**
     * Draws one row per ad group, sorted and grouped by status: the constructor records where each
     * status first appears, getView puts a header above those rows, and the SectionIndexer methods
     * expose the status names.
     */
    class StoreListAdaptor extends ArrayAdapter<AdGroup> implements SectionIndexer {
       
       String currentDate = "";
       boolean iniated = false;
       int lastPos = -1;
       ArrayList<AdGroup> items;
       Context context;
       /**
        * Maps each status to the position of its first row after sorting.
        */
       HashMap<String,Integer> alphaIndexer;
       /**
        * Status names in order of first appearance; index i is section i.
        */
       String[] sections;
     
        public StoreListAdaptor(Context context, ArrayList<AdGroup> items) {
            super(context, R.layout.adgroupslistrow, items);
            this.items = items;
            this.context = context;
              
            alphaIndexer = new HashMap<String, Integer>();
            int size = items.size();
            // Sorts the caller's list in place, so when fillListView passes dataEntries the field
            // itself is reordered; headers group cleanly only if the AdGroup ordering puts equal
            // statuses together.
            Collections.sort(this.items);
            StringBuilder sectionsTmp = new StringBuilder();
            for (int x = 0; x < size; x++) {
                AdGroup s = items.get(x);
                String ch = s.status;
                // HashMap will prevent duplicates
                if(!alphaIndexer.containsKey(ch)) {
                    
                    if(sectionsTmp.length() > 0) {
                    	sectionsTmp.append("###");
                    }
                	sectionsTmp.append(ch);
                    
                    // Example: sorted statuses Active, Active, Ad paused give Active→0 and Ad
                    // paused→2, and the sections text "Active###Ad paused".
                    alphaIndexer.put(ch, x);
                    
                    // Each new status is also added as a section of the shared
                    // separatedListAdapter, once for every adapter built.
                    separatedListAdapter.addSection(ch, this);
                }               
            }                     
        
            // With no items the text is empty, and split yields a single empty name.
            sections = sectionsTmp.toString().split("###");
            
            
            
        }
     
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            View rowView;
     
            if (convertView == null) {
            	LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.adgroupslistrow, null, true);
     
                
            } else {
                rowView = convertView;
            }
            
            LinearLayout sectionHeader = (LinearLayout)rowView.findViewById(R.id.sectionHeader);
            // A recycled row may still hold a header from an earlier position, so the header
            // container is cleared before deciding again.
            sectionHeader.removeAllViews();
           
           
            
            AdGroup item = getItem(position);
            
            NumberFormat formatter = Util.getFormatter(currency);
            
            
            
            
            
            
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            textView.setText(item.name);
            TextView budgetView = (TextView) rowView.findViewById(R.id.budget);
            // The bid text comes from rawBidInfo formatted in the screen's currency, shown as an
            // HTML label followed by a bold value.
            budgetView.setText(Html.fromHtml("<font color=\"#f2eef3\">" + getString(R.string.bid) + ":</font> <b>" + item.rawBidInfo.format(currency) + "</b>"));
            TextView spentView = (TextView) rowView.findViewById(R.id.spent);
            
            String spent = getString(R.string.unknown);
            
            // When no spend figure exists, the unknown string is shown instead of formatting null.
            if (item.spent != null) {
            	spent = formatter.format(item.spent);
            }
            spentView.setText(Html.fromHtml("<font color=\"#f2eef3\">" + getString(R.string.spentToday) + ":</font> <b>" + spent + "</b>")
			);       
            
            //set image
            ImageView status = (ImageView) rowView.findViewById(R.id.status);
            // Statuses not listed keep the question icon; both paused states share one icon.
            int iconId = R.drawable.question;
            
            switch(item.statusId) {
           	 	case ACTIVE:
           	 		iconId = R.drawable.status_active;
           	 		break;
	       	 	
	       	 	case DELETED:
	       	 		iconId = R.drawable.deleted;
	       	 		break;
	       	 	case PENDING_REVIEW:
	       	 		iconId = R.drawable.status_pending;
	       	 		break;
	       	 	case DISAPPROVED:
	       	 		iconId = R.drawable.status_rejected;
	       	 		break;
	       	 	case CAMPAIGN_PAUSED:
	       	 		iconId = R.drawable.status_paused;
	       	 		break;
           	 	case ADGROUP_PAUSED:
            	 	iconId = R.drawable.status_paused;
            	 	break;
           	 	default:
           	 		break;
            }
            status.setImageDrawable(getResources().getDrawable(iconId));
            
           
                
            
            // Only the first row of each status group gets a header, because alphaIndexer holds
            // exactly those positions.
            if (alphaIndexer.containsValue(position)) {   
        		TextView rowHeader = new TextView(this.context);
				rowHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rowHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); // set header text size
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
     
        
        public int getPositionForSection(int section) {
        	
            int result = 0;
            
            //just a safe way - in case indexing is screwed up something will show even it is something wrong
            try{ 
            	// Looks up the first row of the named section; an index outside sections is caught
            	// and 0, the top of the list, is returned.
            	result = alphaIndexer.get(sections[section]);
            }catch(ArrayIndexOutOfBoundsException e) {
            	
            }
            return result;
        }
     
        //placeholder
        public int getSectionForPosition(int position) {
            return 1;
        }
        
        public Object[] getSections() {
            // Returns the array built in the constructor.
            return sections;         
        }
    }

	

}
