/*
 * Base for screens that open ActivityBrowser. launchBrowser packs url, optional query and the
 * savestate flag into the intent. When keepLoaded is true the browser is started through a result
 * launcher, and a result code of 1 finishes the calling activity; otherwise it is a plain start.
 * Regaining focus clears ActivityBrowser.lastPosition.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity {
	// Closes this activity when the browser returns result code 1
	ActivityResultLauncher<Intent> browserLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult result) {
					if (result.getResultCode() == 1) {
						BaseActivity.this.finish();
					}
				}
			});

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(ContextHelper.wrap(base));
		Log.d("BaseActivity", "attachBaseContext");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BaseActivity", "onCreate");
	}
	
	/**
	 * Same as launchBrowser with no query.
	 */
	public void startBrowser(String url, boolean keepLoaded) {
		launchBrowser(url, keepLoaded, null);
		Log.d("BaseActivity", "startBrowser");
	}

	public void launchBrowser(String url, boolean keepLoaded, String query) {
		Intent intent= new Intent();
		intent.setClass(this, ActivityBrowser.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		if (query != null) {
			bundle.putString("query", query);
		}
		// savestate repeats keepLoaded, so the browser knows whether a caller is waiting for its
		// result.
		bundle.putBoolean("savestate", keepLoaded);
		intent.putExtras(bundle);

		// Only launches through browserLauncher get the finish-on-result-1 behaviour;
		// startActivity returns no result.
		if (keepLoaded) {
			this.browserLauncher.launch(intent);
		} else {
			this.startActivity(intent);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
            // Any saved browser position is cleared whenever one of these screens is back in
            // front.
            ActivityBrowser.lastPosition = null;
		}

	}
}
