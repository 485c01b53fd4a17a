/*
 * Builds one TimeSettingFormView per list row from a list of TimeSetting items. The row whose
 * position equals openedView is built in its opened state; setOpenedView chooses that row.
 */
package co.il.welsaro.db;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import co.il.welsaro.kidincar.views.TimeSettingFormView;

import java.util.List;

public class TimeSettingsAdapter extends ArrayAdapter<TimeSetting>{
	private final Context context;
	private final List<TimeSetting> objects;
	/**
	 * -1 matches no position, because list positions start at 0, so by default every row is built
	 * closed.
	 */
	private int openedView = -1;
	public TimeSettingsAdapter(Context context, int textViewResourceId, List<TimeSetting> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Boolean isViewOpened = (position == openedView);
		// convertView is never reused, so each call builds a new view that reads its item through
		// this adapter and the position.
		TimeSettingFormView settingView = new TimeSettingFormView(this.context, null, isViewOpened);
		settingView.setViewData(this, position);
		return settingView;
	}

	public void setOpenedView(int position){
		openedView = position;
	}
}
