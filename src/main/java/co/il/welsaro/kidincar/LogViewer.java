package co.il.welsaro.kidincar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

/**
 * Shows the readable log of the "BabyInCar" logger, the same logger name the alert screen writes
 * to.
 */
public class LogViewer extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_viewer);
		
		String log = Logger.GetLogger(getApplicationContext(), "BabyInCar").getReadableLog();
		TextView tvLog = (TextView) this.findViewById(R.id.logText);
		tvLog.setText(log);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
