/*
 * Main screen. On creation it wires each button and the baby image to an analytics event followed
 * by an action: website, About dialog, settings, help, share, or an alternating sound. It shows
 * the alert counter cached in preferences, then refreshes it from the server. The label and the
 * "NumberOfAlerts" cache are updated together only when the request succeeds, so after a failure
 * the last cached value stays on screen, or "0" before any success. showHint builds an animated,
 * closable hint panel on top of the main layout.
 */
package co.il.welsaro.kidincar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import co.il.welsaro.kidincar.activities.HelpActivity;
import co.il.welsaro.kidincar.activities.TermsActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Locale;

@SuppressLint("NewApi")
@TargetApi(9)
public class MainActivity extends Activity {
	/**
	 * Fetched in onCreate and shared by all click handlers for their ui_action events.
	 */
	private EasyTracker easyTracker;
	/**
	 * Counts taps on the baby image; its parity picks which sound plays next.
	 */
	private int babyClickCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		easyTracker = EasyTracker.getInstance(this);
		
		// These two calls run on every creation of the screen, before any view is wired.
		TermsActivity.checkIfUserAgreed(this);
		Common.StartMonitoringDeviceActivityService(this);
		
		Button btnAbout = (Button)findViewById(R.id.btnAbout);
		Button btnSettings = (Button)findViewById(R.id.btnSettings);
		Button btnHelp = (Button)findViewById(R.id.btnHelp);
		Button btnShare = (Button)findViewById(R.id.btnShare);
		ImageView babyImage = (ImageView)findViewById(R.id.imgBaby);
		TextView txtLinkToWebsite = (TextView)findViewById(R.id.txtLinkToWebsite);
		TextView txtVersionNumber = (TextView)findViewById(R.id.txtVersionNumber);
		txtVersionNumber.setText(Common.GetAppVersion(this));

		// Captured so the anonymous listeners can pass the activity as a context.
		final Activity activity = this;
		
		txtLinkToWebsite.setOnClickListener(new OnClickListener() {
			 @Override
			public void onClick(View v) {
				 // Every handler sends its event before acting, so the tap is tracked even if the
				 // action that follows fails.
				 easyTracker.send(MapBuilder.createEvent("ui_action",    // Event category (required)
						   "button_press",  // Event action (required)
						   "link_to_website_button",   // Event label
						   null)            // Event value
						   .build()
				);
				 Common.NavigateToWebsite(activity);
			 }
		});
		
