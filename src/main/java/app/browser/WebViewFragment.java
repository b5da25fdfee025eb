package app.browser;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import webview.WebViewPackageInfo;

/**
 * Dialog showing a bundled HTML page in a WebView.
 */
public class WebViewFragment extends DialogFragment {
    /// Log tag
    private static final String NAME = "FragmentHTMLPage";
    /// Root view
    private View rootView;
    /// Page name
    private String url;

    /// Key for cache URL
    private final String CACHE_URL_KEY = "CACHE_URL";

    /**
     * Creates the fragment without a page
     */
    public WebViewFragment() { }

    /**
     * Constructor for local use
     * 
     * @param url page URL part
     */
    public WebViewFragment(String url) {
        // The no-arg constructor leaves url null. After recreation it is restored from saved state
        // in onCreate.
        this.url = url;
    }

    /**
     * Check if WebView is installed on user system
     *
     * @return true if a WebView package is available, false otherwise
     */
    public static boolean checkWebView() {
        // Reports false when no package info is returned, when the package name is empty, or when
        // the lookup throws.
        try {
            PackageInfo webViewPackage = WebViewPackageInfo.getPackageInfo(RulesApplication.getInstance());
            if (webViewPackage == null) {
                return false;
            }
            if (webViewPackage.packageName.isEmpty()) {
                Log.d(NAME, "checkWebView() - WebView package name is empty!");
                return false;
            }
            Log.d(NAME, "checkWebView() - WebView package name: " + webViewPackage.packageName);
            return true;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Webkit not installed - " +
                                                   "checkWebkit(): " + e.getMessage()));
            return false;
        }
    }

    /**
     * Save state callback
     * 
     * @param outState destination bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets a recreated fragment reload the same page.
        outState.putString(CACHE_URL_KEY, url);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the WebView and loads the page
     */
    @Override
    public void onStart() {
        super.onStart();
        // Skips setup when inflation failed or the layout has no webView.
        if (rootView == null) return;
        RulesApplication.prepareWebView();
        WebView wv = rootView.findViewById(R.id.webView);
        if (wv == null) return;
        WebSettings cfg = wv.getSettings();
        cfg.setDefaultFontSize(16);
        // setInitialScale takes a percentage, and here that percentage is the value of
        // dpToPx(100).
        wv.setInitialScale(RulesApplication.dpToPx(100));
        cfg.setSupportZoom(false);
        wv.setBackgroundColor(Color.rgb(28, 28, 28));

        if (url != null) {
            wv.loadUrl("file:///android_asset/" + url + ".html");
        }
    }

    /**
     * Fragment creation callback
     * 
     * @param savedInstanceState cache bundle
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RulesApplication.isTablet()) setStyle(STYLE_NO_TITLE,
            R.style.HtmlDialog_Large);
        else setStyle(STYLE_NO_TITLE,
            R.style.HtmlDialog);
        // The restored value replaces the constructor value only when state exists.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(CACHE_URL_KEY);
            if (url != null) Log.d(NAME, url);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_html_page, container, false);
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Webkit! FragmentHTMLPage.onCreateView() exception: " + e.getMessage()));
            // rootView stays unassigned, so onStart returns without touching the WebView.
            return null;
        }

        rootView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }
}
