/*
 * Exercises MainActivity's search: typed and shared queries, next-page loading on scroll, blank
 * queries online and offline, thumbnail taps, the bundled and debug sources, and the duration
 * formatter. Most tests start the app through MainActivityTest.start and then wait on the
 * adapter's item count, because loads finish on background threads and post their results to the
 * main looper. title scrolls to a row and lays the list out, so any position can be read. tearDown
 * resets the static GlobalConfig.debugMode, so a test that turns it on does not change the source
 * that later tests load.
 */
package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.MainActivityTest.layout;
import static com.dradera.ryt3mus.MainActivityTest.start;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @After
    public void tearDown() {
        GlobalConfig.debugMode = false;
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.search_list);
    }

    private static String title(MainActivity activity, int row) {
        RecyclerView list = list(activity);
        // Scrolling before layout binds the holder for a row beyond the first screen.
        list.scrollToPosition(row);
        layout(list);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    private static MainActivity startWithDefaultRows() throws Exception {
        MainActivity activity = start();
        // 19 is the default query's row count, so waiting for it means the start load has finished
        // before a test issues its own search.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 19);
        return activity;
    }

    @Test
    public void typedQueryLoadsMatchesTitlesAndIsKeptForSuggestions() throws Exception {
        MainActivity activity = startWithDefaultRows();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "live jazz");
        // newIntent delivers ACTION_SEARCH to the running activity the way the system would; the
        // query is also saved, and the suggestions cursor below reads it back.
        MainActivityTest.controller.newIntent(search);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        assertEquals("Live Jazz Music at the Blue Room", title(activity, 0));
        assertEquals("Jazz Standards Live", title(activity, 1));
        assertEquals("live jazz", activity.getTitle().toString());
        Cursor c = activity.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"),
                null, null, null, null);
        // moveToFirst fails if the query was not saved, and the first row holds the text that was
        // typed.
        assertTrue(c.moveToFirst());
        assertEquals("live jazz", c.getString(c.getColumnIndexOrThrow("query")));
        c.close();
    }

    @Test
    public void aSearchThatStartsTheAppKeepsItsRows() throws Exception {
        MainActivity activity;
        // the typed query's results wait for the database until the menu is built
        synchronized (DownloadDatabase.class) {
            activity = start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "live jazz"));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(0, list(activity).getAdapter().getItemCount());
        }
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // no default query load follows
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("live jazz", activity.getTitle().toString());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageUntilTheCatalogueEnds() throws Exception {
        MainActivity activity = startWithDefaultRows();
        // every catalogue title holds an o: a page of 20, then the last 10
        activity.searchFor("o");
        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        layout(list);
        // Scrolling by far more than the content height reaches the end of the list, which
        // requests the next page.
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        // the first page stays in front of the appended one
        assertEquals("Relaxing Piano Music for Study", title(activity, 0));
        layout(list);
        // A second scroll to the end after the last page must not add rows; 20 idle rounds let any
        // stray load land before the count is checked.
        list.scrollBy(0, 100000);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(30, list.getAdapter().getItemCount());
    }

    @Test
    public void blankQueryWhileOfflineShowsTheOfflineDialogAndOnlineOnlyHidesProgress() throws Exception {
        MainActivity activity = startWithDefaultRows();
        // Online, a whitespace-only query loads nothing; it only hides the progress bar and shows
        // no dialog.
        activity.searchFor("   ");
        waitFor(() -> activity.findViewById(R.id.main_progress).getVisibility() == View.GONE);
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the empty query now raises the
        // offline dialog, whose message is a string resource.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.searchFor("");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(2131951843), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sharedTextIsCutAtTheFirstAmpersandAndSearched() throws Exception {
        // Only the text before the first ampersand is searched, so x&y=1 becomes the query x.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x&y=1").setType("text/plain");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.dradera.ryt3mus.com.squareup.picasso");
        // The activity is built with the ACTION_SEND intent, so it searches the shared text when
        // it is created instead of running the default query.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        assertEquals("x", activity.getTitle().toString());
        // rows whose title or channel holds an x, not the default query's
        assertEquals("Relaxing Piano Music for Study", title(activity, 0));
        assertEquals("Lofi Hip Hop Music Mix", title(activity, 1));
    }

    @Test
    public void thumbnailTapSearchesTheTitleWithTheChannelForShortTitles() throws Exception {
        MainActivity activity = startWithDefaultRows();
        activity.searchFor("intro");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        layout(list(activity));
        // Because Intro is a short title, tapping the thumbnail searches the title with the
        // channel name appended, which gives Intro Northern Lights.
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_thumbnail).performClick();
        waitFor(() -> "Intro Northern Lights".equals(activity.getTitle().toString()));
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Intro", title(activity, 0));
    }

    @Test
    public void bundledListAndDebugBranchesLoadTheirSources() throws Exception {
        // commit writes synchronously, so the flag is stored before start reads it; the bundled
        // list holds three rows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("useBundledList", true).commit();
        MainActivity activity = start();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        assertEquals("Bundled Intro", title(activity, 0));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("useBundledList", false).commit();
        // With debugMode on, the same query loads from the debug listing; tearDown turns it off
        // again.
        GlobalConfig.debugMode = true;
        activity.searchFor("music");
        // the debug listing of the same query
        waitFor(() -> list(activity).getAdapter().getItemCount() == 19);
    }

    @Test
    public void durationsAreFormattedByDaysHoursAndMinutes() {
        new StreamSearchLoader(null, RuntimeEnvironment.getApplication());
        // 93784 s is 1 day (86400) + 2 h (7200) + 3 min (180) + 4 s, which gives 1:02:03:04; 3725
        // s is 1 h + 2 min + 5 s, which gives 1:02:05; a negative count gives 0:00.
        assertEquals("1:02:03:04", StreamSearchLoader.formatDuration(93784));
        assertEquals("1:02:05", StreamSearchLoader.formatDuration(3725));
        assertEquals("0:00", StreamSearchLoader.formatDuration(-5));
    }
}
