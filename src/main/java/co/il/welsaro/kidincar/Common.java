/*
 * Static helpers for the alert flow and device state. IsAppAllowed combines an on/off flag in the
 * default-named preferences file with time rules from TimeSettingsDataSource.
 * ShowKidInCarAlertActivity uses that check to launch KidInCarAlertActivity and report real alerts
 * through UpdateAlertCounter. Other helpers upload or clear the log file by size, read the saved
 * contact, start the activity recognition service once, and query or toggle GPS and Wi-Fi. Network
 * calls through AsyncHttpClient return at once, so their results are only acted on later, in the
 * handler callbacks.
 */
package co.il.welsaro.kidincar;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ArrayAdapter;

import co.il.welsaro.db.TimeSetting;
import co.il.welsaro.db.TimeSettingsDataSource;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.List;

public class Common {
	public static Boolean DEVELOPER_MODE = false; 
	
	/**
	 * Shows a real (non-test) alert, so it is subject to IsAppAllowed and counts toward the alert
	 * counter.
	 */
	public static void ShowKidInCarAlertActivity(Context context){
		ShowKidInCarAlertActivity(context,false);
	}
	
	/**
	 * True only when both the settings flag and the current time rules allow alerts.
	 */
	public static Boolean IsAppAllowed(Context context){
		if (IsAppEnabled(context) && IsAppEnabledForCurrentTime(context)){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Reads from the file named after the package plus "_preferences", which is where default
	 * preference screens store values. A missing key counts as enabled.
	 */
	public static Boolean IsAppEnabled(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		Boolean isAppEnabled = prefs.getBoolean("isAppEnabled", true);
		return isAppEnabled;
	}

	/**
	 * With no rules stored at all the app is always allowed. Once at least one rule exists, it is
	 * allowed only if some rule matches the current time. For example, with one rule that does not
	 * cover now, the result is false.
	 */
	public static Boolean IsAppEnabledForCurrentTime(Context context) {
		Boolean result = true;
		TimeSettingsDataSource timeSettingsDs = new TimeSettingsDataSource(context);
		timeSettingsDs.open();
		List<TimeSetting> allRules = timeSettingsDs.getAllTimeSettings();
		if (allRules.size() > 0){
			List<TimeSetting> currentRules = timeSettingsDs.getTimeSettingsForCurrentTime();
			if (currentRules.size() == 0){
				result = false;
			}
		}
		timeSettingsDs.close();
		return result;
	}

	/**
	 * isTest skips the IsAppAllowed check and the counter, and tags the intent so the activity can
	 * tell a test from a real alert.
	 */
	public static void ShowKidInCarAlertActivity(Context context , Boolean isTest){		
		if (IsAppAllowed(context) || isTest){
			Logger.GetLogger(context, Constants.LCAT).i("needs to show alert.");

			Intent alertIntent = new Intent(context, KidInCarAlertActivity.class);
			// Required when starting an activity from a context that is not an activity, such as a
			// service or receiver.
			alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			if (isTest){
			    alertIntent.putExtra("isTest", true);
			}
			else{
				// Only real alerts are reported, so tests never inflate the server counter.
				UpdateAlertCounter(context);
			}
			context.startActivity(alertIntent);
			Logger.GetLogger(context, Constants.LCAT).i("alert should be shown.");
		}
		else {
			Logger.GetLogger(context, Constants.LCAT).i("alert should be shown. BUT IT ISN'T - app is disabled in settings");
		}
	}


	/**
	 * The listener's which argument is the position of the tapped entry in options.
	 */
	public static void ShowOptionsDialog(Context context, String title,String[] options, DialogInterface.OnClickListener listener) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, options);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setAdapter(adapter, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
		
	/**
	 * Returns null unless the name key exists and both stored name and phone are non-empty. A
	 * missing phone reads as "" and so also gives null.
	 */
	public static ContactInfo GetContact(Context context){
		ContactInfo info = null;
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (prefs.contains(Constants.KEY_CONTACT_NAME)) {
			String name = prefs.getString(Constants.KEY_CONTACT_NAME, "");
			String phone = prefs.getString(Constants.KEY_CONTACT_PHONE, "");

			if (name.length() != 0 && phone.length() != 0) {
				info = new ContactInfo(name, phone);
			}
		}
		return info;
	}

	/**
	 * Uses integer kilobytes, so the upload starts only at 1025 KB (1,049,600 bytes) or more. For
	 * example, 1,049,599 bytes gives 1024, which does not exceed 1024. A null or missing log file
	 * does nothing.
	 */
	public static void AutoSendLogToServer(Context context,Boolean showAlert){	
		File logFile = Logger.GetLogger(context, Constants.LCAT).getLogFile();
		if (logFile != null){
			if ((logFile.exists()) && (logFile.length() / 1024 > 1024)){
				SendLogToServer(context,showAlert);
			}
		}
	}

	/**
	 * Integer kilobytes below 2048 means under 2,097,152 bytes; such files are posted as the
	 * "logFile" multipart field. Through AutoSendLogToServer, only files between about 1 and 2 MB
	 * are actually sent.
	 */
	public static void SendLogToServer(final Context context,final Boolean showAlert){

		try{
			AsyncHttpClient client = new AsyncHttpClient();
			File logFile = Logger.GetLogger(context, Constants.LCAT).getLogFile();

			//files of 2mb or more are deleted instead of sent
			if ((logFile.length() / 1024) < (1024 * 2) )			   
			{
				RequestParams params = new RequestParams();
				params.put("logFile", logFile);
				client.post(Constants.SERVER_URL + "loguploader.ashx", params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String answer) {
						if (showAlert){
							new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(context.getString(R.string.log_sent_to_server_title))
							.setMessage(context.getString(R.string.log_sent_to_server_message))
							.setPositiveButton("OK",null)
							.show();
						}
						// The log is cleared only after a confirmed upload; on failure it is kept
						// and retried on a later call.
						Logger.ClearLog(context);
					}

					@Override
					public void onFailure(Throwable error, String content) { 
						Logger.GetLogger(context, Constants.LCAT).d("failed to send log to server: " + content);
					}
				});
			}
			else{
				Logger.ClearLog(context);
				Logger.GetLogger(context, Constants.LCAT).i("log file was more than 2mb of size and was deleted!");
			}
		}
		catch(Exception ex) {
			// Errors while preparing the request, such as attaching the file, are logged and not
			// rethrown.
			Logger.GetLogger(context, Constants.LCAT).exp(ex);
		}
	}



