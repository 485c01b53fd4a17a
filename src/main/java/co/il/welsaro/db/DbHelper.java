/*
 * Opens the app's SQLite database at version 1 and, the first time it is opened, builds the schema
 * by handing the database to TimeSettingsDataSource.onCreate, logging before and after. onUpgrade
 * is empty, so a version change runs no schema changes here.
 */
package co.il.welsaro.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.il.welsaro.kidincar.Logger;

public class DbHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "babyincar";
	public static final int DATABASE_VERSION = 1;
	/**
	 * Kept only for the Logger calls in onCreate, which runs later, when the database is first
	 * opened through getWritableDatabase, not at construction.
	 */
	private Context _context;

	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			Logger.GetLogger(_context, "KidInCar").i("creating database v"+DATABASE_VERSION);
			// Runs inside the helper's creation step, so the table exists before any data source
			// query runs on a new install.
			TimeSettingsDataSource.onCreate(database);
			
			Logger.GetLogger(_context, "KidInCar").i("database v"+DATABASE_VERSION+" was created!");
		} catch (SQLException ex) {
			Logger.GetLogger(_context, "KidInCar").exp(ex);
			// Thrown on, so the database is not marked as created and the next open tries again.
			throw ex;
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
