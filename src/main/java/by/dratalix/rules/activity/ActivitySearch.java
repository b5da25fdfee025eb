/*
 * Turns a search request into one of three outcomes. On a tablet the cleaned query goes to
 * ActivityTablet. On a phone, a query of only digits, dashes and dots that equals a rule number
 * opens that rule. Otherwise a SearchFragment shows results. onCreate decides this before calling
 * super, and onNewIntent cleans a repeated query and gives it to the existing fragment.
 */
package by.dratalix.rules.activity;

import R.ContextHelper;
import by.dratalix.rules.R;

import app.browser.SearchFragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import by.dratalix.rules.RulesApplication;

public class ActivitySearch extends BaseActivity {

	private SearchFragment searchFragment;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextHelper.wrap(newBase));
		Log.d("ActivitySearch", "attachBaseContext");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String query = null;
		// set when the request was handed on and this activity finishes
		boolean finished = false;

		// normal or highlighted search
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				query = RulesApplication.sanitizeQuery(query);
				// Example: "a" becomes "" because it is short and not numeric, "5" stays because a
				// single digit is allowed, and a 129-character query becomes "".
				if (query.length() > 128 || (query.length() < 2 && !query.matches("^[\\d\\-.]+$"))) {
		    		query = "";
		    	}
			}

			if (RulesApplication.isTablet()) {
				Intent tabletIntent = new Intent(ActivitySearch.this, ActivityTablet.class);
				Bundle bundle = new Bundle();
				bundle.putString("query", query);
				tabletIntent.putExtras(bundle);
				startActivity(tabletIntent);
				finish();
				finished = true;
			} else if (query != null && !query.isEmpty() && query.matches("^[\\d\\-.]+$")) {
				// direct search on main screen (query contains digits)
				int ruleCount = RulesApplication.ruleNumbers.length;
				// ruleNumbers and ruleUrls are read as parallel arrays, so a match at index i
				// opens ruleUrls[i]. With no exact match the search page is shown.
				for (int i = 0; i < ruleCount; i++) {
					if (RulesApplication.ruleNumbers[i].equals(query)) {
						startBrowser(RulesApplication.ruleUrls[i], false);
						finish();
						finished = true;
						break;
					}
				}
			}

		} // end action_search

		// Runs on every path, including after finish(), because an Activity must call through to
		// super.onCreate.
		super.onCreate(savedInstanceState);
		if (finished) return;

		// open search page
		this.setContentView(R.layout.activity_fragment);
		this.setTitle(R.string.search_activity_title);
		
		searchFragment = new SearchFragment();
	    searchFragment.setListener(new RulesApplication.OnRuleSelectedListener() {
			public void onRuleSelected(String url) {
	    		launchBrowser(url, true, searchFragment.getQuery());				
			}
		});
	    Bundle arguments = new Bundle();
		arguments.putString(SearchManager.QUERY, query);
	    searchFragment.setArguments(arguments);
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.replace(R.id.fragment_container, searchFragment);
	    ft.commit();

		Log.d("ActivitySearch", "onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);

		String query = null;
		// normal or highlighted search
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra(SearchManager.QUERY);
		}

		if (query != null) {
			// Unlike onCreate, this trims the query and applies no 128-character cap. A non-search
			// intent leaves the fragment's arguments untouched.
			query = RulesApplication.sanitizeQuery(query).trim();
			if (query.length() < 2 && !query.matches("^[\\d\\-.]+$")) query = "";
			Bundle bundle = new Bundle();
			bundle.putString("query", query);
			searchFragment.setArguments(bundle);
		}
	}

}
