package com.dradera.ryt3mus;

import static com.dradera.ryt3mus.DownloadTest.row;
import static com.dradera.ryt3mus.DownloadTest.startWithRows;
import static com.dradera.ryt3mus.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String STREAM = "http://localhost:18765/media/aB3dE5fG7hJ.m4a";

    /** The device can play what it is given: the host knows each source the player opens. */
    static void playable(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Android starts the player service the app asks for; here the test hands the intent on. */
    static PlayerService runPlayer() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private static String previewLabel(MainActivity activity) {
        return ((TextView) row(activity, 0).findViewById(R.id.row_preview)).getText().toString();
    }

    @Test
    public void previewPlaysTheStreamLinkAndASecondPressStopsIt() throws Exception {
        MainActivity activity = startWithRows();
        playable(STREAM);
        row(activity, 0).findViewById(R.id.row_preview).performClick();
        waitFor(() -> activity.getString(2131951855).equals(previewLabel(activity)));
        runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(PlayerService.player).getDataSource());

        row(activity, 0).findViewById(R.id.row_preview).performClick();
        waitFor(() -> activity.getString(2131952013).equals(previewLabel(activity)));
        assertNull(PlayerService.player);
    }

    @Test
    public void longPressHandsTheStreamToAnotherPlayer() throws Exception {
        MainActivity activity = startWithRows();
        row(activity, 0).findViewById(R.id.row_preview).performLongClick();
        runPlayer();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STREAM, view.getDataString());
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void aFinishedDownloadPlaysItsFile() throws Exception {
        MainActivity activity = startWithRows();
        DownloadTest downloads = new DownloadTest();
        row(activity, 0).findViewById(R.id.row_audio_options).performClick();
        waitFor(() -> {
            downloads.runStartedServices();
            return row(activity, 0).findViewById(R.id.row_audio_download).isShown();
        });
        String file = DownloadDatabase.getInstance(activity).getPendingPaths("aB3dE5fG7hJ")[0];
        playable(file);
        row(activity, 0).findViewById(R.id.row_audio_download).performClick();
        runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(DataSource.toDataSource(file), shadowOf(PlayerService.player).getDataSource());
        assertEquals("Relaxing Piano Music for Study", PlayerService.title);
    }

    @Test
    public void theEndOfThePlaylistStopsTheServiceAndIdlesThePreview() throws Exception {
        MainActivity activity = startWithRows();
        playable("/music/one.mp3");
        playable("/music/two.mp3");
        PlayerService.isStreaming = false;
        PlayerService.playlist = new ArrayList<>();
        PlayerService.playlist.add(new DownloadItem("one", "One", "/music/one.mp3", null));
        PlayerService.playlist.add(new DownloadItem("two", "Two", "/music/two.mp3", null));
        activity.startService(new Intent(activity, PlayerService.class).putExtra(activity.getString(2131952421), 0));
        PlayerService service = runPlayer();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        shadowOf(PlayerService.player).invokeCompletionListener();
        waitFor(() -> PlayerService.player != null && PlayerService.player.isPlaying());
        assertEquals(1, PlayerService.currentIndex);
        assertEquals(DataSource.toDataSource("/music/two.mp3"), shadowOf(PlayerService.player).getDataSource());
        shadowOf(PlayerService.player).invokeCompletionListener();
        assertNull(PlayerService.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
