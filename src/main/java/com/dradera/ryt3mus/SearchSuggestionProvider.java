/*
 * Content provider that keeps recent search queries as suggestions under one fixed authority.
 */
package com.dradera.ryt3mus;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions; SettingsFragment clears them under the same authority and mode.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must equal the authority the provider is declared with, or suggestion writes and clears
     * reach nothing.
     */
    static final String AUTHORITY = "com.dradera.ryt3mus.SearchSuggestionProvider";

    public SearchSuggestionProvider() {
        // DATABASE_MODE_QUERIES stores only the query text, with no second display line.
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
