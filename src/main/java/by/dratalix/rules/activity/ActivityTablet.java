/*
 * Runs the tablet screen: the browser fragment sits in main_container and one list tab at a time
 * (menu, signs, bookmarks, terms, search results or rule list) sits in tab_container. showTab is
 * the single place that builds or re-shows a tab fragment and wires its listener, and every
 * listener routes its pick through openInBrowser into loadBrowserPage, which creates the browser
 * lazily and hands it the url as fragment arguments. Launch extras, new intents and the search box
 * are routed by onCreate, onNewIntent and runSearch. Preferences set the theme and keep-screen-on
 * state, and the browser position is saved on pause and restored after recreation.
 */
package by.dratalix.rules.activity;

import by.dratalix.rules.R;
import R.ContextHelper;

import fragments.AboutDialogFragment;
import app.browser.BookmarksFragment;
import app.browser.BrowserFragment;
import app.browser.MenuFragment;
import app.browser.RulesListFragment;
import app.browser.SearchFragment;
import app.browser.SignsFragment;
import app.browser.TermsFragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.view.BrowserView;
import by.dratalix.rules.view.IconScroller;

public class ActivityTablet extends FragmentActivity {
	/**
	 * Static, so it outlives the activity instance; onPause sets it and onSaveInstanceState only
	 * saves a position once it is non-null.
	 */
	public static String lastBrowserUrl;
	/**
	 * Indexed by tab number 0 to 7 as used by showTab, and each entry is also the fragment manager
	 * tag for that tab.
	 */
	private static final String[] tabTags = new String[]{"browser", "sign", "menu", "signs", 
			"bm", "terms", "search", "items"};
	/**
	 * Parallel to tabTitleIds; onCreate adds the icons in this order, and showTab maps tabs 2 to 5
	 * onto entries 0 to 3.
	 */
	private static final int[] tabButtonIds = new int[]{R.drawable.tab_menu, R.drawable.tab_signs, 
			R.drawable.tab_bookmarks, R.drawable.tab_terms};
	private static final int[] tabTitleIds = new int[]{R.string.icon_menu, R.string.icon_signs, 
			R.string.icon_bookmarks, R.string.icon_terms};
	/**
	 * The dimScreen value last applied, so applyPreferences only calls keepScreenOn or
	 * releaseScreenOn when the value changes.
	 */
	private Boolean dimScreenEnabled = false;
	protected SearchView searchView;
	private BrowserFragment browserFragment;
	/**
	 * Set only when showTab builds a new fragment for tabs 2 to 7; re-showing an existing fragment
	 * leaves it unchanged.
	 */
	private int currentTab = 2;
	/**
	 * Holds the raw viewstyle number only briefly; applyPreferences replaces it with a style
	 * resource id.
	 */
	private int currentTheme = 0;

