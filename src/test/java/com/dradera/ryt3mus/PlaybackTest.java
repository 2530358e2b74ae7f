/*
 * Checks playback through PlayerService: previews of search rows, handing the stream to another
 * player on a long press, playing a finished download, and walking a two-item playlist to its end.
 * playable registers a source with ShadowMediaPlayer, and runPlayer does the system's part by
 * taking the next started-service intent, building a PlayerService and passing that intent to
 * onStartCommand. The service and these tests share the static PlayerService fields player,
 * playlist, currentIndex and isStreaming. A source must be registered before the service opens it,
 * and runPlayer must follow the action that asks for the service.
 */
package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.DownloadTest.row;
import static com.dradera.ryt3mus.MainActivityTest.layout;
import static com.dradera.ryt3mus.DownloadTest.startWithRows;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** The device can play what it is given: the host knows each source the player opens. */
    static void playable(String source) {
        // MediaInfo(1000, 0) gives the source a duration of 1000 ms and a preparation delay of 0,
        // so preparing it completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Android starts the player service the app asks for; here the test hands the intent on. */
    static PlayerService runPlayer() {
        // getNextStartedService removes the intent from the queue, so each call consumes exactly
        // one start request; the assert fails if the app started some other service first.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // A flags value of 0 and a startId of 1 match a first start of the service.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private static TextView preview(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.search_list);
        // Scrolling first makes sure the holder for a position beyond the first screen is bound
        // after layout; otherwise findViewHolderForAdapterPosition returns null for it.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_preview);
    }

    private static boolean labelled(MainActivity activity, int position, int label) {
        // Compares the preview button's text with a string resource, so the play and stop states
        // are told apart by resource id.
        return activity.getString(label).equals(preview(activity, position).getText().toString());
    }

    @Test
    public void previewOfASecondPageRowPlaysAndEndsOnASecondPressOrByItself() throws Exception {
        MainActivity activity = startWithRows();
        // every catalogue title holds an o: row 25 is on the second page
        activity.searchFor("o");
        RecyclerView list = activity.findViewById(R.id.search_list);
        // A page holds 20 rows; the scroll past the end fetches the remaining 10, which makes 30.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        layout(list);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        String stream = "http://localhost:18765/media/Mn1Op3Qr5St.m4a";
        playable(stream);
        preview(activity, 25).performClick();
        // The label changes as soon as the click is handled, before any service exists; runPlayer
        // then builds the service from the queued start intent.
        waitFor(() -> labelled(activity, 25, 2131951855));
        runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(DataSource.toDataSource(stream), shadowOf(PlayerService.player).getDataSource());

        // A second press on the playing row stops the preview and sets the static player back to
        // null.
        preview(activity, 25).performClick();
        waitFor(() -> labelled(activity, 25, 2131952013));
        assertNull(PlayerService.player);

        // A third press starts a new preview, so that the completion path can be tested on a live
        // player.
        preview(activity, 25).performClick();
        runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        // the ended preview redraws its own row
        List<Integer> redrawn = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                redrawn.add(positionStart);
            }
        });
        // Invoking the completion listener makes the stream end by itself; the observer registered
        // just before this records the item-change notification the app posts for row 25.
        shadowOf(PlayerService.player).invokeCompletionListener();
        waitFor(() -> redrawn.contains(25));
        assertTrue(labelled(activity, 25, 2131952013));
    }

    @Test
    public void longPressHandsTheStreamToAnotherPlayer() throws Exception {
        MainActivity activity = startWithRows();
        // The long press queues a service start; runPlayer hands it on before the test waits for
        // the viewing intent, which arrives asynchronously.
        row(activity, 0).findViewById(R.id.row_preview).performLongClick();
        runPlayer();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:18765/media/aB3dE5fG7hJ.m4a", view.getDataString());
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void aFinishedDownloadPlaysItsFile() throws Exception {
        MainActivity activity = startWithRows();
        DownloadTest downloads = new DownloadTest();
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        // Each poll hands on any started services through DownloadTest's helper, then checks
        // whether the row's download play button is visible yet.
        waitFor(() -> {
            downloads.runStartedServices();
            return row(activity, 0).findViewById(R.id.row_audio_download).isShown();
        });
        // Index 0 of the pending paths is the audio file for this id; SettingsTest reads index 1
        // for the video file.
        String file = DownloadDatabase.getInstance(activity).getPendingPaths("aB3dE5fG7hJ")[0];
        playable(file);
        row(activity, 0).findViewById(R.id.row_audio_download).performClick();
        PlayerService service = runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(DataSource.toDataSource(file), shadowOf(PlayerService.player).getDataSource());
        // The foreground notification takes its title from the row's title.
        assertEquals("Relaxing Piano Music for Study", String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    @Test
    public void theEndOfThePlaylistStopsTheServiceAndIdlesThePreview() throws Exception {
        MainActivity activity = startWithRows();
        playable("/music/one.mp3");
        playable("/music/two.mp3");
        // The static fields are set before the start intent is handled, so onStartCommand finds a
        // two-item local playlist.
        PlayerService.isStreaming = false;
        PlayerService.playlist = new ArrayList<>();
        PlayerService.playlist.add(new DownloadItem("one", "One", "/music/one.mp3", null));
        PlayerService.playlist.add(new DownloadItem("two", "Two", "/music/two.mp3", null));
        // The extra, whose key is a string resource, carries the starting index 0.
        activity.startService(new Intent(activity, PlayerService.class).putExtra(activity.getString(2131952421), 0));
        PlayerService service = runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        // Completing item 0 moves currentIndex to 1 and opens the second file; completing the last
        // item then releases the player and stops the service during the listener call itself, so
        // the final asserts need no wait.
        shadowOf(PlayerService.player).invokeCompletionListener();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(1, PlayerService.currentIndex);
        assertEquals(DataSource.toDataSource("/music/two.mp3"), shadowOf(PlayerService.player).getDataSource());
        shadowOf(PlayerService.player).invokeCompletionListener();
        assertNull(PlayerService.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
