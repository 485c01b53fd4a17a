package co.il.welsaro.kidincar.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import co.il.welsaro.db.TimeSetting;
import co.il.welsaro.db.TimeSettingsAdapter;
import co.il.welsaro.db.TimeSettingsDataSource;
import co.il.welsaro.kidincar.R;

import java.util.List;

/***
 * Displays all the time settings and allows creation of new
 */
public class TimeSettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_settings);

		// Get all the time settings from the DB
		ListView lvTimeSettingsList = (ListView) findViewById(R.id.lvTimeSettingsList);
		// The source is opened only for this read; afterwards the adapter works on the list in
		// memory.
		TimeSettingsDataSource timeSettingsDs = new TimeSettingsDataSource(this);
		timeSettingsDs.open();
		List<TimeSetting> list = timeSettingsDs.getAllTimeSettings();
		timeSettingsDs.close();

		// Bind settings with the custom TimeSettingsAdapter view
		final TimeSettingsAdapter timeSettingsAdapter = new TimeSettingsAdapter(this, 0, list);
		lvTimeSettingsList.setAdapter(timeSettingsAdapter);

		ImageButton btnAddTimeSetting = (ImageButton) findViewById(R.id.btnAddTimeSetting);

		// When the user press the Add Time Setting button we will add a new Time Settings to the list
		btnAddTimeSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only adds an item to the list; nothing is stored until its form saves a change.
				timeSettingsAdapter.add(new TimeSetting(getApplicationContext())); 
				timeSettingsAdapter.notifyDataSetChanged();
			}

		});		
	}
}
