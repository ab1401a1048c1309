package com.evnerel.socialadstool;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.facebook.Session;
import com.facebook.SessionState;
import com.markupartist.android.widget.PullToRefreshListView;
import com.evnerel.socialadstool.data.Account;
import com.evnerel.socialadstool.facebook.FacebookManager;
import com.evnerel.socialadstool.shared.SeparatedListAdapter;
import com.evnerel.socialadstool.tasks.CallbackClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class AccountsScreen extends BasicScreen {
	
	protected ArrayList<Account> dataEntries;
	private Bundle mSavedInstanceState;

	//prevents accidental hits to the back button to exit the application
	private long backPressedLastTime = 0L;
	private int backPressIntervalToExit = 3;
	
	private Session.StatusCallback mStatusCallback = 
			new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if(state != null) {				
				switch(state) {
				case OPENED:
					// The shared session is extended before the accounts are reloaded, on every
					// transition to OPENED.
					com.evnerel.socialadstool.shared.Session.getInstance().extend();
					asyncLoadData(new GetAccountsCallback());
					break;
				default:
					// Errors about a pending request are not shown, and any other exception is
					// shown in a toast. Without an exception nothing is shown.
					if(exception != null && !exception.getMessage().equals("Session: an attempt was made to open a session that has a pending request.")) {
						Toast.makeText(getApplicationContext(), getString(R.string.dialogError)+"\n"+exception.getMessage(),Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With the EXIT extra the activity finishes without setting up a layout, a manager or a
        // list.
        if(getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        } else {
        	setContentView(R.layout.main);
        	
        	mSavedInstanceState = savedInstanceState;
        	setAuthCallback(mStatusCallback);
	        //create the application instance and initialize the FB manager
        	SocialAdsToolApplication application = ((SocialAdsToolApplication)this.getApplication());
        	// A new FacebookManager replaces any previous one on each creation, and the field then
        	// reads it back through the application.
        	application.setFbManager(new FacebookManager(this));
        	fbManager = application.getFbManager(this);
	        
	        mPrefs = getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
	        loadingMessage = getString(R.string.loadingAccounts);
	        updatingMessage = getString(R.string.updatingAccount);
	        
	        //setup the header of the page
	        TextView headerText = (TextView) findViewById(R.id.headerText);
	        headerText.setText(getString(R.string.accountsList).toUpperCase());
	        headerText.requestFocusFromTouch();
	        
	        separatedListAdapter = new SeparatedListAdapter(getApplicationContext());
	        
	        //sync manager for the cookies, used for the login
	        cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
	        cookieManager = CookieManager.getInstance();
	
	        //will check if we need to re-authenticate (also can authenticate the user, same as we did with the login button)
	        checkIfAuthorized();
	        
	        //setup the listview
	        setupListView();
	        
	        //setup the search options
	        setupSearch();
	        
	        //mark that the initialization is finished
	        initFinished = true;
        }
    }

    /**
     * Custom setup for the data entries listview which will contain the list of accounts.
     */
	private void setupListView() {
		final PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.itemsList);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
        		// PullToRefreshListView puts its pull header at list position 0, so list position
        		// 1 is items index 0.
        		position = position - 1;
        		System.out.println("Item clicked: "+position);
        		// Because of that header the list hands back a HeaderViewListAdapter wrapper,
        		// which has to be unwrapped to reach StoreListAdaptor.
        		StoreListAdaptor adaptor = (StoreListAdaptor) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
        		// This reads the adaptor's rows rather than dataEntries, so after a search the
        		// clicked index points into the filtered list that is on screen.
        		Account item = adaptor.getItem(position);

            	Intent campaignsList = new Intent(AccountsScreen.this, CampaignGroupsScreen.class);
            	campaignsList.putExtra("account_id", item._id);
            	campaignsList.putExtra("actId", item.actId);
            	campaignsList.putExtra("account_name", item.name);
            	campaignsList.putExtra("currency", item.currency);
            	campaignsList.putExtra("timezone", item.timezoneName);

            	startActivity(campaignsList);
            }
        	
        });
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                asyncLoadData(new GetAccountsCallback());
            }
        });
	}
    
	/**
	 * Re-authenticates the user in case the session has expired
	 */
	@Override
	protected void checkIfAuthorized() {
		
		fbManager.authorize(mSavedInstanceState, mStatusCallback);
		
	}
		
	/**
	 * Populate the data entries list with the ones we got from the server.
	 */
	private void fillListView() {
		
		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.itemsList);
        lv.removeAllViewsInLayout();
	
		//if there are no accounts, something went wrong 
		if(dataEntries == null || dataEntries.size() == 0) {
			
			// A non-null empty list keeps later code working, such as the size() call in
			// onRefreshComplete, which then reports 0 accounts.
			dataEntries = new ArrayList<Account>();	//make sure there is no leftover data
			if(!fbManager.lastError.equals("")) showFbLastError(false);
			
		} else {
	
			StoreListAdaptor adapter = new StoreListAdaptor(getApplicationContext(), dataEntries);
			lv.setAdapter(adapter);
			
			// The flag is set before the tips are shown, so later reloads skip this block while it
			// stays set.
			if(com.evnerel.socialadstool.shared.Session.getInstance().isValid() && !com.evnerel.socialadstool.shared.Session.tipsDisplayed) {
				com.evnerel.socialadstool.shared.Session.tipsDisplayed = true;
				SharedPreferences tipPrefs = getSharedPreferences("tips", Context.MODE_PRIVATE);
				long disableFromPrefs = tipPrefs.getLong("disabled", 0L);
				
				//show the tips again once 30 days have passed since they were disabled
				if(System.currentTimeMillis()-disableFromPrefs >= TipsScreen.monthInterval) {
					if(fbManager.isAuthorized()) {
						showInfo(lv);
					}
				}
			}
			
		}
		
		// The refresh header is reset with the current count, for example "Currently: 0
		// account(s)" after an empty load.
		lv.onRefreshComplete("Currently: "+dataEntries.size()+" account(s)");
	}
		
	/**
	 * Called when a sub-activity takes action in case we need to handle it in this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook session receives the activity result so a login started from here can
		// complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	    

	/**
	 * This allows us to do a search in the accounts based on their name.
	 */
	@Override
	public boolean onSearchRequested() {
        EditText searchText = (EditText) findViewById(R.id.searchField);
        ListView listView = (ListView) findViewById(R.id.itemsList);
        StoreListAdaptor adapter = listView.getAdapter() == null ? null : (StoreListAdaptor) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        if(adapter != null) {
            adapter.getFilter().filter(searchText.getText().toString().toLowerCase());
        }
        return true;
    }
	
	/**
	 * Performs the search on the list with accounts
	 */
	@Override
	public void doSearch() {
		
	    if(dataEntries != null) {
	    	
	    	EditText et = (EditText) findViewById(R.id.searchField);
		    String searchString = et.getText().toString().toLowerCase();
		    
		    // The match is a case-insensitive substring test, so an empty search keeps every
		    // account.
		    ArrayList<Account> filtered = new ArrayList<Account>();
		    for(int i=0; i < dataEntries.size(); i++) {
		    	Account tmpAccount = dataEntries.get(i);
		    	
		    	if(tmpAccount.name.toLowerCase().contains(searchString)) {
		    		filtered.add(tmpAccount);
		    	}
		    }
		
			ListView lv = (ListView) findViewById(R.id.itemsList);
		    
			// A new adaptor is built from the filtered list, and dataEntries itself stays
			// unchanged.
			StoreListAdaptor adapter = new StoreListAdaptor(getApplicationContext(), filtered);
		    lv.setAdapter(adapter);
	    }
	    
	}
	
	/**
	 * Refreshes all the accounts by re-checking the authorization, which reloads them once the session is open.
	 */
	@Override
	public void doRefresh(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// Re-authorizing ends in the OPENED callback, which reloads the accounts.
		checkIfAuthorized();
	}
	
	/**
	 * Overrides the back button so that we only exit the app if double pressed the button
	 * and display a toast to inform the user that to exit they can just press twice.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Times are kept in whole seconds to match backPressIntervalToExit. Presses at 100 s
			// and 102 s send the user to the home screen, and presses at 100 s and 104 s only show
			// the toast again.
			long currentTime = System.currentTimeMillis()/1000;
			//only if double pressed the back button exit, otherwise show a toast
			if((currentTime - backPressedLastTime ) < backPressIntervalToExit){
				// This brings up the home screen with startActivity and does not call finish on
				// this activity.
				Intent home = new Intent(Intent.ACTION_MAIN);
		    	home.addCategory(Intent.CATEGORY_HOME);
		    	home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(home);
			}else {
				Toast.makeText(getCurrentContext(), getString(R.string.exitBackMsg), Toast.LENGTH_SHORT).show();
			}
		    
	    	// This is updated after either branch, so every press opens a new window for the next
	    	// one.
	    	backPressedLastTime = currentTime;
	    	return true;
		}
		
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public Context getCurrentContext() {
		return this;
	}
	
	class StoreListAdaptor extends ArrayAdapter<Account> implements SectionIndexer, Filterable {
	  	ArrayList<Account> items;
	  	HashMap<String, Integer> alphaIndexer;
	  	Context context;
	  	String[] sections;
	
	  	String currentDate = "";
	  	boolean iniated = false;
	  	int lastPos = -1;

	  	public StoreListAdaptor(Context context, ArrayList<Account> items) {
	    	super(context, R.layout.accountslistrow, items);
	    	this.items = items; //for the filter
	    	this.context = context;
	    	alphaIndexer = new HashMap<String, Integer>();
	    	int size = items.size();
	    	for(int x=0; x < size; x++) {
	    		Account s = items.get(x);
	
	    		String ch = s.status;
	
	    		// alphaIndexer keeps the first index of each status. Headers group rows correctly
	    		// only when items arrive ordered by status.
	    		if(!alphaIndexer.containsKey(ch)){
	    			alphaIndexer.put(ch, x);
	    			// Each new adaptor registers its statuses with separatedListAdapter again,
	    			// including every adaptor that doSearch builds.
	    			AccountsScreen.this.separatedListAdapter.addSection(ch, this);
	    		}
	    	}
	    	// sections follows HashMap key order, which can differ from the order of the rows.
	    	Set<String> sectionLetters = alphaIndexer.keySet();
	
	    	ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
	
	    	sections = new String[sectionList.size()];
	    	sectionList.toArray(sections);
	  	}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View rowView = convertView;
		    
		    if (rowView == null) {
		      LayoutInflater inflater = (LayoutInflater) context
		          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      rowView = inflater.inflate(R.layout.accountslistrow, null, true);
		    }
		    
		    String rowColor = "";
		    // Odd positions get #111111 and even positions get #222222.
		    if(position % 2 > 0) {
		    	rowColor = "#111111";
		    } else {
		    	rowColor = "#222222";
		    }
		    
		    LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.listItemRow);
		    ll.setBackgroundColor(Color.parseColor(rowColor));
		    
		    LinearLayout section = (LinearLayout) rowView.findViewById(R.id.sectionHeader);
		    // Rows are recycled, so a header left from a previous use is removed first.
		    section.removeAllViews();
		    
		    Account item = getItem(position);
		  
		    TextView txtView = (TextView) rowView.findViewById(R.id.label);
		    txtView.setText(item.name);
		    
		    ImageView statusImg = (ImageView) rowView.findViewById(R.id.status);
		    int resourceId;

	    	switch(item.accountStatusId) {
	    		case 1:
	    			resourceId = R.drawable.account_browse;
	    			break;
	    		default:
	    			resourceId = R.drawable.pixel;
	    	}
	    	
	    	statusImg.setImageDrawable(getResources().getDrawable(resourceId));
		    
		    TextView timeWithTZ = (TextView) rowView.findViewById(R.id.timeWithTZ);

		    // The clock is computed in the account's own time zone. An unrecognized zone ID gives
		    // GMT.
		    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(item.timezoneName));
		    
			// Both fields are zero-padded to two digits, so 9:05 shows as "09:05".
			String minute = String.valueOf(cal.get(Calendar.MINUTE));
			if(minute.length() < 2) {
				minute = "0"+minute;
			}
		    String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if(hour.length() < 2) {
				hour = "0"+hour;
			}
			
		    timeWithTZ.setText(Html.fromHtml("<font color=\"#187da8\">"+hour+":"+minute+"</font> "+item.timezoneName));
		    
		    // A header is added only on the first row of each status. containsValue scans every
		    // status on each call.
		    if(alphaIndexer.containsValue(position)) {
		    	
		    	TextView rowHeader = new TextView(context);
	            rowHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            rowHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	            rowHeader.setTypeface(Typeface.SANS_SERIF);
	            rowHeader.setPadding(10, 10, 10, 10);
	            rowHeader.setTextColor(Color.parseColor("#000000"));
	            rowHeader.setTypeface(Typeface.SERIF);
		    	
		    	String ch = item.status;
		    	rowHeader.setText(Html.fromHtml("<b>"+ch+"</b>"));
		        section.addView(rowHeader);
		    }
		    
		    return rowView;
		 }
		
		@Override
	    public int getPositionForSection(int section) {
    	    int result = 0;
    	    // A section index outside sections gives position 0.
    	    try {
    	    	result = alphaIndexer.get(sections[section]);
    	    } catch(ArrayIndexOutOfBoundsException e) {
    	    }
    	    return result;
    	}
	
	

		@Override
	    public int getSectionForPosition(int position) {
	        return 1;
	    }
	
	    @Override
	    public Object[] getSections() {
	       return sections;
	    }
	  
	}	  
	
	class GetAccountsCallback extends CallbackClass {
		
		public GetAccountsCallback() {
		}
		
		@Override
		public Object doTheThing(Bundle params) {
			// The result is stored in the field so that fillListView, called from handleResult,
			// reads this same list.
			AccountsScreen.this.dataEntries = AccountsScreen.this.fbManager.getAccounts(new Bundle());
	   		
			return AccountsScreen.this.dataEntries;
		}

		@Override
		public void handleResult(Object result) {
			fillListView();
		}
		
	}
}