		btnAbout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 easyTracker.send(MapBuilder.createEvent("ui_action",    // Event category (required)
						   "button_press",  // Event action (required)
						   "about_button",   // Event label
						   null)            // Event value
						   .build()
						);
				// Stays empty if the package lookup fails, so the About title is then formatted
				// with an empty version.
				String version = "";
				
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					version = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					Logger.GetLogger(getApplicationContext(), "KidInCar").exp(e);
					e.printStackTrace();
				}
				
				// The version name fills the format argument of the title resource.
				String aboutTitle = String.format(getString(R.string.alert_about_title), version);
				String aboutText = getString(R.string.alert_about_text);
				String ok = getString(android.R.string.ok);
				
				 new SweetAlertDialog(activity, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
				 .setTitleText(aboutTitle)
				.setContentText(aboutText)
				.setCustomImage(R.drawable.baby)
				.setConfirmText(ok)
				.show();
			}
		});
		
		btnSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 easyTracker.send(MapBuilder.createEvent("ui_action",    // Event category (required)
						   "button_press",  // Event action (required)
						   "settings_button",   // Event label
						   null)            // Event value
						   .build()
						); 
				 Intent settingsIntent = new Intent(activity, Preferences.class);
				 MainActivity.this.startActivity(settingsIntent);
			}
		});
		
		btnHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 easyTracker.send(MapBuilder.createEvent("ui_action",    // Event category (required)
						   "button_press",  // Event action (required)
						   "help_button",   // Event label
						   null)            // Event value
						   .build()
						); 
				 
				Intent helpIntent = new Intent(activity, HelpActivity.class);
				MainActivity.this.startActivity(helpIntent);
			}
		});
		
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 easyTracker.send(MapBuilder.createEvent("ui_action",    // Event category (required)
						   "button_press",  // Event action (required)
						   "share_button",   // Event label
						   null)            // Event value
						   .build()
						); 
				
				// ACTION_SEND with text/plain lets any app that accepts plain text receive the
				// subject and body. The chooser asks the user each time instead of using a default
				// app.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			    sharingIntent.setType("text/plain");
			    String subject = activity.getString(R.string.layout_activity_main_share_subject);
			    String body = activity.getString(R.string.layout_activity_main_share_body);
			    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			    startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});
		
		babyImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 easyTracker.send(MapBuilder.createEvent("ui_action",    // Event category (required)
						   "imageView_press",  // Event action (required)
						   "baby_image",   // Event label
						   null)            // Event value
						   .build()
						); 
				
				// Even counts play ema and odd counts play aba: the first tap (0) plays ema, the
				// second (1) aba, and the third (2) ema again.
				int resId = babyClickCount % 2 == 0 ? R.raw.ema : R.raw.aba; // the resource
				// A new player is created for every tap and released when its sound ends.
				MediaPlayer mp = MediaPlayer.create(activity, resId);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				// Incremented after start, so the next tap picks the other sound.
				babyClickCount++;
			}
		});
		
		// The same "KinInCarData" file holds PowerConnectionReceiver's in-car state; here only the
		// NumberOfAlerts key is read.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
		String numberOfAlerts = prefs.getString("NumberOfAlerts", "0");
		TextView lblAlertsCounter = (TextView)findViewById(R.id.lblAlertsCounter);
		// The count is stored as a string and passed as-is into the format resource.
		lblAlertsCounter.setText(String.format(getResources().getString(R.string.number_of_total_alerts), numberOfAlerts));

		AsyncHttpClient client = new AsyncHttpClient();
		// The callbacks arrive after onCreate returns, so the cached number is shown first and
		// replaced when the response arrives.
		client.get(Constants.SERVER_URL + "alertcounter.ashx?a=get", new AsyncHttpResponseHandler() {
		 
		    @Override
		    public void onSuccess(String response) {
		    	TextView lblAlertsCounter = (TextView)findViewById(R.id.lblAlertsCounter);
				// The response body is used as-is for both the label and the cache.
				lblAlertsCounter.setText(String.format(getResources().getString(R.string.number_of_total_alerts), response));
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("NumberOfAlerts", response);
				prefsEditor.commit();
		    }
		 
		    @Override
		    public void onFailure(Throwable e, String response) {
		    }
		});
		
		Common.AutoSendLogToServer(this, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
	
	/**
	 * Inflates a new panel on each call and adds it over mainScreenLayout; its close button
	 * removes only that panel.
	 */
	private void showHint(String text, Boolean isAlert)
	{
		// Right-to-left only when the default locale string is exactly "iw_IL"; any other locale,
		// including a bare "iw", gets left-to-right alignment.
		Boolean isRTL = Locale.getDefault().toString().equals("iw_IL");
		final RelativeLayout window = (RelativeLayout)findViewById(R.id.mainScreenLayout);
		final RelativeLayout hint = (RelativeLayout)getLayoutInflater().inflate(R.layout.hint, null);
		final Button btnCloseHint = (Button)hint.findViewById(R.id.btnCloseHint);
		final TextView tvMessage =  (TextView)hint.findViewById(R.id.hintText);
		
		tvMessage.setText(text);
		
		// The message aligns to the reading side and the close button to the opposite side.
		if (isRTL)
		{
			tvMessage.setGravity(Gravity.RIGHT);
			btnCloseHint.setGravity(Gravity.LEFT);
		}
		else
		{
			tvMessage.setGravity(Gravity.LEFT);
			btnCloseHint.setGravity(Gravity.RIGHT);
		}
		
		btnCloseHint.setOnClickListener(new OnClickListener() 
		{
            @Override
            public void onClick(View view) {
            	window.removeView(hint);
            }
        });
		
		// Both animations last 2000 ms, so the fade and the slide finish together.
		int displaySpeed = 2000;
		
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setInterpolator(new DecelerateInterpolator()); 
		fadeIn.setDuration(displaySpeed);
		// Y goes from -1.0 to 0 parent heights, so the panel starts one full parent height above
		// its place and slides down; X does not move.
		Animation slideFromTop = new TranslateAnimation(
			    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
		    	Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		slideFromTop.setDuration(displaySpeed);
		
		// Passing false lets each child keep its own interpolator: the fade decelerates while the
		// slide uses the default.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeIn);
		animation.addAnimation(slideFromTop);
		// The animation is set before addView, so it plays when the panel is first drawn.
		hint.setAnimation(animation);
		window.addView(hint);
	}
}
