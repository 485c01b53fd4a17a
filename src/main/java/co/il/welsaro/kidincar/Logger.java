/*
 * Writes log messages to Android's logcat and, when their level is at least a shared minimum, as
 * comma-separated lines appended to log.txt in the app's private files directory. The file can
 * then be read back as raw text, as readable blocks, or as a File. Each public level method calls
 * write, which filters by level, builds the CSV entry through writeEntry and saveToFile, and
 * resets the class and method set by setSource and setCaller. The minimum level and the default
 * tag are static, so changing them affects every instance. The client id and the first-run CSV
 * header come from shared preferences in initLogger.
 */
package co.il.welsaro.kidincar;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.UUID;

public class Logger {
     /**
      * Levels are ordered from 0 to 5 so write can filter with a single comparison; EXCEPTION is
      * highest, so stack traces pass any minimum up to 5.
      */
     private static final int VERBOSE = 0;
     private static final int DEBUG = 1;
     private static final int INFO = 2;
     private static final int WARN = 3;
     private static final int ERROR = 4;
     private static final int EXCEPTION = 5;
     
     private static String _LCAT = "Logger";
     /**
      * Static, so setLoggingLevel on any instance changes filtering for all of them. With the
      * default DEBUG, v() entries still reach logcat but are not stored in the file.
      */
     private static int _minimumLoggingLevel = DEBUG;
     private Context _context;
     private String _tempTag = "";
     private String _sourceClass = "";
     private String _sourceMethod = "";
     /**
      * Random id kept in shared preferences and written in the ClientId column of every entry.
      */
     private String _identifier = "";
     
	/**
	 * Leaves the context null, so setContext must come before any write or read; the identifier
	 * stays empty and no header is written.
	 */
	public Logger() { };
	
	public Logger(Context context)
	{
		initLogger(context, "");
	}
	
	public Logger(Context context, String tag)
	{
		initLogger(context, tag);
	}
	
	/**
	 * Does not run initLogger, so the identifier is not loaded.
	 */
	public Logger setContext(Context context)
	{
		_context = context;
		return this;
	}
	
	public Logger setLoggingLevel(int level)
	{
		_minimumLoggingLevel = level;
		return this;
	}
	
	/**
	 * Sets the static fallback tag for every instance that has no tag of its own.
	 */
	public static void setTag(String tag)
	{
		 _LCAT = tag;
	}
	
	public static Logger GetLogger(Context context)
	{
		return new Logger(context);
	}

	public static Logger GetLogger(Context context, String tag)
	{
		return new Logger(context, tag);
	}
	
	 /**
	  * Deletes log.txt but keeps the stored identifier, so initLogger will not write a new header
	  * and the next file starts with a plain entry. Failures are ignored.
	  */
	 public static void ClearLog(Context context)
	 {
		 try
		 {
			 String fileName = context.getFilesDir().getAbsolutePath() + "/log.txt";
	    	 File f_in = new File(fileName);
	    	 if (f_in.exists())
	    		 f_in.delete();
		 }
		 catch (Exception e)
		 {
		 	 
		 }
	 }
	
	/**
	 * Each level method writes to the file first, subject to the minimum level, and then always to
	 * logcat under getTag; the formatted block that write returns is dropped.
	 */
	public void d(String msg)
	{
		write(msg, DEBUG);
		Log.d(getTag(), msg);
	}
	
	public synchronized void i(String msg)
	{
		write(msg, INFO);
		Log.i(getTag(), msg);
	}
	
	public void e(String msg)
	{
		write(msg, ERROR);
		Log.e(getTag(), msg);
	}
	
	public void v(String msg)
	{
		write(msg, VERBOSE);
		Log.v(getTag(), msg);
	}
	
	public void w(String msg)
	{
		write(msg, WARN);
		Log.w(getTag(), msg);
	}
	
	/**
	 * The stack trace goes to the file and to standard error, not through Log, so it carries no
	 * tag in logcat.
	 */
	public void exp(Exception ex)
	{
		write(Log.getStackTraceString(ex), EXCEPTION);
		ex.printStackTrace();
	}
	
	/**
	 * Source and caller apply to the next entry only, because write clears both afterwards.
	 * Example: setSource("A").setCaller("b").i("x") stamps A and b, and a following i("y") leaves
	 * both columns empty.
	 */
	public Logger setSource(String source)
	{
		_sourceClass = source;
		return this;
	}
	
	public Logger setCaller(String name)
	{
		_sourceMethod = name;
		return this;
	}
	
