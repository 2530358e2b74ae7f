/*
 * Hosts the search list and is the single live instance that DownloadTask and PlayerService update
 * through the static instance field. The search fragment is added once without a back stack entry.
 * The downloads and settings screens are put on top of it, one at a time, with back returning to
 * search. Search intents, both at launch and later, save the query for suggestions and run it. A
 * shared text brings the search list forward first.
 */
package com.dradera.ryt3mus;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * Hosts the search list, and from its menu the downloads list and the settings.
 */
public class MainActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer instance set in the meantime is kept.
     */
    static MainActivity instance;
    static boolean userActed;
    static boolean menuClosed;
    boolean downloadWarning;
    SearchFragment searchFragment;
    DownloadListFragment downloadListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreate keeps the theme the screens have set.
        if (savedInstanceState == null)
            AppSettings.theme = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.key_theme), 0);
        // setTheme must come before super.onCreate and setContentView, or the views would be built
        // with the old theme.
        setTheme(Utils.getThemeResId(AppSettings.theme));
        super.onCreate(savedInstanceState);
        instance = this;
        Utils.appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        // The downloads fragment is not added at start. After a restore it is found by tag if it
        // was being shown.
        downloadListFragment = (DownloadListFragment) getSupportFragmentManager().findFragmentByTag("downloads");
        if (downloadListFragment == null) {
            // Downloads started before the list is first opened join the records it loads here.
            downloadListFragment = new DownloadListFragment();
            downloadListFragment.context = this;
            downloadListFragment.loadItems(false);
        }
        searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("search");
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
            // commitNow attaches the fragment at once, so handleSearchIntent below can use it.
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, searchFragment, "search").commitNow();
        }
        handleSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent from here on.
        setIntent(intent);
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            showSearch();
            searchFragment.handleSharedIntent(this);
        }
        handleSearchIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /**
     * A query typed in the SearchView arrives here; it is kept for the suggestions and searched.
     */
    private void handleSearchIntent(Intent intent) {
        // Other actions and a missing query are ignored.
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) return;
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (query == null) return;
        new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY,
                SearchSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
        searchFor(query);
    }

    void searchFor(String query) {
        showSearch();
        searchFragment.loadSearch(query, this);
    }

    private void showSearch() {
        // Pops every back stack entry, which leaves only the search fragment, since it was added
        // without one.
        getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private void show(Fragment fragment, String tag) {
        showSearch();
        // Popping first keeps at most one screen above search. Opening settings from the downloads
        // list and then pressing back returns to search.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment, tag).addToBackStack(null).commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_downloads) {
            show(downloadListFragment, "downloads");
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            SettingsFragment settings = new SettingsFragment();
            // An empty bundle gives restoreListState arguments to write into, since it skips
            // fragments with none.
            settings.setArguments(new Bundle());
            show(settings, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The settings list's scroll position, handed to the settings screen built after a theme
     * change.
     */
    void restoreListState(Parcelable state) {
        // The state is put into the fragment's arguments, which the fragment manager keeps across
        // the recreate that follows.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment && f.getArguments() != null) {
                f.getArguments().putParcelable(getString(R.string.bndl_recyclerState), state);
            }
        }
        recreate();
    }

    void onUserAction(boolean fromMenu) {
        userActed = fromMenu;
    }

    void stopPreview() {
        // The player is released before the service stops and the preview row is cleared.
        PlayerService.stopPlayer();
        stopService(new Intent(this, PlayerService.class));
        searchFragment.clearPreview();
    }

    DownloadHelper getDownloadHelper() {
        // A new helper on every call; it is bound to this activity's search fragment.
        return new DownloadHelper();
    }

    /**
     * Resets the search row of a download whose file was removed.
     */
    class DownloadHelper {
        void removeAudio(String id) {
            searchFragment.resetAudioState(id);
        }

        void removeVideo(String id) {
            searchFragment.resetVideoState(id);
        }
    }
}
