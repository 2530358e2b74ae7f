package com.dradera.ryt3mus;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search suggestions; SettingsFragment clears them under the same authority and mode.
 */
public class DiscoveryOrphismRelativityPtolemyNotion extends SearchRecentSuggestionsProvider {
    static final String AUTHORITY = "com.dradera.ryt3mus.DiscoveryOrphismRelativityPtolemyNotion";

    public DiscoveryOrphismRelativityPtolemyNotion() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
