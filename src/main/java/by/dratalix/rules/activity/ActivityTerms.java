/*
 * Shows the terms list on its own screen and opens the chosen term in the browser activity. Clicks
 * pass through startBrowser with keepLoaded true, so the browser is started for a result and
 * BaseActivity can close this screen.
 */
package by.dratalix.rules.activity;

import by.dratalix.rules.R;
import R.ContextHelper;

import app.browser.TermsFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

public class ActivityTerms extends BaseActivity {
    private TermsFragment termsList;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextHelper.wrap(base));
        Log.d("ActivityTerms", "attachBaseContext");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_terms);
        this.setTitle(R.string.terms_activity_title);
        // Kept in a field so onKeyDown can ask it to handle back.
        termsList = new TermsFragment();
        termsList.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // The click position indexes term_urls directly, so that array must follow the
                // list order.
                ActivityTerms.this.startBrowser(ActivityTerms.this.getResources().getStringArray(R.array.term_urls)[position], true);
            }
        });

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, termsList);
        transaction.commit();
        Log.d("ActivityTerms", "onCreate");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the first chance at back, for example to leave a nested level. Only
        // when it declines does the activity take its default action.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                termsList.handleBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
