/*
 * Reacts to power connect and disconnect broadcasts by getting one GPS fix. On disconnect it can
 * instead reuse the last known GPS fix when that already shows movement. On connect,
 * gpsLocationChanged stores IN_CAR true and the coordinates in the "KinInCarData" preferences. On
 * disconnect it compares the new fix with the stored one, shows the alert screen when the device
 * was in the car and moved at least MIN_DISTANCE_IN_METERS, then clears IN_CAR. A timer stops the
 * wait for GPS after the timeout, and GPS is switched back off only if this receiver turned it on.
 */
package co.il.welsaro.kidincar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import co.il.welsaro.kidincar.activities.TermsActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PowerConnectionReceiver extends BroadcastReceiver {

	/**
	 * Movement threshold used both by the last-known shortcut and by gpsLocationChanged; a 99 m
	 * move gives no alert, 100 m does.
	 */
	private final int MIN_DISTANCE_IN_METERS = 100;
	private Context _context = null;
	
	/**
	 * Set only when this receiver switched GPS on, so GPS the user already had on is left on.
	 */
	private Boolean needToTurnOffGpsWhenDone = false;
	private Boolean needToTurnOffWifiWhenDone = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// When the app is not allowed, nothing is logged and no location is requested.
		if (Common.IsAppAllowed(context) == false)
			return;
		
		_context = context;
		
		TermsActivity.checkIfUserAgreed(context);
		Common.StartMonitoringDeviceActivityService(context);
		
		SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		
		Boolean isCharging = false;
		String action = intent.getAction();
		// Any other action counts as a disconnect unless the manual extra is true, so a manual
		// launch is handled as a connect.
		if (action.equals("android.intent.action.ACTION_POWER_CONNECTED") || intent.getBooleanExtra("MANUALLY_LAUNCH_POWER_CONNECTION_RECEIVER", false) == true)
		{
			isCharging = true;
		}
		
		Logger.GetLogger(context, "BabyInCar").i(isCharging ? "device is now charging" : "device was disconnected from the charger");
		
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		// when disconnected, the last known location may already show that the device moved far enough,
		// so no new GPS fix is needed
		if (isCharging == false)
		{
			try {
				SharedPreferences prefs = _context.getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
				// Read here and used later by gpsLocationChanged on the disconnect path; the
				// charging path never reads it.
				isInCar = prefs.getBoolean("IN_CAR", false);
				
				Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// The shortcut needs both a last known GPS fix and stored coordinates; otherwise
				// control falls through to requesting a fresh fix.
				if (lastKnownLocation != null && prefs.contains("latitude") && prefs.contains("longitude"))
				{
					double latitude = lastKnownLocation.getLatitude();
					double longitude = lastKnownLocation.getLongitude();
					double prev_latitude = Double.parseDouble(prefs.getString("latitude", "0"));
					double prev_longitude = Double.parseDouble(prefs.getString("longitude", "0"));
					
					// Both stored coordinates must be set. The "0" default counts
					// as no saved location.
					if (prev_latitude != 0 && prev_longitude != 0)
					{
						float distance = checkDistanceBetweenLocations(latitude, longitude, prev_latitude, prev_longitude);
						if (distance >= MIN_DISTANCE_IN_METERS)
						{
							Logger.GetLogger(context, "BabyInCar").i("Last known location indicates that the user moved more then minimum distance. No GPS signal needed.");
							// Passing false repeats the distance check in gpsLocationChanged,
							// which shows the alert if IN_CAR was true and clears IN_CAR. The
							// return skips turning GPS on and requesting updates.
							gpsLocationChanged(lastKnownLocation, false);
							return;
						}
					}
				}
			} catch (Exception ex) {
				// Any failure in the shortcut is logged, and a fresh fix is requested instead.
				Logger.GetLogger(_context, "BabyInCar").exp(ex);
			}
		}
		
		if (Common.canToggleGPS(context))
		{
			if (Common.isGPSOn(context) == false)
			{
				Common.turnGPSOn(context);
				needToTurnOffGpsWhenDone = true;
			}
		}
		
		// Copied to a final local so the anonymous listener can read the charging state.
		final boolean chargingState = isCharging;
		final LocationListener locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) { }
			
			@Override
			public void onProviderEnabled(String provider) { }
			
			@Override
			public void onProviderDisabled(String provider) { }
			
			@Override
			public void onLocationChanged(Location location) {
				// Removed on the first fix, so only one location is handled per broadcast.
				locationManager.removeUpdates(this);
				gpsLocationChanged(location, chargingState);
				if (needToTurnOffGpsWhenDone)
					Common.turnGPSOff(_context);
			}
			
		};
		
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		
		// The string preference is multiplied by 100000 and used as milliseconds: the default "5"
		// gives 500000 ms.
		int gpsTimeout = Integer.parseInt(preferences.getString("GpsTimeout", "5")) * 100000;
		gpsTimer = new Timer();
		// Scheduled with the same delay and period, but run cancels the timer, so it fires at most
		// once.
		gpsTimer.schedule(new TimerTask() {               
		    @Override
		    public void run() {
		    	// A timeout stops listening without storing anything, so IN_CAR and the
		    	// coordinates keep their previous values.
		    	Logger.GetLogger(_context, "BabyInCar").i("GPS timed out!");
		    	locationManager.removeUpdates(locationListener);
				cancelTimer();
				if (needToTurnOffGpsWhenDone)
					Common.turnGPSOff(_context);
		     }
		}, gpsTimeout, gpsTimeout);
	}
	
	private Timer gpsTimer;
	
	private void gpsLocationChanged(Location location, Boolean isCharging)
	{
		try
		{
			// Cancelled first, so the timeout cannot fire after a fix has been handled.
			cancelTimer();
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			
			Logger.GetLogger(_context, "BabyInCar").i("GPS location changed: " + latitude + "," + longitude);
			
			SharedPreferences prefs = _context.getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (isCharging)
			{
				Logger.GetLogger(_context, "BabyInCar").i("phone is in the car, saving prefs...");
				prefsEditor.putBoolean("IN_CAR", true);
				// Stored as strings with Double.toString, so Double.parseDouble reads them back
				// exactly.
				prefsEditor.putString("latitude",  Double.toString(latitude));
				prefsEditor.putString("longitude", Double.toString(longitude));
				
				Logger.GetLogger(_context, "BabyInCar").i("done saving in car prefs!");
			}
			else
			{
				Logger.GetLogger(_context, "BabyInCar").i("device is no longer charging. checking what to do...");
				if (isInCar)
				{
					Logger.GetLogger(_context, "BabyInCar").i("the device appears to be in the car.");
					
					double prev_latitude = Double.parseDouble(prefs.getString("latitude", "0"));
					double prev_longitude = Double.parseDouble(prefs.getString("longitude", "0"));
					Logger.GetLogger(_context, "BabyInCar").i("previous location is: " + prev_latitude + "," + prev_longitude);
					if (prev_latitude != 0 && prev_longitude != 0)
					{
						// Example: a fix 250 m from the saved point shows the alert and one 40 m
						// away does not; IN_CAR is cleared in both cases.
						float distance = checkDistanceBetweenLocations(latitude, longitude, prev_latitude, prev_longitude);
						if (distance >= MIN_DISTANCE_IN_METERS)
						{	
							Common.ShowKidInCarAlertActivity(_context);
						}
					}
				} 
				else
				{
					Logger.GetLogger(_context, "BabyInCar").i("the device is not in the car.");
				}
				// Cleared on every disconnect, whether or not an alert was shown; the saved
				// coordinates are kept.
				prefsEditor.putBoolean("IN_CAR", false);
			}
		
			prefsEditor.commit();
		}
		catch (Exception ex)
		{
			Logger.GetLogger(_context, "BabyInCar").exp(ex);
		}	
	}
	
	private float checkDistanceBetweenLocations(double latitude1, double longitude1, double latitude2, double longitude2)
	{
		Logger.GetLogger(_context, "BabyInCar").i("checking distance...");
		// distanceBetween writes the distance in meters into results[0]; one slot is enough
		// because the bearings are not read.
		float[] results = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
		Logger.GetLogger(_context, "BabyInCar").i("distance from firs location is " + results[0] + " meters.");	
		return results[0];
	}
	
	private void cancelTimer()
	{
		// The null check makes repeated calls harmless, since both the fix path and the timeout
		// call this.
		if (gpsTimer != null)
		{
			gpsTimer.cancel();
			gpsTimer.purge();
			gpsTimer = null;
		}
	}
	
	/**
	 * Set from IN_CAR in onReceive on the disconnect path, and read by gpsLocationChanged only on
	 * that path.
	 */
	private Boolean isInCar;
}