	/**
	 * Keeps two counters. PERSONAL_SHOW_COUNT always grows by one locally. ALERT_COUNTER holds
	 * alerts not yet reported, and the server receives pending plus one. Success resets the
	 * pending count to 0, while failure stores the new total so the next call adds to it. For
	 * example, with 2 pending, v=3 is sent, and a failure stores 3. The personal count is only
	 * written by the commit in either callback, because both share the same editor.
	 */
	public static void UpdateAlertCounter(final Context context) {
			SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_KEY, Context.MODE_PRIVATE);
			
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			final int showCount = prefs.getInt("ALERT_COUNTER", 0) + 1;
			String personalShowCountKey="PERSONAL_SHOW_COUNT";
			int personalShowCount = prefs.getInt(personalShowCountKey, 0) + 1;
			prefsEditor.putInt(personalShowCountKey, personalShowCount);
			
				AsyncHttpClient client = new AsyncHttpClient();
				client.get(Constants.SERVER_URL + "alertcounter.ashx?a=set&v=" + showCount, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String answer) {
						prefsEditor.putInt("ALERT_COUNTER", 0);
						prefsEditor.commit();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						prefsEditor.putInt("ALERT_COUNTER", showCount);
						prefsEditor.commit();
					}
				});
		
	}	

	/**
	 * Checks the running services first, so repeated calls do not start a second copy.
	 */
	public static void StartMonitoringDeviceActivityService(Context context) {
		if (!isActivityRecognitionServiceRunning(context))
		{
			Logger.GetLogger(context, Constants.LCAT).i("Starting ActivityRecognitionIntentService...");
			
			Intent i = new Intent(context,ActivityRecognitionService.class);
			context.startService(i);
		}
		
	}

	/**
	 * Compares every running service's class name against ActivityRecognitionService.
	 */
	public static Boolean isActivityRecognitionServiceRunning( Context context) { 
	    
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (ActivityRecognitionService.class.getName().equals(service.service.getClassName())) {
	    		return  true;
	        }
	    }
	    return false;
	}

	/**
	 * Installs a launcher shortcut via the INSTALL_SHORTCUT broadcast. The icon ("baby" drawable)
	 * and label ("app_name" string) are looked up by name at run time, and the launch intent's
	 * action is forced to MAIN.
	 */
	public static void CreateHomescreenShortcut(Context context) {
		Logger.GetLogger(context, Constants.LCAT).i("creating home screen shortcut");
		
        String packageName = context.getPackageName();
        Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        
        int iconResId = context.getResources().getIdentifier("baby", "drawable", packageName);
        int appnameResId = context.getResources().getIdentifier("app_name", "string", packageName);
        String app_name = context.getString(appnameResId);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app_name);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconResId));
        		
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(addIntent);
		Logger.GetLogger(context, Constants.LCAT).i("home screen shortcut created");
	}

	public static void NavigateToWebsite(Context context) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/app"));
		context.startActivity(browserIntent);
	}

	public static String GetAppVersion(Context context) {
		String versionName = "";
		try {
			   PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			   versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.GetLogger(context.getApplicationContext(), Constants.LCAT).exp(e);
				e.printStackTrace();
			}
		// Returns an empty string if the package lookup fails.
		return versionName;
	}
    
	/**
	 * Looks for "gps" in the comma-separated list of allowed location providers. Any exception,
	 * including a null list, leaves the result false.
	 */
	public static Boolean isGPSOn(Context context){
		Boolean isGpsOn = false;
		try
		{
			isGpsOn = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("gps");
			 
		}
		catch(Exception ex){
			Logger.GetLogger(context, Constants.LCAT).exp(ex);
		}
		
		return isGpsOn;
	}
	
	/**
	 * The broadcast flips the current state, which is why it is sent only when GPS is off;
	 * turnGPSOff sends the same intent only when GPS is on.
	 */
	public static void turnGPSOn(Context context){
		
	    try
	    {
	        if(!isGPSOn(context))
	        {
	        	// toggles GPS through the settings power widget
	            Intent poke = new Intent();
	            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	            poke.setData(Uri.parse("3")); 
	            context.sendBroadcast(poke);
	        }
	    }
	    catch(Exception ex){
			Logger.GetLogger(context, Constants.LCAT).exp(ex);
	    }
	}

	public static void turnGPSOff(Context context)
	{
	    try
	    {
	        if(isGPSOn(context)) 
	        {
	            Intent poke = new Intent();
	            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider"); 
	            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
	            poke.setData(Uri.parse("3"));
	            context.sendBroadcast(poke);
	        }
	    }
	    catch(Exception ex){
			Logger.GetLogger(context, Constants.LCAT).exp(ex);
	    }
	}

	/**
	 * True only if the settings package has an exported receiver with the widget provider class
	 * name that turnGPSOn and turnGPSOff target.
	 */
	public static boolean canToggleGPS(Context context) {
	    PackageManager pacman = context.getPackageManager();
	    PackageInfo pacInfo = null;

	    try
	    {
	        pacInfo = pacman.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
	    }
	    catch(PackageManager.NameNotFoundException e){
	        return false;
	    }

	    if(pacInfo == null) return false;

	    for(ActivityInfo actInfo : pacInfo.receivers)
	    {
	        if(actInfo.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && actInfo.exported)
	        {
	            return true;
	        }
	    }
	    return false;
	}	
	
	
	public static Boolean isWifiEnabled(Context context){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.isWifiEnabled();
	}

	/**
	 * Switches Wi-Fi through the system WifiManager service.
	 */
	public static void setWifiEnableDisabledState(Context context, Boolean isEnabled){
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(isEnabled);
	}


}
