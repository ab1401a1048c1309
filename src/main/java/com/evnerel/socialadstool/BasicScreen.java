/*
 * Abstract base Activity for the app's screens, giving them a header, a styled search bar, logout,
 * refresh and info handlers, an options menu that depends on Facebook authorization, and PIN-lock
 * gating of input. Subclasses supply checkIfAuthorized, doSearch and getCurrentContext, and must
 * set fbManager and mPrefs before onResume, onCreateOptionsMenu or any touch, since those
 * dereference both without null checks. Each touch first passes through checkPinLock, which
 * extends a valid session or routes to the PIN setup or PIN entry screen. A Timer re-runs that
 * check once the session's validity period ends, posting it back through a Handler. Data requests
 * go through asyncLoadData or asyncUpdateData, which record the callback and parameters so the
 * retry button in showFbLastError can replay the last request.
 */
package com.evnerel.socialadstool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.android.Facebook;
import com.evnerel.socialadstool.facebook.FacebookManager;
import com.evnerel.socialadstool.shared.SeparatedListAdapter;
import com.evnerel.socialadstool.tasks.AsyncWorker;
import com.evnerel.socialadstool.tasks.CallbackClass;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BasicScreen extends Activity {

	protected SharedPreferences mPrefs;
	protected FacebookManager fbManager;
	protected SeparatedListAdapter separatedListAdapter;
	protected static boolean initFinished = false;
	protected String loadingMessage = "Loading...";
	protected String updatingMessage = "Updating...";
	private boolean isLogout = false;
	/**
	 * Set true when onCreateOptionsMenu had to inflate the unauthorized menu, so that
	 * onPrepareOptionsMenu swaps in the full menu once, after the user becomes authorized.
	 */
	private boolean doReloadOptionsMenu = false; 
	protected static String FILENAME = "SATAndroidSSO_data";
	// Cookies for WebView
	protected CookieSyncManager cookieSyncMngr;
	protected CookieManager cookieManager;
	/**
	 * Passed to fbManager.logout by doFbLogout; set through setAuthCallback.
	 */
	protected Session.StatusCallback mAuthCallback;
	protected Facebook.DialogListener internalAuthorizeCallBack;
	private SharedPreferences pinPrefs;
	/**
	 * Holds at most one pending PIN re-check; a new schedule or onPause cancels the old one.
	 */
	private Timer timer;
	private Handler handler;
	/**
	 * The last request made through asyncLoadData or asyncUpdateData; lastParams is null for a
	 * load and non-null for an update, which is how the retry button picks which one to replay.
	 */
	private CallbackClass lastCallBack;
	private Bundle lastParams;
	
	/**
	 * These accessors synchronize on the activity instance itself.
	 */
	public synchronized FacebookManager getFbManager() {
		return fbManager;
	}

	public synchronized void setFbManager(FacebookManager fbManager) {
		this.fbManager = fbManager;
	}
	
	public synchronized SharedPreferences getmPrefs() {
		return mPrefs;
	}

	public synchronized void setmPrefs(SharedPreferences mPrefs) {
		this.mPrefs = mPrefs;
	}
	
	protected void setHeaderTitle(String screenName, String navigationText) {
		TextView headerText = (TextView) findViewById(R.id.headerText);
		// The small header shows the screen name upper-cased, e.g. "Campaigns" becomes
		// "CAMPAIGNS".
		headerText.setText(screenName.toUpperCase());

		TextView headerBigText = new TextView(getCurrentContext());

		headerBigText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headerBigText.setTextColor(Color.parseColor("#FFFFFF"));
		headerBigText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		headerBigText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		headerBigText.setText(screenName);
		
		// This replaces the text set just above, so the new view shows navigationText in bold; the
		// string goes through Html.fromHtml, so any markup in it is interpreted.
		headerBigText.setText(Html.fromHtml("<b>"+navigationText+"</b>"));
		headerBigText.setPadding(10, 10, 10, 10);

		LinearLayout headerBigTextHolder = (LinearLayout) findViewById(R.id.naviDetailsHolder);
		// Each call appends another view to the holder, so calling this twice on one layout shows
		// two lines.
		headerBigTextHolder.addView(headerBigText);
	}
	
	protected abstract void checkIfAuthorized();
	
	protected void setupSearch(){
		
		
		// The layout must contain all the search ids used below; findViewById returns null
		// otherwise and the listener setup would throw.
		final EditText searchText = (EditText)findViewById(R.id.searchField);
		final ImageView searchIcon = (ImageView)findViewById(R.id.searchIcon);
		
		searchIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    // The icon toggles the soft keyboard: if it is active for the field it is hidden
			    // and focus dropped, otherwise the field takes focus and the keyboard opens.
			    if(imm.isActive(searchText))
			    {
			        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			        searchText.clearFocus();
			    }
			    else
			    {
			        searchText.requestFocus();
			        imm.showSoftInput(searchText, 0);
			    }
			}
		});
		
				
		final LinearLayout searchWidgetContainer = (LinearLayout)findViewById(R.id.searchWidgetContainer);
		// Both gradient stops are the same colour, so this is a solid rounded outline; it is only
		// applied while the field has focus.
		final GradientDrawable searchWidgetContainerBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.parseColor("#0094b3"),Color.parseColor("#0094b3")});
		searchWidgetContainerBg.setShape(GradientDrawable.RECTANGLE);
		searchWidgetContainerBg.setCornerRadius(10);
		searchWidgetContainerBg.setStroke(1, Color.parseColor("#0094b3"));
		
		LinearLayout searchInputContainer = (LinearLayout)findViewById(R.id.searchInputContainer);
		final GradientDrawable searchInputGradientBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.parseColor("#d9d9d9"),Color.parseColor("#c7c7c7")});
		searchInputGradientBg.setShape(GradientDrawable.RECTANGLE);
		// Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
		// {10,10,0,0,0,0,10,10} rounds only the left corners; the button below rounds only the
		// right ones, so the two join as one rounded bar.
		searchInputGradientBg.setCornerRadii(new float[]{10,10,0,0,0,0,10,10});
		searchInputGradientBg.setStroke(1, Color.parseColor("#ADADAD"));
		
		searchInputContainer.setBackgroundDrawable(searchInputGradientBg);
		
		LinearLayout searchBtnContainer = (LinearLayout)findViewById(R.id.searchBtnContainer);
		final GradientDrawable searchBtnGradientBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.parseColor("#d4d4d4"),Color.parseColor("#ffffff")});
		searchBtnGradientBg.setShape(GradientDrawable.RECTANGLE);
		searchBtnGradientBg.setCornerRadii(new float[]{0,0,10,10,10,10,0,0});
		searchBtnGradientBg.setStroke(1, Color.parseColor("#ADADAD"));
		
		searchBtnContainer.setBackgroundDrawable(searchBtnGradientBg);
		
		searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The subclass's doSearch runs on every character change, with no debounce.
					doSearch();
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
								
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Either the IME "Go" action or a hardware Enter key closes the keyboard;
				// returning true consumes every editor action, including ones that match neither.
				if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					searchText.clearFocus();
				}
				return true;
				
			}
		});
		
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int color;
				if(hasFocus){
					color = Color.parseColor("#0094b3");
				} else {
					color = Color.parseColor("#FFd9d9d9");
				}
				
				// Gaining focus draws the blue outline; losing it swaps in the pixel drawable and
				// hides the keyboard.
				if(hasFocus){
					searchWidgetContainerBg.setStroke(1, color);
					searchWidgetContainer.setBackgroundDrawable(searchWidgetContainerBg);
				} else {
					searchWidgetContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.pixel));
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
														
			}
		});
	}
	public abstract void doSearch();
	public abstract Context getCurrentContext();
	/**
	 * Asks for confirmation first; on "yes" it logs out through fbManager, starts AccountsScreen
	 * in a new task and finishes this screen, while "no" just closes the dialog.
	 */
	public void Logout(View v) {
		
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		
		final Context mContext = v.getContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
       
		builder.setTitle(R.string.confirmLogout)
    		.setMessage(R.string.logoutExplanation)
    		.setCancelable(true)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				doFbLogout(mContext);
    				dialog.dismiss();
    				
    				showFirstScreen();
    				finish();
    			}
    		})
    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		AlertDialog confirmLogout = builder.create();
		confirmLogout.show();
	}
	
	public void doRefresh(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		
		// Refreshing is delegated entirely to the subclass's authorization check.
		checkIfAuthorized();
	}
	
	public  void goSat(View v) {
		// Opens the URL stored in the satUrl string resource in whatever app handles ACTION_VIEW.
		Uri satURL = Uri.parse(getString(R.string.satUrl));
		Intent launchSatInBrowser = new Intent(Intent.ACTION_VIEW, satURL);
		startActivity(launchSatInBrowser);
	}
	
	public void showInfo(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		
		Intent tipsScreen = new Intent(v.getContext(), TipsScreen.class);
		// FLAG_ACTIVITY_NO_HISTORY keeps the tips screen out of the back stack once the user
		// leaves it.
		tipsScreen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(tipsScreen);
	}

	@Override
	protected void onResume() {
		// The forceAuthorize preference overrides an existing authorization: when set, the
		// subclass re-runs its authorization check instead of the PIN check. When neither
		// authorized nor forced, nothing runs here.
		if (fbManager.isAuthorized() && !mPrefs.getBoolean("forceAuthorize", false)) {
			checkPinLock();
		} else {
			if(mPrefs.getBoolean("forceAuthorize", false)) {
				checkIfAuthorized();
			}
		}
		
		super.onResume();
		
		
		// Reports an app activation to the Facebook SDK's event logging on every resume.
		AppEventsLogger.activateApp(this);
	}
		
	/**
	 * Returns true only when the session is still valid or PIN protection is disabled. For
	 * example, setup done, session expired and pin_enabled true opens PinScreen and returns false,
	 * so dispatchTouchEvent withholds the touch.
	 */
	private boolean checkPinLock() {
		boolean isSessionValid = false;
				
		if (fbManager.isAuthorized()) {
			
			pinPrefs = getSharedPreferences("pin", MODE_PRIVATE);
			
			boolean isPinSetupDone = pinPrefs.getBoolean("is_setup_done", false);
			
			if (!isPinSetupDone) {
				showPinSetup();
				
			} else if (com.evnerel.socialadstool.shared.Session.getInstance().isValid()) {
				// Since dispatchTouchEvent calls this for every touch, each touch while the
				// session is valid extends it and re-arms the timer.
				com.evnerel.socialadstool.shared.Session.getInstance().extend();
				
				isSessionValid = true;
				
				// schedule the next pin check for when the session expires
				scheduleNextPincheck();
				
			} else {
				
				boolean isPinEnabled = pinPrefs.getBoolean("pin_enabled", false);
				
				if (isPinEnabled) {
					// Display pin screen
					showPinScreen();
					
				} else {
					isSessionValid = true;
				}
			}
			
		} else {
			// A lost authorization logs out with the stored auth callback instead of checking the
			// PIN.
			doFbLogout(getCurrentContext());
		}
		
		return isSessionValid;
	}
	
	private void showPinScreen() {
		Intent pinScreen = new Intent(getApplicationContext(), PinScreen.class);
		pinScreen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(pinScreen);
	}
	
	private void showPinSetup() {
		Intent pinSetup = new Intent(getApplicationContext(), PinSetup.class);
		pinSetup.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(pinSetup);
	}
	
	
	/**
	 * Chooses the full menu only when authorized and not forced to re-authorize; otherwise the
	 * unauthorized menu is used and the flag marks it for later replacement.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		int optionsMenuId = R.menu.unauthorized_options;
		doReloadOptionsMenu = true;
		if (fbManager.isAuthorized() && !mPrefs.getBoolean("forceAuthorize", false)) {
			optionsMenuId = R.menu.options;
			doReloadOptionsMenu = false;
		}
		inflater.inflate(optionsMenuId, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh and authorize both just re-run the subclass's authorization check.
			checkIfAuthorized();
			
			toReturn = true;
			break;
		
		case R.id.pinCodeOptions:
			showPinSetup();
			
			toReturn = true;
			break;
		
		case R.id.lockPin:
			lockScreen();
			
			toReturn = true;
			break;

		case R.id.authorize:
			checkIfAuthorized();

			toReturn = true;
			break;

		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		
		return toReturn;
	}
	
	
	/**
	 * Invalidating the session before showing PinScreen makes the next checkPinLock treat the
	 * session as expired. With the PIN disabled there is nothing to lock, so a dialog offers PIN
	 * setup instead.
	 */
	private void lockScreen() {
		
		pinPrefs = getSharedPreferences("pin", MODE_PRIVATE);
		boolean isPinEnabled = pinPrefs.getBoolean("pin_enabled", false);
		
		if (isPinEnabled) {
			com.evnerel.socialadstool.shared.Session.getInstance().invalidate();
			showPinScreen();
			
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentContext());
			builder.setCancelable(false);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.pinDisabled);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			builder.setNeutralButton(R.string.pinSetup, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showPinSetup();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	public void doFbLogout(Context mContext) {
		// The context argument is not used; logout goes entirely through fbManager with the
		// callback set by setAuthCallback.
		fbManager.logout(mAuthCallback);
	}
	
	
	protected void showFirstScreen() {
		Intent initialScreen = new Intent(this, AccountsScreen.class);
		// FLAG_ACTIVITY_NEW_TASK lets the accounts screen start in a fresh task; callers finish
		// the current screen themselves when they need to.
		initialScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(initialScreen);
		
		
	}
	
	
	/**
	 * Shows fbManager.lastError as HTML. Error code 190 or a message containing "#294" adds a
	 * reauthenticate button; otherwise, if fbManager allows a retry, a retry button is added.
	 */
	public void showFbLastError(final boolean finishOnClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentContext());
		builder.setMessage(Html.fromHtml(fbManager.lastError))
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (finishOnClose) {
					((Activity)getCurrentContext()).finish();
				}
                
			}
		});
		
		if (fbManager.lastErrorCode == 190 || fbManager.lastError.contains("#294")) {
			
			builder.setNeutralButton(R.string.reauthenticate, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
											
					doFbLogout(getCurrentContext());
					
					dialog.dismiss();
					
					showFirstScreen();

				}
			});
					
		} else if (fbManager.canRetry()) {
			builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Replays the last request: null params means a load, otherwise an update with
					// the same Bundle; if no request was ever made the button only closes the
					// dialog.
					if (lastCallBack != null) {
						if (lastParams != null) {
							asyncUpdateData(lastParams, lastCallBack);
						} else {
							asyncLoadData(lastCallBack);
						}
					}
					
					dialog.dismiss();										
				}
			});
		}
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	protected void asyncLoadData(final CallbackClass callBack) {
		lastCallBack = callBack;
		lastParams = null;
		EditText searchText = (EditText)findViewById(R.id.searchField);
		final ImageView searchIcon = (ImageView)findViewById(R.id.searchIcon);
		int iconId = R.drawable.ic_menu_search;
		if(searchIcon != null){
			// Resets the search icon and empties the field before loading; emptying it fires the
			// text watcher, so doSearch runs once with an empty query.
			searchIcon.setImageDrawable(getResources().getDrawable(iconId));
		}
		if(searchText != null){
			searchText.setText("");
		}
		// A load always sends an empty Bundle and shows loadingMessage; updates send their own
		// parameters with updatingMessage.
		new AsyncWorker(getCurrentContext(), callBack, loadingMessage).execute(new Bundle());
	}
	
	protected void asyncUpdateData(Bundle parameters, final CallbackClass callBack) {
		lastCallBack = callBack;
		lastParams = parameters;
		
		new AsyncWorker(getCurrentContext(), callBack, updatingMessage).execute(parameters);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean toReturn = true;
			
		if (fbManager.isAuthorized()) {
			if (checkPinLock()) {
				toReturn = super.dispatchTouchEvent(ev);
			}
			
		} else { //FB session is no longer authorized
			checkIfAuthorized();			
		}
				
		return toReturn;
	}
	
	private void scheduleNextPincheck() {
		// Cancelling the previous timer keeps at most one pending check, however many touches
		// extended the session.
		if (timer != null) {
			timer.cancel();
		}
		
		timer = new Timer();
		
		if (handler == null) {
			handler = new Handler();
		}
		
		// The check fires 2000 ms after the session's validity period ends; for a 60000 ms period
		// it runs 62000 ms from now.
		long timeToCheck = com.evnerel.socialadstool.shared.Session.getInstance().getValidityPeriod()+2000;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the check is posted to the Handler,
				// created on the thread that first scheduled it, where checkPinLock can start
				// activities and show dialogs.
				handler.post(new Runnable() {
					public void run() {
						checkPinLock();
					}
				});
			}
		}, timeToCheck);
	}
	
	protected void handleFBLoginCancelled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentContext());
		builder.setTitle(R.string.notice);
		builder.setCancelable(false);
		builder.setMessage(R.string.fbLoginCancelled);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
				
				// Choosing OK sends the task to the background and finishes this screen rather
				// than returning to it.
				moveTaskToBack(true);
				finish();
			}
		});
		
		builder.setNeutralButton(R.string.reauthenticate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reauthenticate logs out and restarts from the accounts screen, as the logout
				// dialog does.
				doFbLogout(getCurrentContext());
				dialog.dismiss();
				
				showFirstScreen();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	protected void onPause() {
		// Stops the pending PIN check while paused; onResume re-arms it through checkPinLock when
		// the session is still valid.
		if (timer != null) {
			timer.cancel();
		}
		
		super.onPause();
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs only once after an unauthorized menu was shown: the full menu is inflated into the
		// current one and the authorize item removed, then the flag is cleared so later calls
		// leave the menu alone.
		if (doReloadOptionsMenu && fbManager.isAuthorized() && !mPrefs.getBoolean("forceAuthorize", false)) { //lets hide/remove authorize option in case when user is logged in
			
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.options, menu);
			menu.removeItem(R.id.authorize);
			doReloadOptionsMenu = false;
		}
		return true;
	}
	public Session.StatusCallback getAuthCallback() {
		return mAuthCallback;
	}

	public void setAuthCallback(Session.StatusCallback mCallback) {
		this.mAuthCallback = mCallback;
	}
}
