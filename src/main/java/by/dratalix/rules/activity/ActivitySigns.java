/*
 * Shows a SignsFragment and, on a tap, opens ActivitySignPreview through the inherited
 * browserLauncher, with the tapped position as the "sign" extra.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;
import by.dratalix.rules.R;

import app.browser.SignsFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

public class ActivitySigns extends BaseActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivitySigns", "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_fragment);
		
	    this.setTitle(R.string.signs_activity_title);
		
		SignsFragment signs = new SignsFragment();
		signs.setItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(ActivitySigns.this, ActivitySignPreview.class);

				Bundle bundle = new Bundle();
				// ActivitySignPreview uses this position as an index into signCodes, so the list
				// order must match the sign_group_starts array.
				bundle.putInt("sign", position);
				intent.putExtras(bundle);

				// ActivitySignPreview sets result 1 when its own child returns 1, so how that
				// result is handled here depends on browserLauncher.
				browserLauncher.launch(intent);
			}			
		});
		
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.fragment_container, signs);
	    ft.commit();
		
		Log.d("ActivitySigns", "onCreate");
	}
}
