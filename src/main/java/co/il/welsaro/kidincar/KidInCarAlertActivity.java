/*
 * Shows a full-screen alert that wakes and unlocks the device, forces the ringer to normal, plays
 * the default ringtone, vibrates, posts a notification and starts a five-minute timer. Pressing OK
 * texts the emergency contact (except in test mode), cancels the timer and calls dismissAlert,
 * which restores the saved ringer mode and volume, releases the wake and keyguard locks and
 * finishes. If the timer fires first, alertTimedOut tries for a location, GPS first and then the
 * network provider. It then calls sendFailedToDismissMessage, which emails and/or texts. The
 * shared allowDismissal flag lets only the last of those two reports call dismissAlert.
 */
package co.il.welsaro.kidincar;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class KidInCarAlertActivity extends Activity {
	
	private Ringtone ringtone = null;
	private Vibrator vibrate = null;
	private KeyguardManager.KeyguardLock keyguardLock = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Ringer mode and ring-stream volume read in onCreate before they are overridden; dismissAlert
	 * writes both back.
	 */
	private int currentRingMode;
	private int currentRingVolume;
	private AudioManager audioManager =  null;
	/**
	 * Set by whichever report (email request or SMS) finishes first, so the second one to finish
	 * is the one that calls dismissAlert.
	 */
	private Boolean allowDismissal = false;
	private SharedPreferences defaultPrefs;
	private EasyTracker easyTracker;
	private Boolean isTesting = false;
	/**
	 * Set only when alertTimedOut switched GPS on itself, so the location callbacks switch it off
	 * again only in that case.
	 */
	private Boolean needToTurnOffGpsWhenDone = false;
	/**
	 * Set only when alertTimedOut switched Wi-Fi on; dismissAlert then switches it back off.
	 */
	private Boolean needToTurnOffWifiWhenDone = false;
	
	/**
	 * 1000 * 60 * 5 = 300000 ms, used as the delay for the alert timeout and for each location
	 * lookup step.
	 */
	private final int FIVE_MINUTES = 1000 * 60 * 5; 
	private final Timer alertTimer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);
		this.easyTracker = EasyTracker.getInstance(this);
		this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(getIntent().hasExtra("isTest"))
		{
			this.isTesting = getIntent().getBooleanExtra("isTest", false);
		}
		
		// Final copy so the OK button's anonymous listener can read the test flag.
		final Boolean bIsTesting = this.isTesting;
		
		String babyName = defaultPrefs.getString("BabyName", "");
		if(babyName.length() > 0)
		{
			TextView txtAlertTitle = (TextView)findViewById(R.id.txtAlertTitle);
			txtAlertTitle.setText(String.format(getString(R.string.alert_title_custom), babyName));
		}
	    
		String imagePath = getApplicationContext().getFilesDir().getAbsolutePath()  + "/baby.jpg";
		File file = new File(imagePath);
		// A saved photo replaces the warning image, clipped to the round mask resource.
		if(file.exists())
		{
			Bitmap original = BitmapFactory.decodeFile(imagePath);
	        Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.round_mask);
	        // The result takes the mask's size; the photo is drawn unscaled at the top-left, so
	        // only that part of it is kept.
	        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas mCanvas = new Canvas(result);
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        // DST_IN keeps the already drawn photo pixels only where the mask has alpha, cutting
	        // the photo to the mask's shape.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        mCanvas.drawBitmap(original, 0, 0, null);
	        mCanvas.drawBitmap(mask, 0, 0, paint);
	        paint.setXfermode(null);
	        ImageView ivWarning = (ImageView) findViewById(R.id.ivWarning);
	        ivWarning.setImageBitmap(result);
	        ivWarning.setScaleType(ImageView.ScaleType.CENTER);
		}
		 
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// The wake lock turns the screen on and holds it bright; it is acquired without a timeout
		// and released only in dismissAlert.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
                  PowerManager.FULL_WAKE_LOCK | 
                  PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire();

		KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = km.newKeyguardLock("TAG");  
		keyguardLock.disableKeyguard();
		
		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		currentRingMode = audioManager.getRingerMode();
		// In silent mode the volume stays 0, so dismissal restores silent mode with a zero ring
		// volume.
		currentRingVolume = 0;
		if(currentRingMode != AudioManager.RINGER_MODE_SILENT)
		{
			currentRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		}
		
		// Silent and vibrate modes would mute the ringtone, so the ringer is set to normal until
		// dismissAlert puts the saved mode back.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Flags 0 changes the ring volume without showing the volume UI; the original level is
		// restored in dismissAlert.
		audioManager.setStreamVolume(AudioManager.STREAM_RING, 100, 0);
		
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
		ringtone.play();
		
		vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern {0, 200, 500} with repeat index 0: start at once, vibrate 200 ms, pause 500 ms,
		// and loop from the start until cancel() in dismissAlert.
		vibrate.vibrate(new long[] { 0, 200, 500 }, 0);
		
		Button btnOk = (Button)findViewById(R.id.btnAlertOk);
		btnOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                       "button_press",  // Event action (required)
                       "alert_thank_you_button",  // Event label
                       null)            // Event value
                       .build());
				
				// Test alerts skip the SMS but still go through the normal dismissal.
				if(!bIsTesting)
					sendSmsUpdateToContact();
				
				// Stops the pending timeout so alertTimedOut cannot run after the user has
				// confirmed.
				alertTimer.cancel();
				alertTimer.purge();
				dismissAlert();
			}
		});
		
		showNotification();
		Common.AutoSendLogToServer(getApplicationContext(), false);
		
		// Fires after five minutes; the task cancels its own timer on its first run, so
		// alertTimedOut runs at most once despite the period argument.
		alertTimer.schedule(new TimerTask() {
			@Override
			public void run() {
			  alertTimedOut();
			  alertTimer.cancel();
			  alertTimer.purge();
			}
		}, FIVE_MINUTES, FIVE_MINUTES);
	}
	
	@Override
	public void onBackPressed() 
	{
		easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                "button_press",  // Event action (required)
                "alert_screen_back_button",  // Event label
                null)            // Event value
                .build());
		// Don't allow going back, the user must dismiss the alert with the OK button.
	}
	
	
	private void dismissAlert()
	{
		// OK and a report that ends late can both get here; the locks are released only once.
		if (isFinishing())
			return;
		// The steps below undo onCreate: stop sound and vibration, restore the ringer, then
		// release the wake lock and re-enable the keyguard.
		Logger.GetLogger(getApplicationContext(), "BabyInCar").i("Dismissing alert...");
		ringtone.stop();
    	vibrate.cancel();
    	audioManager.setRingerMode(currentRingMode);
    	audioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingVolume, 0);
    	wakeLock.release();
    	keyguardLock.reenableKeyguard();
    	// GPS is switched off in the location callbacks, not here.
    	if (needToTurnOffWifiWhenDone)
    		Common.setWifiEnableDisabledState(getApplicationContext(), false);
		finish();
	}
	
	
	/**
	 * The notification opens MainActivity and stays visible until the user taps it.
	 */
	private void showNotification() {

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = getString(R.string.alert_title);
		CharSequence contentText = getString(R.string.alert_text);

		long when = System.currentTimeMillis();

		Intent launcherintent = new Intent(getApplicationContext(), MainActivity.class);
		launcherintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		launcherintent.addCategory(Intent.CATEGORY_LAUNCHER);

		// FLAG_ONE_SHOT lets the pending intent fire only once; FLAG_UPDATE_CURRENT replaces the
		// extras of an existing matching intent.
		int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherintent, intentFlags);

		Notification notification = new Notification(icon, tickerText, when);
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.vibrate = new long[1];// for removing notification
											// vibrate
		notification.setLatestEventInfo(getApplicationContext(), tickerText, contentText, contentIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// A fixed id, so a later alert replaces this notification instead of adding another.
		mNotificationManager.notify(65826, notification);
	}
	
	/**
	 * Texts the contact that the alert was confirmed; does nothing when Common.GetContact returns
	 * null.
	 */
	private void sendSmsUpdateToContact()
	{
		Context context = getApplicationContext();
		ContactInfo contact = Common.GetContact(context);
		if(contact != null)
		{
			String babyName = defaultPrefs.getString("BabyName", "");
			if(babyName.length() == 0)
				babyName = context.getString(R.string.our_kid);
			
			// The second format argument is passed as an empty string.
			String msg = String.format(context.getString(R.string.default_sms_for_contact), babyName, "");
			sendSms(contact, msg);
		}
	}
	
	/**
	 * Runs on the alert timer's thread. It needs an email address or a contact; without either it
	 * dismisses the alert at once.
	 */
	private void alertTimedOut() {
		final Context context = getApplicationContext();
		Logger.GetLogger(context, "BabyInCar").i("Alert timed off! the user failed to dismiss the alert.");
		/*
		 * The user didn't confirm the alert for a long time, lets see if we can reach him another way.
		 * Get the user's email and emergincy contact information. 
		 */
		final String email = defaultPrefs.getString("UserEmail", "");
		final ContactInfo contact = Common.GetContact(getApplicationContext());
		if(email.length() > 0 || contact != null)
		{	
			Logger.GetLogger(context, "BabyInCar").i("the user has either an email address or contact information to send update about the alert not being dismissed.");
			/*
			 * Try to get the location using GPS first, then fall back to the network provider.
			 */
			
			
			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			// GPS is switched on only when it can be toggled and is off, and that is recorded so
			// it can be switched back off later.
			if(Common.canToggleGPS(context) && !Common.isGPSOn(context))
			{
				Common.turnGPSOn(context);
				this.needToTurnOffGpsWhenDone = true;
			}
			
			if(!Common.isWifiEnabled(context))
			{
		    	Common.setWifiEnableDisabledState(context, true);
		    	this.needToTurnOffWifiWhenDone = true;
			}
			
			// Checked again after the attempt to switch it on, since it may still be off.
			if(Common.isGPSOn(context))
			{
				Logger.GetLogger(context, "BabyInCar").i("GPS is on. Trying to get location...");
				// There is GPS enabled, make sure the device actually gets a location
				// by using a time out.
				final Timer gpsTimer = new Timer();
				final Timer wifiTimer = new Timer();
				// One listener serves both the GPS request and the later network request. The
				// first fix from either removes the updates, stops both timers and reports
				// "lat,lng" as the coordinates.
				final LocationListener locationListener = new LocationListener() 
				{
				    public void onLocationChanged(Location location) {
				    	locationManager.removeUpdates(this);
				    	String coords = location.getLatitude() + "," + location.getLongitude();
				    	if(needToTurnOffGpsWhenDone) Common.turnGPSOff(getApplicationContext());
				    	gpsTimer.cancel();
		    			gpsTimer.purge();
		    			wifiTimer.cancel();
		    			wifiTimer.purge();
				    	sendFailedToDismissMessage(email, contact, coords);
				    }
	
				    public void onStatusChanged(String provider, int status, Bundle extras) {}
	
				    public void onProviderEnabled(String provider) {}
	
				    public void onProviderDisabled(String provider) {}
			    };
			    
			    // register the gps provider; this runs on a timer thread, which has no Looper, so
			    // the updates are delivered on the main thread
			    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, getMainLooper());
		    			    
		    			    
			    // If GPS gives no fix within five minutes, the lookup falls back to the network
			    // provider for another five minutes. With no fix at all, the report goes out about
			    // ten minutes after the timeout with empty coordinates.
			    gpsTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Logger.GetLogger(getApplicationContext(), "BabyInCar").i("GPS timed out!");
						locationManager.removeUpdates(locationListener);
			    		if(needToTurnOffGpsWhenDone) Common.turnGPSOff(getApplicationContext());
			    		gpsTimer.cancel();
		    			gpsTimer.purge();
		    			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, getMainLooper());
		    			
				    	wifiTimer.schedule(new TimerTask() {
							@Override
							public void run() 
							{
								Logger.GetLogger(getApplicationContext(), "BabyInCar").i("WIFI location timed out!");
								locationManager.removeUpdates(locationListener);
								wifiTimer.cancel();
								wifiTimer.purge();
								sendFailedToDismissMessage(email, contact, "");
							}
			    		}, FIVE_MINUTES, FIVE_MINUTES);
					}
				}, FIVE_MINUTES, FIVE_MINUTES);
			}
			else
			{
				// No GPS to ask for a location: report without coordinates.
				sendFailedToDismissMessage(email, contact, "");
			}
		}
		else
		{
			Logger.GetLogger(context, "BabyInCar").i("the user doesn't have any contact information to report to.");
			dismissAlert();
		}
	}
	
	/**
	 * coords is either "lat,lng" from a location fix or empty. Either or both channels run,
	 * depending on which of email and contact are present.
	 */
	private void sendFailedToDismissMessage(final String email, final ContactInfo contact, final String coords)
	{
		final Context context = getApplicationContext();
		// OK was pressed while the location was looked up, so there is nothing to report.
		if (isFinishing())
			return;
		// The request params encode the names themselves; only the messageUrl query string below
		// URL-encodes them.
		final String babyName = defaultPrefs.getString("BabyName", "");
		final String userName = defaultPrefs.getString("UserName", "");
		final String lang = context.getString(R.string.lang);
		
		// Asks the server to send the email; both callbacks go through the same two-report
		// dismissal rule.
		if(email.length() > 0)
		{
			// We have an email send it to it! let him know that his baby might still be in the car!
			Logger.GetLogger(context, "BabyInCar").i("user has email contact information.");
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.put("t", "e");
			params.put("n", userName);
			params.put("cn", babyName);
			params.put("e", email);
			params.put("l", lang);
			params.put("c", coords);
			client.post(Constants.SERVER_URL + "Reminder.ashx", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Logger.GetLogger(getApplicationContext(), "BabyInCar").i("email sent");
					// When an SMS is still pending, the first finished request only allows dismissal
					if (allowDismissal == false && contact != null)
						allowDismissal = true;
					else
						dismissAlert();
				}

				@Override
				public void onFailure(Throwable e, String response) {
					Logger.GetLogger(context, "BabyInCar").d("failed to send email request from server: " + response);
					if (allowDismissal == false && contact != null)
						allowDismissal = true;
					else
						dismissAlert();
				}
			});
		}
		
		if(contact != null)
		{
			Logger.GetLogger(context, "BabyInCar").i("user has selected an emergincy contact.");
			final String msg = context.getString(R.string.alert_not_dismissed_sms);
			if(coords.length() > 0)
			{
				// We have coords, so generate a link to a page with details.
	    		String messageUrl = Constants.SERVER_URL + "Reminder.ashx?n=" + URLEncoder.encode(userName) + "&cn=" + URLEncoder.encode(babyName) + "&l=" + lang + "&c=" + coords;
	    		AsyncHttpClient client = new AsyncHttpClient();
	    		RequestParams params = new RequestParams();
	    		params.put("url", messageUrl);
	    		client.post(Constants.SERVER_URL + "ShortUrl.ashx", params, new AsyncHttpResponseHandler() {

	    			@Override
	    			public void onSuccess(String response) {
	    				Logger.GetLogger(getApplicationContext(), "BabyInCar").i("got short url to message");
	    				// The response text is appended to the SMS after a space.
	    				sendSms(contact, msg + " " + response);
	    				if (allowDismissal == false && email.length() != 0)
	    					allowDismissal = true;
	    				else
	    					dismissAlert();
	    			}

	    			@Override
	    			public void onFailure(Throwable e, String response) {
	    				Logger.GetLogger(context, "BabyInCar").d("failed to get short url for message " + response);
	    				// Without a short link the SMS goes out with the plain message only.
	    				sendSms(contact, msg);
	    				if (allowDismissal == false && email.length() != 0)
	    					allowDismissal = true;
	    				else
	    					dismissAlert();
	    			}
	    		});
	        	
			}
			else
			{
				// We have no coords, send sms to the selected contact, then dismiss the screen.
				sendSms(contact, msg);
				// The SMS is sent synchronously here. With no email it dismisses at once;
				// otherwise the email callback usually sees the flag set and dismisses.
				if (allowDismissal == true || email.length() == 0)
					dismissAlert();
				else
					allowDismissal = true;
			}
		}
		
	}
	
	
	/**
	 * Sends a single text with no sent or delivery intents, so the result of the send is not
	 * reported back.
	 */
	@SuppressWarnings("deprecation")
	private void sendSms(ContactInfo contact, String msg)
	{
		Logger.GetLogger(getApplicationContext(), "BabyInCar").i("Sending SMS message to " + contact.Name + " (" +contact.Phone + "):\n" + msg);

		SmsManager smsManager = SmsManager.getDefault();
	    smsManager.sendTextMessage(contact.Phone, null, msg, null, null);
		
		Logger.GetLogger(getApplicationContext(), "BabyInCar").i("bla bla bla");
	}

}
