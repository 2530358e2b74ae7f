/*
 * Runs one audio or video download as a Runnable. run first looks for a direct link with the
 * converters and then builds an okdownload transfer into either a document tree or a plain folder.
 * It records the transfer in DownloadDatabase, executes it and reports progress to the two
 * fragments of MainActivity. Each transfer end goes to finish, fail or cancelled. Screen updates
 * are posted to the main looper and dropped when no MainActivity instance is live. The volatile
 * stopped flag is checked by run between stages.
 */
package com.dradera.ryt3mus;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;

/**
 * One download of the service: finds the link with the converters of LinkConverters, fetches the
 * file with okdownload into the download folder and keeps the database and both lists in step.
 */
class DownloadTask implements Runnable {
    /**
     * Converter indexes 0 to 4 are tried in order. Index 4 falls to the default branch of
     * tryConverter, which is the audio stream extractor.
     */
    static final int CONVERTER_COUNT = 5;

    final DownloadItem item;
    final boolean isAudio;
    final DownloadService service;
    final int startId;
    /**
     * Stays -1 until the transfer is built, then holds the id okdownload gave it.
     */
    int downloadId = -1;
    /**
     * Volatile so a stop set by another thread is seen by the thread running run.
     */
    private volatile boolean stopped;
    private com.liulishuo.okdownload.DownloadTask transfer;
    private final Handler main = new Handler(Looper.getMainLooper());

    DownloadTask(DownloadItem item, boolean isAudio, DownloadService service, int startId) {
        this.item = item;
        this.isAudio = isAudio;
        this.service = service;
        this.startId = startId;
        // Overwrites the item's flag so that the item follows the kind of this task, whatever it
        // held before.
        item.isVideoItem = !isAudio;
    }

    /**
     * Both lists show the row as queued.
     */
    void prepare() {
        onScreens(activity -> {
            if (isAudio) {
                activity.searchFragment.enqueueAudio(item);
                activity.downloadListFragment.addQueuedAudio(item, activity);
            } else {
                activity.searchFragment.enqueueVideo(item);
                activity.downloadListFragment.addQueuedVideo(item, activity);
            }
        });
    }

    void pause() {
        // Before the transfer exists this does nothing. A cancel without stopped set ends in
        // taskEnd with a cause other than COMPLETED, so it goes to fail.
        if (transfer != null) transfer.cancel();
    }

    /**
     * A task stopped before its transfer began ends like a cancelled transfer.
     */
    void stopTask() {
        // Set first, so that a run still searching for a link sees it at its next check and
        // returns.
        stopped = true;
        if (transfer == null) cancelled(null);
        else pause();
    }

    void releaseResources() {
        // Drops the reference only; a running transfer is not cancelled here.
        transfer = null;
    }

