/*
 * Exercises the downloads list end to end. Records are made by real downloads from the search
 * rows, with queued service starts fed to DownloadService through a DownloadTest instance. The app
 * is then started again and the list is opened from the menu. The tests check row order, delete,
 * removal of a stale entry, share, playback, retry, and that a reload reaches the rows only on the
 * main thread. Row helpers force a layout before looking up holders, and every wait polls until
 * the asynchronous work it depends on can be seen.
 */
package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.DownloadTest.row;
import static com.dradera.ryt3mus.MainActivityTest.layout;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    /**
     * One instance keeps the service controller and start id for a whole test, so every started
     * intent reaches the same DownloadService.
     */
    private final DownloadTest downloads = new DownloadTest();

    /**
     * Taps the row's audio button and keeps running started services until the row's
     * finished-audio view shows, which marks the end of the download.
     */
    private void download(MainActivity activity, int position) throws Exception {
        row(activity, position).findViewById(R.id.row_audio_options).performClick();
        waitFor(() -> {
            downloads.runStartedServices();
            return row(activity, position).findViewById(R.id.row_audio_download).isShown();
        });
    }

    /**
     * Two finished audio downloads and one broken one (the storage is full), made
     * through the search list; then the app is started again and its downloads list opened.
     */
    private MainActivity threeRecords() throws Exception {
        MainActivity first = DownloadTest.startWithRows();
        download(first, 0);
        download(first, 1);
        // the device's storage is full for the third one
        ShadowStatFs.registerStats("/", 1 << 20, 0, 0);
        row(first, 2).findViewById(R.id.row_audio_options).performClick();
        waitFor(() -> {
            downloads.runStartedServices();
            // The wait ends when the row is idle again and the database holds an item record,
            // which is the broken transfer.
            return row(first, 2).findViewById(R.id.row_audio_options).isShown() && !DownloadDatabase.getInstance(first).getItems().isEmpty();
        });
        // Space is restored so that later downloads in the same test can finish.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);

        // A second activity acts as a later start of the app, so its list must show what was
        // stored.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        // The list is null until the downloads fragment is shown; three rows means two finished
        // records and one broken one.
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 3);
        return activity;
    }

    /**
     * Returns null before the downloads fragment has a view, so callers that wait check for null
     * first.
     */
    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    static View item(MainActivity activity, int position) {
        RecyclerView list = list(activity);
        // findViewHolderForAdapterPosition finds only rows that have been laid out, so a layout
        // pass runs first.
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(MainActivity activity, int position) {
        return ((TextView) item(activity, position).findViewById(R.id.item_text)).getText().toString();
    }

    /**
     * Acts on the newest dialog, so it must be called right after the action that opens the one
     * meant.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void listDeleteAndStaleEntry() throws Exception {
        MainActivity activity = threeRecords();
        // the broken record above the finished ones, newest finished first
        assertEquals("Morning Acoustic Guitar Music", title(activity, 0));
        assertEquals("Live Jazz Music at the Blue Room", title(activity, 1));
        assertEquals("Relaxing Piano Music for Study", title(activity, 2));
        // Only the broken row shows a retry button.
        assertTrue(item(activity, 0).findViewById(R.id.item_btn_retry).isShown());

        // delete a finished download: file, record and the search row's state go
        String path = DownloadDatabase.getInstance(activity).getPendingPaths("Yz5-Ab8Cd0E")[0];
        item(activity, 1).findViewById(R.id.item_btn).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The file removal and the list update are asynchronous, so both are awaited.
        waitFor(() -> !new File(path).exists() && list(activity).getAdapter().getItemCount() == 2);
        // After the delete, neither an audio nor a video path is recorded for that id.
        assertArrayEquals(new boolean[]{false, false}, DownloadDatabase.getInstance(activity).hasPendingPaths("Yz5-Ab8Cd0E"));
        // the deleted one can be downloaded again from the search list
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.search_list)).getAdapter().getItemCount() == 19);
        download(activity, 1);
        // The new download is written at the same path as the deleted one.
        assertTrue(new File(path).exists());
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 3);

        // a file deleted behind the app's back: a tap offers to remove the stale entry
        String stale = DownloadDatabase.getInstance(activity).getPendingPaths("aB3dE5fG7hJ")[0];
        // The file is removed directly, leaving its record behind.
        assertTrue(new File(stale).delete());
        item(activity, 2).performClick();
        // The dialog title is compared with a string resource looked up by its id.
        assertEquals(activity.getString(2131951749), ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // Confirming removes the record as well as the row.
        assertFalse(DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ")[0]);
    }

    /**
     * Runs a search and waits until the adapter holds the five results this search returns.
     */
    private static RecyclerView searchFor(MainActivity activity, String query) throws Exception {
        activity.searchFor(query);
        RecyclerView rows = activity.findViewById(R.id.search_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        return rows;
    }

    /**
     * A record from an earlier start, then a video downloaded from a search row before the list
     * is first opened: the list shows both, once each.
     */
    @Test
    public void earlierRecordsShowBesideADownloadStartedBeforeTheListOpens() throws Exception {
        MainActivity first = DownloadTest.startWithRows();
        searchFor(first, "piano");
        assertEquals("Live Piano Improvisation", ((TextView) row(first, 1).findViewById(R.id.row_title)).getText().toString());
        download(first, 1);

        // A new activity, as after a restart; its list has not been opened when the video download
        // starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        searchFor(activity, "piano");
        row(activity, 2).findViewById(R.id.row_video_options).performClick();
        waitFor(() -> {
            downloads.runStartedServices();
            return row(activity, 2).findViewById(R.id.row_video_download).isShown();
        });
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 2);
        // The video started in this run comes first, then the earlier record; a count of two shows
        // that neither one is listed twice.
        assertEquals("Piano and Cello Music Duets", title(activity, 0));
        assertEquals("Live Piano Improvisation", title(activity, 1));
    }

    /** A finished record whose folder name holds a percent sign, and the app started over it. */
    private static MainActivity percentRecord() throws Exception {
        MainActivityTest.freshInstall();
        // The record is written before start, so it is there when the app loads its downloads.
        DownloadDatabase.getInstance(RuntimeEnvironment.getApplication()).savePendingAudio("aB3dE5fG7hJ", "/sdcard/Music 100%/Relaxing.mp3", "Relaxing");
        MainActivity activity = MainActivityTest.start();
        // The fragment loads and counts its items before its list is ever shown.
        waitFor(() -> activity.downloadListFragment.getAdapterItemCount() == 1);
        return activity;
    }

    @Test
    public void aPercentSignInThePathStillOpensTheDeleteDialog() throws Exception {
        MainActivity activity = percentRecord();
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 1);
        item(activity, 0).findViewById(R.id.item_btn).performClick();
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The path, percent sign included, appears exactly as stored at the end of the message.
        assertTrue(message.endsWith("/sdcard/Music 100%/Relaxing.mp3"));
    }

    @Test
    public void aReloadChangesTheRowsOnTheMainThread() throws Exception {
        MainActivity activity = percentRecord();
        DownloadDatabase.getInstance(activity).savePendingAudio("Yz5-Ab8Cd0E", "/sdcard/Music/Jazz.mp3", "Jazz");
        activity.downloadListFragment.loadItems(true);
        // Half a second passes, yet the count is still one: the new rows are not applied from the
        // loading thread and arrive only once the main looper runs.
        Thread.sleep(500);
        assertEquals(1, activity.downloadListFragment.getAdapterItemCount());
        waitFor(() -> activity.downloadListFragment.getAdapterItemCount() == 2);
    }

    @Test
    public void aRowDrawnWhereADeleteDisabledOneWasCanBeTapped() throws Exception {
        MainActivity activity = DownloadTest.startWithRows();
        download(activity, 0);
        // Passing false leaves that row's delete button disabled, as the assertion below checks
        // once the list shows.
        activity.downloadListFragment.updateAudioState(new DownloadItem("aB3dE5fG7hJ", null, null, null), false, null);
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 1);
        assertFalse(item(activity, 0).findViewById(R.id.item_btn).isEnabled());
        // a download that fails is queued at the top, in that row's holder
        for (String c : new String[]{"a", "b", "c"}) stubs.server.StubServer.fail(c, true);
        DownloadItem failing = new DownloadItem("nope");
        failing.title = "Nope";
        failing.videoLink = "https://www.youtube.com/watch?v=nonexisting";
        activity.startService(new Intent(activity, DownloadService.class).putExtra(activity.getString(2131951995), failing).putExtra(activity.getString(2131951958), 1));
        waitFor(() -> {
            downloads.runStartedServices();
            // Two rows means the failing download was added on top, drawn in the holder that had
            // shown the disabled row.
            return list(activity).getAdapter().getItemCount() == 2;
        });
        // The new row's delete button is enabled even though its holder had it disabled.
        assertTrue(item(activity, 0).findViewById(R.id.item_btn).isEnabled());
        waitFor(() -> item(activity, 0).findViewById(R.id.item_btn_retry).isShown());
        // It stays enabled after the row turns broken and shows retry.
        assertTrue(item(activity, 0).findViewById(R.id.item_btn).isEnabled());
    }

    /**
     * String.valueOf turns a missing title into the text "null" instead of throwing.
     */
    private static String notificationTitle(PlayerService player) {
        return String.valueOf(shadowOf(player).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void retryShareAndPlay() throws Exception {
        MainActivity activity = threeRecords();
        String path = DownloadDatabase.getInstance(activity).getPendingPaths("Yz5-Ab8Cd0E")[0];

        // share on long press of a finished row
        item(activity, 1).performLongClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice in the long-press dialog shares the file.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI names the file by its track title, with spaces percent-encoded, under
        // the provider's downloads path.
        assertEquals("content://com.dradera.ryt3mus.fileprovider/downloads/Live%20Jazz%20Music%20at%20the%20Blue%20Room.mp3", shared.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            // The bytes read through the content resolver must equal the file on disk.
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
        }

        // after a preview from the search list, a tap on a finished row plays the finished audio
        // rows from that one, in the foreground under the track's title until the last ends
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.search_list)).getAdapter().getItemCount() == 19);
        row(activity, 0).findViewById(R.id.row_preview).performClick();
        row(activity, 0).findViewById(R.id.row_preview).performClick();
        // Takes the service start that the preview queued off the queue, so the row tap's start
        // comes next.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() == 3);
        String second = DownloadDatabase.getInstance(activity).getPendingPaths("aB3dE5fG7hJ")[0];
        PlaybackTest.playable(path);
        PlaybackTest.playable(second);
        item(activity, 1).performClick();
        PlayerService player = PlaybackTest.runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(PlayerService.player).getDataSource());
        // The playlist holds the tapped row and the finished row below it; the broken row on top
        // is left out.
        assertEquals(2, PlayerService.playlist.size());
        assertEquals("Live Jazz Music at the Blue Room", notificationTitle(player));
        // Finishing the first track starts the next one, and the notification title changes to
        // match it.
        shadowOf(PlayerService.player).invokeCompletionListener();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals("Relaxing Piano Music for Study", notificationTitle(player));
        shadowOf(PlayerService.player).invokeCompletionListener();
        // After the last track ends, the service leaves the foreground and keeps no notification.
        assertTrue(shadowOf(player).isForegroundStopped());
        assertNull(shadowOf(player).getLastForegroundNotification());

        // retry restarts the broken download, which then finishes
        item(activity, 0).findViewById(R.id.item_btn_retry).performClick();
        waitFor(() -> {
            downloads.runStartedServices();
            // Done when the broken id has a recorded audio path, meaning the retried download
            // finished.
            return DownloadDatabase.getInstance(activity).hasPendingPaths("Fg1Hi3Jk5Lm")[0];
        });
        // The finished download leaves no item record behind.
        assertTrue(DownloadDatabase.getInstance(activity).getItems().isEmpty());
    }
}
