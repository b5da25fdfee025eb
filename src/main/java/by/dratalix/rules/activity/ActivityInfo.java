/*
 * Shows an InfoFragment in the shared fragment_container layout under the info title, and keeps no
 * listeners or state of its own.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;
import by.dratalix.rules.R;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import app.browser.InfoFragment;

public class ActivityInfo extends BaseActivity {
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivityInfo", "attachBaseContext");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_fragment);
	    this.setTitle(R.string.info_activity_title);
		
	    // setContentView must run first so that the container id exists when the transaction
	    // commits.
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    InfoFragment info = new InfoFragment();
	    ft.replace(R.id.fragment_container, info);
	    ft.commit();
		Log.d("ActivityInfo", "onCreate");
	}

}
