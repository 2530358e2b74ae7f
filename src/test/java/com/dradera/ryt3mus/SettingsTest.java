/*
 * Checks SettingsFragment: its rows and their click handlers, export, erase and import of the
 * download records, the download-folder picker, and switching themes. open taps the settings menu
 * item and reads the fragment in the main container. pref finds a row by title across every
 * category. pick answers the activity's next result request with a chosen Uri. dialog and listIn
 * reach into the latest dialog. Font and theme changes recreate the activity, so after such a
 * click the tests read MainActivity.instance rather than the activity they started.
 */
package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.MainActivityTest.start;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingsFragment open(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Fragment transactions commit asynchronously; idling the looper runs this one, so
        // findFragmentById can see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static Preference pref(SettingsFragment settings, String title) {
        for (int c = 0; c < settings.getPreferenceScreen().getPreferenceCount(); c++) {
            // Every top-level preference is cast to PreferenceCategory, so the screen must hold
            // only categories.
            PreferenceCategory category = (PreferenceCategory) settings.getPreferenceScreen().getPreference(c);
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                if (title.equals(category.getPreference(i).getTitle().toString())) return category.getPreference(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The system's document picker answers the request the screen made. */
    private static void pick(Activity activity, String action, Uri result) {
        // Takes the most recent startActivityForResult request off the queue and checks that it
        // asks for the expected document action before answering it with RESULT_OK and the Uri as
        // data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(result));
        // Idling lets any work posted by the result handler finish before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int count(Activity activity, Uri uri) {
        // Counts the rows the provider returns for the Uri and closes the cursor even if counting
        // fails.
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static ListView listIn(android.view.View view) {
        // A depth-first walk of the view tree that returns the first ListView found, or null if
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rowsAndTheirHandlers() throws Exception {
        MainActivity activity = start();
        SettingsFragment settings = open(activity);
        String[][] rows = {{"General", "Keep downloads"},
                {"Display", "Download folder", "Dark buttons", "Night mode", "Compact layout", "Wrap text", "Cut lines", "Information"},
                {"Data", "Export", "Import", "Clear search history", "Erase data", "Default font", "Theme", "Storage"}};
        for (int c = 0; c < rows.length; c++) {
            PreferenceCategory category = (PreferenceCategory) settings.getPreferenceScreen().getPreference(c);
            assertEquals(rows[c][0], category.getTitle().toString());
            // Each entry in rows starts with the category title, so a category holds length - 1
            // preferences: 1, 7 and 7.
            assertEquals(rows[c].length - 1, category.getPreferenceCount());
            for (int i = 1; i < rows[c].length; i++) assertEquals(rows[c][i], category.getPreference(i - 1).getTitle().toString());
        }
        // Theme starts disabled; the last test shows that clicking Default font enables it.
        assertFalse(pref(settings, "Theme").isEnabled());

        pref(settings, "Night mode").performClick();
        assertTrue(AppSettings.nightMode);
        assertEquals("Night mode on", pref(settings, "Night mode").getSummary().toString());
        pref(settings, "Dark buttons").performClick();
        assertTrue(AppSettings.btnDark);

        pref(settings, "Storage").performClick();
        ListView choices = dialog().getListView();
        // Clicking position 1 picks the second choice, which stores false under key_saveMode and
        // changes the summary to Custom folder.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_saveMode", true));
        assertEquals("Custom folder", pref(settings, "Storage").getSummary().toString());

        new SearchRecentSuggestions(activity, SearchSuggestionProvider.AUTHORITY,
                SearchSuggestionProvider.DATABASE_MODE_QUERIES).saveRecentQuery("piano", null);
        Uri suggestions = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions");
        // saveRecentQuery writes on a background thread, so the count is polled; clearing is
        // checked right after the click.
        waitFor(() -> count(activity, suggestions) == 1);
        pref(settings, "Clear search history").performClick();
        assertEquals(0, count(activity, suggestions));

        pref(settings, "Information").performClick();
        assertNotNull(dialog().findViewById(R.id.about_list));
    }

    @Test
    public void exportEraseImportGivesTheRecordsBack() throws Exception {
        MainActivity activity = start();
        // One audio record and one video record are written straight to the database before the
        // screen opens.
        DownloadDatabase db = DownloadDatabase.getInstance(activity);
        db.savePendingAudio("aB3dE5fG7hJ", "/music/a.mp3", "Relaxing Piano Music for Study");
        db.savePendingVideo("Yz5-Ab8Cd0E", "/video/b.mp4", "Live Jazz Music at the Blue Room");
        SettingsFragment settings = open(activity);
        File backup = new File(activity.getCacheDir(), "backup.json");

        pref(settings, "Export").performClick();
        // A file Uri in the cache directory is the export target; finding b.mp4 in it shows that
        // the video record's path was written.
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(backup));
        assertTrue(new String(Files.readAllBytes(backup.toPath())).contains("b.mp4"));

        // the downloads list has shown the records before they are erased, and not after
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        // DownloadListTest.list can be null until the downloads fragment's view exists, which is
        // why it is checked for null.
        waitFor(() -> DownloadListTest.list(activity) != null && DownloadListTest.list(activity).getAdapter().getItemCount() == 2);
        settings = open(activity);
        pref(settings, "Erase data").performClick();
        // Erasing asks for confirmation first; the positive button carries it out.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getPendingItems().size());
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> DownloadListTest.list(activity) != null && DownloadListTest.list(activity).getAdapter().getItemCount() == 0);

        settings = open(activity);
        pref(settings, "Import").performClick();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(backup));
        assertEquals("/music/a.mp3", db.getPendingPaths("aB3dE5fG7hJ")[0]);
        // Index 0 of the paths holds audio and index 1 holds video, so these two asserts show that
        // import restored both kinds under their ids.
        assertEquals("/video/b.mp4", db.getPendingPaths("Yz5-Ab8Cd0E")[1]);
    }

    @Test
    public void aPickedFolderBecomesTheDownloadFolder() throws Exception {
        MainActivity activity = start();
        SettingsFragment settings = open(activity);
        File folder = new File(activity.getCacheDir(), "Music");
        assertTrue(folder.mkdirs());
        pref(settings, "Download folder").performClick();
        // A file Uri to an existing folder is accepted and stored as its plain path.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(folder));
        assertEquals(folder.getPath(), Utils.getDocumentsFolder(activity));
        assertEquals(folder.getPath(), pref(settings, "Download folder").getSummary().toString());

        // a later download writes there
        activity.getSupportFragmentManager().popBackStackImmediate();
        DownloadTest downloads = new DownloadTest();
        waitFor(() -> activity.searchFragment.getView() != null && ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.search_list)).getAdapter().getItemCount() > 0);
        DownloadTest.row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        waitFor(() -> {
            downloads.runStartedServices();
            // The download is complete once the file named after the row title with .mp3 in the
            // picked folder reaches 65536 bytes.
            return new File(folder, "Relaxing Piano Music for Study.mp3").length() == 65536;
        });
    }

    @Test
    public void folderSummaryOfATreeAndTheInvalidFolderDialog() throws Exception {
        MainActivity activity = start();
        SettingsFragment settings = open(activity);
        pref(settings, "Download folder").performClick();
        // A tree Uri from the external storage provider is summarised by the folder name after the
        // colon: primary%3AMusic decodes to primary:Music, so the summary shows Music.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic"));
        assertEquals("Music", pref(settings, "Download folder").getSummary().toString());

        pref(settings, "Download folder").performClick();
        // A file Uri to a folder that does not exist brings up the Incorrect folder dialog and
        // leaves the earlier tree Uri stored.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, Uri.fromFile(new File("/no/such/folder")));
        assertEquals("Incorrect folder", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AMusic", Utils.getDocumentsFolder(activity));
    }

    @Test
    public void theDarkSwitchOnADarkSystemGivesTheDarkTheme() throws Exception {
        // The night qualifier makes the system report dark mode; key_defaultFont is stored as
        // false before start, so the click below flips it.
        RuntimeEnvironment.setQualifiers("+night");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("key_defaultFont", false).commit();
        MainActivity activity = start();
        pref(open(activity), "Default font").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click recreates the activity, and instance now points at the new one, whose theme on
        // a dark system is AppTheme_Dark.
        assertTrue(MainActivity.instance != activity);
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(MainActivity.instance).callGetThemeResId());
    }

    @Test
    public void aChosenThemeIsStoredAndApplied() throws Exception {
        MainActivity activity = start();
        open(activity);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        pref(settings, "Default font").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = MainActivity.instance;
        // The fragment is read again from the recreated activity, since the first one belonged to
        // the old activity.
        settings = (SettingsFragment) recreated.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(pref(settings, "Theme").isEnabled());
        pref(settings, "Theme").performClick();
        ListView themes = listIn(dialog().getWindow().getDecorView());
        // The theme dialog lists two choices; getView builds the row for position 1, and clicking
        // it stores 1 under key_theme and in AppSettings.theme, and recreates the activity again.
        assertEquals(2, themes.getAdapter().getCount());
        themes.getAdapter().getView(1, null, themes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("key_theme", 0));
        assertEquals(1, AppSettings.theme);
        assertTrue(MainActivity.instance != recreated);
        // The Dark summary for theme 1 is read from the fragment of the newest activity.
        assertEquals("Dark", pref((SettingsFragment) MainActivity.instance.getSupportFragmentManager().findFragmentById(R.id.main_container), "Theme").getSummary().toString());
    }
}
