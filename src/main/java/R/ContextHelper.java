package R;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

/**
 * Locale helpers. The content (items_<code> tables, info/info_<code>.txt) ships in the languages
 * listed in contentLanguages; the first one is used when the device language is not among them.
 */
public class ContextHelper {
	private static final String[] contentLanguages = {"en"};

	/**
	 * The context an activity attaches. It is returned unchanged, so wrapping twice is harmless.
	 */
	public static Context wrap(Context base) {
		return base;
	}

	public static Locale getLocale(Resources resources) {
		return ConfigurationCompat.getLocales(resources.getConfiguration()).get(0);
	}

	/**
	 * The shipped content language that the device language maps to.
	 */
	public static String getLanguageCode(Context context) {
		String language = getLocale(context.getResources()).getLanguage();
		for (String code : contentLanguages) {
			if (code.equals(language)) return code;
		}
		return contentLanguages[0];
	}

	/**
	 * Suffix of the items table: "items_" + suffix.
	 */
	public static String getTableSuffix(Context context) {
		return getLanguageCode(context);
	}
}
