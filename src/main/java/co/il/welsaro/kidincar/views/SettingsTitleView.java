/*
 * A LinearLayout that inflates a title layout into itself and shows the text from index 0 of its
 * SettingsTitleView attributes, which setTitle can replace later.
 */
package co.il.welsaro.kidincar.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.il.welsaro.kidincar.R;

public class SettingsTitleView extends LinearLayout {
	private TextView tvTitle;
	public SettingsTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsTitleView, 0, 0);
        String titleText = typedArray.getString(0);
        typedArray.recycle();
        
		//Inflate the look for this Custom View
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_settings_title, this, true);
		
		//Navigate to the title text view
		LinearLayout mainLayout = (LinearLayout) getChildAt(0);
		
		// Assumes the inflated layout's first child is a LinearLayout whose own first child is the
		// title TextView; reordering that layout breaks these casts.
		tvTitle = (TextView) mainLayout.getChildAt(0);
		tvTitle.setText(titleText);
		
	}
	
	public void setTitle(String title)
	{
		tvTitle.setText(title);
	}
}
