package by.dratalix.rules;


import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.browser.WebViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The application: app-wide helpers and static state. The instance is set in attachBaseContext,
 * which runs before the content providers are created, so RulesProvider can use it.
 */
public class RulesApplication extends Application {
	/**
	 * user_version of the shipped assets/items.db; equals RulesProvider.ItemsDbHelper's
	 * databaseVersion.
	 */
	private static final int itemsVersion = 59;
	private static RulesApplication instance;
	/**
	 * Parallel arrays: a rule number typed as a query opens the rule target at the same index.
	 */
	public static String[] ruleNumbers, ruleUrls;
	/**
	 * Set while the home menu is stopped, so a pending disclaimer skips itself.
	 */
	public static boolean isStopped = false;
	// reading text size in sp, fontSizes[2] until the preferences are read
	private static int textSize = PrefsFontSize.fontSizes[2];

	/**
	 * A rule or page target ("name", "name#item", ...) was chosen.
	 */
	public interface OnRuleSelectedListener {
		void onRuleSelected(String url);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		instance = this;
		// Providers are installed after this and before onCreate, so the content is copied here.
		copyContent();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The defaults are written here, so that opening the settings screen changes nothing.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		initialize();
	}

	public static RulesApplication getInstance() {
		return instance;
	}

	/**
	 * Copies assets/items.db to the database path on first start, or when the installed copy is
	 * older than the shipped one.
	 */
	private void copyContent() {
		File target = getDatabasePath("items.db");
		int installed = 0;
		if (target.exists()) {
			try {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				installed = db.getVersion();
				db.close();
			} catch (Exception e) {
				Log.w("RulesApplication", "items.db unreadable, copied again", e);
			}
			if (installed >= itemsVersion) return;
			SQLiteDatabase.deleteDatabase(target);
		}
		target.getParentFile().mkdirs();
		try (InputStream in = getAssets().open("items.db"); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Log.e("RulesApplication", "items.db not copied", e);
		}
	}

	/**
	 * Loads the rule arrays once, then reads the preferences. Safe to call again.
	 */
	public static void initialize() {
		if (ruleNumbers == null || ruleUrls == null) {
			Resources resources = instance.getResources();
			ruleNumbers = resources.getStringArray(R.array.rule_numbers);
			ruleUrls = resources.getStringArray(R.array.rule_urls);
		}
		applyPreferences();
	}

	/**
	 * Reads the text size: "textSize" holds an index into PrefsFontSize.fontSizes as a string.
	 */
	public static void applyPreferences() {
		SharedPreferences sp = instance.getSharedPreferences(instance.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		int index = Integer.parseInt(sp.getString("textSize", "2"));
		index = Math.max(0, Math.min(PrefsFontSize.fontSizes.length - 1, index));
		textSize = PrefsFontSize.fontSizes[index];
	}

	/**
	 * The reading text size in sp.
	 */
	public static int getTextSize() {
		return textSize;
	}

	/**
	 * Tablet layout when the smallest screen width is at least 600 dp, whatever the orientation.
	 */
	public static boolean isTablet() {
		return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int dpToPx(float dp) {
		return Math.round(dp * instance.getResources().getDisplayMetrics().density);
	}

	/**
	 * Starts the activity class; a null context starts nothing.
	 */
	public static void launchActivity(Context context, Class<?> activityClass) {
		if (context == null) return;
		context.startActivity(new Intent(context, activityClass));
	}

	/**
	 * Collapses runs of white space and trims; never null.
	 */
	public static String sanitizeQuery(String query) {
		if (query == null) return "";
		return query.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Counts the non-overlapping occurrences of query in source.
	 */
	public static int countOccurrences(String source, String query) {
		if (source == null || query == null || query.isEmpty()) return 0;
		int count = 0;
		for (int i = source.indexOf(query); i >= 0; i = source.indexOf(query, i + query.length())) {
			count++;
		}
		return count;
	}

	/**
	 * HTML text to plain text, as SearchFragment cleans a result's text: tags become spaces, white
	 * space before . : ; and , goes, known entities become characters, others spaces, and white
	 * space collapses.
	 */
	public static String formatText(String html) {
		if (html == null) return "";
		return html.replaceAll("<.*?>", " ").replaceAll("\\s*([.:;,])", "$1").replaceAll("&nbsp;", " ")
				.replaceAll("&ndash;|&mdash;|&#8209;", "\u2013")
				.replaceAll("&laquo;|&raquo;", "\"")
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">")
				.replaceAll("&#8470;", "\u2116")
				.replaceAll("&amp;", "&")
				.replaceAll("&plus;", "+")
				.replaceAll("&bdquo;|&ldquo;", "\"")
				.replaceAll("&[a-zA-Z]+;", " ")
				.replaceAll("\\s{2,}", " ")
				.trim();
	}

	public static void showToast(int resId) {
		Toast.makeText(instance, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the bundled page assets/&lt;name&gt;.html in a dialog when a WebView is installed.
	 */
	public static void showMessage(FragmentActivity activity, String name) {
		if (activity != null && WebViewFragment.checkWebView()) {
			new WebViewFragment(name).show(activity.getSupportFragmentManager(), name);
		}
	}

	/**
	 * Nothing to prepare: ContextHelper.wrap keeps the configuration as it is.
	 */
	public static void prepareWebView() {
	}

	/**
	 * Loads a sign image by its SignsProvider name, at its pixel size; null when it cannot be read.
	 */
	public static Drawable loadDrawable(String name) {
		try (InputStream in = instance.getContentResolver().openInputStream(Uri.withAppendedPath(SignsProvider.contentUri, name))) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap == null ? null : new BitmapDrawable(null, bitmap);
		} catch (Exception e) {
			Log.w("RulesApplication", "image not loaded: " + name);
			return null;
		}
	}

	public static void keepScreenOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void releaseScreenOn(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void onPageOpened(String title) {
		Log.d("RulesApplication", "page opened: " + title);
	}
}
