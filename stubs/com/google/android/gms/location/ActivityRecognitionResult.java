// Stand-in for Google Play services' ActivityRecognitionResult: a reading that travels in the
// Intent delivered to the PendingIntent registered for activity updates.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

public class ActivityRecognitionResult implements Serializable {
	static final String EXTRA_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

	private final DetectedActivity mostProbableActivity;
	private final long time;

	public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time) {
		this.mostProbableActivity = mostProbableActivity;
		this.time = time;
	}

	public static boolean hasResult(Intent intent) {
		return intent != null && intent.hasExtra(EXTRA_RESULT);
	}

	public static ActivityRecognitionResult extractResult(Intent intent) {
		return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
	}

	public DetectedActivity getMostProbableActivity() {
		return mostProbableActivity;
	}
}