    @Override
    public void run() {
        // A task stopped before it started does nothing here, because stopTask has already called
        // cancelled.
        if (stopped) return;
        boolean found;
        try {
            // A finder that throws counts as not found, so the task then goes to fail.
            found = isAudio ? findAudioLink() : findVideoLink();
        } catch (Exception e) {
            e.printStackTrace();
            found = false;
        }
        // Checked again because the link search can take a long time.
        if (stopped) return;
        String link = isAudio ? item.directLinkToMp3 : item.directLinkToMp4;
        if (!found || link == null) {
            fail();
            return;
        }
        // Every character other than a letter, digit, space, dot, underscore or hyphen becomes an
        // underscore, then the result is trimmed. "a/b: c" becomes "a_b_ c". The extension comes
        // from one of three resources: one for video, one for audio from converter 4, and one for
        // all other audio.
        String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "_").trim()
                + "." + service.getString(!isAudio ? 2131952078 : item.convertedWith == 4 ? 2131951851 : 2131952180);
        String folder = Utils.getDocumentsFolder(service);
        com.liulishuo.okdownload.DownloadTask.Builder builder;
        String path;
        // A folder starting with the documents tree prefix is a tree URI. The file is created
        // through DocumentFile with a MIME type chosen by kind, and the path kept is the content
        // URI string. Any other folder is a plain directory, and the path kept is the absolute
        // file path.
        if (folder.startsWith(service.getString(R.string.documents_tree))) {
            DocumentFile doc = DocumentFile.fromTreeUri(service, Uri.parse(folder)).createFile(service.getString(isAudio ? 2131951620 : 2131951817), name);
            path = doc.getUri().toString();
            builder = new com.liulishuo.okdownload.DownloadTask.Builder(link, doc.getUri());
        } else {
            new File(folder).mkdirs();
            path = new File(folder, name).getAbsolutePath();
            builder = new com.liulishuo.okdownload.DownloadTask.Builder(link, folder, name);
        }
        // Stored on the item so that finish, save and the database record use the same path.
        if (isAudio) item.filePath = path;
        else item.filePathVideo = path;
        // The Referer header is sent only when a custom referer exists and skip_self_referer is
        // off.
        if (!item.skip_self_referer && item.customReferer != null) builder.addHeader("Referer", item.customReferer);
        // Progress callbacks come at most every 300 ms. With pass-if-completed off, a file
        // okdownload already holds as complete is fetched again rather than reported as done at
        // once.
        transfer = builder.setMinIntervalMillisCallbackProcess(300).setPassIfAlreadyCompleted(false).build();
        downloadId = transfer.getId();
        // Records the download with zero size and offset before any byte arrives, so a record
        // exists for the whole transfer.
        save(0, 0);
        onScreens(activity -> {
            if (isAudio) activity.searchFragment.startAudioDownloading(item);
            else activity.searchFragment.startVideoDownloading(item);
        });
        // A stop that came during setup removes the new file and the record instead of starting
        // the transfer.
        if (stopped) {
            cancelled(path);
            return;
        }
        // execute runs the transfer synchronously, so run returns only after the transfer ends.
        transfer.execute(new DownloadListener1() {
            @Override
            public void taskStart(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
            }

            @Override
            public void retry(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull ResumeFailedCause cause) {
            }

            @Override
            public void connected(@NonNull com.liulishuo.okdownload.DownloadTask task, int blockCount, long currentOffset, long totalLength) {
                item.filesize = totalLength;
            }

            @Override
            public void progress(@NonNull com.liulishuo.okdownload.DownloadTask task, long currentOffset, long totalLength) {
                item.chunk = currentOffset;
                // Integer percent: 512 of 2048 bytes gives 25. An unknown length of 0 or less
                // gives 0. The multiplication is done in long, so large files do not overflow.
                int percent = totalLength > 0 ? (int) (currentOffset * 100 / totalLength) : 0;
                // The database record is rewritten on every progress callback, which the 300 ms
                // interval keeps sparse.
                save(totalLength, currentOffset);
                onScreens(activity -> {
                    if (isAudio) {
                        activity.searchFragment.updateDownloadProgress(item.idx, percent);
                        // The label is the percent followed by a resource string.
                        activity.downloadListFragment.updateAudioProgress(item.title, item.id, item.idx, percent, percent + service.getString(2131951868), activity);
                    } else {
                        activity.searchFragment.updateVideoProgress(item.idx, percent);
                        activity.downloadListFragment.updateVideoProgress(item.title, item.id, item.idx, percent, percent + service.getString(2131951868), activity);
                    }
                });
            }

            @Override
            public void taskEnd(@NonNull com.liulishuo.okdownload.DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
                // Only COMPLETED counts as success. Any other end is treated as a cancel when
                // stopTask set stopped, and as a failure otherwise.
                if (cause == EndCause.COMPLETED) finish();
                else if (stopped) cancelled(path);
                else fail();
            }
        });
    }

    /**
     * The forced converter alone, or each converter in turn until one finds a link.
     */
    private boolean findAudioLink() {
        // A forced converter is tried alone, with no fallback if it fails.
        if (item.forcedConverter >= 0) return tryConverter(item.forcedConverter);
        // The first converter that returns true wins. If 0 fails and 1 succeeds,
        // failedWithConverter holds [0], succeedWithConverter holds [1] and convertedWith is 1.
        for (int i = 0; i < CONVERTER_COUNT && !stopped; i++) {
            if (tryConverter(i)) return true;
        }
        return false;
    }

    private boolean tryConverter(int converter) {
        // Set before the call so the search row can show which converter is running.
        item.convertingWith = converter;
        onScreens(activity -> activity.searchFragment.updateConversion(item));
        boolean ok;
        try {
            switch (converter) {
                case 0: ok = LinkConverters.convertViaPrimaryApi(service, item); break;
                case 1: ok = LinkConverters.convertViaPollingApi(service, item); break;
                case 2: ok = LinkConverters.convertViaThirdApi(service, item); break;
                case 3: ok = LinkConverters.convertViaDisabledApi(service, item); break;
                // Covers 4 and every other value, so a forced 9 runs the stream extractor but
                // records 9 in the lists.
                default: ok = LinkConverters.extractAudioStream(service, item, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        item.convertingSucceeded = ok;
        if (ok) {
            item.succeedWithConverter.add(converter);
            item.convertedWith = converter;
        } else {
            item.failedWithConverter.add(converter);
        }
        return ok;
    }

    /**
     * The stream extractor first, then the mp4 converter, then the direct link check; a step that
     * throws counts as not found.
     */
    private boolean findVideoLink() {
        // With the default forcedQuality of 1, best is false.
        boolean best = item.forcedQuality >= 1080;
        // Each step runs only if the previous one found nothing and no stop came. An exception in
        // one step moves on to the next step.
        for (int step = 0; step < 3 && !stopped; step++) {
            try {
                if (step == 0 ? LinkConverters.extractVideoStream(service, item, best, true)
                        : step == 1 ? LinkConverters.convertToMp4Api(service, item)
                        : LinkConverters.findMp4LinkWithRetries(service, item, best, true)) return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void save(long fileSize, long chunk) {
        // The type column is 1 for audio and 0 for video. The link stored is the direct link of
        // that kind.
        DownloadDatabase.getInstance(service).saveItem(item.id, isAudio ? item.filePath : item.filePathVideo, item.title,
                isAudio ? 1 : 0, fileSize, chunk, isAudio ? item.directLinkToMp3 : item.directLinkToMp4, item.thumbnailLink);
    }

    private void finish() {
        DownloadDatabase db = DownloadDatabase.getInstance(service);
        // The path is read before the record is removed and written back afterwards, so the item
        // ends with the path this task used.
        String path = isAudio ? item.filePath : item.filePathVideo;
        db.loadAndRemoveItem(item);
        if (isAudio) {
            item.filePath = path;
            // A pending record replaces the in-progress one that save kept up to date.
            db.savePendingAudio(item.id, path, item.title);
            item.isDownloaded = true;
        } else {
            item.filePathVideo = path;
            db.savePendingVideo(item.id, path, item.title);
            item.isDownloadedVideo = true;
        }
        item.progress = 100;
        // Converter counters are saved on success and on failure, but not on cancel.
        item.saveConverterStats(service);
        main.post(() -> {
            // The media scanner runs only for plain files; document URIs are skipped.
            if (!path.startsWith(service.getString(R.string.documents_tree))) new MediaFileScanner(service, new File(path));
            onScreensNow(activity -> {
                if (isAudio) {
                    activity.searchFragment.markAudioDownloaded(item);
                    activity.downloadListFragment.setAudioDownloaded(item, activity);
                } else {
                    activity.searchFragment.markVideoDownloaded(item);
                    activity.downloadListFragment.setVideoDownloaded(item, activity);
                }
            });
            // cancelMp3Task is called for both kinds, with a code that differs by kind.
            service.cancelMp3Task(item, isAudio ? 5 : 6);
        });
    }

    private void fail() {
        // The in-progress record written by save stays in the database.
        item.saveConverterStats(service);
        main.post(() -> {
            onScreensNow(activity -> {
                if (isAudio) {
                    activity.searchFragment.markDownloadFailed(item);
                    activity.downloadListFragment.addOrUpdateBrokenAudio(item);
                } else {
                    activity.searchFragment.markVideoFailed(item);
                    activity.downloadListFragment.addOrUpdateBrokenVideo(item);
                }
            });
            service.cancelVideoTask(item, isAudio ? 7 : 8);
        });
    }

    /**
     * A cancelled transfer leaves no file and no record; the rows go back to idle.
     */
    private void cancelled(String path) {
        // path is null when the task stopped before any transfer was built.
        if (path != null) new File(path).delete();
        DownloadDatabase.getInstance(service).loadAndRemoveItem(item);
        onScreens(activity -> {
            if (isAudio) {
                activity.searchFragment.resetAudioState(item.id);
                activity.downloadListFragment.removeAudioItem(item);
            } else {
                activity.searchFragment.resetVideoState(item.id);
                activity.downloadListFragment.removeVideoItem(item);
            }
        });
    }

    private interface ScreenUpdate {
        void apply(MainActivity activity);
    }

    private void onScreens(ScreenUpdate update) {
        // Posts the update, so screens change on the main thread no matter which thread calls
        // this.
        main.post(() -> onScreensNow(update));
    }

    private static void onScreensNow(ScreenUpdate update) {
        // The instance is read when the update runs, so an activity recreated after the post still
        // receives it.
        MainActivity activity = MainActivity.instance;
        if (activity != null) update.apply(activity);
    }
}
