/*
 * Shows PreferencesFragment under the preferences theme and tracks edits. A listener on the
 * package's "_preferences" file sets the static preferencesChanged flag on any change, and
 * onCreate clears the flag after registering the listener. Each pause reapplies preferences
 * through RulesApplication, whether or not anything changed.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;
import by.dratalix.rules.R;

import app.browser.PreferencesFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import by.dratalix.rules.RulesApplication;

public class ActivityPreferences extends AppCompatActivity {

	SharedPreferences preferences = null;
	public static Boolean preferencesChanged = false;
	/**
	 * Static, so the listener object stays referenced after this activity instance is gone; each
	 * onCreate replaces it with a new one.
	 */
	public static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivityPreferences", "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the layout uses theme_preferences.
		this.setTheme(R.style.theme_preferences);
		this.setContentView(R.layout.activity_preferences);
		this.setTitle(R.string.preferences_activity_title);
		
		PreferencesFragment preferencesFragment = new PreferencesFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.preferences_container, preferencesFragment);
	    ft.commit();
		
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				preferencesChanged = true;
				Log.d("ActivityPreferences", "Preference is changed - onSharedPreferenceChanged()");
			}
		};
		
		preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		// Cleared after registration so the flag reflects only changes made since this screen
		// opened.
		preferencesChanged = false;
		Log.d("ActivityPreferences", "onCreate");
	}

	@Override
	public void onPause() {
		super.onPause();
		RulesApplication.applyPreferences();
	}

}
