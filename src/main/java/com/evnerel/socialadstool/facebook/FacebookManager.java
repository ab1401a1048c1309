package com.evnerel.socialadstool.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.evnerel.socialadstool.R;
import com.evnerel.socialadstool.data.Account;
import com.evnerel.socialadstool.data.AdGroup;
import com.evnerel.socialadstool.data.Campaign;
import com.evnerel.socialadstool.data.CampaignGroup;
import com.evnerel.socialadstool.shared.Util;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.FacebookError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reaches the ads API through the active Facebook session and turns its replies into the app's
 * data classes. The loads and updates run off the main thread (AsyncWorker). After a call that
 * failed, lastError holds the API's message and lastErrorCode its code; after one that
 * succeeded, lastError is "".
 */
public class FacebookManager {
	public String lastError = "";
	public int lastErrorCode = 0;
	/** lastErrorCode when the ads API could not be reached at all. */
	private static final int UNREACHABLE = -1;
	/** The ads API's codes for errors that pass on a later try. */
	private static final List<Integer> TEMPORARY_ERRORS = Arrays.asList(1, 2, 4, 17, 341);
	/** The API's statuses of campaign groups and ad sets; the screens' status id is the index plus one. */
	private static final List<String> STATUSES = Arrays.asList("ACTIVE", "PAUSED", "ARCHIVED", "DELETED");
	/** The API's account statuses, in the order that their sections show. */
	private static final List<Integer> ACCOUNT_STATUS_IDS = Arrays.asList(1, 9, 7, 3, 100, 2, 101);
	private static final String[] ACCOUNT_STATUSES = {"Active", "In grace period", "Pending review", "Unsettled", "Pending closure", "Disabled", "Closed"};
	/** Sections of campaign groups and ad sets, in the order that they show. */
	private static final List<String> SECTIONS = Arrays.asList("Active", "Scheduled", "Paused", "Completed", "Archived", "Deleted");
	private final Context context;

