/*
 * Loads lists of stream items for a search query on a single background thread and reports them to
 * a StreamSearchListener on the main thread. startLoad resets or advances the shared paging state
 * (nextPage, reachedEnd, pageIndex, isPlaylist, currentQuery) and queues a retrieveAsync task.
 * That task picks one of three sources: loadStreams in debug mode, loadDownloadedItems when the
 * bundled list setting is on, and fetchStreamPage otherwise. The extractor-based loaders turn
 * NewPipe extractor pages into DownloadItem objects and mark each with download flags and file
 * paths from DownloadDatabase. Continuation calls depend on the nextPage token and query left by
 * the previous call, so a fresh load must come first.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.playlist.PlaylistExtractor;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * Throughout the class, loadMore true starts a new query and clears paging state, while false
 * continues from the stored nextPage token.
 */
class StreamSearchLoader {
    private final Context context;
    private final StreamSearchListener listener;
    private final int initialOffset = 0;
    /**
     * A single worker thread runs retrieveAsync tasks one at a time in submission order, so a
     * continuation queued after a fresh load sees the paging state that load left.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted through this handler so they run on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Continuation token from the last fetched page; null means the next fetch reads the
     * extractor's initial page.
     */
    private Page nextPage = null;
    /**
     * Query of the current load after any mapping; continuations that bring no new query reuse it.
     */
    private String currentQuery = null;
    /**
     * Selects the playlist extractor instead of search; it is set by query mapping and kept across
     * continuations until a fresh load clears it.
     */
    private boolean isPlaylist = false;
    /**
     * Set once a fetched page reports no next page; continuation calls then return null instead of
     * fetching.
     */
    private boolean reachedEnd = false;
    /**
     * Multiplied by 20 to offset item.index. startLoad sets it to 0 for a new query and increments
     * it before each continuation, while loadStreams sets it to 1 and advances it for each extra
     * page.
     */
    private int pageIndex = -1;
    /**
     * These static fields are written by every constructor call, so all loaders share the strings
     * of the most recently constructed one; formatDuration reads them and needs a loader to have
     * been constructed first.
     */
    private static String[] extractPatterns;
    private static String noiseRegex;
    private static String minutesFormat, hoursFormat, daysFormat;

    StreamSearchLoader(StreamSearchListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.noiseRegex = ResourceStrings.getString(context, R.string.noiseRegex);
        this.extractPatterns = new String[]
                {
                        ResourceStrings.getString(context, R.string.pattern_parenthesis),
                        ResourceStrings.getString(context, R.string.pattern_bracket),
                        ResourceStrings.getString(context, R.string.pattern_video_path),
                        ResourceStrings.getString(context, R.string.pattern_watch_v)
                };
        this.daysFormat = ResourceStrings.getString(context, R.string.mediaDurationClockDays);
        this.hoursFormat = ResourceStrings.getString(context, R.string.mediaDurationClockHour);
        this.minutesFormat = ResourceStrings.getString(context, R.string.mediaDurationClockMin);
    }

