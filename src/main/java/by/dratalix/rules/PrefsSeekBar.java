/*
 * Shows an integer preference as a seek bar placed below the summary text of the standard
 * preference row. The constructor reads the default and maximum from XML attributes,
 * onSetInitialValue loads the starting value, and onCreateView positions the bar from it. Each bar
 * move is snapped to step, offered to the change listener, and written to the shared preferences.
 */
package by.dratalix.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class PrefsSeekBar extends Preference implements OnSeekBarChangeListener {
	
	/**
	 * Overwritten in the constructor by the XML max attribute.
	 */
	public int maxValue = 100;
	/**
	 * With the initial 1, snapping leaves progress unchanged.
	 */
	public int step = 1;
	public int defaultValue = 1;
	public int value = 50;
	public SeekBar seekBar;
	
	@Override
	public View onCreateView(ViewGroup parent) {
		LinearLayout newParent = (LinearLayout) super.onCreateView(parent);
		
		RelativeLayout relativeParent = null;
		// Looks for the first direct child whose class equals RelativeLayout exactly; subclasses
		// do not match.
		int n = newParent.getChildCount();
		for (int i=0;i<n;++i) {
			if(newParent.getChildAt(i).getClass().equals(RelativeLayout.class)) {
				relativeParent = (RelativeLayout) newParent.getChildAt(i);
				break;
			}
		}
		// If none is found the row is shown without a bar, and seekBar stays null.
		if(relativeParent == null) {
			return newParent;
		}
		
		RelativeLayout.LayoutParams seekLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		seekLayoutParams.addRule(RelativeLayout.BELOW, android.R.id.summary);
		seekLayoutParams.setMargins(RulesApplication.dpToPx(0), RulesApplication.dpToPx(5), RulesApplication.dpToPx(0), RulesApplication.dpToPx(5));
		
		seekBar = new SeekBar(getContext());
		seekBar.setMax(maxValue);
	    // Uses the value set by onSetInitialValue, so that call is expected before the view is
	    // built.
	    seekBar.setProgress(value);
	    seekBar.setLayoutParams(seekLayoutParams);
	    seekBar.setOnSeekBarChangeListener(this);
	    seekBar.setId(android.R.id.progress);
	    relativeParent.addView(seekBar);
	    
	    return newParent;
	}
	
	@Override 
	public Object onGetDefaultValue(TypedArray a, int index) {
		// Returns 50 when the attribute has no integer.
		return a.getInt(index, 50);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		// Restoring reads the persisted int, using the XML default as fallback, or 0 if the
		// preference does not persist.
		value = restoreValue ? (shouldPersist() ? getPersistedInt(this.defaultValue) : 0) : (Integer) defaultValue;
	}
	
	public PrefsSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    // Snaps to the nearest multiple of step, e.g. step 10 turns 47 into round(4.7) * 10 = 50.
	    progress = Math.round(((float)progress) / step) * step;
		// On rejection the bar returns to the last accepted value.
		if (!callChangeListener(progress)) {
			seekBar.setProgress(value);
			return;
		}

		value = progress;
		// Commit writes synchronously on every accepted change.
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