	/**
	 * Returns the fragment for a tab index, or null for tab 1 and unknown indexes. Tab 0 puts a
	 * new browser in main_container; the others replace whatever is in tab_container.
	 */
	private Fragment showTab(int tabIndex) {
		// -1 leaves the icon selection alone (tabs 0 and 1); 0 is passed for search and items,
		// which have no icon of their own.
		int tabButtonId = -1;
		int tabTitleId = 0;

		if (tabIndex == 2) {
			tabButtonId = tabButtonIds[0];
			tabTitleId = R.string.title_menu;
		} else if (tabIndex == 3) {
			tabButtonId = tabButtonIds[1];
			tabTitleId = R.string.title_signs;
		} else if (tabIndex == 4) {
			tabButtonId = tabButtonIds[2];
			tabTitleId = R.string.title_bookmarks;
		} else if (tabIndex == 5) {
			tabButtonId = tabButtonIds[3];
			tabTitleId = R.string.title_terms;
		} else if (tabIndex == 6) {
			tabButtonId = 0;
			tabTitleId = R.string.title_search;
		} else if (tabIndex == 7) {
			tabButtonId = 0;
			tabTitleId = R.string.title_items;
		}

		if (tabButtonId >= 0) {
			((IconScroller) findViewById(R.id.icon_scroller))
					.setSelected(tabButtonId);
		}

		if (tabTitleId > 0) {
			((TextView) findViewById(R.id.tab_title))
					.setText(tabTitleId);
		}

		Fragment fragment = null;
		FragmentManager fragmentManager = this.getSupportFragmentManager();

		// Reuse the fragment of a tab that was already added
		if (tabIndex != 0 && this.browserFragment != null) {
			fragment = fragmentManager.findFragmentByTag(tabTags[tabIndex]);
			if (fragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.show(fragment);
				transaction.commitAllowingStateLoss();
				return fragment;
			}
		}

		FragmentTransaction transaction;

		switch (tabIndex) {
			case 0:
				// This local shadows the field; the caller, loadBrowserPage, stores the result in
				// the field.
				BrowserFragment browserFragment = new BrowserFragment();
				browserFragment.setPendingFlag(Boolean.FALSE);
				// This is the file name the platform uses for default shared preferences.
				SharedPreferences preferences = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
				browserFragment.setControlsEnabled(preferences.getBoolean("useLongTap", true));
				browserFragment.setThemeResId(this.currentTheme);
				// Keeps the menu's selected entry in step with the browser. Nothing is sent until
				// the browser has history or has moved past page 0, and a negative index clears
				// the selection.
				browserFragment.setPageListener(new BrowserFragment.PageListener() {
					@Override
					public void onPageSelected(int index) {
						if (ActivityTablet.getBrowserFragment(ActivityTablet.this).hasHistory()
								|| ActivityTablet.getBrowserFragment(ActivityTablet.this).getPageIndex() > 0) {
							Fragment fragment = ActivityTablet.this.getSupportFragmentManager()
									.findFragmentByTag(ActivityTablet.getTabTags()[2]);
							if (fragment != null) {
								Bundle bundle = new Bundle();
								// The index is looked up in BrowserView.sectionIndex, which
								// onCreate resets to null, so this relies on the browser having
								// filled it again.
								bundle.putString("selected", (index < 0) ? null : BrowserView.sectionIndex.subsectionIds.get(index));
								fragment.setArguments(bundle);
							}
						}

					}
				});
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.main_container, browserFragment, tabTags[0]);
				transaction.commit();
				return browserFragment;
			case 1:
			default:
				return null;
			case 2:
				MenuFragment menuFragment = new MenuFragment();
				menuFragment.setListener(new MenuFragment.MenuListener() {
					@Override
					public void onIconSelected(int iconId) {
						ActivityTablet.this.selectTab(iconId);
					}

					@Override
					public void onItemSelected(String url, Boolean fromMenu) {
						ActivityTablet.this.clearSearchView();
						// The pending flag is set before the page loads and is the only difference
						// from a pick made in the other tabs.
						ActivityTablet.getBrowserFragment(ActivityTablet.this).setPendingFlag(Boolean.TRUE);
						ActivityTablet.openInBrowser(ActivityTablet.this, url, null);
					}
				});
				// The menu is told which page is open so it can highlight it; before the browser
				// exists it gets no arguments.
				if (this.browserFragment != null) {
					Bundle bundle = new Bundle();
					bundle.putString("selected", this.browserFragment.getPageCode());
					menuFragment.setArguments(bundle);
				}

				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.tab_container, menuFragment, tabTags[2]);
				transaction.commit();
				this.currentTab = 2;
				return menuFragment;
			case 3:
				SignsFragment signsFragment = new SignsFragment();
				signsFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						ActivityTablet.this.clearSearchView();
						// The signs list does not hold urls itself: sign_rule_indexes maps the row
						// to an index into rule_urls. For example, if row 3 held "12",
						// rule_urls[12] would open.
						int ruleIndex = Integer.parseInt(ActivityTablet.this.getResources()
								.getStringArray(R.array.sign_rule_indexes)[position]);
						ActivityTablet.openInBrowser(ActivityTablet.this, ActivityTablet.this
								.getResources().getStringArray(R.array.rule_urls)[ruleIndex], null);
					}
				});
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.tab_container, signsFragment, tabTags[3]);
				transaction.commit();
				this.currentTab = 3;
				return signsFragment;
			case 4:
				BookmarksFragment bookmarksFragment = new BookmarksFragment();
				bookmarksFragment.setListener(new RulesApplication.OnRuleSelectedListener() {
					@Override
					public void onRuleSelected(String url) {
						ActivityTablet.this.clearSearchView();
						ActivityTablet.openInBrowser(ActivityTablet.this, url, null);
					}
				});
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.tab_container, bookmarksFragment, tabTags[4]);
				transaction.commit();
				this.currentTab = 4;
				return bookmarksFragment;
			case 5:
				TermsFragment termsFragment = new TermsFragment();
				termsFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView parent, View view, int position, long id) {
						ActivityTablet.this.clearSearchView();
						ActivityTablet.openInBrowser(ActivityTablet.this, ActivityTablet.this
								.getResources().getStringArray(R.array.term_urls)[position], null);
					}
				});
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.tab_container, termsFragment, tabTags[5]);
				transaction.commit();
				this.currentTab = 5;
				return termsFragment;
			case 6:
				SearchFragment searchFragment = new SearchFragment();
				searchFragment.setListener(new RulesApplication.OnRuleSelectedListener() {
					@Override
					public void onRuleSelected(String url) {
						// getTabFragment(…, 6) goes back through showTab, which now finds this
						// fragment by its tag and re-shows it, so the query comes from the live
						// search fragment.
						ActivityTablet.openInBrowser(ActivityTablet.this, url, ((SearchFragment) ActivityTablet.getTabFragment(ActivityTablet.this, 6)).getQuery());
					}
				});
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.tab_container, searchFragment, tabTags[6]);
				// commitAllowingStateLoss does not throw if the activity state was already saved,
				// which can happen when search and the rule list open from onNewIntent.
				transaction.commitAllowingStateLoss();
				this.currentTab = 6;
				return searchFragment;
			case 7:
				RulesListFragment rulesListFragment = new RulesListFragment();
				rulesListFragment.setListener(new RulesApplication.OnRuleSelectedListener() {
					@Override
					public void onRuleSelected(String url) {
						ActivityTablet.openInBrowser(ActivityTablet.this, url, null);
					}
				});
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.tab_container, rulesListFragment, tabTags[7]);
				transaction.commitAllowingStateLoss();
				this.currentTab = 7;
				return rulesListFragment;
		}
	}

	/**
	 * Must run before a browser fragment is created, because showTab(0) reads currentTheme.
	 */
	private void applyPreferences() {
		SharedPreferences preferences = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		boolean shouldDim = preferences.getBoolean("dimScreen", false);
		if (this.dimScreenEnabled && !shouldDim) {
			RulesApplication.releaseScreenOn(this);
		}

		if (!this.dimScreenEnabled && shouldDim) {
			RulesApplication.keepScreenOn(this);
		}
		this.dimScreenEnabled = shouldDim;

		// Any value other than "1" picks the default theme, and a non-numeric string makes
		// parseInt throw.
		this.currentTheme = Integer.parseInt(preferences.getString("viewstyle", "0"));
		if (this.currentTheme == 1) {
			this.currentTheme = R.style.theme_alternative;
		} else {
			this.currentTheme = R.style.theme_default;
		}

		this.setTheme(this.currentTheme);
	}

	/**
	 * Saved under a different file ("app_pref") from the settings read in applyPreferences.
	 */
	private void saveLastPosition() {
		SharedPreferences preferences = this.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		preferences.edit().putString("lastBrowserPosition", lastBrowserUrl).apply();
	}

	/**
	 * The code reaches the rule list fragment through its "url" argument.
	 */
	private void openItemsPage(String code) {
		RulesListFragment fragment = (RulesListFragment) this.showTab(7);
		if (fragment != null) {
			Bundle bundle = new Bundle();
			bundle.putString("url", code);
			fragment.setArguments(bundle);
		}
	}

	/**
	 * Creates the browser on first use through showTab(0); each later call only swaps its
	 * arguments, and the browser reads them from there.
	 */
	private void loadBrowserPage(String url, String query) {
		if (browserFragment == null) {
			browserFragment = (BrowserFragment) showTab(0);
		}
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		if (query != null) {
			bundle.putString("query", query);
		}
		browserFragment.setArguments(bundle);
	}

	/**
	 * Called with isCode true for launch extras and for real search actions. Only then can a query
	 * that is a rule number skip the results list.
	 */
	private void runSearch(String query, Boolean isCode) {
		try {
			if (query == null) {
				query = "";
			}

			// A query equal to a known rule number opens that rule directly
			int i;
			// Only digits and dots pass, for example "2.1". It must equal an entry of ruleNumbers
			// exactly, and ruleUrls is read at the same index.
			if (isCode && query.matches("^[\\d.]+$")) {
				String[] ruleNumbers = RulesApplication.ruleNumbers;
				i = 0;

				for(int ruleCount = ruleNumbers.length; i < ruleCount; ++i) {
					String rule = ruleNumbers[i];
					if (rule.equals(query)) {
						loadBrowserPage(RulesApplication.ruleUrls[i], null);
						return;
					}
				}
			}

			SearchFragment fragment = (SearchFragment) this.showTab(6);
			if (fragment == null) {
				return;
			}

			Bundle bundle = new Bundle();
			String queryText;
			// A query is kept if it is at most 128 chars and either has 2 or more chars or is only
			// digits, hyphens and dots. So "ab" and "5" pass, while "a" or a 200-char string send
			// an empty query.
			if (query.length() <= 128 &&
					(query.length() >= 2 || query.matches("^[\\d\\-.]+$"))) {
				queryText = query;
			} else {
				queryText = "";
			}

			bundle.putString("query", queryText);
			fragment.setArguments(bundle);
		} finally {
			// The finally block clears the search box on every path, including the direct rule
			// match and the case where the search fragment is null.
			clearSearchView();
		}

	}

	/**
	 * These static helpers let the anonymous listeners in showTab reach private members of the
	 * activity.
	 */
	static Fragment getTabFragment(ActivityTablet activity, int tabIndex) {
		return activity.showTab(tabIndex);
	}

	static BrowserFragment getBrowserFragment(ActivityTablet activity) {
		return activity.browserFragment;
	}

	static void openInBrowser(ActivityTablet activity, String url, String query) {
		activity.loadBrowserPage(url, query);
	}

	static String[] getTabTags() {
		return tabTags;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(ContextHelper.wrap(base));
		Log.d("ActivityTablet", "attachBaseContext");
	}

	/**
	 * Unknown ids change no tab but still clear the search box.
	 */
	public void selectTab(int button) {
		if (button == R.drawable.tab_menu) {
			this.showTab(2);
		} else if (button == R.drawable.tab_signs) {
			this.showTab(3);
		} else if (button == R.drawable.tab_terms) {
			this.showTab(5);
		} else if (button == R.drawable.tab_bookmarks) {
			this.showTab(4);
		}

		this.clearSearchView();
	}

	/**
	 * searchView stays null until onCreateOptionsMenu has run, so early calls do nothing.
	 */
	public void clearSearchView() {
		if (this.searchView == null) {
			return;
		}

		this.searchView.setQuery(null, false);
		this.searchView.setIconified(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tablet);
		this.setTitle(R.string.app_name);
		// sectionIndex is cleared so page selection waits for the new browser to rebuild it.
		RulesApplication.initialize();
		BrowserView.sectionIndex = null;
		this.applyPreferences();
		IconScroller scroller = this.findViewById(R.id.icon_scroller);
		scroller.setOnIconClickListener(new IconScroller.OnIconClickListener() {
			@Override
			public void onIconClick(int iconId) {
				ActivityTablet.this.selectTab(iconId);
			}
		});
		int buttonCount = tabButtonIds.length;

		for(int i = 0; i < buttonCount; ++i) {
			scroller.addIcon(tabButtonIds[i], tabTitleIds[i]);
		}

		String url = null;
		// currentTab is not stored in the bundle, so a recreated activity always reopens its
		// initial tab 2, the menu.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("lastPosition");
			this.showTab(this.currentTab);
		} else {
			Intent intent = this.getIntent();
			String query = null;
			String pddby = null;
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				url = bundle.getString("url");
				query = bundle.getString("query");
				// A query extra wins over pddby, and either one replaces the default menu tab.
				if (query != null) {
					this.runSearch(query, true);
				} else {
					pddby = bundle.getString("pddby");
				}
			}

			if (pddby != null) {
				this.openItemsPage(pddby);
			} else if (query == null) {
				this.showTab(2);
			}
		}

		// Runs on every path, so the browser is created here at the latest; url may be null on a
		// plain launch.
		this.loadBrowserPage(url, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
		MenuItem item = menu.findItem(R.id.action_search);
		this.searchView = (SearchView)item.getActionView();
		if (this.searchView != null) {
			this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
			this.searchView.setIconifiedByDefault(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the browser's own overlays first, then lets the terms tab step back in
			// its own list, and only then goes through browser history.
			if (this.browserFragment.controls.isMenuOpen()) {
				this.browserFragment.controls.close();
				this.browserFragment.setBrowserLocked(false);
			} else if (this.browserFragment.navigator.isActive()) {
				this.browserFragment.navigator.close();
			} else {
				if (this.currentTab == 5
						&& ((TermsFragment) this.showTab(5)).handleBack()) {
					return true;
				}

				// A held key, or a browser with no history, falls through to the default behaviour
				// instead of reloading the browser.
				if (!this.browserFragment.hasHistory() || event.getRepeatCount() != 0) {
					return super.onKeyDown(keyCode, event);
				}
				this.browserFragment.reloadBrowser();
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		if (intent == null) {
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		String url = bundle.getString("url");
		String query = bundle.getString("query");
		if (url != null) {
			this.loadBrowserPage(url, query);
			return;
		}

		// For a search action the typed text in SearchManager.QUERY overrides any query extra.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		if (query != null) {
			this.browserFragment.navigator.close();
			this.clearSearchView();
			// Only the search box may turn a rule number into a direct jump; other query intents
			// always show the result list.
			boolean isSearchAction = Intent.ACTION_SEARCH.equals(intent.getAction());
			this.runSearch(query, isSearchAction);
		} else {
			String pddby = bundle.getString("pddby");
			if (pddby != null) {
				this.openItemsPage(pddby);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.clearSearchView();
		int id = item.getItemId();
		if (id == R.id.action_info) {
			RulesApplication.launchActivity(this, ActivityInfo.class);
		} else if (id == R.id.action_about) {
			AboutDialogFragment fragment = new AboutDialogFragment();
			fragment.show(this.getSupportFragmentManager(), "dialog");
		} else if (id == R.id.action_preferences) {
			RulesApplication.launchActivity(this, ActivityPreferences.class);
		} else if (id == R.id.action_page_0) {
			// These menu items load fixed page codes straight into the browser.
			loadBrowserPage("7_0", null);
		} else if (id == R.id.action_page_1) {
			loadBrowserPage("7_1", null);
		} else {
			if (id != R.id.action_page_2) {
				return super.onOptionsItemSelected(item);
			}

			loadBrowserPage("7_2", null);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position goes to the static field and to app_pref. The screen-on flag is released
		// here and taken again in onResume, so the two calls stay paired.
		lastBrowserUrl = this.browserFragment.getCurrentPosition();
		this.saveLastPosition();
		if (this.dimScreenEnabled) {
			RulesApplication.releaseScreenOn(this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.dimScreenEnabled) {
			RulesApplication.keepScreenOn(this);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (lastBrowserUrl != null) {
			// onCreate reads this back as the url to load after recreation.
			outState.putString("lastPosition", this.browserFragment.getCurrentPosition());
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Preferences may change while ActivityPreferences is in front, and this runs when focus
		// returns. The flag is cleared first so the rebuild happens once.
		if (hasFocus && ActivityPreferences.preferencesChanged && this.browserFragment != null) {
            ActivityPreferences.preferencesChanged = false;
			String position = this.browserFragment.getCurrentPosition();
			String query = this.browserFragment.navigator.getQuery();
			// Dropping the reference makes loadBrowserPage build a new browser with the new theme
			// and long-tap setting. Its replace in main_container discards the old browser, and
			// the position and query are carried over.
			this.browserFragment = null;
			this.applyPreferences();
			this.loadBrowserPage(position, query);
		}

	}
}
