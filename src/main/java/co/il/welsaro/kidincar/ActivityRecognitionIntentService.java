/*
 * Handles activity-recognition results while the app is enabled. Each result's most probable
 * activity goes into a static history, which survives across intents in the same process. An
 * activity counts as recognized when the entries before the newest in a window of
 * MINIMUM_HISTORY_COUNT, or fifteen for STILL, all share the newest entry's type and have
 * confidence of at least 30. IN_VEHICLE sets IN_CAR in the KinInCarData preferences. ON_FOOT, or a
 * long STILL, while IN_CAR is set clears it and shows the alert through Common.
 */
package co.il.welsaro.kidincar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Date;
import java.util.LinkedList;

public class ActivityRecognitionIntentService extends IntentService{
	
	private static Date _lastActivity = null;
	private static LinkedList<ActivityInfo> _activityHistory;
	private final int MINIMUM_HISTORY_COUNT = 5;
	private final int MINIMUM_HISTORY_COUNT_FOR_STILL_ACTIVITY = 15;
	
	public ActivityRecognitionIntentService()
	{
		super("co.il.welsaro.kidincar.ActivityRecognitionIntentService");
	}
	
	public ActivityRecognitionIntentService(String name)
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context appContext = getApplicationContext();
		if(Common.IsAppEnabled(appContext))
		{
			if (ActivityRecognitionResult.hasResult(intent)) {
				Log.d("BabyInCar", "onHandleIntent has result");
				SharedPreferences prefs = appContext.getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				Boolean inCar = prefs.getBoolean("IN_CAR", false);
				// Created lazily on the first result, because the static field starts out null.
				if(_activityHistory == null) _activityHistory = new LinkedList<ActivityInfo>();
				_lastActivity = new Date();
				ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
				DetectedActivity activity = result.getMostProbableActivity();
				int confidence = activity.getConfidence();
				int type = activity.getType();
				ActivityInfo currentActivity = new ActivityInfo(type, confidence);
				_activityHistory.add(currentActivity);
				
				ActivityInfo recognizedActivityInfo = getCurrentActivity(MINIMUM_HISTORY_COUNT);
				if(recognizedActivityInfo != null)
				{
					Log.d("BabyInCar", "onHandleIntent has activityinfo");
					if(recognizedActivityInfo.ActivityType == DetectedActivity.IN_VEHICLE && !inCar)
					{
						Logger.GetLogger(appContext, "BabyInCar").i("Activity Recognition recognize device to be IN_VEHICLE");
						prefsEditor.putBoolean("IN_CAR", true);
					}
					else if(recognizedActivityInfo.ActivityType == DetectedActivity.ON_FOOT && inCar)
					{
						Logger.GetLogger(appContext, "BabyInCar").i("Activity Recognition recognize device to be ON_FOOT");
						prefsEditor.putBoolean("IN_CAR", false);
						Common.ShowKidInCarAlertActivity(appContext);
					}
					else
					{
						// Reached when the short window found IN_VEHICLE while already in the car,
						// ON_FOOT while not in the car, or another type. Only then is the longer
						// fifteen-entry window checked for STILL.
						recognizedActivityInfo = getCurrentActivity(MINIMUM_HISTORY_COUNT_FOR_STILL_ACTIVITY);
						if(recognizedActivityInfo != null && recognizedActivityInfo.ActivityType == DetectedActivity.STILL && inCar)
						{
							Logger.GetLogger(appContext, "BabyInCar").i("Activity Recognition recognize device to be STILL for a long period of time");
							prefsEditor.putBoolean("IN_CAR", false);
							Common.ShowKidInCarAlertActivity(appContext);
						}
					}
				}
				// Committed on every result, even when nothing was put.
				prefsEditor.commit();
			}
		}
	}
	
	private ActivityInfo getCurrentActivity(int activityCount)
	{
		if(_activityHistory == null) return null;
		if(_activityHistory.size() < activityCount) return null;
		
		// The newest entry is read before trimming; trimming removes only from the front, so it
		// stays last.
		ActivityInfo currentActivity = _activityHistory.get(_activityHistory.size() - 1);
		Boolean recognizedActivity = true; 
		cleanActivityHistory();
		// With activityCount 5 and 15 entries, i runs from 13 down to 10, comparing four earlier
		// entries with entry 14. The newest entry's own confidence is not checked.
		for(int i = _activityHistory.size() - 2 ; i >= _activityHistory.size() - activityCount; i--){
			ActivityInfo info = _activityHistory.get(i);
			if(info.ActivityType != currentActivity.ActivityType || info.Confidence < 30){
				recognizedActivity = false;
			}
		}
		
		
		if(!recognizedActivity) return null;
		return currentActivity;
	}
	
	private void cleanActivityHistory()
	{
		// One entry is added per result and this runs on each result once there are at least five
		// entries. So the list holds at most 16 entries here and is trimmed back to the newest 15,
		// which is the longest window that is checked.
		if(_activityHistory.size() < MINIMUM_HISTORY_COUNT_FOR_STILL_ACTIVITY) return;
		for(int i = 0 ; i < _activityHistory.size() - MINIMUM_HISTORY_COUNT_FOR_STILL_ACTIVITY ; i++){
			_activityHistory.removeFirst();
		}
	}
	
	private class ActivityInfo
	{
		public int ActivityType = DetectedActivity.UNKNOWN;
		public int Confidence = 0;
		
		public ActivityInfo(int type, int confidence)
		{
			this.ActivityType = type;
			this.Confidence = confidence;
		}
		
		/**
		 * Types missing from the switch keep the default label "unknown".
		 */
		public String getActivityName()
		{
			String name =  "unknown";
			switch(this.ActivityType){
				case DetectedActivity.ON_BICYCLE:
					name = "on bicycle";
					break;
				case DetectedActivity.IN_VEHICLE:
					name = "in vehicle";
					break;
				case DetectedActivity.ON_FOOT:
					name = "on foot";
					break;
				case DetectedActivity.UNKNOWN:
					name = "unknown";
					break;
				case DetectedActivity.TILTING:
					name = "tilting";
					break;
				case DetectedActivity.STILL:
					name = "still";
					break;
			}
			return name;
		}
	}
}
