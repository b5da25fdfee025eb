/*
 * Pages through sign previews with a ViewPager2 that holds one SignPreviewFragment per signNames
 * entry. The starting page comes from the "sign" extra, mapped through signCodes. The previous and
 * next buttons move one page and are enabled from the current position, and the open button sends
 * the current signNames entry to startBrowser. Theme colors go into static fields, and a child
 * result of 1 closes this screen.
 */
package by.dratalix.rules.activity;

import by.dratalix.rules.R;
import R.ContextHelper;

import app.browser.SignPreviewFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import by.dratalix.rules.RulesApplication;

public class ActivitySignPreview extends BaseActivity {
	public static int textSize = 16;
	public static int selectedColor, accentColor, linkColor;
	/**
	 * Loaded from resources only while null, so both arrays persist across instances. signCodes
	 * holds page indexes as strings, and signNames holds the values passed to startBrowser.
	 */
	public static String[] signCodes;
	public static String[] signNames;
	
	private ViewPager2 pager;
	protected PreviewPagerAdapter adapter;

	/**
	 * The page count is signNames.length, so signNames must be loaded before the adapter is set.
	 * Every page shares one listener that forwards a chosen URL to startBrowser with true.
	 */
	private class PreviewPagerAdapter extends FragmentStateAdapter {

		private final RulesApplication.OnRuleSelectedListener ruleSelectedListener = new RulesApplication.OnRuleSelectedListener() {
			public void onRuleSelected(String url) {
	    		startBrowser(url, true);
	    	}
		};
		
		public PreviewPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
			super(fragmentManager, lifecycle);
		}

		@Override
		public int getItemCount() {
			return signNames.length;
		}

		@Override
		public Fragment createFragment(int position) {
			SignPreviewFragment fragment = SignPreviewFragment.newInstance(position);
			fragment.setListener(ruleSelectedListener);			
			return fragment;
		}
	}

	/**
	 * Example: with 10 pages, position 0 disables previous and position 9 disables next.
	 */
	private void updateNavButtons(int position) {
		findViewById(R.id.previous_sign)
		.setEnabled(position > 0);

		findViewById(R.id.next_sign)
		.setEnabled(position < signNames.length - 1);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivitySignPreview", "attachBaseContext");
	}
	
	/**
	 * A child result of 1 is passed up as this screen's own result and closes it, so the caller
	 * sees it as well; other codes get the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			setResult(1);
			finish();
		} else super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RulesApplication.applyPreferences();
		int viewstyle = Integer.parseInt(getSharedPreferences(getPackageName() + "_preferences",
				 Context.MODE_PRIVATE).getString("viewstyle", "0"));
		
		int style;
		if (viewstyle == 1) {
			style = R.style.theme_browser_alternative;
		} else {
			style = R.style.theme_browser_default;
		}
		this.setTheme(style);
		
		this.setContentView(R.layout.activity_sign_preview);
		this.setTitle(R.string.sign_preview_activity_title);
		
		if (signCodes == null) signCodes = getResources().getStringArray(R.array.sign_group_starts);
		if (signNames == null) signNames = getResources().getStringArray(R.array.sign_pages);

		// Entries follow the attribute array order: 0 is link, 1 is selected, 2 is accent. Each
		// attribute must refer to a color resource, because its resource id goes to getColor.
		TypedArray ta = this.getTheme().obtainStyledAttributes(style,
				new int[] {android.R.attr.textColorLink, R.attr.signSelectedColor, R.attr.signAccentColor});
		if (ta != null) {
			linkColor = getResources().getColor(ta.getResourceId(0, 0));
			selectedColor = getResources().getColor(ta.getResourceId(1, 0));
			accentColor = getResources().getColor(ta.getResourceId(2, 0));
			// Overwrites the browser's static text color with this theme's accent color.
			ActivityBrowser.textColor = accentColor;
			ta.recycle();
		}

		adapter = new PreviewPagerAdapter(getSupportFragmentManager(), this.getLifecycle());
		pager = findViewById(R.id.sign_pager);
		pager.setAdapter(adapter);
		pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
			}
			public void onPageScrolled(int position,	float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}			
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				updateNavButtons(position);
			}
		});
		
		findViewById(R.id.previous_sign)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1));
			}
		});

		findViewById(R.id.next_sign)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pager.setCurrentItem(Math.min(signNames.length - 1, pager.getCurrentItem() + 1));
			}
		});

		findViewById(R.id.open_sign_page)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startBrowser(signNames[pager.getCurrentItem()], true);
			}
		});
		
		if (getIntent().getExtras() != null) {
			// Example: "sign" 3 reads signCodes[3], and if that holds "17" the pager jumps to page
			// 17 without animation. The buttons are then updated directly for that page.
			int position = Integer.parseInt(signCodes[getIntent().getExtras().getInt("sign")]);
			pager.setCurrentItem(position, false);
			updateNavButtons(position);
		}

		Log.d("ActivitySignPreview", "onCreate");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
