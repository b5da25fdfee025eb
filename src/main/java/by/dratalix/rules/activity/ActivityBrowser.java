/*
 * Shows one rules page in a BrowserFragment, taking the page first from restored instance state,
 * then from the intent's data URI, then from the "url" extra. The resolved position and query
 * become fragment arguments, and the chosen theme and text color are applied before the layout is
 * inflated. The current position is copied into the static lastPosition on Back and on pause, and
 * it is written to the "app_pref" file only when saveState is true. On tablets a URI launch is
 * passed on to ActivityTablet instead.
 */
package by.dratalix.rules.activity;

import by.dratalix.rules.R;
import R.ContextHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.browser.BrowserFragment;
import by.dratalix.rules.RulesApplication;

public class ActivityBrowser extends BaseActivity {
	/**
	 * Decides whether onPause writes lastPosition to storage. It comes from the "savestate" extra,
	 * either on restore or when neither a URI nor a restored position was given.
	 */
	private Boolean saveState = false;
	/**
	 * Read once from the "dimScreen" preference. When true, keep-screen-on is requested in
	 * onCreate and onResume and released in onPause.
	 */
	private Boolean dimScreenEnabled = false;
	private BrowserFragment browserFragment;
	
	/**
	 * Static so other classes can read it; ActivitySignPreview also overwrites it with its accent
	 * color.
	 */
	public static int textColor;
	/**
	 * Static holder for the last page position, filled on Back and on every pause and read by
	 * saveLastPosition.
	 */
	public static String lastPosition;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivityBrowser", "attachBaseContext");
	}

	/**
	 * Stores lastPosition under "lastBrowserPosition" with apply(), so the write is asynchronous.
	 * A null position writes nothing and leaves any earlier saved value in place.
	 */
	public void saveLastPosition() {
		if (lastPosition == null) return;
		SharedPreferences settings = getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastBrowserPosition", lastPosition);
		editor.apply();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri data = intent.getData();
		String pddby = null;
		String query = null;
		
		if (savedInstanceState != null) {
			pddby = savedInstanceState.getString("lastPosition");
			query = savedInstanceState.getString("lastQuery");
			// On restore the flag is read from the current intent, because saveState itself is not
			// put into the saved state.
			saveState = intent.getBooleanExtra("savestate", false);
		}

		// A restored position wins over the URI, so recreating the activity keeps the page the
		// user had reached instead of the linked one.
		if (pddby == null && data != null) {
			String hash = data.getFragment();
			if (hash == null) hash = "";
			pddby = data.getHost() + "#" + hash;
			// Example: host "p12" with fragment "i3" gives "p12#i3", then "12#i3" once the leading
			// p is removed, then "12#3". Host "p5" with no fragment gives "5#".
			pddby = pddby.replaceAll("^p", "").replace("#i", "#");

			// This branch returns before the theme, layout or browserFragment are set up, which is
			// why onPause checks browserFragment for null.
			if (RulesApplication.isTablet()) {
				Intent tabletIntent = new Intent(ActivityBrowser.this, ActivityTablet.class);
				Bundle bundle = new Bundle();
				bundle.putString("pddby", pddby);
				tabletIntent.putExtras(bundle);
				startActivity(tabletIntent);
				finish();
				return;				
			}
			
			// A value like "2;a;b;c" starts with an index into the entries after it: 2 picks
			// parts[3], which is "c". A non-numeric or negative index, or one past the end, falls
			// back to parts[1].
			String[] parts = pddby.split(";");
			if (parts.length > 1) {
				int position = 1;
				try {
					position = Integer.parseInt(parts[0]) + 1;
				} catch (NumberFormatException e) {
					position = 1;
				}
				if (position < 1 || position >= parts.length) position = 1;
				pddby = parts[position];
			}
		}
		
		RulesApplication.applyPreferences();
		String prefsName = getPackageName() + "_preferences";
		SharedPreferences sp = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		dimScreenEnabled = sp.getBoolean("dimScreen", false);
		if (dimScreenEnabled) {
			RulesApplication.keepScreenOn(this);
		}
		// The preference is stored as a string. "1" picks the alternative theme and text color;
		// any other number picks the default pair.
		int viewstyle = Integer.parseInt(sp.getString("viewstyle", "0"));
		int style;
		if (viewstyle == 1) {
			style = R.style.theme_browser_alternative;
			textColor = ContextCompat.getColor(this, R.color.alternate_browser_text);
		} else {
			style = R.style.theme_browser_default;
			textColor = ContextCompat.getColor(this, R.color.default_browser_text);
		}
		// The theme is set before setContentView so the layout is inflated with it.
		this.setTheme(style);
		
		this.setContentView(R.layout.activity_fragment);
		this.setTitle(R.string.rules_activity_title);
		
		browserFragment = new BrowserFragment();
		browserFragment.setControlsEnabled(sp.getBoolean("useLongTap", true));
		browserFragment.setThemeResId(style);
		
		// Extras are read only when no position came from restored state or the URI, and they then
		// also replace any restored query and saveState.
		if (pddby == null) { // not called with URL, try other sources
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				pddby = extras.getString("url");
				query = extras.getString("query");
				saveState = extras.getBoolean("savestate");
				browserFragment.setPendingFlag(saveState);
			}
		}
		// Either value may be null; the fragment receives them as its "url" and "query" arguments.
		Bundle arguments = new Bundle();
		arguments.putString("url", pddby);
		arguments.putString("query", query);
		browserFragment.setArguments(arguments);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.fragment_container, browserFragment);
	    ft.commit();
	    
		Log.d("ActivityBrowser", "onCreate");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first hides the controls, then closes the navigator, then reloads if the
			// fragment has history. Only after all three is the position recorded and Back handled
			// normally.
			if (browserFragment.controls.isMenuOpen()) {
	    		browserFragment.controls.close();
	    		browserFragment.setBrowserLocked(false);
	    		return true;
	    	}
			
			if (browserFragment.navigator.isActive()) {
				browserFragment.navigator.close();
				return true;
			}
			
			if (browserFragment.hasHistory()) {
				// Only the initial key-down reloads. Auto-repeat events from a held Back key fall
				// through to recording the position and the default handling.
				if (event.getRepeatCount() == 0) {
					browserFragment.reloadBrowser();
					return true;
				}
			}

			// The position is recorded before the default Back handling runs, and onPause records
			// it again from the fragment.
			lastPosition = browserFragment.getCurrentPosition();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// browserFragment is still null after the tablet hand-off, which finishes before creating
		// it.
		if (browserFragment != null) {
			lastPosition = browserFragment.getCurrentPosition();
		}
		if (saveState) saveLastPosition();
		if (dimScreenEnabled) RulesApplication.releaseScreenOn(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dimScreenEnabled) RulesApplication.keepScreenOn(this);
	}

	/**
	 * These keys match the ones onCreate reads on restore, so a recreated activity reopens the
	 * same position and query.
	 */
	@Override
  	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (browserFragment != null) {
			savedInstanceState.putString("lastPosition", browserFragment.getCurrentPosition());
			savedInstanceState.putString("lastQuery", browserFragment.navigator.getQuery());
		}
  	}

	/**
	 * The search key pages forward instead of opening search, and returning false reports that no
	 * search was started.
	 */
	@Override
	public boolean onSearchRequested() {
		browserFragment.nextPage();
		return false;
	}
}
