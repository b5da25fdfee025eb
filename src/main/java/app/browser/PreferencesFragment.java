/*
 * Shows the preference screen from the preferences XML and, only while resumed, attaches
 * ActivityPreferences' shared static change listener to the fragment's SharedPreferences. The
 * listener is unregistered again when paused.
 */
package app.browser;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import by.dratalix.rules.R;
import by.dratalix.rules.activity.ActivityPreferences;

public class PreferencesFragment extends PreferenceFragmentCompat
{
  @Override
  public void onPause() {
    super.onPause();

    // Unregister preferenceListener
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

    // Skipped when no preferences or no listener exist, matching the same check at registration.
    if (prefs != null && ActivityPreferences.preferenceListener != null)
      prefs.unregisterOnSharedPreferenceChangeListener(
          ActivityPreferences.preferenceListener
      );
  }

  @Override
  public void onResume() {
    super.onResume();

    // Register preferenceListener
    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

    // Registration here is paired with the unregistration in onPause, on the same shared static
    // listener.
    if (prefs != null && ActivityPreferences.preferenceListener != null)
      prefs.registerOnSharedPreferenceChangeListener(
          ActivityPreferences.preferenceListener
      );
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // rootKey picks the subscreen of the XML to show; a null value shows the root.
    setPreferencesFromResource(R.xml.preferences, rootKey);
  }
}
