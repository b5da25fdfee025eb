/*
 * Acts as a launch-only step: it picks the tablet or phone activity from
 * RulesApplication.isTablet(), copies the incoming data URI and extras into the new intent, starts
 * it, and finishes straight away.
 */
package by.dratalix.rules.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import by.dratalix.rules.RulesApplication;

public class ActivityBootstrap extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, RulesApplication.isTablet() ? ActivityTablet.class : ActivityPhone.class);
		Intent originIntent = getIntent();
		if (originIntent != null) {
			intent.setData(originIntent.getData());
			intent.putExtras(originIntent);
		}
		startActivity(intent);
		this.finish();		
		Log.d("ActivityBootstrap", "onCreate");
	}

}