	public FacebookManager(Activity activity) {
		context = activity.getApplicationContext();
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(context));
		}
	}

	public boolean isAuthorized() {
		return Session.getActiveSession().isOpened();
	}

	/**
	 * Opens the active session, or reports OPENED again where it is open already.
	 */
	public void authorize(Bundle savedInstanceState, Session.StatusCallback callback) {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			callback.call(session, SessionState.OPENED, null);
		} else {
			session.openForRead(Arrays.asList(Config.facebookPermissions), callback);
		}
	}

	public void logout(Session.StatusCallback callback) {
		Session.getActiveSession().closeAndClearTokenInformation(callback);
	}

	/**
	 * True where the last call may pass on a second try: the ads API could not be reached, or gave
	 * one of its temporary errors.
	 */
	public boolean canRetry() {
		return lastErrorCode == UNREACHABLE || TEMPORARY_ERRORS.contains(lastErrorCode);
	}

	/**
	 * Sorted by status, then name, so that the rows of each status stand together.
	 */
	public ArrayList<Account> getAccounts(Bundle params) {
		ArrayList<Account> accounts = new ArrayList<Account>();
		try {
			JSONArray data = get(AdsApiMethod.getAccounts, params);
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				Account account = new Account();
				account._id = json.getString("account_id");
				account.actId = json.getString("id");
				account.name = json.getString("name");
				account.currency = json.getString("currency");
				account.timezoneName = json.getString("timezone_name");
				account.timezoneId = json.getInt("timezone_id");
				account.accountStatusId = json.getInt("account_status");
				int index = ACCOUNT_STATUS_IDS.indexOf(account.accountStatusId);
				account.sortOrder = index < 0 ? ACCOUNT_STATUSES.length : index;
				account.status = index < 0 ? context.getString(R.string.unknown) : ACCOUNT_STATUSES[index];
				accounts.add(account);
			}
			Collections.sort(accounts);
		} catch (Exception e) {
			failed(e);
			accounts.clear();
		}
		return accounts;
	}

	public ArrayList<CampaignGroup> getCampaignGroups(Bundle params) {
		ArrayList<CampaignGroup> groups = new ArrayList<CampaignGroup>();
		try {
			JSONArray data = get(params.getString("actId") + "/" + AdsApiMethod.getCampaignGroups, new Bundle());
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				CampaignGroup group = new CampaignGroup();
				group._id = json.getString("id");
				group.name = json.getString("name");
				group.objective = json.optString("objective");
				String apiStatus = json.getString("campaign_group_status");
				group.campaignGroupStatusId = statusId(apiStatus);
				group.status = readable(apiStatus);
				group.sortOrder = SECTIONS.indexOf(group.status);
				groups.add(group);
			}
		} catch (Exception e) {
			failed(e);
			groups.clear();
		}
		return groups;
	}

	/**
	 * Ad sets of one campaign group. Their spent is in cents: today's in the account's time zone
	 * for a daily budget, all of it for a lifetime budget.
	 */
	public ArrayList<Campaign> getCampaigns(Bundle params) {
		ArrayList<Campaign> campaigns = new ArrayList<Campaign>();
		try {
			String actId = params.getString("actId");
			TimeZone timeZone = TimeZone.getTimeZone(params.getString("timezone"));
			Bundle ofGroup = new Bundle();
			ofGroup.putString("campaign_group_id", params.getString("campaign_group_id"));
			JSONArray data = get(actId + "/" + AdsApiMethod.getCampaigns, ofGroup);
			Map<String, Long> spentToday = getSpent(actId + "/" + AdsApiMethod.getCampaignStats, ofGroup, startOfToday(timeZone), "campaign_id");
			Map<String, Long> spentInAll = getSpent(actId + "/" + AdsApiMethod.getCampaignStats, ofGroup, null, "campaign_id");
			SimpleDateFormat apiTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			SimpleDateFormat shownDate = new SimpleDateFormat("d MMM yyyy", Locale.US);
			shownDate.setTimeZone(timeZone);
			NumberFormat budgetFormat = Util.getFormatter(params.getString("currency"));
			Date now = new Date();
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				Campaign campaign = new Campaign();
				campaign._id = json.getString("id");
				campaign.name = json.getString("name");
				boolean daily = json.has("daily_budget");
				campaign.budgetRaw = json.getLong(daily ? "daily_budget" : "lifetime_budget") / 100.0;
				campaign.budget = budgetFormat.format(campaign.budgetRaw);
				campaign.budgetType = context.getString(daily ? R.string.daily : R.string.lifetime);
				Long spent = (daily ? spentToday : spentInAll).get(campaign._id);
				campaign.spent = spent == null ? null : String.valueOf(spent);
				Date start = apiTime.parse(json.getString("start_time"));
				Date end = json.has("end_time") ? apiTime.parse(json.getString("end_time")) : null;
				campaign.periodDescription = shownDate.format(start) + " - " + (end == null ? "ongoing" : shownDate.format(end));
				String apiStatus = json.getString("campaign_status");
				if (end != null && end.before(now)) {
					campaign.campaignStatusId = 1002;
					campaign.status = "Completed";
				} else if (apiStatus.equals("ACTIVE") && start.after(now)) {
					campaign.campaignStatusId = 1001;
					campaign.status = "Scheduled";
				} else {
					campaign.campaignStatusId = statusId(apiStatus);
					campaign.status = readable(apiStatus);
				}
				campaign.sortOrder = SECTIONS.indexOf(campaign.status);
				campaign.bidType = json.optString("bid_type", BidType.NONE.toString());
				campaign.rawBidInfo = bidInfo(json);
				campaigns.add(campaign);
			}
		} catch (Exception e) {
			failed(e);
			campaigns.clear();
		}
		return campaigns;
	}

	/**
	 * Ads of one ad set, with today's spend in currency units, null where it is not known.
	 */
	public ArrayList<AdGroup> getAdGroups(Bundle params) {
		ArrayList<AdGroup> ads = new ArrayList<AdGroup>();
		try {
			String actId = params.getString("actId");
			Bundle ofAdSet = new Bundle();
			ofAdSet.putString("campaign_id", params.getString("campaignId"));
			JSONArray data = get(actId + "/" + AdsApiMethod.getAdGroups, ofAdSet);
			long today = startOfToday(TimeZone.getTimeZone(params.getString("timezone")));
			Map<String, Long> spentToday = getSpent(actId + "/" + AdsApiMethod.getAdGroupStats, ofAdSet, today, "adgroup_id");
			for (int i = 0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				AdGroup ad = new AdGroup();
				ad._id = json.getString("id");
				ad.name = json.getString("name");
				ad.statusId = AdGroupStatus.valueOf(json.getString("adgroup_status"));
				ad.status = readable(ad.statusId);
				ad.sortOrder = ad.statusId.ordinal();
				ad.bidType = json.optString("bid_type", BidType.NONE.toString());
				ad.rawBidInfo = bidInfo(json);
				Long spent = spentToday.get(ad._id);
				ad.spent = spent == null ? null : spent / 100.0;
				ad.timeStart = json.optString("start_time", null);
				ad.timeStop = json.optString("end_time", null);
				ads.add(ad);
			}
		} catch (Exception e) {
			failed(e);
			ads.clear();
		}
		return ads;
	}

	public Boolean updateCampaignGroup(Bundle params) {
		return update(params, "campaign_group_id", "campaign_group_status");
	}

	public Boolean updateCampaign(Bundle params) {
		return update(params, "campaign_id", "campaign_status");
	}

	public Boolean updateAdGroup(Bundle params) {
		return update(params, "id", null);
	}

	/**
	 * Writes the other fields of params to the object whose id is under idField, or else under
	 * "id". A status under statusField comes as the screens' id for it, "1" for Active and "2"
	 * for Paused.
	 */
	private Boolean update(Bundle params, String idField, String statusField) {
		Bundle fields = new Bundle(params);
		String id = fields.containsKey(idField) ? fields.getString(idField) : fields.getString("id");
		fields.remove(idField);
		fields.remove("id");
		try {
			if (statusField != null && fields.containsKey(statusField)) {
				fields.putString(statusField, STATUSES.get(Integer.parseInt(fields.getString(statusField)) - 1));
			}
			request(id, fields, "POST");
			return true;
		} catch (Exception e) {
			failed(e);
			return false;
		}
	}

	/**
	 * Spend in cents by the id under idField, from startTime (unix seconds) on, or all of it where
	 * startTime is null.
	 */
	private Map<String, Long> getSpent(String path, Bundle filter, Long startTime, String idField) throws IOException, JSONException {
		Bundle params = new Bundle(filter);
		if (startTime != null) {
			params.putString("start_time", String.valueOf(startTime));
		}
		JSONArray stats = get(path, params);
		Map<String, Long> spent = new HashMap<String, Long>();
		for (int i = 0; i < stats.length(); i++) {
			JSONObject stat = stats.getJSONObject(i);
			spent.put(stat.getString(idField), stat.getLong("spent"));
		}
		return spent;
	}

	private JSONArray get(String path, Bundle params) throws IOException, JSONException {
		return request(path, params, "GET").getJSONArray("data");
	}

	/**
	 * Throws FacebookError where the API refuses the call, IOException where it can't be reached.
	 */
	private JSONObject request(String path, Bundle params, String httpMethod) throws IOException, JSONException {
		lastError = "";
		lastErrorCode = 0;
		JSONObject reply = new JSONObject(Request.executeAndWait(Session.getActiveSession(), path, params, httpMethod));
		JSONObject error = reply.optJSONObject("error");
		if (error != null) {
			throw new FacebookError(error.getString("message"), error.getInt("code"));
		}
		return reply;
	}

	private void failed(Exception e) {
		if (e instanceof FacebookError) {
			lastErrorCode = ((FacebookError) e).getErrorCode();
			lastError = e.getMessage();
		} else if (e instanceof IOException) {
			lastErrorCode = UNREACHABLE;
			lastError = "The ads API could not be reached: " + e.getMessage();
		} else {
			lastError = "The ads API gave a reply that could not be read: " + e;
		}
	}

	/**
	 * bid_info's cents in currency units; an empty BidInfo where there is none.
	 */
	private static BidInfo bidInfo(JSONObject json) throws JSONException {
		BidInfoBuilder builder = new BidInfoBuilder();
		JSONObject bids = json.optJSONObject("bid_info");
		if (bids != null) {
			for (Iterator<String> keys = bids.keys(); keys.hasNext();) {
				String key = keys.next();
				builder.addField(key, bids.getLong(key) / 100.0);
			}
		}
		return builder.build();
	}

	/**
	 * The start of today in the given time zone, in unix seconds.
	 */
	private static long startOfToday(TimeZone timeZone) {
		Calendar today = Calendar.getInstance(timeZone);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTimeInMillis() / 1000;
	}

	/**
	 * 1 for ACTIVE, 2 for PAUSED, 3 for any other status.
	 */
	private static int statusId(String apiStatus) {
		int index = STATUSES.indexOf(apiStatus);
		return index == 0 || index == 1 ? index + 1 : 3;
	}

	/**
	 * "PENDING_REVIEW" gives "Pending review".
	 */
	private static String readable(String apiStatus) {
		return apiStatus.charAt(0) + apiStatus.substring(1).toLowerCase(Locale.US).replace('_', ' ');
	}

	private String readable(AdGroupStatus status) {
		switch (status) {
		case ADGROUP_PAUSED:
			return "Ad paused";
		case CAMPAIGN_PAUSED:
			return "Ad set paused";
		case DISAPPROVED:
			return context.getString(R.string.disapproved);
		default:
			return readable(status.name());
		}
	}
}
