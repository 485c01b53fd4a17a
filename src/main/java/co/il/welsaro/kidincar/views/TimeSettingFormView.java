/*
 * A list row for one time rule: a summary header (name, time range, days) that expands or
 * collapses an edit form. Every edit (name text, enabled switch, start and end pickers, day
 * toggles) calls saveChanges, which copies all form state into the bound TimeSetting and writes it
 * through updateOrCreate. setViewData must run after construction, because it supplies the
 * adapter, the position and the item, fills the widgets for stored rules, and only then enables
 * saving. Delete confirms in a dialog, then removes the rule from the database and from the
 * adapter.
 */
package co.il.welsaro.kidincar.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.il.welsaro.db.TimeSetting;
import co.il.welsaro.db.TimeSettingsAdapter;
import co.il.welsaro.db.TimeSettingsDataSource;
import co.il.welsaro.kidincar.R;
import co.il.welsaro.kidincar.utils.BitWise;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Calendar;
import java.util.Date;

import org.jraf.android.backport.switchwidget.Switch;

public class TimeSettingFormView extends LinearLayout {

	private EditText txtTimeSettingName;
	private TextView tvTimeSettingStartTime;
	private TextView tvTimeSettingEndTime;
	private TextView tvTimeSettingName;
	private Switch timeSettingEnabled;
	private TextView tvTimeSettingTimeSummary;
	private TextView tvTimeSettingDaysSummary;
	private LinearLayout mainLayout;
	/**
	 * The adapter item this row edits; saveChanges writes into it and delete removes it.
	 */
	private TimeSetting timeSetting;
	/**
	 * Until a time is picked these hold the current moment, as a stored rule read back without
	 * times does, so a saved row never has a null time to show.
	 */
	private Date startDate = new Date();
	private Date endDate = new Date();
	private TimeSettingsAdapter adapter; 
	/**
	 * Stays -1 until setViewData; the header click reports it to the adapter as the open row.
	 */
	private int position = -1;
	/**
	 * Day mask as built by BitWise, where Sunday is bit 1 and Saturday is bit 7; saved by
	 * saveChanges.
	 */
	private int selectedDays = 0;
	/**
	 * Read once when the view is built, so it decides both the picker mode and the am/pm labels
	 * for this row.
	 */
	private Boolean is24hours = DateFormat.is24HourFormat(getContext());
	/**
	 * Kept false while setViewData fills the widgets, so the listeners those calls fire do not
	 * write back to the database.
	 */
	private Boolean allowSave = false;
	private EasyTracker easyTracker;
	/**
	 * Array order is the day order: index i maps to bit i + 1 of selectedDays.
	 */
	private int[] tbIds = {
			R.id.tbSUN, 
			R.id.tbMON, 
			R.id.tbTUE, 
			R.id.tbWED, 
			R.id.tbTHU, 
			R.id.tbFRI, 
			R.id.tbSAT};

	public TimeSettingFormView(Context context, AttributeSet attrs, Boolean openedView) {
		super(context, attrs);

		easyTracker = EasyTracker.getInstance(getContext());
		
		context.obtainStyledAttributes(attrs, R.styleable.TimeSettingFormView, 0, 0).recycle();


		//Inflate the look for this Custom View
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_time_setting_form, this, true);

		//Navigate to all the form views
		mainLayout = (LinearLayout) getChildAt(0);
		txtTimeSettingName = (EditText) mainLayout.findViewById(R.id.txtTimeSettingName);
		tvTimeSettingStartTime = (TextView) mainLayout.findViewById(R.id.tvTimeSettingStartTime);
		tvTimeSettingEndTime = (TextView) mainLayout.findViewById(R.id.tvTimeSettingEndTime);
		tvTimeSettingName = (TextView) mainLayout.findViewById(R.id.tvTimeSettingName);
		timeSettingEnabled = (Switch) mainLayout.findViewById(R.id.timeSettingEnabled);
		tvTimeSettingTimeSummary = (TextView) mainLayout.findViewById(R.id.tvTimeSettingTimeSummary);
		tvTimeSettingDaysSummary = (TextView) mainLayout.findViewById(R.id.tvTimeSettingDaysSummary);

