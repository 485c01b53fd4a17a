/*
 * Builds a screen holding one WebView and, on every creation, loads the address kept in the
 * help_file string into it. The activity keeps no state of its own.
 */
package co.il.welsaro.kidincar.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import co.il.welsaro.kidincar.R;

/***
 * Shows the help page that ships with the app, named by the help_file string
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		WebView helpWebView = (WebView) findViewById(R.id.helpWebView);
		helpWebView.loadUrl(getString(R.string.help_file));
	}
}
