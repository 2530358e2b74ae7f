/*
 * Runs real downloads from the search rows against the stub server. Each test checks the saved
 * file bytes, the pending-path records, the list count and the per-converter counters in the
 * default preferences. Started services are not run on their own, so runStartedServices pulls each
 * queued intent and hands it to one DownloadService built on first use, with growing start ids.
 * Every wait calls it, so work queued in the meantime is handled too. The tests cover plain audio
 * and video, a forced converter, fall-through past failing converters, the R2 reference check, and
 * cancelling both during the link search and during a transfer.
 */
package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.MainActivityTest.layout;
import static com.dradera.ryt3mus.MainActivityTest.start;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Built on the first DownloadService intent and reused afterwards, so every start in a test
     * goes to one service instance.
     */
    private ServiceController<DownloadService> service;
    /**
     * Goes up by one for each intent handled, so the first start id is 1.
     */
    private int startId;

    /** Android starts the services the app asks for; here the test hands each started intent on. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are taken off the queue and ignored.
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(DownloadService.class).create();
            // onStartCommand is called directly, with the next start id.
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.search_list);
        // Holders exist only for rows that have been laid out, hence the layout first.
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static MainActivity startWithRows() throws Exception {
        MainActivity activity = start();
        // Waits until the list shown at start holds its 19 rows.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.search_list)).getAdapter().getItemCount() == 19);
        return activity;
    }

    private static File file(MainActivity activity, String name) {
        // Downloads are saved in this folder under the track title.
        return new File(Utils.getDocumentsFolder(activity), name);
    }

    /** Waits for the download to end: the row's play button shows. */
    private void waitForDone(MainActivity activity, int viewId) throws Exception {
        waitFor(() -> {
            runStartedServices();
            // viewId is the audio or video finished view, whichever one the download ends in.
            return row(activity, 0).findViewById(viewId).getVisibility() == View.VISIBLE;
        });
    }

    @Test
    public void audioButtonDownloadsTheServedFileAndRecordsIt() throws Exception {
        MainActivity activity = startWithRows();
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        waitForDone(activity, R.id.row_audio_download);
        File mp3 = file(activity, "Relaxing Piano Music for Study.mp3");
        assertArrayEquals(StubServer.media("aB3dE5fG7hJ.mp3"), Files.readAllBytes(mp3.toPath()));
        // The audio options button is hidden once the download is done.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.row_audio_options).getVisibility());
        // The array is {audio, video}, so only an audio path is recorded here.
        assertArrayEquals(new boolean[]{true, false}, DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ"));
        assertEquals(1, activity.downloadListFragment.getAdapterItemCount());
        // the first converter found the link
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(2131951668) + 0, 0));
    }

    @Test
    public void videoButtonDownloadsThe720pStream() throws Exception {
        MainActivity activity = startWithRows();
        row(activity, 0).findViewById(R.id.row_video_options).performClick();
        waitForDone(activity, R.id.row_video_download);
        File mp4 = file(activity, "Relaxing Piano Music for Study.mp4");
        // The saved file must equal the 720p stream the stub serves.
        assertArrayEquals(StubServer.media("aB3dE5fG7hJ-720p.mp4"), Files.readAllBytes(mp4.toPath()));
        assertArrayEquals(new boolean[]{false, true}, DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ"));
        assertEquals(1, activity.downloadListFragment.getAdapterItemCount());
    }

    /**
     * A long press opens a chooser with one entry per converter; picking entry 'converter' forces
     * that converter for this download.
     */
    private void forcedConverter(int converter, String file, String served) throws Exception {
        MainActivity activity = startWithRows();
        row(activity, 0).findViewById(R.id.row_audio_options).performLongClick();
        Dialog choices = ShadowDialog.getLatestDialog();
        ListView items = ((androidx.appcompat.app.AlertDialog) choices).getListView();
        assertEquals(DownloadTask.CONVERTER_COUNT, items.getCount());
        items.performItemClick(items.getChildAt(converter), converter, converter);
        waitForDone(activity, R.id.row_audio_download);
        assertArrayEquals(StubServer.media(served), Files.readAllBytes(file(activity, file).toPath()));
    }

    @Test
    public void forcedPollingConverterSucceeds() throws Exception {
        forcedConverter(1, "Relaxing Piano Music for Study.mp3", "aB3dE5fG7hJ.mp3");
        // The polling converter asked for status at least twice, and converter a was never
        // contacted.
        assertTrue(StubServer.requests("/conv/b/status") >= 2);
        assertEquals(0, StubServer.requests("/conv/a/"));
    }

    @Test
    public void forcedStreamExtractorSucceeds() throws Exception {
        // Index 4 forces the stream extractor, which needs no converter endpoint.
        forcedConverter(4, "Relaxing Piano Music for Study.m4a", "aB3dE5fG7hJ.m4a");
        assertEquals(0, StubServer.requests("/conv/"));
    }

    @Test
    public void failingConverterFallsThroughToTheNext() throws Exception {
        MainActivity activity = startWithRows();
        // Converter a now fails, so the download must move on to the next converter.
        StubServer.fail("a", true);
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        waitForDone(activity, R.id.row_audio_download);
        assertTrue(StubServer.requests("/conv/a/") > 0);
        assertTrue(StubServer.requests("/conv/b/status") > 0);
        // Converter 0 is counted under a different key, while converter 1 is counted under the key
        // the first test checks for a found link.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(2131952535) + 0, 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(2131951668) + 1, 0));
    }

    @Test
    public void everyConverterFailingMarksTheRowBroken() throws Exception {
        MainActivity activity = startWithRows();
        for (String c : new String[]{"a", "b", "c"}) StubServer.fail(c, true);
        // the stream extractor is the last converter; an item it can't open fails it too
        DownloadItem item = new DownloadItem("nope");
        item.title = "Nope";
        item.videoLink = "https://www.youtube.com/watch?v=nonexisting";
        // Started straight from an intent, without a search row.
        Intent intent = new Intent(activity, DownloadService.class).putExtra(activity.getString(2131951995), item).putExtra(activity.getString(2131951958), 1);
        activity.startService(intent);
        waitFor(() -> {
            runStartedServices();
            // Ends when the list shows the failed row, no item record was kept for it, and
            // converter 4, the last one, was counted once.
            return activity.downloadListFragment.getAdapterItemCount() == 1 && DownloadDatabase.getInstance(activity).getItems().isEmpty()
                    && PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(2131952535) + 4, 0) == 1;
        });
        // No audio path is recorded for the failed item.
        assertFalse(DownloadDatabase.getInstance(activity).hasPendingPaths("nope")[0]);
        // the broken row keeps its own description, not the word of its button
        shadowOf(activity).clickMenuItem(R.id.action_downloads);
        waitFor(() -> DownloadListTest.list(activity) != null);
        String description = ((TextView) DownloadListTest.item(activity, 0).findViewById(R.id.item_description)).getText().toString();
        assertFalse(description.contains(activity.getString(2131952466)));
    }

    @Test
    public void cancellingWhileTheLinkIsSearchedLeavesTheRowIdleAndItDownloadsAgain() throws Exception {
        MainActivity activity = startWithRows();
        StubServer.fail("a", true);
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        // converter b is polling
        waitFor(() -> {
            runStartedServices();
            return StubServer.requests("/conv/b/status") > 0;
        });
        // Tapping the file view while the link is being searched cancels the download.
        row(activity, 0).findViewById(R.id.row_audio_file).performClick();
        waitFor(() -> {
            runStartedServices();
            return row(activity, 0).findViewById(R.id.row_audio_options).getVisibility() == View.VISIBLE;
        });
        // The cancelled download leaves no list row and no item record.
        assertEquals(0, activity.downloadListFragment.getAdapterItemCount());
        assertTrue(DownloadDatabase.getInstance(activity).getItems().isEmpty());

        // Converter a works again, so the second try finishes and writes the file.
        StubServer.fail("a", false);
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        waitForDone(activity, R.id.row_audio_download);
        assertArrayEquals(StubServer.media("aB3dE5fG7hJ.mp3"), Files.readAllBytes(file(activity, "Relaxing Piano Music for Study.mp3").toPath()));
    }

    @Test
    public void aVideoTheExtractorRejectsIsFetchedThroughTheMp4Converter() throws Exception {
        MainActivity activity = startWithRows();
        // The video link is one the extractor rejects, so the wait watches the video flag, index
        // 1.
        downloadRejectedVideo(activity);
        waitFor(() -> {
            runStartedServices();
            return DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ")[1];
        });
        assertTrue(StubServer.requests("/conv/b/status") > 0);
        assertArrayEquals(StubServer.media("aB3dE5fG7hJ-720p.mp4"), Files.readAllBytes(file(activity, "Relaxing Piano Music for Study.mp4").toPath()));
    }

    /** The video of row 0 under a link the extractor can't open. */
    private static void downloadRejectedVideo(MainActivity activity) {
        DownloadItem item = new DownloadItem("aB3dE5fG7hJ");
        item.title = "Relaxing Piano Music for Study";
        item.videoLink = "https://www.youtube.com/shorts/aB3dE5fG7hJ/";
        activity.startService(new Intent(activity, DownloadService.class).putExtra(activity.getString(2131951995), item).putExtra(activity.getString(2131951958), 2));
    }

    @Test
    public void theR2StepStopsAtTheFirstLinkThatPassesTheReferenceCheck() throws Exception {
        MainActivity activity = startWithRows();
        // the mp4 converter fails too, so the R2 check is the step left
        StubServer.fail("b", true);
        downloadRejectedVideo(activity);
        waitFor(() -> {
            runStartedServices();
            return DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ")[1];
        });
        // the reference video is fetched once, for the first link
        assertEquals(1, StubServer.requests("/r2/video/" + LinkConverters.toHexDigest(new StringBuilder(activity.getString(2131951686)).reverse().toString())));
        assertArrayEquals(StubServer.media("aB3dE5fG7hJ-720p.mp4"), Files.readAllBytes(file(activity, "Relaxing Piano Music for Study.mp4").toPath()));
    }

    @Test
    public void aReferenceVideoOfAnotherSizeRejectsTheR2Link() throws Exception {
        MainActivity activity = startWithRows();
        // The reference video is served at 1000 bytes, which every R2 link then fails to match.
        StubServer.setReferenceSize(1000);
        // the mp4 converter fails too, so the R2 check is the step left
        StubServer.fail("b", true);
        downloadRejectedVideo(activity);
        // all 15 tries fail, then the row is idle again
        waitFor(() -> {
            runStartedServices();
            // Thirty requests are 15 tries of two requests each; after them the video button is
            // idle again.
            return StubServer.requests("/r2/video/") == 30 && row(activity, 0).findViewById(R.id.row_video_options).isShown();
        });
        assertFalse(file(activity, "Relaxing Piano Music for Study.mp4").exists());
        // No file and no video path remain after all the tries fail.
        assertFalse(DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ")[1]);
    }

    @Test
    public void cancellingARunningTransferLeavesTheRowIdleAndNoFile() throws Exception {
        MainActivity activity = startWithRows();
        // The throttle keeps the transfer running long enough for the cancel to land mid-transfer.
        StubServer.setThrottle(100);
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        waitFor(() -> {
            runStartedServices();
            // The transfer is running once the file view shows and an item record exists.
            return row(activity, 0).findViewById(R.id.row_audio_file).getVisibility() == View.VISIBLE
                    && DownloadDatabase.getInstance(activity).getItem("aB3dE5fG7hJ", 1) != null;
        });
        row(activity, 0).findViewById(R.id.row_audio_file).performClick();
        waitFor(() -> {
            runStartedServices();
            return row(activity, 0).findViewById(R.id.row_audio_options).getVisibility() == View.VISIBLE;
        });
        // The partial file is removed after the cancel, so its removal is awaited.
        waitFor(() -> !file(activity, "Relaxing Piano Music for Study.mp3").exists());
        assertArrayEquals(new boolean[]{false, false}, DownloadDatabase.getInstance(activity).hasPendingPaths("aB3dE5fG7hJ"));
        // The cancelled transfer leaves no paths and no row in the list.
        assertEquals(0, activity.downloadListFragment.getAdapterItemCount());
    }
}
