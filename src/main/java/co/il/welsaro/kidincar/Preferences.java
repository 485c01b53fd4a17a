/*
 * Runs the settings screen: onCreate inflates the preference XML, then wires each preference's
 * click handler to send an analytics event and open a screen, dialog or picker. Picked contacts,
 * the chosen paired Bluetooth device and the admin flag are stored in the private "KinInCarData"
 * shared preferences. The chosen photo is written as baby.jpg in the app's files directory. The
 * contact and photo pickers are started with startActivityForResult, and their results come back
 * through onActivityResult, keyed by PICK_CONTACT and PICK_PHOTO. Tapping Version five times flips
 * the admin flag, and setAdminButtons then shows or hides the log preferences.
 */
package co.il.welsaro.kidincar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.Toast;

import co.il.welsaro.kidincar.activities.TermsActivity;
import co.il.welsaro.kidincar.activities.TimeSettingsActivity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Acts as its own click listener only for the Version preference; every other preference gets an
 * anonymous listener in onCreate.
 */
public class Preferences extends PreferenceActivity implements OnPreferenceClickListener {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be added before any findPreference call below, because those calls look up
		// keys in this hierarchy.
		addPreferencesFromResource(R.xml.prefs);
		setContentView(R.layout.activity_preferences);

		easyTracker = EasyTracker.getInstance(this);
		
		getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
		
		Preference version = findPreference("Version");
		version.setSummary(Common.GetAppVersion(this));
		version.setOnPreferenceClickListener(this);
		// Must run before the viewLog and clearLog listeners are set, because it fills those
		// fields. For a non-admin it also removes the two entries from the screen, after which
		// findPreference could no longer reach them.
		setAdminButtons();
		
		
		viewLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				// Each handler first records a ui_action/pref_press event named after its button,
				// and returns false so the click is not reported as consumed.
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_view_log_button", null).build());
				
