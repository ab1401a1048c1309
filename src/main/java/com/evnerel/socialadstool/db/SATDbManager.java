/*
 * Steps through the rows of the tips table in _id order, wrapping around at either end, and
 * records the _id of the tip last returned in currentTipId. Each call opens the database through
 * the helper, runs one or two single-row queries and closes it again.
 */
package com.evnerel.socialadstool.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Manages database tips table for the local tips
 *
 */
public class SATDbManager {
	private SATDbHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;	
	/**
	 * Left unchanged when a lookup finds no row at all.
	 */
	public int currentTipId = 0;

	public SATDbManager(Context context) {
		this.context = context;
		this.dbHelper = new SATDbHelper(context);		
	}
	
	/**
	 * Returns the tip with the smallest _id above id, or wraps to the lowest _id when none is
	 * above; with ids 1, 2 and 3, id 3 yields tip 1. The fixed message comes back only when the
	 * table has no rows.
	 */
	public String getNextTip(int id) {
		String result = "The full version of Social Ads Tool is available at www.promoapp.example";
		database = dbHelper.getReadableDatabase();
		Cursor qResult = database.query("tips", new String [] {"_id", "content"}, "_id>" + id, null, null, null, "_id asc", "0,1");
		if (qResult != null) {
			if (qResult.getCount() == 1) {
				qResult.moveToFirst();
				currentTipId = qResult.getInt(0);				
				result = qResult.getString(1);
			} else {
				qResult.close();
				qResult = database.query("tips", new String [] {"_id", "content"}, null, null, null, null, "_id asc", "0,1");
				if (qResult != null) {
					if (qResult.getCount() == 1) {
						qResult.moveToFirst();
						currentTipId = qResult.getInt(0);				
						result = qResult.getString(1);
					}
				}
			}
		}
		qResult.close();
		database.close();		
		return result;
	}
	
	/**
	 * Mirror of getNextTip: the largest _id below id, wrapping to the highest, so with ids 1, 2
	 * and 3, id 1 yields tip 3.
	 */
	public String getPrevTip(int id) {
		String result = "The full version of Social Ads Tool is available at www.promoapp.example";
		database = dbHelper.getReadableDatabase();
		Cursor qResult = database.query("tips", new String [] {"_id", "content"}, "_id<" + id, null, null, null, "_id desc", "0,1");
		if (qResult != null) {
			if (qResult.getCount() == 1) {
				qResult.moveToFirst();
				currentTipId = qResult.getInt(0);				
				result = qResult.getString(1);
			} else {
				qResult.close();
				qResult = database.query("tips", new String [] {"_id", "content"}, null, null, null, null, "_id desc", "0,1");
				if (qResult != null) {
					if (qResult.getCount() == 1) {
						qResult.moveToFirst();
						currentTipId = qResult.getInt(0);				
						result = qResult.getString(1);
					}
				}
			}
		}
		qResult.close();
		database.close();		
		return result;
	}
}
