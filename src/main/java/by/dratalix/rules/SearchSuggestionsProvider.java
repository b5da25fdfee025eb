/*
 * Configures the platform's recent-search-suggestions provider with its own authority, saving each
 * search as query text only.
 */
package by.dratalix.rules;

import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
	
	private static final String       authority = "by.dratalix.rules.SearchSuggestionsProvider";
	private static final int          databaseMode = DATABASE_MODE_QUERIES;
	
    private static final String   contentPrefix = "content://"+authority+"/";
    /**
     * Built from the same authority string given to setupSuggestions, so clients using this URI
     * reach this provider.
     */
    public static final Uri       contentUri = Uri.parse(contentPrefix);
	
	public SearchSuggestionsProvider() {

		// set up recent suggestions authority and mode
		setupSuggestions(authority, databaseMode);
	}

}
