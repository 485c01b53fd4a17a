// Stand-in for Google Play services' old ActivityRecognitionClient. Connecting always succeeds;
// requestActivityUpdates registers the PendingIntent, and publish() is the device's side: it hands
// a reading to every registered PendingIntent, as the recognition engine would.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionClient implements GooglePlayServicesClient {
	private static final Map<PendingIntent, Context> registered = new LinkedHashMap<PendingIntent, Context>();

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private boolean connected;

	public ActivityRecognitionClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
	}

	@Override
	public void connect() {
		connected = true;
		callbacks.onConnected(null);
	}

	@Override
	public void disconnect() {
		if (connected) {
			connected = false;
			callbacks.onDisconnected();
		}
	}

	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		checkConnected();
		synchronized (registered) {
			registered.put(callbackIntent, context);
		}
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		checkConnected();
		synchronized (registered) {
			registered.remove(callbackIntent);
		}
	}

	/** The device's side: delivers one reading to every registered PendingIntent; returns how many got it. */
	public static int publish(ActivityRecognitionResult result) {
		Map<PendingIntent, Context> targets;
		synchronized (registered) {
			targets = new LinkedHashMap<PendingIntent, Context>(registered);
		}
		int delivered = 0;
		for (Map.Entry<PendingIntent, Context> target : targets.entrySet()) {
			Intent fillIn = new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result);
			try {
				target.getKey().send(target.getValue(), 0, fillIn);
				delivered++;
			} catch (PendingIntent.CanceledException e) {
				synchronized (registered) {
					registered.remove(target.getKey());
				}
			}
		}
		return delivered;
	}

	private void checkConnected() {
		if (!connected)
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
	}
}
