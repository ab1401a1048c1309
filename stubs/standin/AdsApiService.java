/*
 * Stand-in for the ads API server, in process. It keeps ad accounts, campaign groups, ad sets
 * ("adcampaigns"), ads ("adgroups") and the ads' spend per day, read from a JSON data file:
 * stubs/ads-data.json, or the file that the system property ads.data.file names. The file is read
 * on every call, so a change to it shows on the next one; a missing or unreadable file fails the
 * call as an unreachable server would. Writes are checked, then kept in memory while the app
 * runs, for each data file apart.
 *
 * The file nests the objects as the API lists them: {"adaccounts": [{..., "adcampaign_groups":
 * [{..., "adcampaigns": [{..., "adgroups": [{..., "spend": [...]}]}]}]}]}. An ad's "spend" holds
 * its cents spent per day in the account's time zone, today first. Replies take the API's JSON
 * shape: {"data": [...]} for a list, {"error": {"message", "type", "code"}} for a refused call.
 */
package standin;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AdsApiService {
	public static final String DATA_FILE_PROPERTY = "ads.data.file";
	private static final List<String> EDGES = Arrays.asList("adaccounts", "adcampaign_groups", "adcampaigns", "adgroups");
	/** The field that hands each level's id down to the objects below it. */
	private static final String[] PARENT_ID_FIELDS = {"account_id", "campaign_group_id", "campaign_id"};
	private static final List<String> STATUSES = Arrays.asList("ACTIVE", "PAUSED", "ARCHIVED", "DELETED");
	private static final List<String> AD_STATUSES = Arrays.asList("ACTIVE", "ADGROUP_PAUSED", "DELETED");
	/** Data file, then object id, then the fields written to it. */
	private static final Map<String, Map<String, Map<String, Object>>> writtenByFile = new HashMap<String, Map<String, Map<String, Object>>>();

	public static synchronized String handle(String accessToken, String path, Bundle params, String method) throws IOException {
		String file = System.getProperty(DATA_FILE_PROPERTY, "stubs/ads-data.json");
		if (!writtenByFile.containsKey(file)) {
			writtenByFile.put(file, new HashMap<String, Map<String, Object>>());
		}
		Map<String, Map<String, Object>> written = writtenByFile.get(file);
		List<List<JSONObject>> levels = load(file, written);
		List<String> permissions = SignInService.permissionsOf(accessToken);
		if (permissions == null) {
			return error(190, "Error validating access token: the session was closed or never opened.");
		}
		if (!permissions.contains("ads_management")) {
			return error(294, "(#294) Managing advertisements requires the extended permission ads_management");
		}
		try {
			if ("POST".equals(method)) {
				return write(levels, written, path, params);
			}
			if (path.equals("me/adaccounts")) {
				return list(levels.get(0));
			}
			String[] parts = path.split("/");
			JSONObject account = find(levels.get(0), parts[0]);
			if (account == null || parts.length != 2) {
				return error(803, "(#803) Some of the aliases you requested do not exist: " + path);
			}
			String accountId = account.getString("account_id");
			switch (parts[1]) {
			case "adcampaign_groups":
				return list(select(levels.get(1), accountId, null, params));
			case "adcampaigns":
				return list(select(levels.get(2), accountId, "campaign_group_id", params));
			case "adgroups":
				return list(select(levels.get(3), accountId, "campaign_id", params));
			case "adcampaignstats":
				return stats(levels.get(3), select(levels.get(2), accountId, "campaign_group_id", params), account, params, "campaign_id");
			case "adgroupstats":
				return stats(levels.get(3), select(levels.get(3), accountId, "campaign_id", params), account, params, "adgroup_id");
			default:
				return error(100, "(#100) Unknown path components: /" + parts[1]);
			}
		} catch (JSONException e) {
			return error(100, "(#100) " + e.getMessage());
		} catch (IllegalArgumentException e) {
			return error(100, "(#100) " + e.getMessage());
		}
	}

	private static List<List<JSONObject>> load(String file, Map<String, Map<String, Object>> written) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			List<List<JSONObject>> levels = new ArrayList<List<JSONObject>>();
			for (int level = 0; level < EDGES.size(); level++) {
				levels.add(new ArrayList<JSONObject>());
			}
			collect(data, 0, new JSONObject(), levels, written);
			return levels;
		} catch (JSONException e) {
			throw new IOException("The ads API could not read " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Lists the objects of each level, each with the ids of the objects above it and the fields
	 * written to it.
	 */
	private static void collect(JSONObject parent, int level, JSONObject parentIds, List<List<JSONObject>> levels, Map<String, Map<String, Object>> written) throws JSONException {
		JSONArray children = parent.optJSONArray(EDGES.get(level));
		for (int i = 0; children != null && i < children.length(); i++) {
			JSONObject child = children.getJSONObject(i);
			if (level == 0) {
				child.put("id", "act_" + child.getString("account_id"));
			}
			for (Iterator<String> keys = parentIds.keys(); keys.hasNext();) {
				String key = keys.next();
				child.put(key, parentIds.get(key));
			}
			Map<String, Object> fields = written.get(child.getString("id"));
			if (fields != null) {
				for (Map.Entry<String, Object> field : fields.entrySet()) {
					child.put(field.getKey(), field.getValue());
				}
			}
			levels.get(level).add(child);
			if (level + 1 < EDGES.size()) {
				JSONObject ids = new JSONObject(parentIds.toString());
				ids.put(PARENT_ID_FIELDS[level], level == 0 ? child.getString("account_id") : child.getString("id"));
				collect(child, level + 1, ids, levels, written);
			}
		}
	}

	private static JSONObject find(List<JSONObject> objects, String id) {
		for (JSONObject object : objects) {
			if (id.equals(object.optString("id"))) {
				return object;
			}
		}
		return null;
	}

	/**
	 * The objects of one account, and of one parent where the request names it under parentField.
	 */
	private static List<JSONObject> select(List<JSONObject> objects, String accountId, String parentField, Bundle params) {
		String parentId = parentField == null ? null : params.getString(parentField);
		List<JSONObject> selected = new ArrayList<JSONObject>();
		for (JSONObject object : objects) {
			if (accountId.equals(object.optString("account_id")) && (parentId == null || parentId.equals(object.optString(parentField)))) {
				selected.add(object);
			}
		}
		return selected;
	}

	/**
	 * Each object's own fields, without the objects below it and the spend.
	 */
	private static String list(List<JSONObject> objects) throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject object : objects) {
			JSONObject view = new JSONObject();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!EDGES.contains(key) && !key.equals("spend")) {
					view.put(key, object.get(key));
				}
			}
			data.put(view);
		}
		return new JSONObject().put("data", data).toString();
	}

	/**
	 * Each object's spend in cents: its own where it is an ad, else its ads', summed over the days
	 * that begin at start_time (unix seconds) or later, or over all days without it.
	 */
	private static String stats(List<JSONObject> ads, List<JSONObject> objects, JSONObject account, Bundle params, String idField) throws JSONException {
		ZoneId zone = ZoneId.of(account.getString("timezone_name"));
		long startTime = params.containsKey("start_time") ? Long.parseLong(params.getString("start_time")) : 0;
		LocalDate today = LocalDate.now(zone);
		JSONArray data = new JSONArray();
		for (JSONObject object : objects) {
			long spent = 0;
			for (JSONObject ad : ads) {
				if (ad == object || object.getString("id").equals(ad.getString("campaign_id"))) {
					JSONArray spend = ad.optJSONArray("spend");
					for (int day = 0; spend != null && day < spend.length(); day++) {
						if (today.minusDays(day).atStartOfDay(zone).toEpochSecond() >= startTime) {
							spent += spend.getLong(day);
						}
					}
				}
			}
			data.put(new JSONObject().put(idField, object.getString("id")).put("spent", spent));
		}
		return new JSONObject().put("data", data).toString();
	}

	/**
	 * Writes fields to a campaign group, ad set or ad, all of them or, where one is refused, none.
	 */
	private static String write(List<List<JSONObject>> levels, Map<String, Map<String, Object>> written, String id, Bundle params) throws JSONException {
		JSONObject object = null;
		for (int level = 1; level < levels.size() && object == null; level++) {
			object = find(levels.get(level), id);
		}
		if (object == null) {
			return error(100, "(#100) Unsupported post request: no object has the id " + id);
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		for (String field : params.keySet()) {
			fields.put(field, checked(object, field, params.getString(field)));
		}
		if (!written.containsKey(id)) {
			written.put(id, new HashMap<String, Object>());
		}
		written.get(id).putAll(fields);
		return "{\"success\":true}";
	}

	/**
	 * The value to keep for a field that the object has; IllegalArgumentException where the value
	 * is refused.
	 */
	private static Object checked(JSONObject object, String field, String value) throws JSONException {
		if (!object.has(field)) {
			throw new IllegalArgumentException("Param " + field + " is not a field of object " + object.getString("id"));
		}
		switch (field) {
		case "campaign_group_status":
		case "campaign_status":
			return oneOf(STATUSES, field, value);
		case "adgroup_status":
			if (object.getString(field).equals("DISAPPROVED")) {
				throw new IllegalArgumentException("A disapproved ad cannot change its status");
			}
			return oneOf(AD_STATUSES, field, value);
		case "daily_budget":
		case "lifetime_budget":
			return positive(field, value);
		case "bid_info":
			JSONObject bids = new JSONObject(value);
			JSONObject current = object.getJSONObject(field);
			if (bids.length() != current.length()) {
				throw new IllegalArgumentException("bid_info must give the bids " + current.names());
			}
			for (Iterator<String> keys = current.keys(); keys.hasNext();) {
				String key = keys.next();
				positive("bid_info " + key, bids.optString(key));
			}
			return bids;
		default:
			throw new IllegalArgumentException("Param " + field + " cannot be changed");
		}
	}

	private static String oneOf(List<String> allowed, String field, String value) {
		if (!allowed.contains(value)) {
			throw new IllegalArgumentException(field + " must be one of " + allowed + ", not " + value);
		}
		return value;
	}

	private static long positive(String field, String value) {
		try {
			long number = Long.parseLong(value);
			if (number > 0) {
				return number;
			}
		} catch (NumberFormatException e) {
		}
		throw new IllegalArgumentException(field + " must be a positive whole number of cents, not " + value);
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
	}
}
