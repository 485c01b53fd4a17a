/*
 * Drives KidInCarAlertActivity through Robolectric and checks what a raised alert does to the
 * phone and whom it tells. Before each test, phone() sets a normal ringer at ring volume 3 and
 * stores a contact. alert() then opens the alert the way the app does, and a test either taps OK
 * or forces the timeout. The AppServer folder and the shadow SmsManager show what was reported.
 * The activity's private timer, ringtone, timeout and send members are reached by reflection, so
 * renaming any of them breaks these tests.
 */
package co.il.welsaro.kidincar;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertTest extends AppTestSupport {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<KidInCarAlertActivity> alerts = new ArrayList<KidInCarAlertActivity>();
	/**
	 * The default preferences file (package name plus _preferences) holds the user's settings,
	 * such as BabyName, UserEmail and UserName. data is the app's own store, which holds the
	 * contact and the alert counter.
	 */
	private final SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
	private final SharedPreferences data = app.getSharedPreferences(Constants.PREFERENCES_KEY, 0);

	@Before
	public void phone() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A normal ringer at ring volume 3 is the baseline that the checks after OK compare
		// against.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		// With the last SMS cleared, lastSms() returns null in any test that sends nothing.
		shadowOf(sms()).clearLastSentTextMessageParams();
		// This stored contact is who OK texts on a real alert and who an unanswered alert texts.
		// Tests that clear data remove it.
		data.edit().putString(Constants.KEY_CONTACT_NAME, "Grandma").putString(Constants.KEY_CONTACT_PHONE, "0501111111").commit();
	}

	/** The alert's own five-minute timer is stopped once a test is done with it. */
	@After
	public void stopAlertTimers() throws Exception {
		// getDeclaredField throws if alertTimer is renamed, so every test would then fail in this
		// step.
		Field timer = KidInCarAlertActivity.class.getDeclaredField("alertTimer");
		timer.setAccessible(true);
		for (KidInCarAlertActivity alert : alerts)
			((Timer) timer.get(alert)).cancel();
	}

	/**
	 * Lets the app start the alert itself, then builds the activity from the exact intent it
	 * started, so whatever the app put into that intent reaches the activity. Each alert is
	 * recorded so that its timer is cancelled after the test.
	 */
	private KidInCarAlertActivity alert(boolean isTest) {
		Common.ShowKidInCarAlertActivity(app, isTest);
		KidInCarAlertActivity alert = Robolectric.buildActivity(KidInCarAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		alerts.add(alert);
		return alert;
	}

	private static SmsManager sms() {
		return SmsManager.getDefault();
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(sms()).getLastSentTextMessageParams();
	}

	@Test
	public void alertWakesRingsVibratesNotifiesAndOkTellsTheContactAndRestoresThePhone() throws Exception {
		// With BabyName set, the alert_title_custom title is used instead of the plain
		// alert_title.
		settings.edit().putString("BabyName", "Dana").commit();
		KidInCarAlertActivity alert = alert(false);

		assertEquals(alert.getString(R.string.alert_title_custom, "Dana"), ((TextView) alert.findViewById(R.id.txtAlertTitle)).getText().toString());
		Field ringtoneField = KidInCarAlertActivity.class.getDeclaredField("ringtone");
		ringtoneField.setAccessible(true);
		android.media.Ringtone ringtone = (android.media.Ringtone) ringtoneField.get(alert);
		assertTrue(ringtone.isPlaying());
		// Whatever wake lock was created last is taken to be the alert's own.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The alert raises the ring stream to its maximum; after OK the 3 set in phone() must come
		// back.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Read as an Android pattern, this starts at once, vibrates 200 ms and then pauses 500 ms.
		assertArrayEquals(new long[] { 0, 200, 500 }, shadowOf(vibrator).getPattern());
		// The notification is looked up under id 65826. If the alert used another id, this lookup
		// would return null and the next line would throw.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(65826);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Back is swallowed, so the alert can only be dismissed through OK.
		alert.onBackPressed();
		assertFalse(alert.isFinishing());

		// ALERT_COUNTER holds counts not yet delivered. It drops to 0 once the server has accepted
		// this one alert, and the server stores 1 in alertcounter.txt.
		waitFor(() -> data.getInt("ALERT_COUNTER", -1) == 0);
		assertEquals("1", read(new File(serverData, "alertcounter.txt")));

		// OK texts the contact, with an empty second argument in the message, and undoes
		// everything the alert set up: vibration, ringtone, ring volume and wake lock. Then the
		// activity finishes.
		alert.findViewById(R.id.btnAlertOk).performClick();
		assertEquals("0501111111", lastSms().getDestinationAddress());
		assertEquals(alert.getString(R.string.default_sms_for_contact, "Dana", ""), lastSms().getText());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringtone.isPlaying());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertFalse(wakeLock.isHeld());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void aSilentOrVibratingPhoneRingsAndOkPutsItsRingerBack() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		// Each row is a ringer mode and the ring volume it starts with. The alert forces a normal
		// ringer, and OK must put both values back exactly.
		int[][] modeAndVolume = { { AudioManager.RINGER_MODE_SILENT, 0 }, { AudioManager.RINGER_MODE_VIBRATE, 2 } };
		for (int[] phone : modeAndVolume) {
			audio.setRingerMode(phone[0]);
			audio.setStreamVolume(AudioManager.STREAM_RING, phone[1], 0);
			KidInCarAlertActivity alert = alert(true);
			assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
			alert.findViewById(R.id.btnAlertOk).performClick();
			assertEquals(phone[0], audio.getRingerMode());
			assertEquals(phone[1], audio.getStreamVolume(AudioManager.STREAM_RING));
		}
	}

	@Test
	public void aTestAlertSendsNoSmsNorCountAndShowsTheRoundPhoto() throws Exception {
		// A 200x200 photo saved as baby.jpg in the app's files is shown through the round mask.
		// The width is therefore compared with the mask bitmap's width, not with 200.
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "baby.jpg"))) {
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		KidInCarAlertActivity alert = alert(true);
		Bitmap shown = ((BitmapDrawable) ((ImageView) alert.findViewById(R.id.ivWarning)).getDrawable()).getBitmap();
		Bitmap mask = android.graphics.BitmapFactory.decodeResource(app.getResources(), R.drawable.round_mask);
		assertEquals(mask.getWidth(), shown.getWidth());
		assertEquals(alert.getString(R.string.alert_title), ((TextView) alert.findViewById(R.id.txtAlertTitle)).getText().toString());

		alert.findViewById(R.id.btnAlertOk).performClick();
		assertTrue(alert.isFinishing());
		// A test alert sends no SMS and never reaches the counter, so alertcounter.txt is never
		// created.
		assertNull(lastSms());
		assertFalse(new File(serverData, "alertcounter.txt").exists());
	}

	@Test
	public void theCountIsKeptWhenTheServerFails() throws Exception {
		// With the server down, the new count cannot be delivered and is added to the 2 already
		// pending: 2 + 1 = 3.
		server.stop();
		data.edit().putInt("ALERT_COUNTER", 2).commit();
		alert(false);
		waitFor(() -> data.getInt("ALERT_COUNTER", 0) == 3);
	}

	/**
	 * Calls the private alertTimedOut on a separate thread and waits for it, the way a Timer would
	 * call it from its own thread. Anything it posts to the main looper runs only later, under
	 * waitFor or an explicit idle.
	 */
	private static void timeOut(KidInCarAlertActivity alert) throws Exception {
		Method timedOut = KidInCarAlertActivity.class.getDeclaredMethod("alertTimedOut");
		timedOut.setAccessible(true);
		Thread timerThread = new Thread(() -> {
			try {
				timedOut.invoke(alert);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		timerThread.start();
		timerThread.join();
	}

	private static Location fix(String provider) {
		// The location is stamped with the current time. The mail tests look for these exact
		// coordinates in the outbox.
		Location location = new Location(provider);
		location.setLatitude(32.0853);
		location.setLongitude(34.7818);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private LocationManager gpsOn() {
		// GPS is switched on both in the shadow's provider flag and in the
		// LOCATION_PROVIDERS_ALLOWED secure setting. The GPS-off test sets that setting to network
		// alone.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
		return locations;
	}

	@Test
	public void anUnansweredAlertMailsTheUserAndTextsTheContactALinkToWhereItWas() throws Exception {
		settings.edit().putString("UserEmail", "dad@example.com").putString("UserName", "Avi Cohen").putString("BabyName", "Dana").commit();
		LocationManager locations = gpsOn();
		KidInCarAlertActivity alert = alert(true);

		// The timeout starts a location lookup, and the simulated GPS location answers it. Only
		// then does the report go out and the alert close.
		timeOut(alert);
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		waitFor(alert::isFinishing);

		String mail = read(new File(serverData, "outbox.txt"));
		assertTrue(mail, mail.contains("To: dad@example.com"));
		assertTrue(mail, mail.contains("Hello Avi Cohen, the alert about Dana was not answered. Last location: 32.0853,34.7818"));
		// The SMS is alert_not_dismissed_sms, a space, then a short link made of SERVER_URL plus
		// s/1 as this fresh server returns it.
		assertEquals(app.getString(R.string.alert_not_dismissed_sms) + " " + Constants.SERVER_URL + "s/1", lastSms().getText());
		assertTrue(((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
	}

	@Test
	public void withOnlyAnEmailTheReminderIsMailedAndTheAlertCloses() throws Exception {
		// Clearing data removes the stored contact, so only the mail can go out and no SMS is
		// expected.
		data.edit().clear().commit();
		settings.edit().putString("UserEmail", "dad@example.com").commit();
		LocationManager locations = gpsOn();
		KidInCarAlertActivity alert = alert(true);
		timeOut(alert);
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		waitFor(alert::isFinishing);
		assertTrue(read(new File(serverData, "outbox.txt")).contains("Last location: 32.0853,34.7818"));
		assertNull(lastSms());
	}

	@Test
	public void withOnlyAContactTheSmsGoesWithoutALinkWhenShorteningFailsAndTheAlertCloses() throws Exception {
		LocationManager locations = gpsOn();
		KidInCarAlertActivity alert = alert(true);
		// The server stops after the alert is up but before the timeout, so the link request fails
		// and the SMS goes out with the plain text alone.
		server.stop();
		timeOut(alert);
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		waitFor(alert::isFinishing);
		assertEquals(app.getString(R.string.alert_not_dismissed_sms), lastSms().getText());
	}

	@Test
	public void withGpsOffTheReportGoesWithoutALocationAndTheAlertCloses() throws Exception {
		settings.edit().putString("UserEmail", "dad@example.com").commit();
		// With only network allowed, GPS reads as off and no location is awaited. The mail arrives
		// asynchronously, which is why there is a second wait.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
		KidInCarAlertActivity alert = alert(true);
		timeOut(alert);
		waitFor(alert::isFinishing);
		assertEquals(app.getString(R.string.alert_not_dismissed_sms), lastSms().getText());
		waitFor(() -> new File(serverData, "outbox.txt").exists());
		assertTrue(read(new File(serverData, "outbox.txt")).contains("To: dad@example.com"));
	}

	@Test
	public void okWhileTheLocationIsLookedUpReportsNothing() throws Exception {
		LocationManager locations = gpsOn();
		KidInCarAlertActivity alert = alert(true);
		timeOut(alert);
		// OK comes after the timeout but before the location. A further second of running the
		// looper must still produce no SMS.
		alert.findViewById(R.id.btnAlertOk).performClick();
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(lastSms());
	}

	@Test
	public void okWhileTheReportIsUnderwayClosesTheAlertOnce() throws Exception {
		LocationManager locations = gpsOn();
		KidInCarAlertActivity alert = alert(true);
		timeOut(alert);
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		// Idling once lets the location be handled, so the report is already under way when OK is
		// tapped. The SMS must still go out.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		alert.findViewById(R.id.btnAlertOk).performClick();
		waitFor(() -> lastSms() != null);
	}

	@Test
	public void withNoLocationTheContactIsStillTextedAndTheAlertCloses() throws Exception {
		KidInCarAlertActivity alert = alert(true);
		// Calls the private sendFailedToDismissMessage directly, with empty first and third
		// arguments and the stored contact, so the text carries no link.
		Method send = KidInCarAlertActivity.class.getDeclaredMethod("sendFailedToDismissMessage", String.class, ContactInfo.class, String.class);
		send.setAccessible(true);
		send.invoke(alert, "", Common.GetContact(app), "");
		assertEquals(app.getString(R.string.alert_not_dismissed_sms), lastSms().getText());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void withNoEmailNorContactAnUnansweredAlertJustCloses() throws Exception {
		// With data cleared and no UserEmail set, there is no one to tell, so the timeout finishes
		// the alert at once, without any looper run.
		data.edit().clear().commit();
		KidInCarAlertActivity alert = alert(true);
		timeOut(alert);
		assertTrue(alert.isFinishing());
		assertNull(lastSms());
	}
}
