/*
 * Holds one video or track as it moves through search, conversion, download and playback. It
 * carries the listing data, the direct links the converters find, progress and status flags for
 * audio and video apart, and the converters tried. DownloadTask writes links, paths, size and
 * converter results into the item while it runs. At the end it calls saveConverterStats, which
 * adds those attempts to per-converter counters in the default preferences.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Instances travel as serialized Intent extras, read in DownloadService with getSerializableExtra.
 */
public class DownloadItem implements Serializable { 
    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    final String id;
    /**
     * Every constructor calls id.hashCode(), so id must never be null.
     */
    private final int idHash;
    /**
     * idx starts equal to idHash but can change. The one-argument constructor leaves it at 0.
     */
    int idx;
    String published;
    String channelTitle;
    String title;
    String description;
    String duration;
    String videoLink;
    String thumbnailLink;
    String thumbnailLinkHigh;
    float rating;
    String viewCount;
    /**
     * Bytes received so far; DownloadTask sets it from the current offset on every progress
     * callback.
     */
    long chunk;
    String directLinkToMp3;
    String directLinkToPreview;
    String directLinkToMp4;
    int progress = 0;
    int progressVideo = 0;
    int bitrate = 0;
    boolean isDownloaded = false;
    boolean isDownloading = false;
    private boolean isLoadingInfo = false;
    private int retries = 0;
    private boolean isLoadedInfo = false;
    boolean isVideoItem = false;
    boolean isDownloadedVideo = false;
    boolean isDownloadingVideo = false;
    boolean isPreparingMp3 = false;
    boolean isPreviewingMp3 = false;
    boolean isBroken = false;
    boolean isQueued = false;
    boolean isQueuedVideo = false;
    int previewTime = 0;
    int bufferedPercentage = 0;
    /**
     * -1 means no converter has been tried. DownloadTask sets it to the index of the converter
     * running now, before calling it.
     */
    int convertingWith = -1;
    /**
     * Index of the converter that found the link. An audio item converted with 4 gets a different
     * file extension from the other converters.
     */
    int convertedWith = -1;
    long convertedAt = -1;
    boolean convertingSucceeded = false;
    Exception exception = null;
    /**
     * One entry per attempt, so a converter tried twice appears twice. saveConverterStats turns
     * these lists into counters.
     */
    ArrayList<Integer> failedWithConverter = new ArrayList<>();
    ArrayList<Integer> succeedWithConverter = new ArrayList<>();
    StringBuilder debug = new StringBuilder();
    private int source;
    /**
     * Either an absolute file path or a document URI string, depending on the download folder
     * DownloadTask used.
     */
    String filePath;
    String filePathVideo;
    String cookie3 = null;
    String customReferer = null;
    /**
     * These defaults match the fallbacks DownloadService uses when the intent extras are missing.
     */
    int forcedConverter = -1;
    /**
     * Total length reported when the transfer connects.
     */
    long filesize;
    /**
     * A value of 1080 or more makes DownloadTask ask the video finders for the best stream. The
     * default 1 does not.
     */
    int forcedQuality = 1;
    boolean skip_self_referer = false;
    boolean backup_user_agent = false; 
    String size; 
    boolean isDeleteDisabled = false;
    boolean isLocal = false;

    int index;

    /**
     * idx and idHash start equal. thumbnailLinkHigh, channelTitle and the direct links are left
     * null.
     */
    public DownloadItem(int source, String id, String pubDate, String title, String description, String videoLink, String thumbnailLink, float rating, String viewCount, String duration, boolean isDownloaded, boolean isDownloadedVideo) {
        this.source = source;
        this.id = id;
        this.idx = id.hashCode();
        this.idHash = id.hashCode();
        this.published = pubDate;
        this.title = title;
        this.description = description;
        this.videoLink = videoLink;
        this.thumbnailLink = thumbnailLink;
        this.rating = rating;
        this.viewCount = viewCount;
        this.duration = duration;
        this.isDownloaded = isDownloaded;
        this.isDownloadedVideo = isDownloadedVideo;
    }

    /**
     * Only the listed fields are copied. The converter lists, forced values, cookie, filesize and
     * the other fields start at their defaults, and the lists are new and not shared.
     */
    public DownloadItem(DownloadItem other) {
        this.id = other.id;
        this.idx = other.idx;
        this.idHash = other.idHash;
        this.published = other.published;
        this.title = other.title;
        this.description = other.description;
        this.videoLink = other.videoLink;
        this.thumbnailLink = other.thumbnailLink;
        this.thumbnailLinkHigh = other.thumbnailLinkHigh;
        this.rating = other.rating;
        this.viewCount = other.viewCount;
        this.duration = other.duration;
        this.retries = other.retries;
        this.source = other.source;
        this.progress = other.progress;
        this.progressVideo = other.progressVideo;
        this.filePath = other.filePath;
        this.filePathVideo = other.filePathVideo;
        this.isDownloaded = other.isDownloaded;
        this.isDownloading = other.isDownloading;
        this.isDownloadedVideo = other.isDownloadedVideo;
        this.isDownloadingVideo = other.isDownloadingVideo;
        this.isLoadingInfo = other.isLoadingInfo;
        this.isLoadedInfo = other.isLoadedInfo;
        this.isBroken = other.isBroken;
        this.isVideoItem = other.isVideoItem;
        this.directLinkToMp3 = other.directLinkToMp3;
    }

    /**
     * This is for items already on disk, so progress is 100. It is a video item only when
     * filePathVideo is non-empty.
     */
    public DownloadItem(String id, String title, String filePath, String filePathVideo) {
        this.id = id;
        this.idx = id.hashCode();
        // A null or empty video path leaves isVideoItem false, so the item counts as audio.
        if(filePathVideo != null && !filePathVideo.isEmpty()) {
            this.isVideoItem = true;
        }
        this.idHash = id.hashCode();
        this.title = title;
        this.filePath = filePath;
        this.filePathVideo = filePathVideo;
        this.progress = 100;
        this.progressVideo = 100;
    }

    /**
     * Only id and idHash are set, so title is null and toString returns null.
     */
    public DownloadItem(String id) {
        this.id = id;
        this.idHash = id.hashCode();
    }

    /**
     * The method returns early when both lists are empty. Each counter is read from the stored
     * values, not from pending edits, so a converter listed twice still gains only 1. For example,
     * a stored 4 with [3, 3] becomes 5.
     */
    void saveConverterStats(Context context) {
        // Returning here skips creating a preferences editor when there is nothing to count.
        if(succeedWithConverter.size() == 0 && failedWithConverter.size() == 0) {
            return;
        }

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSettings.edit();

        for (int succeedConverter : succeedWithConverter) {
            // The key is a resource string followed by the converter number. For converter 2, the
            // key is that text followed by "2".
            int previousValue = mSettings.getInt(StringResources.get(Utils.appContext(), 2131951668) + succeedConverter, 0);
            editor.putInt(StringResources.get(Utils.appContext(), 2131951668) + succeedConverter, previousValue + 1);
        }
        for (int failedConverter : failedWithConverter) {
            int previousValue = mSettings.getInt(StringResources.get(Utils.appContext(), 2131952535) + failedConverter, 0);
            editor.putInt(StringResources.get(Utils.appContext(), 2131952535) + failedConverter, previousValue + 1);
        }

        // apply writes the counters in the background and does not report failure.
        editor.apply();
    }

    @NonNull
    @Override
    public String toString() {
        return this.title;
    }
}