    /**
     * Removes the noise match first, then tries the patterns in array order and returns capture
     * group 1 of the first one that matches, or null when none does. Each pattern is compiled
     * again on every call.
     */
    private String extractId(String rawUrl) {
        String s = stripNoise(rawUrl);

        for (String p : extractPatterns) {
            Matcher m = Pattern.compile(p).matcher(s);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and picks the format by the largest
     * nonzero unit; negative input is clamped to 0. For 90061 the days format gets 1, 1, 1, 1; for
     * 3725 the hours format gets 1, 2, 5; for 0 the minutes format gets 0, 0.
     */
    static String formatDuration(long seconds) {
        if (seconds < 0)
            seconds = 0;
        long d = seconds / 86400;
        seconds %= 86400;
        long h = seconds / 3600;
        seconds %= 3600;
        long min = seconds / 60;
        long s = seconds % 60;
        // Locale.US fixes the digit characters regardless of the device locale.
        return d > 0 ? String.format(Locale.US, daysFormat, d, h, min, s) :
                h > 0 ? String.format(Locale.US, hoursFormat, h, min, s) :
                        String.format(Locale.US, minutesFormat, min, s);
    }


    /**
     * Builds items from a JSON array held in a string resource; the query is ignored, and a
     * continuation (loadMore false) gets an empty list. Any exception or Error stops parsing and
     * returns the items built so far.
     */
    private ArrayList<DownloadItem> loadDownloadedItems(boolean loadMore, String query) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        if (!loadMore) return items;
        try {
            JSONArray arr = new JSONArray(ResourceStrings.getString(context, R.string.favorites_json));
            DownloadDatabase db = DownloadDatabase.getInstance(context);
            for (int favCount = 0; favCount < arr.length(); favCount++) {
                JSONObject o = arr.getJSONObject(favCount);
                // The JSON id is read as an int and turned into the string id that the database
                // lookup uses.
                DownloadItem item = new DownloadItem(String.valueOf(o.getInt(ResourceStrings.getString(context, R.string.favorites_json_id))));
                // Only the first of the two flags is used; the second, which the other loaders map
                // to filePathVideo, is forced to false.
                item.isDownloaded = db.hasPendingPaths(item.id)[0];
                item.isDownloadedVideo = false;
                // idx starts at 100, so the third entry gets 102.
                item.idx = favCount + 100;
                item.title = o.getString(ResourceStrings.getString(context, R.string.favorites_json_title));
                item.duration = o.getString(ResourceStrings.getString(context, R.string.favorites_json_duration));
                String link = o.getString(ResourceStrings.getString(context, R.string.favorites_json_file_path));
                // The same file path serves as download link, local file path and preview link.
                item.directLinkToMp3 = link;
                item.filePath = link;
                item.directLinkToPreview = link;
                item.rating = 100.0f;
                item.thumbnailLink = ResourceStrings.getString(context, R.string.favoritesThumbUrl);

                items.add(item);
            }
        } catch (Exception | Error err) {
            err.printStackTrace();
        }
        return items;
    }

    /**
     * Debug-mode loader that gathers stream items by reading at most 3 pages per call. A fresh
     * load clears paging state and starts pageIndex at 1; once reachedEnd is set, the method
     * returns null. Exceptions from the extractor or database are printed, and the items gathered
     * so far are returned.
     */
    private ArrayList<DownloadItem> loadStreams(boolean loadMore, String query) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        if (loadMore) {
            nextPage = null;
            pageIndex = 1;
            reachedEnd = false;
            currentQuery = query;
            isPlaylist = false;
        }
        if (reachedEnd) {
            return null;
        }

        // The downtimes resource string selects the playlist branch with a null query; isPlaylist
        // then stays true for continuations of the same load, since only a fresh load clears it.
        if (ResourceStrings.getString(context, R.string.downtimes).equals(query)) {
            query = null;
            isPlaylist = true;
        }
        try {
            StreamingService service = StreamingServices.getService(ServiceList.YouTube.getServiceId());
            DownloadDatabase db = DownloadDatabase.getInstance(context);

            if (StringUtils.isEmpty(query) && isPlaylist) {
                PlaylistExtractor pe = service.getPlaylistExtractor("https://soundcloud.com/example-user/sets/example-playlist");

                // A new extractor is fetched on every call; only nextPage carries the position
                // between calls.
                pe.fetchPage();
                int streamCount = 0;
                int pages = 0;
                // Pages are read until 20 items are gathered or 3 pages are fetched, so a call can
                // return more than 20 when a page overshoots, or fewer when pages are small or run
                // out.
                while ((items.size() < 20) && pages < 3) {
                    pages++;
                    ListExtractor.InfoItemsPage<StreamInfoItem> page = null;
                    if (nextPage == null) {
                        page = pe.getInitialPage();
                        // After the last page has cleared nextPage, the next iteration lands here,
                        // and the set reachedEnd returns the gathered items rather than adding the
                        // first page again.
                        if (reachedEnd) {
                            return items;
                        }
                    }
                    else {
                        page = pe.getPage(nextPage);
                        pageIndex++;
                    }
                    // Each page's token drives the next iteration's getPage; a page without one
                    // sets reachedEnd, so later calls return null.
                    if (page.hasNextPage()) {
                        nextPage = page.getNextPage();
                    } else {
                        nextPage = null;
                        reachedEnd = true;
                    }

                    // An empty page ends the call even when fewer than 20 items have been
                    // gathered.
                    if (page.getItems().size() < 1) {
                        return items; // end
                    }

                    for(StreamInfoItem info : page.getItems())
                    {
                        if (info.getInfoType() == InfoItem.InfoType.STREAM) {

                            String thumbnailLinkHigh = AppConstants.emptyString;

                            String id = info.getUrl();

                            String uploadDate = info.getTextualUploadDate();
                            String title = info.getName();
                            String channelTitle = info.getUploaderName();
                            String description = AppConstants.emptyString;
                            String videoLink = info.getUrl();
                            String thumbnailLink = info.getThumbnailUrl();
                            String dur = formatDuration(info.getDuration());
                            String views = AppConstants.emptyString;

                            // View counts of 0 or less leave views empty; larger counts are
                            // grouped with the default locale's integer format.
                            if (info.getViewCount() > 0) views = NumberFormat.getIntegerInstance().format(info.getViewCount());

                            boolean exists[] = db.hasPendingPaths(id);

                            // With pageIndex 1 and a first page of 12 streams, those get index 20
                            // to 31; the second page raises pageIndex to 2 while streamCount is
                            // 12, so its first stream gets 12+40=52.
                            DownloadItem item = new DownloadItem(1, id, uploadDate, title, description, videoLink, thumbnailLink, 0.0f, views, dur, exists[0], exists[1]);
                            item.channelTitle = channelTitle;
                            // streamCount counts across all pages fetched in this call, while
                            // pageIndex also advances per extra page.
                            item.index = streamCount+(20*pageIndex);

                            // Stored paths are looked up only when either flag is set; path 0 goes
                            // to filePath and path 1 to filePathVideo.
                            if (exists[0] || exists[1]) {
                                final String[] paths = db.getPendingPaths(item.id);
                                item.filePath = paths[0];
                                item.filePathVideo = paths[1];
                            }
                            item.thumbnailLinkHigh = thumbnailLinkHigh;
                            items.add(item);
                            streamCount++;
                        }
                    }
                }
                return items;
            } else {
                // currentQuery is used rather than query because continuations arrive with a null
                // query; the last fresh load stored it.
                SearchExtractor se = service.getSearchExtractor(currentQuery);
                se.fetchPage();
                int streamCount = 0;
                int pages = 0;
                while ((items.size() < 20) && pages < 3) {
                    pages++;
                    ListExtractor.InfoItemsPage<InfoItem> page = null;
                    if (nextPage == null) {
                        page = se.getInitialPage();
                        if (reachedEnd) {
                            return items;
                        }
                    }
                    else {
                        page = se.getPage(nextPage);
                        pageIndex++;
                    }
                    if (page.hasNextPage()) {
                        nextPage = page.getNextPage();
                    } else {
                        nextPage = null;
                        reachedEnd = true;
                    }

                    if (page.getItems().size() < 1) {
                        return items; // end
                    }

                    for(InfoItem info : page.getItems())
                    {
                        // Non-stream results are skipped and do not count toward the 20.
                        if (info.getInfoType() == InfoItem.InfoType.STREAM) {
                            StreamInfoItem inf = (StreamInfoItem) info;
                            String thumbnailLinkHigh = AppConstants.emptyString;

                            String id = inf.getUrl();

                            String uploadDate = inf.getTextualUploadDate();
                            String title = inf.getName();
                            String channelTitle = inf.getUploaderName();
                            String description = AppConstants.emptyString;
                            String videoLink = inf.getUrl();
                            String thumbnailLink = inf.getThumbnailUrl();
                            String dur = formatDuration(inf.getDuration());
                            String views = AppConstants.emptyString;

                            if (inf.getViewCount() > 0) views = NumberFormat.getIntegerInstance().format(inf.getViewCount());

                            boolean exists[] = db.hasPendingPaths(id);

                            DownloadItem item = new DownloadItem(1, id, uploadDate, title, description, videoLink, thumbnailLink, 0.0f, views, dur, exists[0], exists[1]);
                            item.channelTitle = channelTitle;
                            item.index = streamCount+(20*pageIndex);

                            if (exists[0] || exists[1]) {
                                final String[] paths = db.getPendingPaths(item.id);
                                item.filePath = paths[0];
                                item.filePathVideo = paths[1];
                            }

                            item.thumbnailLinkHigh = thumbnailLinkHigh;
                            items.add(item);
                            streamCount++;
                        }
                    }
                }
                return items;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Production loader that fetches exactly one page per call, using the query resolution below
     * and the paging state left by the previous call. It returns null when no query can be
     * resolved or the end was reached, and it lets extractor failures propagate to retrieveAsync.
     */
    private ArrayList<DownloadItem> fetchStreamPage(String rawQuery, boolean loadMore)
            throws ExtractionException, IOException, Error {
        // --- resolve query ---
        String query;
        // Here loadMore true means a fresh query, so all paging state is cleared. The method
        // returns null unless StringUtils.isNotEmpty accepts rawQuery.
        if (loadMore) {
            currentQuery = null;
            isPlaylist = false;
            nextPage = null;
            reachedEnd  = false;
            if (!StringUtils.isNotEmpty(rawQuery)) return null;
            query = rawQuery;
        } else {
            // A continuation after the last page returns null, which retrieveAsync reports as no
            // results.
            if(reachedEnd)
                return null;
            query = null;
        }

        // On a continuation call a rawQuery accepted by StringUtils.isNotEmpty still replaces the
        // null query and is fetched as-is.
        if(StringUtils.isNotEmpty(rawQuery))
            query = rawQuery;

        // With no new query, the stored currentQuery is reused only if a next-page token exists.
        if (query == null) {
            if(reachedEnd)
                return null;
            if(nextPage == null)
                return null;
            query = currentQuery;
        }
        // maps some magic strings to real queries
        if (query.equals(ResourceStrings.getString(context, R.string.downtimes))) {
            query      = ResourceStrings.getString(context, R.string.lastActivity);
            isPlaylist = true;
        } else {
            // This mapping applies only when AppConstants.downloadFolder is non-null; otherwise
            // the chain goes on to the remaining comparisons.
            if (query.equals(AppConstants.shareSubject) && AppConstants.downloadFolder != null) {
                query      = AppConstants.downloadFolder;
                isPlaylist = true;
            } else if (query.equals(ResourceStrings.getString(context, R.string.fan_albums))) {
                query      = ResourceStrings.getString(context, R.string.mediaOverviewEpoch);
                isPlaylist = true;
            } else if (query.equals(ResourceStrings.getString(context, R.string.fan_albums_deluxe))) {
                query      = ResourceStrings.getString(context, R.string.mediaOverviewTitle);
                isPlaylist = true;
            } else if (query.equals(ResourceStrings.getString(context, R.string.fan_albums_en))) {
                query      = ResourceStrings.getString(context, R.string.mediaDerivedAgency);
                isPlaylist = true;
            } else if (query.equals(ResourceStrings.getString(context, R.string.starredMore))) {
                query      = ResourceStrings.getString(context, R.string.favoritesUrl);
                isPlaylist = true;
            }
        }

        // Stored after mapping, so a later continuation compares the mapped value, and isPlaylist
        // keeps the mode chosen here.
        currentQuery = query;

        // --- fetch from extractor ---
        final ArrayList<DownloadItem> items = new ArrayList<>();
        final StreamingService service = StreamingServices.getService(0);

        if (isPlaylist) {
            final PlaylistExtractor extractor = service.getPlaylistExtractor(query);
            extractor.fetchPage();

            // A null token reads the initial page; any other token reads the page it points to.
            final ListExtractor.InfoItemsPage<StreamInfoItem> page = nextPage == null
                    ? extractor.getInitialPage()
                    : extractor.getPage(nextPage);

            // Unlike loadStreams, a page with no next page leaves the old nextPage in place, and
            // only reachedEnd stops further continuations.
            if (page.hasNextPage()) nextPage = page.getNextPage();
            else           reachedEnd = true;

            final DownloadDatabase db = DownloadDatabase.getInstance(context);
            int index = 0;
            for (final StreamInfoItem info : page.getItems()) {
                if (info.getInfoType() != InfoItem.InfoType.STREAM) continue;
                final String thumbnailLinkHigh = AppConstants.emptyString;
                // extractId yields null when no pattern matches the URL, and that null id is still
                // used for the database lookup.
                final String id                = extractId(info.getUrl());
                final String uploadDate        = info.getTextualUploadDate();
                final String title             = info.getName();
                final String channelName       = info.getUploaderName();
                final String videoLink         = info.getUrl();
                final String thumbnailLink     = info.getThumbnailUrl();
                final String dur               = formatDuration(info.getDuration());

                final boolean[] exists = db.hasPendingPaths(id);

                // Playlist items get an empty view count; only the search branch below formats
                // one.
                final DownloadItem item = new DownloadItem(1, id, uploadDate, title,
                        AppConstants.emptyString, videoLink, thumbnailLink, 0f, AppConstants.emptyString, dur, exists[0], exists[1]);
                item.channelTitle = channelName;
                // pageIndex is set by startLoad and not changed here; after two continuations it
                // is 2, so the items get 40, 41 and onward.
                item.index        = pageIndex * 20 + index;

                if (exists[0] || exists[1]) {
                    final String[] paths = db.getPendingPaths(item.id);
                    item.filePath      = paths[0];
                    item.filePathVideo = paths[1];
                }
                item.thumbnailLinkHigh = thumbnailLinkHigh;
                items.add(item);
                index++;
            }

        } else {
            final SearchExtractor extractor = service.getSearchExtractor(query);
            extractor.fetchPage();

            final ListExtractor.InfoItemsPage<InfoItem> page = nextPage == null
                    ? extractor.getInitialPage()
                    : extractor.getPage(nextPage);

            if (page.hasNextPage()) nextPage = page.getNextPage();
            else           reachedEnd = true;

            final DownloadDatabase db = DownloadDatabase.getInstance(context);
            int index = 0;
            // Non-stream results are skipped without advancing index, so stream indices stay
            // contiguous.
            for (final InfoItem info : page.getItems()) {
                if (info.getInfoType() != InfoItem.InfoType.STREAM) continue;
                final StreamInfoItem inf = (StreamInfoItem) info;
                final String thumbnailLinkHigh = AppConstants.emptyString;
                final String id                = extractId(inf.getUrl());
                final String uploadDate        = inf.getTextualUploadDate();
                final String title             = inf.getName();
                final String channelName       = inf.getUploaderName();
                final String videoLink         = inf.getUrl();
                final String thumbnailLink     = inf.getThumbnailUrl();
                final String dur               = formatDuration(inf.getDuration());
                String views    = AppConstants.emptyString;
                if (inf.getViewCount() > 0) views = NumberFormat.getIntegerInstance().format(inf.getViewCount());
                final boolean[] exists = db.hasPendingPaths(id);

                final DownloadItem item = new DownloadItem(1, id, uploadDate, title,
                        AppConstants.emptyString, videoLink, thumbnailLink, 0f, views, dur, exists[0], exists[1]);
                item.channelTitle = channelName;
                item.index        = pageIndex * 20 + index;

                if (exists[0] || exists[1]) {
                    final String[] paths = db.getPendingPaths(item.id);
                    item.filePath      = paths[0];
                    item.filePathVideo = paths[1];
                }
                item.thumbnailLinkHigh = thumbnailLinkHigh;
                items.add(item);
                index++;
            }
        }

        return items;
    }

    /**
     * Finds the first noise match and removes every occurrence of that matched text, because
     * String.replace works on the literal text; input without a match is returned unchanged.
     */
    private String stripNoise(String s) {
        String s2 = s;
        final Matcher m = Pattern.compile(noiseRegex).matcher(s);
        if (m.find()) {
            s2 = s.replace(m.group(), AppConstants.emptyString);
        }
        return s2;
    }

    /**
     * A fresh load clears paging state and sets pageIndex to 0. A continuation increments
     * pageIndex on the calling thread before queueing and passes a null query, so the loader falls
     * back to currentQuery; the task reads pageIndex when it runs.
     */
    void startLoad(String query, boolean loadMore) {
        if (loadMore) {
            nextPage = null;
            reachedEnd = false;
            pageIndex = 0;
            isPlaylist = false;
            executor.execute(new retrieveAsync(query, true));
        } else {
            pageIndex++;
            executor.execute(new retrieveAsync(null, false));
        }
    }

    /**
     * Runs one load on the executor thread: it posts onLoading before the work starts and a result
     * callback for the chosen source afterward.
     */
    private class retrieveAsync implements Runnable {
        private final String query;
        private final boolean loadMore;

        retrieveAsync(String query, boolean loadMore) {
            this.query = query;
            this.loadMore = loadMore;
        }

        @Override
        public void run() {
            mainHandler.post(() -> listener.onLoading(loadMore));
            // In debug mode and bundled-list mode, onResults is posted even when the result is
            // null, which loadStreams returns after reachedEnd; only the default path maps null to
            // onNoResults.
            if (AppConstants.debugMode) {
                final ArrayList<DownloadItem> result = loadStreams(loadMore, query);
                mainHandler.post(() -> listener.onResults(result, AppConstants.languageCodes[0]));
                return;
            }
            final AppSettings prefs = AppSettings.getInstance(context);
            if (prefs.useBundledList) {
                final ArrayList<DownloadItem> result = loadDownloadedItems(loadMore, query);
                mainHandler.post(() -> listener.onResults(result, AppConstants.languageCodes[0]));
                return;
            }
            ArrayList<DownloadItem> result = null;
            // Any exception or Error from the fetch leaves result null, so the listener receives
            // onNoResults.
            try {
                result = fetchStreamPage(query, loadMore);
            } catch (ExtractionException | IOException | Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The lambda needs an effectively final copy of result.
            ArrayList<DownloadItem> finalResult = result;
            mainHandler.post(() -> {
                if (finalResult != null) {
                    listener.onResults(finalResult, AppConstants.languageCodes[0]);
                } else {
                    listener.onNoResults();
                }
            });
        }
    }
}
