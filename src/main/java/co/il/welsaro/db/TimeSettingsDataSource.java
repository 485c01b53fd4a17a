/*
 * Keeps TimeSetting schedules in the TimeSettings SQLite table through DbHelper and turns rows
 * back into TimeSetting objects. open() must run before any read or write, since database is only
 * assigned there, and close() closes the helper. Times are written as "yyyy-MM-dd HH:mm:ss" text.
 * cursorToTimeSetting reads columns by position, so every query must return them in the order of
 * allColumns. getTimeSettingsForCurrentTime returns the active rows whose time window covers the
 * local clock time and whose Days bitmask holds today's bit.
 */
package co.il.welsaro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeSettingsDataSource {
	// Database fields
	  private SQLiteDatabase database;
	  private DbHelper dbHelper;
	  private static String TABLE_NAME = "TimeSettings";
	  private static String COLUMN_ID = "_id";
	  private static String COLUMN_START_TIME = "StartTime";
	  private static String COLUMN_END_TIME = "EndTime";
	  private static String COLUMN_DAYS = "Days";
	  private static String COLUMN_ACTIVE = "Active";
	  private static String COLUMN_NAME = "Name";
	  /**
	   * The order is load-bearing: cursorToTimeSetting reads indexes 0 to 5 in this order, and the
	   * select * query gets the same order from the table declaration in onCreate.
	   */
	  private String[] allColumns = { COLUMN_ID,
			  						  COLUMN_NAME,
			  						  COLUMN_START_TIME,
			  						  COLUMN_END_TIME,
			  						  COLUMN_DAYS,
			  						  COLUMN_ACTIVE };
	  
	  public TimeSettingsDataSource(Context context) {
		    dbHelper = new DbHelper(context);
	  }

	  public void open() throws SQLException {
		    database = dbHelper.getWritableDatabase();
	  }

	  public void close() {
	    dbHelper.close();
	  }
	  
	  public TimeSetting createTimeSetting(TimeSetting setting) {
		    ContentValues values = new ContentValues();
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    values.put(COLUMN_NAME, setting.getName());
		    // A null time is stored as SQL NULL rather than formatted text; reading it back gives
		    // the current date-time.
		    values.put(COLUMN_START_TIME, (setting.getStartTime() != null) ? simpleDateFormat.format(setting.getStartTime()) : null);
		    values.put(COLUMN_END_TIME, (setting.getEndTime() != null) ? simpleDateFormat.format(setting.getEndTime()) : null);
		    values.put(COLUMN_DAYS, setting.getDays());
		    values.put(COLUMN_ACTIVE, setting.getActive());
		    long insertId = database.insert(TABLE_NAME, null,
		        values);
		    // Re-reads the new row by the id that insert returned, so the returned object carries
		    // the generated id and the values as stored.
		    Cursor cursor = database.query(TABLE_NAME,
		        allColumns, COLUMN_ID + " = " + insertId, null,
		        null, null, null);
		    cursor.moveToFirst();
		    TimeSetting newTimeSetting = cursorToTimeSetting(cursor);
		    cursor.close();
		    return newTimeSetting;
	  }
	  
	  public TimeSetting updateTimeSetting(TimeSetting setting) {
		    ContentValues values = new ContentValues();
		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    values.put(COLUMN_NAME, setting.getName());
			values.put(COLUMN_START_TIME, (setting.getStartTime() != null) ? simpleDateFormat.format(setting.getStartTime()) : null);
			values.put(COLUMN_END_TIME, (setting.getEndTime() != null) ? simpleDateFormat.format(setting.getEndTime()) : null);
		    values.put(COLUMN_DAYS, setting.getDays());
		    values.put(COLUMN_ACTIVE, setting.getActive());
		    // Matches the row by id only; the same object is returned, not re-read from the table.
		    database.update(TABLE_NAME, values, "_id = " + setting.getId(), null);
		    return setting;
	  }
	  
	  /**
	   * An id of 0 marks a setting that was never saved, since AUTOINCREMENT ids start at 1.
	   */
	  public TimeSetting updateOrCreate(TimeSetting setting){
		  if(setting.getId() == 0)
			  return createTimeSetting(setting);
		  else
			  return updateTimeSetting(setting);
	  }
	  
	  
	  public List<TimeSetting> getAllTimeSettings() {
		    List<TimeSetting> timeSettings = new ArrayList<TimeSetting>();
		    Cursor cursor = database.query(TABLE_NAME,
		        allColumns, null, null, null, null, null);
		    // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		    // skipped and an empty list is returned.
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	TimeSetting timeSetting = cursorToTimeSetting(cursor);
		    	timeSettings.add(timeSetting);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return timeSettings;
	  }
	  
	  public List<TimeSetting> getTimeSettingsForCurrentTime() {
		    List<TimeSetting> timeSettings = new ArrayList<TimeSetting>();
		    Calendar c = Calendar.getInstance();
		    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the bits used are 2 to 128 and
		    // bit 0 is never set; for Tuesday, 3 gives 2^3 = 8.
		    int dayBit = (int)Math.pow(2, dayOfWeek);
		    // Time() compares only the clock part of the stored date-time against local time.
		    // Active is tested as true when nonzero. The day test passes when the bitwise AND is
		    // nonzero: Days = 10 (Sunday 2 + Tuesday 8) on a Tuesday gives 8 & 10 = 8, so the row
		    // matches.
		    String sqlText = "select * from " + TABLE_NAME + " where " + COLUMN_ACTIVE + " and "
		    		+"Time(" + COLUMN_START_TIME + ") <= Time(datetime(current_timestamp, 'localtime'))"
		    		+" and Time(" + COLUMN_END_TIME + ") >= Time(datetime(current_timestamp, 'localtime'))"
		    		+" and "+dayBit+" & " + COLUMN_DAYS + ";"; 
		    Cursor cursor = database.rawQuery(sqlText, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	TimeSetting timeSetting = cursorToTimeSetting(cursor);
		    	timeSettings.add(timeSetting);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return timeSettings;
	  }
	  
	  public void deleteTimeSetting(TimeSetting setting) {
		    long id = setting.getId();
		    deleteTimeSetting(id);
	  }

	  public void deleteTimeSetting(long id) {
	    database.delete(TABLE_NAME, COLUMN_ID
	        + " = " + id, null);
	  }
	  
	  /**
	   * A time column that is NULL or fails to parse keeps the current date-time, because the
	   * parse errors are swallowed. Active becomes true for any stored value above 0.
	   */
	  private TimeSetting cursorToTimeSetting(Cursor cursor) {
		  TimeSetting setting = new TimeSetting();
		  SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		  Date startTime = new Date();
		  Date endTime = new Date();
		  try { startTime = fmt.parse(cursor.getString(2));	} catch (Exception e) {}
		  try { endTime = fmt.parse(cursor.getString(3));	} catch (Exception e) {}
		    
		  setting.setId(cursor.getLong(0));
		  setting.setName(cursor.getString(1));
		  setting.setStartTime(startTime);
		  setting.setEndTime(endTime);
		  setting.setDays(cursor.getInt(4));
		  setting.setActive(cursor.getInt(5) > 0);
		  return setting;
	  }
	  
	  /**
	   * Static so DbHelper can build the table during database creation without an instance of
	   * this class. The columns are declared in the same order as allColumns, which the positional
	   * reads depend on.
	   */
	  public static void onCreate(SQLiteDatabase database) {
		  String CREATE_TABLE_TIME_SETTING = "CREATE TABLE " + TABLE_NAME + " ("
		    + "  "+COLUMN_ID+"        integer PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE,"
            + COLUMN_NAME + "  Name nvarchar(255),"
            + COLUMN_START_TIME + "  time," 
            + COLUMN_END_TIME + "  time," 
            + COLUMN_DAYS + "  integer DEFAULT 0," 
            + COLUMN_ACTIVE + "  Active bit DEFAULT 1" +
            ");";
		  database.execSQL(CREATE_TABLE_TIME_SETTING);
	  }
}
