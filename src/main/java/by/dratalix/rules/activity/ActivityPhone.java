/*
 * Serves as the phone home screen: it shows a MenuFragment and turns its selections into launches.
 * A chosen item opens ActivityBrowser with the URL and saveState true. A chosen icon is matched
 * against four drawable ids to open ActivitySigns, ActivityTerms, ActivityBookmarks or
 * ActivityInfo. Back goes to the menu first, and the highlight is refreshed whenever the window
 * regains focus.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;
import by.dratalix.rules.R;

import app.browser.MenuFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import by.dratalix.rules.RulesApplication;

public class ActivityPhone extends FragmentActivity {
	/**
	 * Created in onCreate. The key and focus handlers use it without a null check, so they rely on
	 * onCreate having run.
	 */
	private MenuFragment menuFragment;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivityPhone", "attachBaseContext");
	}

	public void openSection(int iconId) {
		// iconId is compared with drawable ids. An id that matches none of the four opens nothing.
		if (iconId == R.drawable.ic_scroller_first)
			RulesApplication.launchActivity(ActivityPhone.this, ActivitySigns.class);
		else if (iconId == R.drawable.ic_scroller_second)
			RulesApplication.launchActivity(ActivityPhone.this, ActivityTerms.class);
		else if (iconId == R.drawable.ic_scroller_third)
			RulesApplication.launchActivity(ActivityPhone.this, ActivityBookmarks.class);
		else if (iconId == R.drawable.ic_scroller_fourth)
			RulesApplication.launchActivity(ActivityPhone.this, ActivityInfo.class);
	}

	/**
	 * ActivityBrowser reads these "url" and "savestate" extras when it has neither a data URI nor
	 * a restored position.
	 */
	public void openBrowser(String url, Boolean saveState) {
		Intent intent = new Intent();
		intent.setClass(ActivityPhone.this, ActivityBrowser.class);

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putBoolean("savestate", saveState);
		intent.putExtras(bundle);

		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		setTitle(R.string.rules_activity_title);

		RulesApplication.applyPreferences();
		
		menuFragment = new MenuFragment();
		menuFragment.setListener(new MenuFragment.MenuListener() {
			// Items always open with saveState true, so the browser stores its last position on
			// pause.
			public void onItemSelected(String url, Boolean launchingBrowser) { // item bar selected
				openBrowser(url, true);
			}
			public void onIconSelected(int iconId) { // menu icon selected
				openSection(iconId);
			}
		});
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.fragment_container, menuFragment);
	    ft.commit();

		Log.d("ActivityPhone", "onCreate");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the fragment reports that it closed an open menu; otherwise
		// it gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && menuFragment.closeMenuIfOpen()) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			menuFragment.toggleMenu();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus) {
    	  menuFragment.highlightSelected(true, null);
      }
    }
}
