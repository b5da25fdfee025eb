/*
 * Shows a BookmarksFragment in the shared single-container layout and forwards each bookmark the
 * fragment reports to startBrowser with the flag true. The layout is set first because the
 * transaction places the fragment into fragment_container, which that layout provides.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;
import by.dratalix.rules.R;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import app.browser.BookmarksFragment;
import by.dratalix.rules.RulesApplication;

public class ActivityBookmarks extends BaseActivity {
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivityBookmarks", "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		setTitle(R.string.bookmarks_activity_title);
		
	    BookmarksFragment bookmarksFragment = new BookmarksFragment();
	    // The listener is attached before the commit, so it is already set when the fragment first
	    // appears.
	    bookmarksFragment.setListener(new RulesApplication.OnRuleSelectedListener() {
			public void onRuleSelected(String url) {
	    		startBrowser(url, true);
	    	}
	    });
	    
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.fragment_container, bookmarksFragment);
	    ft.commit();
		Log.d("ActivityBookmarks", "onCreate");
	}

	
}
