/*
 * Opens the local SQLite tips database and, on first creation of the file, fills it by running the
 * initial_tips.sql asset statement by statement.
 */
package com.evnerel.socialadstool.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evnerel.socialadstool.shared.Util;

import java.io.IOException;

public class SATDbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "sat2.sqlite";
	private static final int DATABASE_VERSION = 1;
	
	private Context context;

	public SATDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		System.out.println("Creating database");
		String sql = null;
		try {
			sql = Util.readAssetToString(context, "initial_tips.sql");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (sql != null) {
			try {
				// Statements are separated on ');' plus a newline, which the split removes and the
				// loop adds back, so each statement in the asset must end exactly that way.
				String [] sqlLines = sql.split("\\);\n");
				for (int i = 0; i < sqlLines.length; i++) {
					database.execSQL(sqlLines[i] + ");");
				}			
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

}
