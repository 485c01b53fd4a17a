package co.il.welsaro.kidincar;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.il.welsaro.db.TimeSetting;
import co.il.welsaro.db.TimeSettingsDataSource;
import co.il.welsaro.kidincar.activities.TimeSettingsActivity;

import org.jraf.android.backport.switchwidget.Switch;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TimeRulesTest extends AppTestSupport {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<TimeSetting> stored() {
		TimeSettingsDataSource ds = new TimeSettingsDataSource(app);
		ds.open();
		List<TimeSetting> all = ds.getAllTimeSettings();
		ds.close();
		return all;
	}

	/** The row as the list shows it now, once the main looper has laid the list out. */
	private View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private ListView openList() {
		TimeSettingsActivity screen = Robolectric.buildActivity(TimeSettingsActivity.class).setup().get();
		return (ListView) screen.findViewById(R.id.lvTimeSettingsList);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void pickTime(View row, int rowId, int hour, int minute) {
		row.findViewById(rowId).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressOnLatestDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rulesAreAddedSavedAsTheyChangeReopenedAndDeleted() {
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		TimeSettingsActivity screen = Robolectric.buildActivity(TimeSettingsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvTimeSettingsList);
		assertEquals(0, list.getAdapter().getCount());

		screen.findViewById(R.id.btnAddTimeSetting).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(stored().isEmpty());

		View row = row(list, 0);
		View form = row.findViewById(R.id.timeSettingsForm);
		assertEquals(View.GONE, form.getVisibility());
		row.findViewById(R.id.timeSettingSummaryView).performClick();
		assertEquals(View.VISIBLE, form.getVisibility());

		((EditText) row.findViewById(R.id.txtTimeSettingName)).setText("Work");
		assertEquals("Work", stored().get(0).getName());
		assertEquals("Work", text(row, R.id.tvTimeSettingName));
		pickTime(row, R.id.trTimeSettingStartTime, 8, 5);
		pickTime(row, R.id.trTimeSettingEndTime, 17, 30);
		assertEquals("8:05 - 17:30", text(row, R.id.tvTimeSettingTimeSummary));
		((ToggleButton) row.findViewById(R.id.tbSUN)).setChecked(true);
		((ToggleButton) row.findViewById(R.id.tbMON)).setChecked(true);
		assertEquals("Sun, Mon", text(row, R.id.tvTimeSettingDaysSummary));
		((Switch) row.findViewById(R.id.timeSettingEnabled)).setChecked(false);

		TimeSetting saved = stored().get(0);
		assertEquals(1, stored().size());
		assertEquals(2 | 4, saved.getDays());
		assertFalse(saved.getActive());
		assertEquals(8, saved.getStartTime().getHours());
		assertEquals(30, saved.getEndTime().getMinutes());
		row = row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.timeSettingsForm).getVisibility());
		row.findViewById(R.id.timeSettingSummaryView).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.timeSettingsForm).getVisibility());

		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
		ListView reopened = openList();
		View again = row(reopened, 0);
		assertEquals("Work", text(again, R.id.tvTimeSettingName));
		assertEquals("8:05am - 5:30pm", text(again, R.id.tvTimeSettingTimeSummary));
		assertEquals("Sun, Mon", text(again, R.id.tvTimeSettingDaysSummary));
		assertFalse(((Switch) again.findViewById(R.id.timeSettingEnabled)).isChecked());

		again.findViewById(R.id.btnTimeSettingsDelete).performClick();
		pressOnLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, stored().size());
		again.findViewById(R.id.btnTimeSettingsDelete).performClick();
		pressOnLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(stored().isEmpty());
		assertEquals(0, reopened.getAdapter().getCount());
		assertEquals(String.format(app.getString(R.string.view_time_settings_form_delete_confirmation), "Work"), ShadowToast.getTextOfLatestToast());
	}

	private static java.util.Date at(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		return c.getTime();
	}

	private void storeRule(boolean active, int days, java.util.Date start, java.util.Date end) {
		TimeSetting rule = new TimeSetting(app);
		rule.setActive(active);
		rule.setDays(days);
		rule.setStartTime(start);
		rule.setEndTime(end);
		TimeSettingsDataSource ds = new TimeSettingsDataSource(app);
		ds.open();
		ds.updateOrCreate(rule);
		ds.close();
	}

	private final int today = 1 << Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	private final int tomorrow = 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1);

	private boolean alertOpens() {
		Common.ShowKidInCarAlertActivity(app);
		return shadowOf(app).getNextStartedActivity() != null;
	}

	@Test
	public void alertsComeOnlyInsideAnActiveRuleOnOneOfItsDays() {
		assertTrue(alertOpens());

		storeRule(true, tomorrow, at(0, 0, 0), at(23, 59, 59));
		assertFalse(Common.IsAppAllowed(app));
		assertFalse(alertOpens());

		storeRule(false, today, at(0, 0, 0), at(23, 59, 59));
		assertFalse(alertOpens());

		boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
		storeRule(true, today, morning ? at(12, 0, 0) : at(0, 0, 0), morning ? at(23, 59, 59) : at(11, 59, 59));
		assertFalse(alertOpens());

		storeRule(true, today | tomorrow, at(0, 0, 0), at(23, 59, 59));
		assertTrue(Common.IsAppAllowed(app));
		assertTrue(alertOpens());
	}

	@Test
	public void aDisabledAppRaisesNoAlertButATestAlertStillOpens() {
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("isAppEnabled", false).commit();
		assertFalse(alertOpens());
		Common.ShowKidInCarAlertActivity(app, true);
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isTest", false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
