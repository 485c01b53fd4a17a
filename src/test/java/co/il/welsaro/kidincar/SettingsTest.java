package co.il.welsaro.kidincar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.TextView;

import co.il.welsaro.kidincar.activities.TermsActivity;
import co.il.welsaro.kidincar.activities.TimeSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestSupport {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File babyPhoto = new File(app.getFilesDir(), "baby.jpg");

	private Preferences open() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static void click(Preferences settings, String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog; the dialog hands the click on through the main looper. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private SharedPreferences data() {
		return app.getSharedPreferences(Constants.PREFERENCES_KEY, 0);
	}

	@Test
	public void disablingAsksAndNoEnablesAgainWhileYesLeavesTheAppDisabled() {
		Preferences settings = open();
		CheckBoxPreference enabled = (CheckBoxPreference) settings.findPreference("isAppEnabled");
		assertTrue(enabled.isChecked());

		click(settings, "isAppEnabled");
		assertEquals(settings.getString(R.string.prefs_screen_disable_app_alert_title), shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(enabled.isChecked());
		assertTrue(Common.IsAppEnabled(app));

		click(settings, "isAppEnabled");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(enabled.isChecked());
		assertFalse(Common.IsAppEnabled(app));
	}

	@Test
	public void testAlertOpensTheAlertMarkedAsTestAndFieldsTakeTheirInput() {
		Preferences settings = open();
		click(settings, "TestAlert");
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(KidInCarAlertActivity.class.getName(), alert.getComponent().getClassName());
		assertTrue(alert.getBooleanExtra("isTest", false));

		EditTextPreference email = (EditTextPreference) settings.findPreference("UserEmail");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getEditText().getInputType());
		EditTextPreference gps = (EditTextPreference) settings.findPreference("GpsTimeout");
		assertEquals("5", gps.getText());
		assertTrue(gps.getEditText().getKeyListener() instanceof android.text.method.DigitsKeyListener);
		((EditTextPreference) settings.findPreference("BabyName")).setText("Dana");
		assertEquals("Dana", app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString("BabyName", ""));
	}

	@Test
	public void theGpsTimeoutTakesWholeNumbersOnly() {
		Preferences settings = open();
		click(settings, "GpsTimeout");
		android.widget.EditText field = ((EditTextPreference) settings.findPreference("GpsTimeout")).getEditText();
		field.setText("");
		for (int key : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5 })
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("25", app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getString("GpsTimeout", ""));
	}

	@Test
	public void babyPhotoIsPickedSavedAndThenDeleted() {
		Preferences settings = open();
		click(settings, "BabyPhoto");
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals(150, pick.getIntExtra("outputX", 0));

		Intent result = new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, result);
		assertTrue(babyPhoto.length() > 0);

		click(settings, "BabyPhoto");
		assertEquals(2, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(1);
		assertFalse(babyPhoto.exists());
	}

	/** The phone's contacts: contact 1 has one number, contact 2 two. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor phones = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
				phones.addRow(new Object[] { "050-1111111" });
				if (args[0].equals("2"))
					phones.addRow(new Object[] { "050-2222222" });
				return phones;
			}
			String id = uri.getLastPathSegment();
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.DISPLAY_NAME });
			contact.addRow(new Object[] { id, "1", "Grandma " + id });
			return contact;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void pickContact(Preferences settings, String id) {
		press(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
	}

	@Test
	public void emergencyContactIsSavedChosenAmongNumbersAndRemoved() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		Robolectric.buildContentProvider(Contacts.class).create(info);
		Preferences settings = open();

		click(settings, "ChooseContact");
		pickContact(settings, "1");
		assertEquals("Grandma 1", data().getString(Constants.KEY_CONTACT_NAME, ""));
		assertEquals("050-1111111", data().getString(Constants.KEY_CONTACT_PHONE, ""));

		click(settings, "ChooseContact");
		shadowOf(dialog()).clickOnItem(0);
		pickContact(settings, "2");
		assertEquals("Grandma 2", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("050-2222222", data().getString(Constants.KEY_CONTACT_PHONE, ""));

		click(settings, "ChooseContact");
		shadowOf(dialog()).clickOnItem(1);
		assertNull(Common.GetContact(app));
	}

	@Test
	public void bluetoothListsPairedDevicesOrExplainsWhenOffOrMissing() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Preferences settings = open();
		click(settings, "ChooseBluetoothDevice");
		assertEquals(settings.getString(R.string.prefs_screen_bluetooth_device_error_alert_title), shadowOf(dialog()).getTitle());

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		click(settings, "ChooseBluetoothDevice");
		assertEquals(settings.getString(R.string.prefs_screen_bluetooth_device_error_alert_title), shadowOf(dialog()).getTitle());

		shadowOf(adapter).setEnabled(true);
		BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(car).setName("My car");
		shadowOf(adapter).setBondedDevices(Collections.singleton(car));
		click(settings, "ChooseBluetoothDevice");
		assertEquals("My car", shadowOf(dialog()).getItems()[0].toString());
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("00:11:22:33:44:55", data().getString(Constants.KEY_BLUETOOTH_DEVICE, ""));
	}

	@Test
	public void sendLogUploadsItSaysSoAndClearsIt() throws Exception {
		Logger.GetLogger(app, Constants.LCAT).i("something to send");
		File log = new File(app.getFilesDir(), "log.txt");
		Preferences settings = open();
		click(settings, "SendLog");
		waitFor(() -> !log.exists());
		assertTrue(read(new File(serverData, "logs").listFiles()[0]).contains("something to send"));
		assertEquals(settings.getString(R.string.log_sent_to_server_title), shadowOf(dialog()).getTitle());
	}

	@Test
	public void aLogOfTwoMegabytesIsDeletedInsteadOfSent() throws Exception {
		Preferences settings = open();
		File log = new File(app.getFilesDir(), "log.txt");
		try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
			f.setLength(2048 * 1024);
		}
		click(settings, "SendLog");
		assertTrue(log.length() < 1024);
		assertEquals(0, new File(serverData, "logs").list().length);
	}

	@Test
	public void fiveVersionTapsToggleAdminModeWithItsLogButtons() {
		Logger.GetLogger(app, "BabyInCar").i("");
		Logger.GetLogger(app, "BabyInCar").i("GPS location changed: 32.0853,34.7818");
		Logger.GetLogger(app, "BabyInCar").d("failed to send email request from server: <html>\r\n</html>");
		Preferences settings = open();
		assertNull(settings.findPreference("ViewLog"));
		for (int tap = 1; tap <= 4; tap++)
			click(settings, "Version");
		assertEquals(String.format(settings.getString(R.string.prefs_screen_about_click_count), 1), ShadowToast.getTextOfLatestToast());
		click(settings, "Version");
		assertEquals(settings.getString(R.string.prefs_screen_admin_enabled), ShadowToast.getTextOfLatestToast());
		assertNotNull(settings.findPreference("ClearLog"));

		click(settings, "ViewLog");
		Intent viewer = shadowOf(app).getNextStartedActivity();
		LogViewer logViewer = Robolectric.buildActivity(LogViewer.class, viewer).setup().get();
		assertTrue(((TextView) logViewer.findViewById(R.id.logText)).getText().toString().contains("Message:\nGPS location changed: 32.0853,34.7818\n"));
		assertTrue(((TextView) logViewer.findViewById(R.id.logText)).getText().toString().contains("Message:\nfailed to send email request from server: <html> </html>\n"));

		click(settings, "ClearLog");
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(app.getFilesDir(), "log.txt").exists());
		assertEquals(settings.getString(R.string.prefs_screen_clear_log_cleared), ShadowToast.getTextOfLatestToast());

		for (int tap = 1; tap <= 5; tap++)
			click(settings, "Version");
		assertEquals(settings.getString(R.string.prefs_screen_admin_disabled), ShadowToast.getTextOfLatestToast());
		assertNull(settings.findPreference("ViewLog"));
	}

	@Test
	public void termsAndTimeLimitsOpenTheirScreens() {
		Preferences settings = open();
		click(settings, "Terms");
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
		assertTrue(terms.getBooleanExtra("allowBackBtn", false));
		click(settings, "TimeLimits");
		assertEquals(TimeSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
