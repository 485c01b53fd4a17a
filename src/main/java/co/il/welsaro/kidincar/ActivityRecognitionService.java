/*
 * Long-running service that, when Google Play services is available, registers a PendingIntent so
 * that activity-recognition results are delivered to ActivityRecognitionIntentService. Requests
 * are asynchronous. startUpdates or stopUpdates records the request type and connects the client,
 * and onConnected carries out that request and then disconnects. mInProgress stops a second
 * connect while one is pending and is cleared on connect, failure or disconnect. Without Play
 * services the service stops itself.
 */
package co.il.welsaro.kidincar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.ActivityRecognitionClient;

public class ActivityRecognitionService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,  GooglePlayServicesClient.OnConnectionFailedListener{

	 private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	    private static final int MILLISECONDS_PER_SECOND = 1000;
	    private static final int DETECTION_INTERVAL_SECONDS = 0;
	    /**
	     * 1000 × 0 = 0 ms, the shortest interval that can be requested.
	     */
	    private static final int DETECTION_INTERVAL_MILLISECONDS = MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

	    public enum REQUEST_TYPE {START, STOP}
	    private REQUEST_TYPE mRequestType;

	    private ActivityRecognitionClient mActivityRecognitionClient;
	    private PendingIntent mActivityRecognitionPendingIntent;
	    private boolean mInProgress;
	    private Context mContext;

	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        mContext = getApplicationContext();
	        Logger.GetLogger(mContext, "BabyInCar").i("ActivityRecognitionService Started.");
	        if (canUseGoogleServices()) {
	            mInProgress = false;
	            // A new client on each start command; this service acts as both the connection and
	            // failure listener.
	            mActivityRecognitionClient = new ActivityRecognitionClient(this, this, this);
	            Intent callbackIntent = new Intent(this, ActivityRecognitionIntentService.class);
	            // Request code 0 with FLAG_UPDATE_CURRENT gives a matching PendingIntent on every
	            // start, instead of a separate registration each time.
	            mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	            startUpdates();
	        } else {
	            stopSelf();
	        }

	        // START_STICKY asks the system to recreate the service after it is killed, which runs
	        // this method again.
	        return START_STICKY;
	    }

	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }

	    @Override
	    public void onConnectionFailed(ConnectionResult connectionResult) {
	        mInProgress = false;
	        Logger.GetLogger(mContext, "BabyInCar").e("ActivityRecognition failed to connect with following error code: "+connectionResult.getErrorCode());
	    }

	    @Override
	    public void onConnected(Bundle bundle) {
	        // mRequestType is set before each connect, so when this callback runs it holds the
	        // most recent request.
	        switch (mRequestType) {
	            case START:
	                mActivityRecognitionClient.requestActivityUpdates(
	                        DETECTION_INTERVAL_MILLISECONDS,
	                        mActivityRecognitionPendingIntent);
	                break;
	            case STOP:
	                mActivityRecognitionClient.removeActivityUpdates(
	                        mActivityRecognitionPendingIntent);
	                break;
	        }
	        mInProgress = false;
	        // The registration is tied to the PendingIntent, so the client does not need to stay
	        // connected after the request is made.
	        mActivityRecognitionClient.disconnect();
	    }

	    @Override
	    public void onDisconnected() {
	        mInProgress = false;
	        mActivityRecognitionClient = null;
	    }

	    /**
	     * Check for Google Play services device is capable of using the Activity
	     * Recognition API.
	     *
	     * @return true if Google play service is available
	     */
	    private boolean canUseGoogleServices() {
	        boolean hasGooglePlayServices = true;
	        // Check that Google Play services is available
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	        // If Google Play services is available

	        if (ConnectionResult.SUCCESS == resultCode) {
	            hasGooglePlayServices = true;
	            Logger.GetLogger(mContext, "BabyInCar").i("Google Play services avilable on device.");
	        } else {
	            hasGooglePlayServices = false;
	            Logger.GetLogger(mContext, "BabyInCar").i("Google Play services are not avilable on this device.");
	        }
	        return hasGooglePlayServices;
	    }

	    public void startUpdates() {
	        // Set even when a connection is already pending, so that pending onConnected carries
	        // out this START.
	        mRequestType = REQUEST_TYPE.START;
	        // If a request is not already underway
	        if (!mInProgress) {
	            mInProgress = true;
	            // Request a connection to Location Services
	            mActivityRecognitionClient.connect();
	        }
	    }

	    public void stopUpdates() {
	        mRequestType = REQUEST_TYPE.STOP;
	        // Connects only when Play services is available and no request is pending; otherwise
	        // STOP is just recorded for a pending connection to use.
	        if (canUseGoogleServices() && !mInProgress) {
	            mInProgress = true;
	            mActivityRecognitionClient.connect();
	        }
	    }
}
