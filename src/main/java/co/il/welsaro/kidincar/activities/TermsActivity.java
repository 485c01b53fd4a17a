package co.il.welsaro.kidincar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.il.welsaro.kidincar.Common;
import co.il.welsaro.kidincar.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * First-run screen that records agreement to the terms in the "KinInCarData" preferences.
 */
public class TermsActivity extends Activity {

	private EasyTracker easyTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
     	
		setContentView(R.layout.activity_terms);

		easyTracker = EasyTracker.getInstance(this);

		TextView tv = (TextView)findViewById(R.id.termsText);
		tv.setText(Html.fromHtml(getString(R.string.terms)));

		Button btnAgree = (Button) findViewById(R.id.btnAgree);

		// Capturing button press actions
		btnAgree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "agree_to_terms_button", null).build());

				// File name and key must match the ones read in checkIfUserAgreed.
				SharedPreferences prefs = getApplicationContext().getSharedPreferences(
						"KinInCarData",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putBoolean("isReadTerms", true);
				// commit() writes before finish(), so the next check already sees the flag.
				prefsEditor.commit();
				finish();
			}
		});	  			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.terms, menu);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Back only closes the screen when the calling activity allowed it
		if (this.getIntent().getBooleanExtra("allowBackBtn", false))
			finish();

		// Sent on every back press, whether or not the screen closed.
		easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "terms_screen_back_button", null).build());
	}

	/***
	 * Checks if the user already agreed to the terms
	 */
	public static boolean checkIfUserAgreed(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(
				"KinInCarData",
				Context.MODE_PRIVATE);

		// Defaults to false, so a fresh install opens the terms screen.
		boolean isUserAgreed = prefs.getBoolean("isReadTerms", false);
		// User has not agreed to the terms yet
		if (!isUserAgreed) 
		{    
			Intent agreeIntent = new Intent(context, TermsActivity.class);
			// The context may be a receiver's, not an activity's.
			agreeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(agreeIntent);

			// Create a shortcut from the main activity to the home screen
			Common.CreateHomescreenShortcut(context);
		}

		// Returns the stored value, so the caller still gets false on the call that opened the
		// terms screen.
		return isUserAgreed;
	}
}
