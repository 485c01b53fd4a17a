/*
 * Runs the app once under Robolectric against a local AppServer and prints what its main screen
 * ends up showing. The server's url must be in Constants.SERVER_URL before MainActivity is built,
 * because the activity's startup requests read it then. After that, the main looper is pumped
 * until the reply has landed, and the server is stopped at the end.
 */
package co.il.welsaro.kidincar;

import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its user does, with Robolectric as the phone: the server stand-in on this
 * machine, Constants.SERVER_URL pointed at it, then MainActivity launched and what it shows printed.
 * Run: mvn test -Dtest=StartApp (the port comes from -Dport, 0 picks a free one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppServer server = new AppServer(Integer.getInteger("port", 0), new File("target/server-data"));
		Constants.SERVER_URL = server.url();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView counter = (TextView) main.findViewById(R.id.lblAlertsCounter);
		SharedPreferences data = main.getSharedPreferences(Constants.PREFERENCES_KEY, 0);
		// Polls every 20 ms for at most 10 seconds and stops once NumberOfAlerts is in the
		// preferences. If that key never comes, the loop just ends and the printout shows whatever
		// the label held.
		for (long end = System.currentTimeMillis() + 10000; !data.contains("NumberOfAlerts") && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(main.getMainLooper()).idle();
		}
		System.out.println("Main screen (server " + Constants.SERVER_URL + ")");
		System.out.println("  version: " + ((TextView) main.findViewById(R.id.txtVersionNumber)).getText());
		System.out.println("  " + counter.getText());
		System.out.println("  next screen: " + shadowOf(main).getNextStartedActivity());
		server.stop();
	}
}
