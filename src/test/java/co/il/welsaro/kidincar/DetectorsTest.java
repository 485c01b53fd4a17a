/*
 * Feeds the app the signals it watches and checks when KEY_IS_IN_CAR is set or cleared and when
 * KidInCarAlertActivity is started. These signals are charger plug events with GPS locations,
 * Bluetooth connects and disconnects, boot, and activity-recognition readings. Broadcasts go to
 * the application, and the main looper is drained right after, so receivers run before the
 * asserts. Each test starts with the terms agreed and with two static things wiped: the
 * recognition history and ActivityRecognitionClient's registration map. Otherwise both would carry
 * over from one test to the next.
 */
package co.il.welsaro.kidincar;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import co.il.welsaro.kidincar.activities.TermsActivity;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetectorsTest extends AppTestSupport {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences data = app.getSharedPreferences(Constants.PREFERENCES_KEY, 0);
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * The car-park position that gpsFix measures from; a test may move it before parking.
	 */
	private double parkLatitude = 32.0853, parkLongitude = 34.7818;

	@Before
	public void agreedAndNoReadingsYet() throws Exception {
		data.edit().putBoolean("isReadTerms", true).commit();
		Field history = ActivityRecognitionIntentService.class.getDeclaredField("_activityHistory");
		history.setAccessible(true);
		// Nulling the static history makes the counting of readings start from nothing.
		history.set(null, null);
		// Each test is a new phone: no registration of an earlier test's app is left on the device.
		Field registered = ActivityRecognitionClient.class.getDeclaredField("registered");
		registered.setAccessible(true);
		((java.util.Map<?, ?>) registered.get(null)).clear();
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix north of the car park by the given number of meters. */
	private void gpsFix(double metersNorth) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// One degree of latitude is taken as 111195 m, so 150 m north adds 150 / 111195 ≈ 0.00135
		// degrees. Longitude is kept, so the distance runs purely north-south.
		location.setLatitude(parkLatitude + metersNorth / 111195.0);
		location.setLongitude(parkLongitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextActivity() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Returns null when nothing was started; each call takes one intent off the
		// started-activity queue.
		return next == null ? null : next.getComponent().getClassName();
	}

	private void disable() {
		// isAppEnabled lives in the default preferences file, not in data.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("isAppEnabled", false).commit();
	}

	private void parkAndUnplug(double metersMoved) {
		// Plugging in and then getting a location at the park marks the phone as in the car and
		// stores the latitude as a string. After unplugging, in-car is cleared, and the next
		// location, metersMoved north, decides whether an alert follows.
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		gpsFix(0);
		assertTrue(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
		assertEquals(parkLatitude, Double.parseDouble(data.getString("latitude", "0")), 1e-9);
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		gpsFix(metersMoved);
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, true));
	}

	@Test
	public void unpluggingTheChargerAfterAMoveRaisesTheAlert() {
		parkAndUnplug(150);
		assertEquals(KidInCarAlertActivity.class.getName(), nextActivity());
		// After the alert, no location listener is left registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void unpluggingAfterAShortMoveRaisesNoAlert() {
		// 50 m raises nothing while 150 m does, so the threshold lies somewhere between the two.
		parkAndUnplug(50);
		assertNull(nextActivity());
	}

	@Test
	public void aLastKnownLocationFarEnoughDecidesWithoutANewFix() {
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		gpsFix(0);
		// The 500 m location becomes the last known one while still plugged in. Unplugging then
		// decides at once, without waiting for a new location.
		gpsFix(500);
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals(KidInCarAlertActivity.class.getName(), nextActivity());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void westOfGreenwichANewFixAndALastKnownOneBothRaiseTheAlert() {
		// A negative longitude checks that the distance works west of Greenwich. Both earlier
		// scenarios are then run again from here.
		parkLatitude = 40.7128; // New York
		parkLongitude = -74.006;
		unpluggingTheChargerAfterAMoveRaisesTheAlert();
		aLastKnownLocationFarEnoughDecidesWithoutANewFix();
	}

	@Test
	public void theChargerIsIgnoredWhileTheAppIsDisabled() {
		disable();
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		gpsFix(0);
		// While disabled, not even a false in-car value is stored.
		assertFalse(data.contains(Constants.KEY_IS_IN_CAR));
	}

	@Test
	public void beforeTheTermsAreAgreedTheChargerOpensThemInANewTask() {
		// Clearing data removes isReadTerms. A start from outside an activity needs
		// FLAG_ACTIVITY_NEW_TASK, and detection still goes on after the terms open.
		data.edit().clear().commit();
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue((terms.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		gpsFix(0);
		assertTrue(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
	}

	private Intent bluetooth(String action, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	@Test
	public void theCarsBluetoothConnectingSetsInCarAndDisconnectingRaisesTheAlert() {
		// Only the address stored under KEY_BLUETOOTH_DEVICE counts; other devices connecting or
		// disconnecting change nothing.
		data.edit().putString(Constants.KEY_BLUETOOTH_DEVICE, "00:11:22:33:44:55").commit();
		broadcast(bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB"));
		assertFalse(data.contains(Constants.KEY_IS_IN_CAR));

		broadcast(bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55"));
		assertTrue(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
		broadcast(bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "66:77:88:99:AA:BB"));
		assertNull(nextActivity());
		broadcast(bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:55"));
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, true));
		assertEquals(KidInCarAlertActivity.class.getName(), nextActivity());
	}

	/**
	 * The intent service that readings() hands each delivered intent to; startRecognition creates
	 * it.
	 */
	private ActivityRecognitionIntentService recognition;

	/** Starts recognition as the main screen does: the service it starts registers for readings. */
	private void startRecognition() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ActivityRecognitionService.class.getName(), start.getComponent().getClassName());
		// Running the service's start command is what registers with ActivityRecognitionClient, so
		// that publish can reach the app.
		Robolectric.buildService(ActivityRecognitionService.class, start).create().startCommand(0, 1);
		recognition = Robolectric.buildIntentService(ActivityRecognitionIntentService.class).create().get();
	}

	/** The device's side reports readings; each goes through the app's PendingIntent to the intent service. */
	private void readings(int count, int type, int confidence) {
		for (int i = 0; i < count; i++) {
			assertEquals(1, ActivityRecognitionClient.publish(new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis())));
			// The started intent is taken off the queue and handled here on this thread, so each
			// reading is fully processed before the next one.
			Intent delivered = shadowOf(app).getNextStartedService();
			assertEquals(ActivityRecognitionIntentService.class.getName(), delivered.getComponent().getClassName());
			recognition.onHandleIntent(delivered);
		}
	}

	@Test
	public void steadyDrivingSetsInCarAndThenWalkingRaisesTheAlert() {
		startRecognition();
		// Four IN_VEHICLE readings at confidence 80 fall short, and the fifth sets in-car. Walking
		// then needs the same run of five to raise the alert.
		readings(4, DetectedActivity.IN_VEHICLE, 80);
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
		readings(1, DetectedActivity.IN_VEHICLE, 80);
		assertTrue(data.getBoolean(Constants.KEY_IS_IN_CAR, false));

		readings(4, DetectedActivity.ON_FOOT, 80);
		assertNull(nextActivity());
		readings(1, DetectedActivity.ON_FOOT, 80);
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, true));
		assertEquals(KidInCarAlertActivity.class.getName(), nextActivity());
	}

	@Test
	public void standingStillInTheCarAlertsOnlyAfterFifteenReadings() {
		startRecognition();
		// After five driving readings, fourteen STILL readings keep the phone in the car, and the
		// fifteenth ends it with an alert.
		readings(5, DetectedActivity.IN_VEHICLE, 80);
		readings(14, DetectedActivity.STILL, 80);
		assertNull(nextActivity());
		assertTrue(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
		readings(1, DetectedActivity.STILL, 80);
		assertEquals(KidInCarAlertActivity.class.getName(), nextActivity());
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, true));
	}

	@Test
	public void lowConfidenceMixedReadingsOrADisabledAppDecideNothing() {
		startRecognition();
		// The low-confidence reading does not stand in for a fifth good one. The ON_FOOT reading
		// resets the count, since four plus four IN_VEHICLE readings still set nothing. Once the
		// app is disabled, even five good readings decide nothing.
		readings(1, DetectedActivity.IN_VEHICLE, 20);
		readings(4, DetectedActivity.IN_VEHICLE, 80);
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
		readings(1, DetectedActivity.ON_FOOT, 80);
		readings(4, DetectedActivity.IN_VEHICLE, 80);
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, false));

		disable();
		readings(5, DetectedActivity.IN_VEHICLE, 80);
		assertFalse(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
	}

	@Test
	public void bootStartsMonitoringUploadsABigLogAndActsAsCharging() throws Exception {
		Logger.GetLogger(app, Constants.LCAT).i("before boot");
		// The log entry creates log.txt, which is then stretched to 1100 KiB, above the size that
		// makes a start upload it. Boot starts recognition, makes the next location count as
		// plugged in, and uploads the log.
		try (RandomAccessFile log = new RandomAccessFile(new File(app.getFilesDir(), "log.txt"), "rw")) {
			log.setLength(1100 * 1024);
		}
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(ActivityRecognitionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		gpsFix(0);
		assertTrue(data.getBoolean(Constants.KEY_IS_IN_CAR, false));
		waitFor(() -> new File(serverData, "logs").list().length == 1);
	}
}
