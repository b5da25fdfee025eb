// Stand-in for Firebase Crashlytics, which is not available here: only the members the app calls,
// and a recorded exception is written to the log instead of being sent.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void recordException(Throwable throwable) {
		Log.e("FirebaseCrashlytics", "recorded exception", throwable);
	}
}
