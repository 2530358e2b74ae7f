/*
 * Plays the static playlist as a foreground service, one MediaPlayer at a time. onStartCommand
 * picks the index, finds the source on a worker thread and then plays it on the main thread or
 * hands it to another app. On completion, next moves on through local files only. Every end goes
 * through finish, which releases the player, removes the notification, resets the preview rows of
 * the whole playlist and stops the service.
 */
package com.dradera.ryt3mus;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Plays the static playlist from the index in the intent: a local file by its path, a stream by
 * the preview link the stream extractor finds. The external action hands the item to another app.
 */
public class PlayerService extends Service {
    /**
     * onStartCommand checks only for actionPlayExternal; every other value, including
     * ACTION_PLAY_VIDEO, plays in this service.
     */
    static final int actionPlay = 1;
    static final int ACTION_PLAY_AUDIO = actionPlay;
    static final int ACTION_PLAY_VIDEO = 2;
    static final int actionPlayExternal = 3;

    /**
     * Filled by the callers before they start the service; an index outside it ends the service at
     * once.
     */
    static ArrayList<DownloadItem> playlist = new ArrayList<>();
    static int currentIndex;
    /**
     * True means every item is streamed through the preview link instead of read from a file.
     */
    static boolean isStreaming;
    static boolean shuffleEnabled;
    static boolean shuffle;
    static MediaPlayer player;
    static String title;

    private final Handler main = new Handler(Looper.getMainLooper());

    static void updateTitle(Context context, String trackTitle) {
        // Only stores the title; it appears at the next showForeground. The context is not used.
        title = trackTitle;
    }

    static void setTrackTitle(Context context, String trackTitle) {
        updateTitle(context, trackTitle);
    }

    static void showNowPlaying(Context context, String trackTitle) {
        updateTitle(context, trackTitle);
    }

    static void stopPlayer() {
        if (player != null) {
            // The player is released and the field nulled, so a second call does nothing.
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. START_NOT_STICKY asks the system not to restart the service
        // after it is killed.
        if (intent == null) return START_NOT_STICKY;
        // The notification goes up before any work, so it is showing while the source is looked
        // up.
        showForeground();
        int action = intent.getIntExtra(getString(2131951958), actionPlay);
        // Without the extra, the last index is kept. An index of 3 with 3 items fails the range
        // check and ends the service.
        currentIndex = intent.getIntExtra(getString(2131952421), currentIndex);
        if (currentIndex < 0 || currentIndex >= playlist.size()) {
            finish();
            return START_NOT_STICKY;
        }
        DownloadItem item = playlist.get(currentIndex);
        // The source lookup can use the network, so it runs off the main thread. The result is
        // posted back because MediaPlayer and startActivity run on the main thread.
        new Thread(() -> {
            String source = sourceOf(item);
            main.post(() -> {
                if (source == null) finish();
                else if (action == actionPlayExternal) openExternal(item, source);
                else play(source);
            });
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Runs off the main thread, since a stream link is looked up on the network.
     */
    private String sourceOf(DownloadItem item) {
        // Local playback prefers the audio path and falls back to the video path.
        if (!isStreaming) return item.filePath != null ? item.filePath : item.filePathVideo;
        try {
            if (LinkConverters.extractAudioStream(this, item, true)) return item.directLinkToPreview;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void play(String source) {
        stopPlayer();
        try {
            player = new MediaPlayer();
            player.setDataSource(source);
            // Completion moves on to the next item; an error ends playback entirely.
            player.setOnCompletionListener(mp -> next());
            player.setOnErrorListener((mp, what, extra) -> {
                finish();
                return true;
            });
            player.setOnPreparedListener(MediaPlayer::start);
            // prepareAsync keeps the main thread free, and the prepared listener starts playback.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void next() {
        // Only local items with an audio path are played in turn. With 3 items at index 1, index 2
        // plays next; at index 2 the service finishes. When streaming, the index and title still
        // advance before finish.
        if (currentIndex + 1 < playlist.size()) {
            currentIndex++;
            updateTitle(this, playlist.get(currentIndex).title);
            showForeground();
            String source = playlist.get(currentIndex).filePath;
            if (!isStreaming && source != null) {
                play(source);
                return;
            }
        }
        finish();
    }

    private void openExternal(DownloadItem item, String source) {
        // A source containing "://" is used as a URI; anything else is treated as a file path and
        // turned into a URI by Utils.getFileUri.
        Uri uri = source.contains("://") ? Uri.parse(source) : Utils.getFileUri(this, new File(source));
        Intent view = new Intent(Intent.ACTION_VIEW);
        // The MIME type is chosen by whether the item has a video path at all.
        view.setDataAndType(uri, getString(item.filePathVideo != null ? 2131951817 : 2131951620));
        // A new task is needed to start an activity from a service, and the read grant lets the
        // other app open the URI.
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * The foreground notification shows the current title, in a channel made as DownloadService
     * makes its own.
     */
    private void showForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    getString(R.string.player_channel_id), getString(R.string.player_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Id 2 stays the same on every call, so each call replaces the notification rather than
        // adding one.
        startForeground(2, new NotificationCompat.Builder(this, getString(R.string.player_channel_id))
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title).build());
    }

    /**
     * Playback ended or failed: the previewed row goes back to idle.
     */
    private void finish() {
        stopPlayer();
        // true removes the notification as well.
        stopForeground(true);
        MainActivity activity = MainActivity.instance;
        if (activity != null && activity.searchFragment != null) {
            // Every item in the playlist is reset, not only the current one.
            for (DownloadItem item : playlist) activity.searchFragment.resetPreviewState(item);
            activity.searchFragment.clearPreview();
        }
        stopSelf();
    }
}