	public String getLog()
	{
		String ret = "";
		InputStream inputStream = null;
		
		try
		{
			// Reads log.txt, the file saveToFile appends to. A missing file returns "".
			inputStream = _context.openFileInput("log.txt");
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null )
				{
					// The newline goes between lines, not after the last one, so the result has no
					// trailing line break.
					stringBuilder.append((stringBuilder.length() > 0 ? "\n" : "") + receiveString);
				}
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, also when a line fails to read.
			try { if (inputStream != null) inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		
		return ret;
	}
	
	public String getReadableLog()
	{
		FileInputStream fis = null;
		try
		{
			String fileName = _context.getFilesDir().getAbsolutePath() + "/log.txt";
	    	 File f_in = new File(fileName);
	    	 if (f_in.exists())
	    	 {
	    		 fis = new FileInputStream(f_in);
	    		 BufferedReader bfr = new BufferedReader(new InputStreamReader(fis));
	    		 int lineCount = 0;
	    		 String receiveString = "";
				 StringBuilder stringBuilder = new StringBuilder();
				 
				 while ((receiveString = bfr.readLine()) != null)
				 {
					 // The first line is skipped when it is the CSV header; ClearLog leaves none.
					 if (lineCount++ != 0 || !receiveString.startsWith("Date,Type,"))
					 {
						 // The limit of 7 keeps any comma in the message inside parts[6]. Example:
						 // "D,i,Tag,ID,,,a,b" gives an empty class and method and the message
						 // "a,b", so the Source and Method lines are skipped.
						 String[] parts = receiveString.split(",", 7);
						 stringBuilder.append("Date:\t\t" + parts[0] + "\n");
						 
						 if (parts[4].length() > 0)
						 {
							 stringBuilder.append("Source:\t" + parts[4] + "\n");
							 // Method is shown only together with a source, matching the block
							 // that write returns.
							 if (parts[5].length() > 0)
								 stringBuilder.append("Method:\t" + parts[5] + "\n");
						 }
						 
						 stringBuilder.append("Message:\n" + parts[6]);
						 stringBuilder.append("\n-------------------------------------\n");
					 }
				 }
				 return stringBuilder.toString();
	    	 }
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closed on every path, also when a line fails to read or parse.
			try { if (fis != null) fis.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		// Reached when the file does not exist or reading failed.
		return "";
	}
	
	public File getLogFile()
	{
		try
		{
			String fileName = _context.getFilesDir().getAbsolutePath() + "/log.txt";
	    	 File f_in = new File(fileName);
	    	 if (f_in.exists())
	    		 return f_in;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		// Null means no log has been written since the file was last cleared.
		return null;
	}
	
	
	private void initLogger(Context context, String tag)
	{
		_context = context;
		
		// An empty tag keeps _tempTag empty, so getTag falls back to the static default.
		if (tag.length() > 0)
			_tempTag = tag;
		
		SharedPreferences prefs = _context.getSharedPreferences(context.getPackageName() + "_Logger", Context.MODE_PRIVATE);
		_identifier = prefs.getString("logger_identifier", "");
		// An empty id means this app's preferences hold none yet. A new UUID is stored with
		// commit, which saves synchronously, and the CSV header is appended once.
		if (_identifier.length() == 0)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			_identifier = UUID.randomUUID().toString();
			prefsEditor.putString("logger_identifier", _identifier);
			prefsEditor.commit();
			String headerEntry = "Date,Type,Tag,ClientId,Class,Method,Message\n";
			saveToFile(headerEntry);
		}
	}
	
	private void clearStrings()
	{
		_sourceClass = "";
		_sourceMethod = "";
	}
	
	 private String getTag()
	 {
	 	return _tempTag.length() > 0 ? _tempTag : _LCAT;
	 }
	
	/**
	 * Synchronized on the instance, so two threads sharing one Logger cannot interleave between
	 * writing an entry and clearing its source fields. The returned block is built whether or not
	 * the entry passed the level filter.
	 */
	private synchronized String write(String msg, int logType)
	{
		String ret = "";
		Date now = new Date();
		
		// write log entry only if it meets the minimum logging level
		if (logType >= _minimumLoggingLevel)
		{
			writeEntry(msg, logType, now.toString());
		}
		
		ret = "Date:\t\t" + now.toString() + "\n";
		 
		if (_sourceClass.length() > 0)
		{
			ret += "Source:\t" + _sourceClass + "\n";
			if (_sourceMethod.length() > 0)
				ret += "Method:\t" + _sourceMethod + "\n";
		}
		
		ret += "Message:\n" + msg;
		ret += "\n-------------------------------------\n";
		
		clearStrings();
		return ret;
	}
	
	private void writeEntry(String msg, int logType, String dateStr)
	{
		// Column order matches the header: Date, Type, Tag, ClientId, Class, Method, Message.
		String entry = dateStr + "," + getLoggingTypeStr(logType) + "," + getTag() + "," + _identifier + ","; 
		entry += (_sourceClass.length() > 0 ? _sourceClass : "") + ",";
		entry += (_sourceMethod.length() > 0 ? _sourceMethod : "") + ",";
		// Line breaks (\n, \r\n or \r) become spaces so each entry stays one CSV line; for example,
		// a multi-line stack trace or server reply is flattened.
		entry += msg.replaceAll("\r\n?|\n", " ") + "\n";
		saveToFile(entry);
	}
	
	/**
	 * Unknown levels give an empty Type column.
	 */
	private String getLoggingTypeStr(int t)
	{
		String ret = "";
		switch (t)
		{
			case VERBOSE:
				ret = "v";
				break;
			
			case DEBUG:
				ret = "d";
				break;
				
			case INFO:
				ret = "i";
				break;
				
			case WARN:
				ret = "w";
				break;
				
			case ERROR:
				ret = "e";
				break;
				
			case EXCEPTION:
				ret = "exp";
				break;
		}
		return ret;
	}
	
	private void saveToFile(String data)
	{
		try 
		{
			 String fileName = _context.getFilesDir().getAbsolutePath() + "/log.txt";
			 File log_f = new File(fileName);
			 // Append mode: each call opens the file, adds to its end and closes it, creating the
			 // file if needed.
			 FileWriter out = new FileWriter(log_f, true);
			 out.write(data);
			 out.flush();
			 out.close();
		} 
		catch (IOException e) {
			Log.e(_LCAT, "error occured saving file: " + e.getStackTrace());
			e.printStackTrace();
		} 
	}
}