				Intent logViewerIntent = new Intent(Preferences.this.getApplicationContext(), LogViewer.class);
				startActivity(logViewerIntent);
				return false;
			}
		});
		// Dialogs need an Activity context, so the inner listeners capture this activity as
		// preferences rather than using the application context.
		final Activity preferences = this;
		clearLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			public boolean onPreferenceClick(Preference p) {
				
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_clear_log_button", null).build());
				
				String clearAlertTitle = getString(R.string.prefs_screen_clear_log_dialog_title);
				String clearAlertBody = getString(R.string.prefs_screen_clear_log_dialog_body);
				
				// The log is cleared only on the positive button; the negative button just records
				// the cancel event.
				new AlertDialog.Builder(preferences)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(clearAlertTitle)
				.setMessage(clearAlertBody)
				.setPositiveButton(getString(R.string.prefs_screen_disable_app_alert_yse), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						easyTracker.send(MapBuilder.createEvent(
								"ui_action", "pref_press", "pref_clear_log_button_yes", null).build());
										
						Logger.ClearLog(preferences);
						Toast.makeText(preferences, getString(R.string.prefs_screen_clear_log_cleared), Toast.LENGTH_LONG).show();						
					}
				})
				.setNegativeButton(getString(R.string.prefs_screen_disable_app_alert_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						easyTracker.send(MapBuilder.createEvent(
								"ui_action", "pref_press", "pref_clear_log_button_no", null).build());						
					}
				}).show();
				
				return false;
			}
		});
		
		Preference sendLog = findPreference("SendLog");
		sendLog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference p) {
				
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_send_log_button", null).build());
				
				Common.SendLogToServer(preferences, true);
				return false;
			}
		});
		
		Preference enabledOption = findPreference("isAppEnabled");
		enabledOption.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				final CheckBoxPreference checkboxPref = (CheckBoxPreference)p;
				
				// The listener runs after the checkbox has already toggled, so the tracked value 1
				// or 0 is the new state.
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", 
						"pref_press", 
						"enable_disable_app_button", 
						(long)(checkboxPref.isChecked() ? 1 : 0)).build());
				
				// Only unchecking asks for confirmation. The positive button has no listener and
				// leaves the app disabled, while the negative button re-checks the box and so
				// undoes the change.
				if(!checkboxPref.isChecked()){
					String title = getString(R.string.prefs_screen_disable_app_alert_title);
					String message = getString(R.string.prefs_screen_disable_app_alert_message);
					
					new AlertDialog.Builder(preferences)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setTitle(title)
				    .setMessage(message)
				    .setPositiveButton(getString(R.string.prefs_screen_disable_app_alert_yse), null)
		            .setNegativeButton(getString(R.string.prefs_screen_disable_app_alert_no), new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	easyTracker.send(MapBuilder.createEvent(
									"ui_action", 
									"pref_press", 
									"enable_disable_alert_cancel_disabling_button", null).build());
				        	
				            checkboxPref.setChecked(true);
				        }})
				     .show();
				}
				
				return false;
			}
		});
		
		Preference viewTerms = findPreference("Terms");		
		viewTerms.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "view_terms_button", null).build());
				
				Intent termsIntent = new Intent(Preferences.this.getApplicationContext(), TermsActivity.class);
				termsIntent.putExtra("allowBackBtn", true);
				startActivity(termsIntent);
				return false;
			}
		});
		
		Preference testAlertOption = findPreference("TestAlert");
		testAlertOption.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference p) {
            	
            	easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "test_button", null).build());
            	
            	Common.ShowKidInCarAlertActivity(preferences, true);
                return false;
            }
		});
		
		// Digits only: the first argument false rejects a sign, the second false rejects a decimal
		// point.
		EditTextPreference gpsTimeoutPref = (EditTextPreference)findPreference("GpsTimeout");
		EditText et = gpsTimeoutPref.getEditText();
		et.setKeyListener(DigitsKeyListener.getInstance(false, false));
		
		EditTextPreference emailPref = (EditTextPreference)findPreference("UserEmail");
		et = emailPref.getEditText();
		// Combines the text class with the email variation so the keyboard offers an
		// email-friendly layout.
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		Preference babyPhoto = findPreference("BabyPhoto");
		babyPhoto.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {

				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_selecy_baby_photo_button", null).build());
				
				// The same path is written in onActivityResult and deleted in deleteBabyPhoto.
				// Whether the file exists decides between offering replace/delete and going
				// straight to the gallery.
				String image = getApplicationContext().getFilesDir().getAbsolutePath() + "/baby.jpg";
				File f = new File(image);
				
				if (f.exists()) {
				    showPhotoOptionsDialog();	
				} else {
					openGalleryAndChoosePhoto();
				}
				
				return false;
			}
		});
				
		Preference contacts = findPreference("ChooseContact");
		contacts.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_choose_contact_button", null).build());
				
				// With no contact returned, the picker opens directly; otherwise the user first
				// chooses between replacing and removing the saved one.
				ContactInfo contact = Common.GetContact(getApplicationContext());
				if (contact == null) {
					openContactsList();					
				} else {
					showContactsOptionsDialog(contact);
				}
				
				return false;
			}
		});
		
		Preference bluetooth = findPreference("ChooseBluetoothDevice");
		bluetooth.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				
				easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_choose_bluetooth_button", null).build());
				
				showBluetoothDialog();
				
				return false;
			}
		});
		
		Preference timeLimit = findPreference("TimeLimits");
		timeLimit.setOnPreferenceClickListener(new OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference p) {
            	
            	easyTracker.send(MapBuilder.createEvent(
						"ui_action", "pref_press", "pref_view_time_limits_button", null).build());
            	
            	Intent timeSettingsIntent = new Intent(Preferences.this.getApplicationContext(), TimeSettingsActivity.class);
            	startActivity(timeSettingsIntent);
            	
                return false;
            }
		});
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Pairs with activityStop in onStop so analytics sees the span during which this activity is
	  // started.
	  EasyTracker.getInstance(this).activityStart(this);
	}
	  
	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}
	 
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they only
	 * need to differ from each other.
	 */
	private final int PICK_CONTACT = 101;
	private final int PICK_PHOTO = 102;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picker can return no Intent, for example when cancelled, so a null result is ignored
		// for both request codes.
		if (data == null)
			return;
		
	    switch (requestCode) {
	      case PICK_CONTACT:
	        if (resultCode == Activity.RESULT_OK) {
	          Uri contactData = data.getData();

				String displayName = "";
				String phoneNumber = null;
				String[] phones = null;

				ContentResolver cr = getApplicationContext().getContentResolver();
				Cursor cur = cr.query(contactData, null, null, null, null);
				// Only the first row of the picked contact's query is used.
				if (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						// Phone numbers are read from the separate phone data table, filtered by
						// the contact's _ID.
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
						
						int i = 0;
						// The array is sized from the row count, so each row fills one slot in
						// order.
						phones = new String[pCur.getCount()];
						
						while (pCur.moveToNext()) {
							phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							phones[i] = phoneNumber;
							i++;
						}
						pCur.close();
					}
					
					displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
										
					// A contact with one number is saved at once, and with several the user picks
					// one. With no numbers, or no phone flag, nothing is saved.
					if (phones != null && phones.length > 0) {
						if (phones.length == 1) {
							saveSelectedContactInfo(displayName, phones[0]);
						} else {
							showContactPhoneNumbersDialog(displayName, phones);
						}
					}
				}
				cur.close();
	      }
	      break;
	      case PICK_PHOTO:
	    	  // The photo arrives as a Bitmap in the data extra, as requested by return-data in
	    	  // openGalleryAndChoosePhoto. Writing it overwrites any previous baby.jpg at JPEG
	    	  // quality 100.
	    	  Bundle extras = data.getExtras();
	    	  if (extras != null) {
	    		  Bitmap photo = extras.getParcelable("data");
	    		  String path = getApplicationContext().getFilesDir().getAbsolutePath() + "/baby.jpg";
	    		  if (photo != null) {
	    			  FileOutputStream out;
					try {
						out = new FileOutputStream(path);
						photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		  }	    		
	    	  }	
	      default:
	    }
	}
	
	private void openGalleryAndChoosePhoto() {
		Intent intent = new Intent();
		  intent.setType("image/*");
		  intent.setAction(Intent.ACTION_GET_CONTENT);
		  // The crop extras ask the picker for a cropped 150 by 150 image. When no bitmap comes
		  // back in the data extra, onActivityResult saves nothing.
		  intent.putExtra("crop", "true");
		  intent.putExtra("aspectX", 0);
		  intent.putExtra("aspectY", 0);
		  intent.putExtra("outputX", 150);
		  intent.putExtra("outputY", 150);
		  try {
		      intent.putExtra("return-data", true);
		      // The chooser lets the user pick among apps that handle image content, and the
		      // result is routed to the PICK_PHOTO branch.
		      startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_PHOTO);
		  } catch (ActivityNotFoundException e) {
		      // No activity can pick an image; do nothing
		  }
	}
	
	private void showPhotoOptionsDialog() {
		Context context = getApplicationContext();
		String[] option = new String[] { 
				context.getString(R.string.prefs_screen_photo_option_replace), 
				context.getString(R.string.prefs_screen_photo_option_delete)
		};
		
		OnClickListener itemSelected = new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices follow the option array order: 0 is replace, 1 is delete.
				switch (which) {
				case 0: 
					openGalleryAndChoosePhoto();
					break;
				case 1:
					deleteBabyPhoto();
					break;
				}
			}
		};
		
		Common.ShowOptionsDialog(this, context.getString(R.string.prefs_screen_baby_photo_title), option, itemSelected);
	}
	
	private void deleteBabyPhoto() {
		try {
			String image = getApplicationContext().getFilesDir().getAbsolutePath() + "/baby.jpg";
			File f = new File(image);
			if (f.exists())
				f.delete();
		} catch (Exception ex) {
			// Errors are logged under the BabyInCar tag instead of being shown to the user.
			Logger.GetLogger(getApplicationContext(), "BabyInCar").exp(ex);
		}
	}
	
	private void showContactPhoneNumbersDialog(final String name, final String[] numbers) {
		OnClickListener itemSelected = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped entry in the same array that was shown, so it
				// maps straight back to numbers.
				saveSelectedContactInfo(name, numbers[which]);
			}
		};
		
		Common.ShowOptionsDialog(Preferences.this, name, numbers, itemSelected);
	}

	private void showContactsOptionsDialog(ContactInfo contact) {
		Context context = getApplicationContext();
		String[] option = new String[] { 
				context.getString(R.string.prefs_screen_contact_option_replace), 
				context.getString(R.string.prefs_screen_contact_option_remove)
			};
		
		OnClickListener itemSelected = new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: 
					openContactsList();
					break;
				case 1:
					removeContact();
					break;
				}
			}
		};
		
		// The dialog title format string receives the saved contact's Name.
		String title = String.format(getString(R.string.prefs_screen_contact_option_dialog_title), contact.Name);
		Common.ShowOptionsDialog(Preferences.this, title, option, itemSelected);
	}
	
	private void removeContact() {
		Context context = getApplicationContext();
		// Removes both keys written by saveSelectedContactInfo; commit writes them out before
		// returning.
		SharedPreferences data = context.getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = data.edit();
		prefsEditor.remove("CONTACT_NAME");
		prefsEditor.remove("CONTACT_PHONE");
		prefsEditor.commit();
	}
	
	private void openContactsList() {
		String ok = getString(android.R.string.ok);
		String cancel = getString(android.R.string.cancel);
		
		new AlertDialog.Builder(Preferences.this)
		.setIcon(android.R.drawable.ic_dialog_info)
	    .setTitle(R.string.prefs_screen_choose_contact_person)
	    .setMessage(R.string.prefs_screen_contact_confirmation)
	    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            // The picker is started only after the user confirms the explanatory dialog, and
	            // its result comes back as PICK_CONTACT.
	            Intent intent = new Intent(Intent.ACTION_PICK);
	    		intent.setType("vnd.android.cursor.dir/contact");
	    		startActivityForResult(intent, PICK_CONTACT);
	        }
	     })
	    .setNegativeButton(cancel, null)
	     .show();
	}
	
	private void saveSelectedContactInfo(final String name, final String number) {		
		Context context = getApplicationContext();
		SharedPreferences data = context.getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = data.edit();
		// Name and phone are stored as a pair in the same file that removeContact clears and the
		// Bluetooth choice also uses.
		prefsEditor.putString("CONTACT_NAME", name);
		prefsEditor.putString("CONTACT_PHONE", number);
		prefsEditor.commit();
	}
	
	private void showBluetoothDialog() {
		Context context = getApplicationContext();
		
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A missing or disabled adapter gets an explanatory alert in place of the device list.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			// Only already-paired devices are offered; an empty set yields a dialog with no items.
			final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			
			ArrayList<String> names = new ArrayList<String>();
			for(BluetoothDevice bt : pairedDevices) {
				names.add(bt.getName());
			}
			
			String[] option = new String[pairedDevices.size()];
			names.toArray(option);
			
			OnClickListener itemSelected = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The index is mapped back through a second iteration of the same set, which
					// relies on it yielding the same order as when names was built. The device's
					// address, not its name, is saved.
					BluetoothDevice bt = (BluetoothDevice)pairedDevices.toArray()[which];

					SharedPreferences data = 
							Preferences.this.getApplicationContext().getSharedPreferences("KinInCarData", 
																						  Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = data.edit();
					prefsEditor.putString("BLUETOOTH_DEVICE", bt.getAddress());
					prefsEditor.commit();
				}
			};
			
			String title = context.getString(R.string.prefs_screen_bluetooth_device_select_title);
			Common.ShowOptionsDialog(Preferences.this, title, option, itemSelected);
		} else {
			String ok = getString(android.R.string.ok);
			
			new AlertDialog.Builder(Preferences.this)
			.setIcon(android.R.drawable.ic_dialog_info)
		    .setTitle(R.string.prefs_screen_bluetooth_device_error_alert_title)
		    .setMessage(R.string.prefs_screen_bluetooth_device_error_alert_body)
		    .setPositiveButton(ok, null)
		     .show();
		}
	}

	// about
	private int versionClickCount = 0;
	/**
	 * Set in onCreate before any listener can fire, so every handler can send events through it.
	 */
	private EasyTracker easyTracker;
	private Preference viewLog, clearLog;
	/**
	 * Holds the last toast so that showToast can cancel it before showing the next, which keeps
	 * rapid Version taps from queueing messages.
	 */
	private Toast toast;
	
	private void showToast(String msg) {
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void setAdminButtons() {
		SharedPreferences data = getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
				
		Boolean isAdmin = data.getBoolean("isAdmin", false);
		// The two preferences are found once and kept in fields. After removePreference they are
		// no longer in the screen, and the kept references let addPreference put them back later.
		if (viewLog == null)
			viewLog = findPreference("ViewLog");
		if (clearLog == null)
			clearLog = findPreference("ClearLog");
		
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		if (isAdmin) {
			preferenceScreen.addPreference(viewLog);		
			preferenceScreen.addPreference(clearLog);			
		} else {
			preferenceScreen.removePreference(viewLog);		
			preferenceScreen.removePreference(clearLog);			
		}
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("Version")) {  		
			versionClickCount += 1;
			
			// Taps 3 and 4 show the remaining count: 5 - 3 = 2, then 5 - 4 = 1; taps 1 and 2 are
			// silent.
			if (versionClickCount > 2 && versionClickCount < 5) {
				String m = String.format(getString(R.string.prefs_screen_about_click_count), 5 - versionClickCount);
				showToast(m);
			} else if (versionClickCount == 5){
				if (toast != null)
					toast.cancel();
				
				easyTracker = EasyTracker.getInstance(this);
				
				SharedPreferences data = getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
				Boolean isAdmin = data.getBoolean("isAdmin", false);
				SharedPreferences.Editor dataEditor = data.edit();
				dataEditor.putBoolean("isAdmin", isAdmin ? false : true);
				dataEditor.commit();
				
				setAdminButtons();
				
				versionClickCount = 0;
				
				showToast(isAdmin ? getString(R.string.prefs_screen_admin_disabled) : getString(R.string.prefs_screen_admin_enabled));
			}
		}
		
		return false;
	}
}
