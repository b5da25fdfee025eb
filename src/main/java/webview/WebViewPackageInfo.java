package webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public class WebViewPackageInfo {
	/**
	 * The package of the current WebView provider, or null when there is none.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		return WebView.getCurrentWebViewPackage();
	}
}