		final LinearLayout timeSettingsForm = (LinearLayout) mainLayout.findViewById(R.id.timeSettingsForm);
		final ImageView ivArrow = (ImageView) mainLayout.findViewById(R.id.ivTimeSettingArrow);

		// Default we will enable the view
		timeSettingEnabled.setChecked(true);
		// The form starts collapsed; openedView lets the caller build the row already expanded.
		timeSettingsForm.setVisibility(View.GONE);
		
		if (openedView) {
			ivArrow.setImageResource(R.drawable.arrow_down);
			timeSettingsForm.setVisibility(View.VISIBLE);
		} 

		// Instead of holding onClick for each time setting we will hold only for the setting summary view
		// and to open and close form accordingly
		final LinearLayout timeSettingSummaryView = (LinearLayout) mainLayout.findViewById(R.id.timeSettingSummaryView);
		timeSettingSummaryView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tells the adapter which row is open, -1 meaning none, so the adapter is needed
				// here and is set only by setViewData.
				if (timeSettingsForm.isShown()) {
					ivArrow.setImageResource(R.drawable.arrow_right);
					timeSettingsForm.setVisibility(View.GONE);

					adapter.setOpenedView(-1);
				} else {
					ivArrow.setImageResource(R.drawable.arrow_down);	
					timeSettingsForm.setVisibility(View.VISIBLE);	
					
					adapter.setOpenedView(position);
				}
			}

		});

		TableRow trTimeSettingStartTime = (TableRow) mainLayout.findViewById(R.id.trTimeSettingStartTime);

		// Set on click to open a time picker dialog for the time 
		trTimeSettingStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens at the current clock time, not at the time already stored for
				// the rule.
				Calendar currentTime = Calendar.getInstance(); 
		        int hour = currentTime.get(Calendar.HOUR_OF_DAY); 
		        int minute = currentTime.get(Calendar.MINUTE); 
		        
		        TimePickerDialog mTimePicker;
		        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
		    	    @Override
		    	    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
		    	    	// Starts from the current moment, so the stored date keeps today's date
		    	    	// and the current seconds, with only the hour and minute replaced.
		    	    	Calendar calendarStart = Calendar.getInstance();
		    	    	calendarStart.set(Calendar.HOUR_OF_DAY, selectedHour);
		    	    	calendarStart.set(Calendar.MINUTE, selectedMinute);
		    	    	startDate = calendarStart.getTime();
		    	    	
		    	    	// 12-hour display: 13 shows as 1 with "pm"; 12 stays 12; 0 shows as 12 with "am".
		    	    	if (!is24hours && selectedHour > 12) 
		    	    		selectedHour = selectedHour - 12;		    	    			
		    	    	else if (!is24hours && selectedHour == 0)
		    	    		selectedHour = 12;
		    	        // In 12-hour mode 13:05 shows as "1:05pm" and 0:07 as "12:07am"; in
		    	        // 24-hour mode getAmPm adds nothing.
		    	        tvTimeSettingStartTime.setText(selectedHour + ":" + formatMinutes(selectedMinute) + getAmPm(calendarStart));
		    	        // Built from both labels' current text, so picking only the start still
		    	        // shows whatever the end label holds.
		    	        tvTimeSettingTimeSummary.setText(tvTimeSettingStartTime.getText() + " - " + tvTimeSettingEndTime.getText());
		    	        
		    	        saveChanges();		    	        
		    	    }
		    	}, hour, minute, is24hours);
		        mTimePicker.setTitle("Select Start Time");
		        mTimePicker.show();		  
			}

		});

		TableRow trTimeSettingEndTime = (TableRow) mainLayout.findViewById(R.id.trTimeSettingEndTime);

		// Set on click to open a time picker dialog for the time 
		trTimeSettingEndTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar currentTime = Calendar.getInstance(); 
		        int hour = currentTime.get(Calendar.HOUR_OF_DAY); 
		        int minute = currentTime.get(Calendar.MINUTE); 
		        
		        TimePickerDialog mTimePicker;
		        mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
		    	    @Override
		    	    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
		    	    	Calendar calendarEnd = Calendar.getInstance();
		    	    	calendarEnd.set(Calendar.HOUR_OF_DAY, selectedHour);
		    	    	calendarEnd.set(Calendar.MINUTE, selectedMinute);
		    	    	// Same handling as the start picker, but it writes endDate and the end
		    	    	// label.
		    	    	endDate = calendarEnd.getTime();
		    	    	
		    	    	if (!is24hours && selectedHour > 12) 
		    	    		selectedHour = selectedHour - 12;		    	    			
		    	    	else if (!is24hours && selectedHour == 0)
		    	    		selectedHour = 12;
		    	        tvTimeSettingEndTime.setText(selectedHour + ":" + formatMinutes(selectedMinute) + getAmPm(calendarEnd));
		    	        tvTimeSettingTimeSummary.setText(tvTimeSettingStartTime.getText() + " - " + tvTimeSettingEndTime.getText());
		    	        
		    	        saveChanges();
		    	    }
		    	}, hour, minute, is24hours);
		        mTimePicker.setTitle("Select End Time");
		        mTimePicker.show();		  
			}

		});
		
		txtTimeSettingName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Mirrors the name into the summary header and saves on every keystroke.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				tvTimeSettingName.setText(s);
				saveChanges();
			}
		});	
		
		timeSettingEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveChanges();				
			}
		});
		
		// One listener serves all seven toggles and rebuilds both the summary text and the mask
		// from every button's state, so the result does not depend on which button changed.
		CompoundButton.OnCheckedChangeListener tbCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ToggleButton tb;
				String selectedDaysStr = "";
				BitWise bitWise = new BitWise();
				for (int i=0; i < tbIds.length; i++) {
					tb = (ToggleButton) mainLayout.findViewById(tbIds[i]);
					if (tb.isChecked()){
						
						if (selectedDaysStr.length() > 0)
							selectedDaysStr += ", ";
						
						String day = tb.getText().toString().toLowerCase();
						
						// Title-cases the button label, so "MON" becomes "Mon".
						day = day.substring(0,1).toUpperCase() + day.substring(1).toLowerCase();
						
						selectedDaysStr += day;
						// Index i sets bit i + 1; Monday (index 1) and Wednesday (index 3) set
						// bits 2 and 4, giving selectedDays 4 + 16 = 20.
						bitWise.setKey(i+1, true);
					}
				}
				
				selectedDays = bitWise.getValue();
				tvTimeSettingDaysSummary.setText(selectedDaysStr);	
				
				saveChanges();
			}

		};

		for (int i=0; i < tbIds.length; i++) {
			ToggleButton tb = (ToggleButton) mainLayout.findViewById(tbIds[i]);
			tb.setOnCheckedChangeListener(tbCheckedChangeListener);
		}	
		
		Button btnDelete = (Button) mainLayout.findViewById(R.id.btnTimeSettingsDelete);

		btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String title = getContext().getString(R.string.view_time_settings_form_delete_title);
            	// The rule name fills the format placeholder in both the dialog text and the
            	// confirmation toast.
            	String dialogText = String.format(getContext().getString(R.string.view_time_settings_form_delete_dialog), timeSetting.getName());
            	
                new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(dialogText)
                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                        	
                			easyTracker.send(MapBuilder.createEvent("ui_action", "time_setting_form", "delete_yes", null).build());                        	
                        	// Delete time setting from DB
                        	TimeSettingsDataSource timeSettingsDs = new TimeSettingsDataSource(getContext());
                    		timeSettingsDs.open();
                        	// The row is removed from the database first, then from the adapter,
                        	// and the list is refreshed.
                        	timeSettingsDs.deleteTimeSetting(timeSetting);
                        	timeSettingsDs.close();

                        	// update screen
                        	adapter.remove(timeSetting);
                        	adapter.notifyDataSetChanged();
                        	
                        	// inform user
                        	Toast.makeText(getContext(), String.format(getContext().getString(R.string.view_time_settings_form_delete_confirmation), timeSetting.getName()), Toast.LENGTH_LONG).show();                            
                        }

                    })
                    .setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) {
                			easyTracker.send(MapBuilder.createEvent("ui_action", "time_setting_form", "delete_no", null).build());
                        }
                    })
                    .show();
            }

        });		
	}

	/**
	 * Binds this row to the item at position; stored rules (id above 0) fill every widget, while
	 * new ones keep the defaults: current-time dates, no days and the switch on.
	 */
	public void setViewData(TimeSettingsAdapter adapter, int position) {
		timeSetting = adapter.getItem(position);
		this.adapter = adapter;
		this.position = position;

		// not a new item
		if (timeSetting.getId() > 0) {
			// These calendars are used only by getAmPm; the hour text comes from the Date values
			// below.
			Calendar calStart = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			calStart.setTime(timeSetting.getStartTime());
			calEnd.setTime(timeSetting.getEndTime());

			int startHours = timeSetting.getStartTime().getHours();
			int endHours = timeSetting.getEndTime().getHours();
			
			// Same 12-hour conversion as the pickers: 15 becomes 3 and 0 becomes 12.
			if (!is24hours) {
				if (startHours > 12) 
					startHours -= 12;
				else if (startHours == 0)
					startHours = 12;
				if (endHours > 12) 
					endHours -= 12;				
				else if (endHours == 0)
					endHours = 12;
			}			

			startDate = timeSetting.getStartTime();
			endDate = timeSetting.getEndTime();
			
			tvTimeSettingName.setText(timeSetting.getName());
			txtTimeSettingName.setText(timeSetting.getName());
			tvTimeSettingStartTime.setText(startHours + ":" + formatMinutes(timeSetting.getStartTime().getMinutes()) + getAmPm(calStart));
			tvTimeSettingEndTime.setText(endHours + ":" + formatMinutes(timeSetting.getEndTime().getMinutes()) + getAmPm(calEnd));
			tvTimeSettingTimeSummary.setText(tvTimeSettingStartTime.getText() + " - " + tvTimeSettingEndTime.getText());	
			timeSettingEnabled.setChecked(timeSetting.getActive());
			// Checking the toggles fires their shared listener, which is what fills selectedDays
			// and the days summary from the stored mask.
			loadDaysButtons(timeSetting.getDays());
		} 
		
		// Enabled last, after every setText and setChecked above has already fired its listener.
		allowSave = true;
	}
	
	/**
	 * Pads single-digit minutes: 7 gives "07", 30 gives "30".
	 */
	private String formatMinutes(int m) {
		String result = "";
		if (m < 10) {
			result = "0";
		}
		
		return result + m;
	}
		
	private void loadDaysButtons(int days) {
		BitWise bitWise = new BitWise(days);
		
		for (int i=0; i < tbIds.length; i++) {
			// Only checks buttons whose bit is set; it never unchecks any, so it relies on all
			// buttons starting unchecked.
			if (bitWise.getKey(i+1))
				((ToggleButton)mainLayout.findViewById(tbIds[i])).setChecked(true);
		}		
	}
	
	private void saveChanges() {
		// Does nothing until setViewData has finished.
		if (allowSave) {
			if (timeSetting == null) {
				timeSetting = new TimeSetting(getContext());				
			}					
			timeSetting.setName(txtTimeSettingName.getText().toString());
			timeSetting.setActive(timeSettingEnabled.isChecked());
			timeSetting.setDays(selectedDays);
			timeSetting.setStartTime(startDate);
			timeSetting.setEndTime(endDate);

			// put time setting in DB
			TimeSettingsDataSource timeSettingsDs = new TimeSettingsDataSource(getContext());
			timeSettingsDs.open();
			// The whole object is written on every change, not just the field that changed.
			TimeSetting updatedTimeSettings = timeSettingsDs.updateOrCreate(timeSetting);
			timeSettingsDs.close();
			
			// Copies the id returned by updateOrCreate into the bound object, so it carries that
			// id into the next call.
			timeSetting.setId(updatedTimeSettings.getId());
		}
	}
	
	private String getAmPm(Calendar c)
	{
		// Uses the 24-hour hour of the day, so 12:30 gives "pm" and 0:15 gives "am"; in 24-hour
		// mode it returns an empty string.
		return !is24hours ? (c.get(Calendar.HOUR_OF_DAY) >= 12 ? "pm" : "am") : "" ;
	}
}
