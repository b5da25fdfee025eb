/*
 * Shows an integer preference as a seek bar under the summary, with a sample text in the widget
 * frame whose size follows the bar. The constructor reads the default and maximum from XML,
 * onSetInitialValue loads the starting value, and onCreateView builds the bar and sample from it.
 * onProgressChanged then snaps, validates, previews and stores each new position.
 */
package by.dratalix.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class PrefsFontSize extends Preference implements OnSeekBarChangeListener {
	
	/**
	 * Replaced in the constructor by the XML max attribute, and applied to the bar in
	 * onCreateView.
	 */
	public int maxValue = 100;
	/**
	 * Only read when snapping progress; with 1 every position is kept as is.
	 */
	public int step = 1;
	public int defaultValue = 1;
	public int value = 50;
	public SeekBar seekBar;
	/**
	 * Indexed directly by the bar position, so position 0 selects 12 and position 3 selects 20.
	 */
	public static final int [] fontSizes = {12, 14, 16, 20, 24, 28};
	public TextView previewText;
	
	@Override
	public View onCreateView(ViewGroup parent) {
		LinearLayout newParent = (LinearLayout) super.onCreateView(parent);

		RelativeLayout relativeParent = null;
		// Matches only a child whose runtime class is exactly RelativeLayout, since the check
		// compares classes with equals.
		int n = newParent.getChildCount();
		for (int i=0;i<n;++i) {
			if(newParent.getChildAt(i).getClass().equals(RelativeLayout.class)) {
				relativeParent = (RelativeLayout) newParent.getChildAt(i);
				break;
			}
		}
		// Without that container the default row is returned, and neither seekBar nor previewText
		// is created.
		if(relativeParent == null) {
			return newParent;
		}

		RelativeLayout.LayoutParams seekLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		seekLayoutParams.addRule(RelativeLayout.BELOW, android.R.id.summary);
		seekLayoutParams.setMargins(RulesApplication.dpToPx(0), RulesApplication.dpToPx(5), RulesApplication.dpToPx(10), RulesApplication.dpToPx(5));

		seekBar = new SeekBar(getContext());
		seekBar.setMax(maxValue);
		seekBar.setProgress(value);
		seekBar.setLayoutParams(seekLayoutParams);
		seekBar.setOnSeekBarChangeListener(this);
		// The bar takes the platform progress id.
		seekBar.setId(android.R.id.progress);
		relativeParent.addView(seekBar);

		LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		widgetParams.setMargins(RulesApplication.dpToPx(0), RulesApplication.dpToPx(5), RulesApplication.dpToPx(5), RulesApplication.dpToPx(5));
		// The widget frame is cast to LinearLayout so the sample can be added to it.
		LinearLayout widgetFrameView = newParent.findViewById(android.R.id.widget_frame);
		widgetFrameView.setLayoutParams(widgetParams);

		previewText = new TextView(getContext());
		previewText.setText(R.string.prefFontSample);
		previewText.setTextColor(Color.BLACK);
		previewText.setBackgroundColor(Color.WHITE);
		// The stored value picks the size, e.g. 2 gives fontSizes[2] = 16 before it goes through
		// dpToPx.
		previewText.setTextSize(RulesApplication.dpToPx(fontSizes[value]));
		LinearLayout.LayoutParams previewTextLayoutParams = new LinearLayout.LayoutParams(
				RulesApplication.dpToPx(50), RulesApplication.dpToPx(50));
		previewText.setLayoutParams(previewTextLayoutParams);
		previewText.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		widgetFrameView.addView(previewText);

		return newParent;
	}

	@Override 
	public Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default attribute resolves to 50.
		return a.getInt(index, 50);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// When restoring, a persisted preference reads its stored int, falling back to the XML
		// default, and a non-persisted one starts at 0. Otherwise the value from onGetDefaultValue
		// is unboxed.
		value = restoreValue ? (shouldPersist() ? getPersistedInt(this.defaultValue) : 0) : (Integer) defaultValue;
	}

	public PrefsFontSize(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both attributes are read from the Android namespace, giving 50 and 100 when absent.
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Rounds to the nearest multiple of step, e.g. step 5 turns 23 into round(4.6) * 5 = 25.
		progress = Math.round(((float)progress) / step) * step;
		// A rejected change puts the bar back on the last accepted value and stores nothing.
		if (!callChangeListener(progress)) {
			seekBar.setProgress(value);
			return;
		}

		previewText.setTextSize(RulesApplication.dpToPx(fontSizes[progress]));
		value = progress;
		// Every accepted move is written at once with a synchronous commit under the preference
		// key.
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), progress);
		editor.commit();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
