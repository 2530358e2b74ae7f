/*
 * Shows the download list as a RecyclerView whose adapter holds DownloadItem rows, each an audio
 * or video row found by idx plus its isVideoItem flag. loadItems builds the adapter and starts a
 * thread that reads two lists from DownloadDatabase, then posts them to the main thread with the
 * getPendingItems rows first. Download code calls the fragment's forwarding methods to insert,
 * update or remove rows. These do nothing until the adapter exists, except the queued ones, which
 * create it first. Row clicks send an entry to DownloadService, delete it or play it, and most
 * deletes do their file, database, MediaStore and OkDownload work on a worker thread.
 */
package com.dradera.ryt3mus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import com.google.android.material.snackbar.Snackbar;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;

public class DownloadsFragment extends Fragment {

    /**
     * Created by loadItems and kept while the fragment lives, so a second onCreateView reattaches
     * the same rows instead of reloading them.
     */
    private DownloadListAdapterRecycler adapter;
    /**
     * Set in onCreateView, so rows may arrive before it exists; adapter methods check it for null
     * before scrolling to the top.
     */
    private RecyclerView recyclerView;
    /**
     * Fallback colors until onAttach resolves theme values; each ViewHolderRecycler reads these
     * fields once, in its constructor.
     */
    private int buttonTintColor = Color.GRAY;
    private int buttonTextColor = Color.BLACK;
    private int secondaryTintColor = Color.GRAY;
    private int cardColor = Color.WHITE;

    /**
     * Set to the host activity in onAttach. The code that casts it to MainActivity or Activity
     * depends on that, and it is null before attach, which getActiveList and getCompletedList
     * check.
     */
    public Context context;

    public DownloadsFragment() {
    }

    // Reloads the list once when a pending refresh flag is stored in the preferences.
    private void reloadIfRequested() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(TextResources.get(context, 2131951677), false)) {
            loadItems(true);
            // The flag is removed only after the reload thread has been started, so later resumes
            // do not reload again until the flag is stored anew.
            prefs.edit().remove(TextResources.get(context, 2131951677)).apply();
        }
    }

    /**
     * Deletes the MediaStore row whose DATA column matches filePath. With a DocumentFile the row
     * is looked up under its Uri; otherwise it is looked up in the collection from
     * Utils.getMediaStoreUri. When no row is removed, the file is handed to MediaFileScanner
     * instead.
     */
    void deleteMediaFile(Context context, String filePath, DocumentFile documentFile, boolean isAudio) {
        Uri uri;
        if (documentFile != null) {
            uri = documentFile.getUri();
        } else {
            uri = Utils.getMediaStoreUri(isAudio);
        }
        if (uri == null) {
            return;
        }

        // Any exception from the delete leaves this false, so the scan fallback below still runs.
        boolean deleted = false;
        try {
            // The selection joins the DATA column with two strings from TextResources and binds
            // filePath as its only argument; the row count tells whether anything matched.
            int rows = context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + TextResources.get(context, 2131952124) + TextResources.get(context, 2131951793), new String[]{filePath});
            deleted = rows > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!deleted) {
            if (documentFile != null) {
                try {
                    // Resolves the document Uri to a path through UriPaths with the fragment's own
                    // context rather than the parameter, and falls back to filePath when it yields
                    // null.
                    String realPath = UriPaths.getPath(this.context, uri);
                    if (realPath != null) {
                        new MediaFileScanner(context, new File(realPath));
                    } else {
                        new MediaFileScanner(context, new File(filePath));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                new MediaFileScanner(context, new File(filePath));
            }
        }
    }

    /**
     * Returns null when detached. setItems then keeps the current list.
     */
    private ArrayList<DownloadItem> getCompletedList() {
        if (this.context != null) {
            // setItems puts these rows ahead of the getActiveList rows, in their own order.
            return DownloadDatabase.getInstance(this.context).getPendingItems();
        }
        return null;
    }

    /**
     * The returned ArrayList becomes the adapter's backing list itself in setItems, so later row
     * edits change this same object.
     */
    private ArrayList<DownloadItem> getActiveList() {
        if (this.context != null) {
            return DownloadDatabase.getInstance(this.context).getItems();
        }
        return null;
    }

    /**
     * Runs on the thread started by loadItems. Both lists are read before the post, so the main
     * thread gets a finished pair and does no database work itself.
     */
    private void refreshAdapter() {
        // Read on the loader thread; the list is set on the main thread, which binds and updates it.
        ArrayList<DownloadItem> activeItems = getActiveList(), completedItems = getCompletedList();
        // adapter is read when the posted task runs; loadItems created it before starting this
        // thread, so it is not null here.
        new Handler(Looper.getMainLooper()).post(() -> adapter.setItems(activeItems, completedItems));
    }

    /**
     * Registered in a field initializer, which runs during construction; the Activity Result API
     * requires registration before the fragment reaches the created state.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPickerResult(result));

    /**
     * Handles the folder picker opened by requestFolderAccess, falling back to Utils.getAppContext
     * when detached. A cancelled result, a missing Uri or a Uri without the TextResources prefix
     * grants nothing.
     */
    private void onPickerResult(ActivityResult result) {
        Context ctx = getContext();
        if (ctx == null)
            ctx = Utils.getAppContext();
        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri uri = null;
            if (result.getData() != null) {
                uri = result.getData().getData();
            }
            if (uri != null && uri.toString().startsWith(TextResources.get(ctx, 2131951634))) {
                // takePersistableUriPermission keeps read and write access to the chosen tree
                // beyond this process, for later DocumentFile access to files under it.
                ctx.grantUriPermission(ctx.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    /**
     * Each forwarder here and below is a no-op while adapter is null; only markVideoQueued and
     * markAudioQueued build the adapter first.
     */
    void updateAudioSize(DownloadItem item, Context context) {
        if (adapter == null)
            return;
        adapter.updateAudioSize(item, context);
    }

    void removeVideoItem(DownloadItem item) {
        if (adapter == null)
            return;
        adapter.removeVideoItem(item);
    }

    void addBrokenVideo(DownloadItem item) {
        if (adapter == null)
            return;
        adapter.addBrokenVideo(item);
    }

    void markVideoDownloaded(DownloadItem item, Context context) {
        if (adapter == null)
            return;
        adapter.markVideoDownloaded(item, context);
    }

    void updateVideoProgress(String title, String id, int idx, int progress, String statusText, Context context) {
        if (adapter == null)
            return;
        adapter.updateVideoProgress(title, id, idx, progress, statusText, context);
    }

    /**
     * loadItems creates the adapter synchronously, so the call below never sees null. Its refresh
     * thread may later replace the rows through setItems, and a row added here then stays only if
     * the database lists hold it.
     */
    void markVideoQueued(DownloadItem item, Context context) {
        if (adapter == null) {
            loadItems(false);
        }
        adapter.markVideoQueued(item, context);
    }

    void updateVideoSize(DownloadItem item, Context context) {
        if (adapter == null)
            return;
        adapter.updateVideoSize(item, context);
    }

    void updateAudioStatus(DownloadItem item, boolean isProcessing, String statusText) {
        if (adapter == null)
            return;
        adapter.updateAudioStatus(item, isProcessing, statusText);
    }

    void updateVideoStatus(DownloadItem item, boolean isProcessing, String statusText) {
        if (adapter == null)
            return;
        adapter.updateVideoStatus(item, isProcessing, statusText);
    }

    /**
     * Keeps one ArrayList of rows. Every mutator finds a row by idx and by isVideoItem, so one
     * download can show an audio row and a video row with the same idx. items has no locking;
     * setItems is posted to the main thread.
     */
    public class DownloadListAdapterRecycler extends RecyclerView.Adapter<DownloadListAdapterRecycler.ViewHolderRecycler> {

        /**
         * Replaced wholesale by setItems when database lists arrive; rows created by progress,
         * queue or broken reports are inserted at index 0.
         */
        private ArrayList<DownloadItem> items = new ArrayList<>();

        DownloadListAdapterRecycler() {
        }

        /**
         * An item with filePath plays as audio within a playlist of every finished row that has a
         * filePath, in list order. Example: rows [A at 40%, B done, C done and clicked] give
         * playlist [B, C] and index 1. If no row's idx matches, the index stays -1. An item
         * without filePath plays alone through the video action.
         */
        private void startPlayback(DownloadItem item) {
            PlayerService.shuffleEnabled = false;
            PlayerService.playlist = new ArrayList<>();
            if (item.filePath != null) {
                int selectedIndex = -1;
                int position = -1;
                for (DownloadItem currentItem : items) {
                    if (currentItem.progress >= 100 && currentItem.filePath != null) {
                        position++;
                        if (currentItem.idx == item.idx) {
                            PlayerService.setTrackTitle(DownloadsFragment.this.context, currentItem.title);
                            selectedIndex = position;
                        }
                        // A fresh DownloadItem holding only id, title and path is added, so later
                        // edits to the adapter row do not show in PlayerService's static playlist.
                        DownloadItem playbackItem = new DownloadItem(currentItem.id);
                        playbackItem.title = currentItem.title;
                        playbackItem.filePath = currentItem.filePath;
                        PlayerService.playlist.add(playbackItem);
                    }
                }
                PlayerService.currentIndex = selectedIndex;
                Intent intent = new Intent(DownloadsFragment.this.context, PlayerService.class);
                intent.putExtra(TextResources.get(DownloadsFragment.this.context, 2131951780), PlayerService.ACTION_PLAY_AUDIO);
                intent.putExtra(TextResources.get(DownloadsFragment.this.context, 2131952282), selectedIndex);
                ContextCompat.startForegroundService(DownloadsFragment.this.context, intent);
            } else {
                DownloadItem playbackItem = new DownloadItem(item.id);
                playbackItem.title = item.title;
                playbackItem.filePathVideo = item.filePathVideo;
                PlayerService.shuffleEnabled = false;
                PlayerService.playlist = new ArrayList<>();
                PlayerService.playlist.add(playbackItem);
                PlayerService.currentIndex = 0;
                PlayerService.setTrackTitle(DownloadsFragment.this.context, playbackItem.title);
                Intent intent = new Intent(DownloadsFragment.this.context, PlayerService.class);
                intent.putExtra(TextResources.get(DownloadsFragment.this.context, 2131951780), PlayerService.ACTION_PLAY_VIDEO);
                ContextCompat.startForegroundService(DownloadsFragment.this.context, intent);
            }
        }

        @NonNull
        @Override
        public ViewHolderRecycler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolderRecycler casts the inflated root to CardView, so this layout's root must
            // be a CardView.
            View view = LayoutInflater.from(parent.getContext()).inflate(2131558771, parent, false);
            return new ViewHolderRecycler(view);
        }

        /**
         * Removes the first audio row with the item's idx. Returning right after the removal stops
         * the for-each iterator from advancing over the changed list, which would throw
         * ConcurrentModificationException. position counts every row, so it equals the adapter
         * index.
         */
        void removeAudioItem(DownloadItem item) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                        items.remove(currentItem);
                        notifyItemRemoved(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Marks the existing audio row broken and copies its description and path, or inserts a
         * new broken row at the top and scrolls there. Broken rows below 100% show the secondary
         * button in onBindViewHolder.
         */
        void addBrokenAudio(DownloadItem item) {
            try {
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                        currentItem.isBroken = true;
                        currentItem.description = item.description;
                        currentItem.filePath = item.filePath;
                        notifyDataSetChanged();
                        return;
                    }
                }
                DownloadItem newItem = new DownloadItem(item.id);
                newItem.title = item.title;
                newItem.idx = item.idx;
                newItem.isVideoItem = false;
                newItem.progress = item.progress;
                newItem.description = item.description;
                newItem.filePath = item.filePath;
                newItem.isBroken = true;
                items.add(0, newItem);
                // The full notifyDataSetChanged after notifyItemInserted rebinds every visible
                // row, including those whose positions shifted by one.
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null) {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Only updates an existing row; a finished report for an audio row not in the list adds
         * nothing. Progress 100 switches the row to the finished layout, and isDeleteDisabled
         * decides whether its primary button is enabled.
         */
        void markAudioDownloaded(DownloadItem item, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                        currentItem.isDownloaded = true;
                        currentItem.progress = 100;
                        currentItem.filePath = item.filePath;
                        currentItem.description = TextResources.get(context, 2131952394);
                        currentItem.isDeleteDisabled = item.isDeleteDisabled;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Progress reports also create rows: with no audio row for idx, a new one is built from
         * title, id and idx and put at the top. The description is a label from TextResources,
         * then AppSettings.SEPARATOR, then statusText.
         */
        void updateAudioProgress(String title, String id, int idx, int progress, String statusText, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == idx && !currentItem.isVideoItem) {
                        currentItem.progress = progress;
                        currentItem.description = TextResources.get(context, 2131951795) + AppSettings.SEPARATOR + statusText;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
                DownloadItem newItem = new DownloadItem(id);
                newItem.title = title;
                newItem.idx = idx;
                newItem.isVideoItem = false;
                newItem.progress = progress;
                newItem.description = TextResources.get(context, 2131951795) + AppSettings.SEPARATOR + statusText;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null) {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Searches only rows still below 100%, so a finished audio row with the same idx is not
         * reused and a new queued row appears instead. The new row copies item with the video path
         * cleared and progress reset to 0.
         */
        void markAudioQueued(DownloadItem item, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.progress < 100) {
                        if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                            currentItem.description = TextResources.get(context, 2131951654);
                            notifyItemChanged(position);
                            notifyDataSetChanged();
                            return;
                        }
                        position++;
                    }
                }
                DownloadItem newItem = new DownloadItem(item);
                newItem.filePathVideo = null;
                newItem.isVideoItem = false;
                newItem.description = TextResources.get(context, 2131951654);
                newItem.progress = 0;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null) {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The description starts with the progress label. With a null or empty size nothing
         * follows it; otherwise SEPARATOR, size, SEPARATOR and a unit string from TextResources
         * follow, for example label, SEPARATOR, 3.2, SEPARATOR, unit. Also clears isBroken and
         * takes the item's filePath.
         */
        void updateAudioSize(DownloadItem item, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                        currentItem.description = TextResources.get(context, 2131951795) + ((item.size == null || item.size.isEmpty()) ? AppSettings.EMPTY : (AppSettings.SEPARATOR + item.size + AppSettings.SEPARATOR) + TextResources.get(context, 2131951620));
                        currentItem.isBroken = false;
                        currentItem.filePath = item.filePath;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Video counterpart of removeAudioItem, with the same early return after removal; matches
         * idx with isVideoItem set.
         */
        void removeVideoItem(DownloadItem item) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && currentItem.isVideoItem) {
                        items.remove(currentItem);
                        notifyItemRemoved(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same as addBrokenAudio for the video row, copying filePathVideo instead of filePath.
         */
        void addBrokenVideo(DownloadItem item) {
            try {
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && currentItem.isVideoItem) {
                        currentItem.isBroken = true;
                        currentItem.description = item.description;
                        currentItem.filePathVideo = item.filePathVideo;
                        notifyDataSetChanged();
                        return;
                    }
                }
                DownloadItem newItem = new DownloadItem(item.id);
                newItem.title = item.title;
                newItem.idx = item.idx;
                newItem.isVideoItem = true;
                newItem.progress = item.progress;
                newItem.description = item.description;
                newItem.filePathVideo = item.filePathVideo;
                newItem.isBroken = true;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null) {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Sets isDownloadedVideo rather than isDownloaded and copies filePathVideo; otherwise as
         * markAudioDownloaded.
         */
        void markVideoDownloaded(DownloadItem item, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && currentItem.isVideoItem) {
                        currentItem.isDownloadedVideo = true;
                        currentItem.progress = 100;
                        currentItem.filePathVideo = item.filePathVideo;
                        currentItem.description = TextResources.get(context, 2131952394);
                        currentItem.isDeleteDisabled = item.isDeleteDisabled;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same as updateAudioProgress for video rows; a newly created row is flagged isVideoItem.
         */
        void updateVideoProgress(String title, String id, int idx, int progress, String statusText, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == idx && currentItem.isVideoItem) {
                        currentItem.progress = progress;
                        currentItem.description = TextResources.get(context, 2131951795) + AppSettings.SEPARATOR + statusText;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
                DownloadItem newItem = new DownloadItem(id);
                newItem.title = title;
                newItem.idx = idx;
                newItem.isVideoItem = true;
                newItem.progress = progress;
                newItem.description = TextResources.get(context, 2131951795) + AppSettings.SEPARATOR + statusText;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null) {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The new row copies item with filePath cleared, so startPlayback, which picks audio when
         * filePath is set, takes the video branch for it. As in markAudioQueued, only rows below
         * 100% are searched.
         */
        void markVideoQueued(DownloadItem item, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.progress < 100) {
                        if (currentItem.idx == item.idx && currentItem.isVideoItem) {
                            currentItem.description = TextResources.get(context, 2131951654);
                            notifyItemChanged(position);
                            notifyDataSetChanged();
                            return;
                        }
                        position++;
                    }
                }
                DownloadItem newItem = new DownloadItem(item);
                newItem.isVideoItem = true;
                newItem.filePath = null;
                newItem.description = TextResources.get(context, 2131951654);
                newItem.progress = 0;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null) {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same description rule as updateAudioSize, but matches the video row and copies
         * filePathVideo.
         */
        void updateVideoSize(DownloadItem item, Context context) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && currentItem.isVideoItem) {
                        currentItem.description = TextResources.get(context, 2131951795) + ((item.size == null || item.size.isEmpty()) ? AppSettings.EMPTY : (AppSettings.SEPARATOR + item.size + AppSettings.SEPARATOR) + TextResources.get(context, 2131951620));
                        currentItem.isBroken = false;
                        currentItem.filePathVideo = item.filePathVideo;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * isDeleteDisabled becomes the inverse of isProcessing: while processing, a finished row's
         * primary button stays enabled, and afterwards it is disabled and card taps are ignored. A
         * null statusText keeps the old description, and the path is copied only while processing.
         */
        void updateAudioStatus(DownloadItem item, boolean isProcessing, String statusText) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                        currentItem.isDeleteDisabled = !isProcessing;
                        if (statusText != null) {
                            currentItem.description = statusText;
                        }
                        if (isProcessing) {
                            currentItem.filePath = item.filePath;
                        }
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same rules as updateAudioStatus for the video row and filePathVideo.
         */
        void updateVideoStatus(DownloadItem item, boolean isProcessing, String statusText) {
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && currentItem.isVideoItem) {
                        currentItem.isDeleteDisabled = !isProcessing;
                        if (statusText != null) {
                            currentItem.description = statusText;
                        }
                        if (isProcessing) {
                            currentItem.filePathVideo = item.filePathVideo;
                        }
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Same early return as removeAudioItem, but without a try block, so a failure reaches the
         * dialog callback that called it.
         */
        void removeAudioByIdx(int index) {
            int position = 0;
            for (DownloadItem currentItem : items) {
                if (currentItem.idx == index && !currentItem.isVideoItem) {
                    items.remove(currentItem);
                    notifyItemRemoved(position);
                    Utils.notifyAdapter(this);
                    return;
                }
                position++;
            }
        }

        /**
         * Matches a row with this idx that is a video row or carries filePathVideo, so an audio
         * row holding a video path can also be removed; the first such row in list order wins.
         */
        void removeVideoByIdx(int index) {
            int position = 0;
            for (DownloadItem currentItem : items) {
                if (currentItem.idx == index && (currentItem.filePathVideo != null || currentItem.isVideoItem)) {
                    items.remove(currentItem);
                    notifyItemRemoved(position);
                    Utils.notifyAdapter(this);
                    return;
                }
                position++;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Uses the position as the id, so a row's id changes whenever rows above it are inserted
         * or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * An out-of-range position, such as the -1 that getLayoutPosition gives for a holder with
         * no layout position, is caught and yields null; onClick and onLongClick return early on
         * null.
         */
        DownloadItem getItem(int position) {
            try {
                return items.get(position);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Returns the first row matching idx and type, or null when it was removed meanwhile,
         * which onClick reports with a toast.
         */
        DownloadItem findItem(int idx, boolean isVideo) {
            for (DownloadItem currentItem : items) {
                if (currentItem.idx == idx && currentItem.isVideoItem == isVideo) {
                    return currentItem;
                }
            }
            return null;
        }

        /**
         * Example: active [A, B] and pending [C, D] give [C, D, A, B]. activeItems becomes the
         * backing list itself, so the inserts also land in that ArrayList. With a null active list
         * the pending rows are inserted in front of the current rows.
         */
        void setItems(ArrayList<DownloadItem> activeItems, ArrayList<DownloadItem> completedItems) {
            if (activeItems != null)
                items = activeItems;
            if (completedItems != null) {
                int position = 0;
                for (DownloadItem currentItem : completedItems) {
                    items.add(position, currentItem);
                    position++;
                }
            }
            notifyDataSetChanged();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ViewHolderRecycler holder, int position) {
            // A stale position past the end leaves the holder showing its previous content.
            if (items.size() <= position)
                return;
            DownloadItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.progressBar.setProgress(item.progress);
            holder.descriptionView.setText(item.description);
            holder.card.setCardBackgroundColor(cardColor);
            // A positive bitrate overrides the description set just above with two TextResources
            // strings, SEPARATOR and the number.
            if (item.bitrate > 0) {
                holder.descriptionView.setText(TextResources.get(DownloadsFragment.this.context, 2131951846) + TextResources.get(DownloadsFragment.this.context, 2131952314) + AppSettings.SEPARATOR + item.bitrate);
            }

            // Finished rows hide the progress bar and secondary button, and isDeleteDisabled picks
            // a disabled or an enabled primary label. Unfinished rows show progress, and a broken
            // one also shows the secondary button, which onClick sends to DownloadService.
            if (item.progress >= 100) {
                holder.progressBar.setVisibility(View.GONE);
                holder.secondaryButton.setVisibility(View.GONE);
                if (item.isDeleteDisabled) {
                    holder.primaryButton.setEnabled(false);
                    holder.primaryButton.setText(TextResources.get(DownloadsFragment.this.context, 2131952501));
                } else {
                    holder.primaryButton.setEnabled(true);
                    holder.primaryButton.setText(TextResources.get(DownloadsFragment.this.context, 2131952095));
                }
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.primaryButton.setEnabled(true);
                if (item.isBroken) {
                    holder.primaryButton.setText(TextResources.get(DownloadsFragment.this.context, 2131951643));
                    holder.secondaryButton.setVisibility(View.VISIBLE);
                    holder.secondaryButton.setText(TextResources.get(DownloadsFragment.this.context, 2131952084) + AppSettings.SEPARATOR + TextResources.get(DownloadsFragment.this.context, 2131952097));
                } else {
                    holder.primaryButton.setText(TextResources.get(DownloadsFragment.this.context, 2131952536));
                    holder.secondaryButton.setVisibility(View.GONE);
                }
            }

            // The type text depends only on isVideoItem, not on which path is set.
            if (item.isVideoItem) {
                holder.typeView.setText(TextResources.get(DownloadsFragment.this.context, 2131951690));
            } else {
                holder.typeView.setText(TextResources.get(DownloadsFragment.this.context, 2131952471));
            }
        }

        /**
         * Bitrates of zero or less are ignored, so such a report never clears a stored value; only
         * audio rows are matched.
         */
        void updateBitrate(DownloadItem item) {
            if (item.bitrate <= 0)
                return;
            try {
                int position = 0;
                for (DownloadItem currentItem : items) {
                    if (currentItem.idx == item.idx && !currentItem.isVideoItem) {
                        currentItem.bitrate = item.bitrate;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Both buttons and the whole card share this one listener; onClick tells them apart by the
         * view it receives.
         */
        class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            final Button primaryButton;
            public final TextView titleView;
            final CardView card;
            final ProgressBar progressBar;
            final TextView descriptionView;
            final AppCompatButton secondaryButton;
            final TextView typeView;

            ViewHolderRecycler(View view) {
                super(view);
                card = (CardView) view;
                titleView = view.findViewById(R.id.downloadCardTitle);
                descriptionView = view.findViewById(R.id.downloadCardDescription);
                progressBar = view.findViewById(R.id.downloadCardProgressBar);
                // Drawable, typeface and colors are read once here from AppSettings and the
                // fragment's fields, so a holder keeps them until it is recreated.
                progressBar.setProgressDrawable(Utils.getProgressDrawable(DownloadsFragment.this.context, AppSettings.theme));
                primaryButton = view.findViewById(R.id.downloadCardButtonPrimary);
                secondaryButton = view.findViewById(R.id.downloadCardButtonSecondary);
                typeView = view.findViewById(R.id.downloadCardType);
                typeView.setTypeface(AppSettings.typeface);
                // setTextSize with one argument uses scaled pixels, so this is 30sp.
                typeView.setTextSize(30);
                primaryButton.setTypeface(AppSettings.typeface);
                secondaryButton.setTypeface(AppSettings.typeface);
                ViewCompat.setBackgroundTintList(primaryButton, ColorStateList.valueOf(buttonTintColor));
                primaryButton.setTextColor(buttonTextColor);
                ViewCompat.setBackgroundTintList(secondaryButton, ColorStateList.valueOf(secondaryTintColor));
                secondaryButton.setTextColor(buttonTextColor);
                primaryButton.setOnClickListener(this);
                primaryButton.setClickable(true);
                secondaryButton.setOnClickListener(this);
                secondaryButton.setClickable(true);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            /**
             * Used when the row has neither path. The row leaves the list on the main thread; a
             * new thread then clears the pending record and, for a broken clicked row, loads and
             * removes its stored entry. Here item is the row from findItem and selectedItem the
             * clicked row.
             */
            private void confirmRemoval(boolean isAudio, DownloadItem item, DownloadItem selectedItem, DialogInterface dialog, int which) {
                if (adapter != null) {
                    if (isAudio) {
                        adapter.removeAudioByIdx(item.idx);
                    } else {
                        adapter.removeVideoByIdx(item.idx);
                    }
                    Utils.notifyAdapter(adapter);
                }
                new Thread() {
                    public void run() {
                        if (isAudio) {
                            DownloadDatabase.getInstance(DownloadsFragment.this.context).clearPendingAudio(item.id);
                        } else {
                            DownloadDatabase.getInstance(DownloadsFragment.this.context).clearPendingVideo(item.id);
                        }
                        if (selectedItem.isBroken) {
                            DownloadDatabase.getInstance(DownloadsFragment.this.context).loadAndRemoveItem(selectedItem);
                        }
                    }
                }.start();
            }

            /**
             * A path with the TextResources prefix is deleted through a DocumentFile, any other
             * through File; localFile is built from the path either way because deleteMediaFile
             * needs its absolute path. The helper entry and the row go first on the main thread,
             * and a failing MainActivity cast is caught.
             */
            private void deleteLocalFile(boolean isAudio, DownloadItem item, DownloadItem selectedItem, DialogInterface dialog, int which) {
                DocumentFile documentFile = null;
                File localFile;
                if (isAudio) {
                    if (item.filePath.startsWith(TextResources.get(DownloadsFragment.this.context, 2131951634))) {
                        documentFile = DocumentFile.fromSingleUri(DownloadsFragment.this.context, Uri.parse(item.filePath));
                    }
                    localFile = new File(item.filePath);
                    try {
                        ((MainActivity) DownloadsFragment.this.context).getDownloadHelper().removeAudio(item.id);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (adapter != null) {
                        adapter.removeAudioByIdx(item.idx);
                    }
                } else {
                    if (item.filePathVideo.startsWith(TextResources.get(DownloadsFragment.this.context, 2131951634))) {
                        documentFile = DocumentFile.fromSingleUri(DownloadsFragment.this.context, Uri.parse(item.filePathVideo));
                    }
                    localFile = new File(item.filePathVideo);
                    try {
                        ((MainActivity) DownloadsFragment.this.context).getDownloadHelper().removeVideo(item.id);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (adapter != null) {
                        adapter.removeVideoByIdx(item.idx);
                    }
                }
                Utils.notifyAdapter(adapter);
                DocumentFile finalDocumentFile = documentFile;
                File finalLocalFile = localFile;
                // Worker order: delete the file, clear the pending record, drop the MediaStore
                // row, remove a broken entry, then drop the OkDownload breakpoint.
                new Thread() {
                    public void run() {
                        if (finalDocumentFile != null) {
                            // When DocumentFile.delete returns false, a ContentResolver delete on
                            // the same Uri is tried as a second route.
                            if (!finalDocumentFile.delete()) {
                                try {
                                    DownloadsFragment.this.context.getContentResolver().delete(finalDocumentFile.getUri(), null, null);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                finalLocalFile.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (isAudio) {
                            DownloadDatabase.getInstance(DownloadsFragment.this.context).clearPendingAudio(item.id);
                        } else {
                            DownloadDatabase.getInstance(DownloadsFragment.this.context).clearPendingVideo(item.id);
                        }
                        deleteMediaFile(DownloadsFragment.this.context, finalLocalFile.getAbsolutePath(), finalDocumentFile, isAudio);
                        if (selectedItem.isBroken) {
                            DownloadDatabase.getInstance(DownloadsFragment.this.context).loadAndRemoveItem(selectedItem);
                        }
                        // Drops the stored download progress for this file.
                        try {
                            DownloadTask task;
                            if (finalDocumentFile != null) {
                                // The DownloadTask is built from the row's direct link and the
                                // same destination, so findOrCreateId can match a stored task with
                                // that url and file. A failure here is ignored and leaves the
                                // earlier deletions in place.
                                task = new DownloadTask.Builder(selectedItem.isVideoItem ? selectedItem.directLinkToMp4 : selectedItem.directLinkToMp3, finalDocumentFile.getUri()).build();
                            } else {
                                task = new DownloadTask.Builder(selectedItem.isVideoItem ? selectedItem.directLinkToMp4 : selectedItem.directLinkToMp3, finalLocalFile).build();
                            }
                            int taskId = OkDownload.with().breakpointStore().findOrCreateId(task);
                            OkDownload.with().breakpointStore().remove(taskId);
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }

            /**
             * Runs on the main thread from the missing-file dialog and touches no file. The helper
             * entry and the row are removed only when the database clear returns true, so a failed
             * clear leaves the row visible.
             */
            private void deleteDatabaseEntry(boolean isAudio, DownloadItem item, DialogInterface dialog, int which) {
                if (isAudio) {
                    if (DownloadDatabase.getInstance(DownloadsFragment.this.context).clearPendingAudio(item.id)) {
                        ((MainActivity) DownloadsFragment.this.context).getDownloadHelper().removeAudio(item.id);
                        adapter.removeAudioByIdx(item.idx);
                    }
                } else {
                    if (DownloadDatabase.getInstance(DownloadsFragment.this.context).clearPendingVideo(item.id)) {
                        ((MainActivity) DownloadsFragment.this.context).getDownloadHelper().removeVideo(item.id);
                        adapter.removeVideoByIdx(item.idx);
                    }
                }
            }

            /**
             * Opens the folder picker for a local tree with read, write and persistable grant
             * flags; from API 26 it starts at the given file Uri. The result arrives in
             * onPickerResult, and a launch failure shows its message in a toast.
             */
            private void requestFolderAccess(Uri uri, DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                }
                try {
                    resultLauncher.launch(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(DownloadsFragment.this.context, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * which is the index of the chosen option. Case 0 shares the file: the audio path wins
             * over the video path, Utils.getShareableUri wraps a plain path, and a path with the
             * TextResources prefix is parsed as a Uri instead. With neither path, the list is
             * force-reloaded and a snackbar replaces the share.
             */
            private void handleMenuChoice(DownloadItem item, DialogInterface dialog, int which) {
                switch (which) {
                    // Case 2 hands the download directory to MediaFileScanner; case 3 only
                    // refreshes the adapter.
                    case 2:
                        new MediaFileScanner(DownloadsFragment.this.context, new File(Utils.getDownloadDirectory(getContext())));
                        break;
                    case 3:
                        Utils.notifyAdapter(adapter);
                        break;
                    case 0:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        Uri shareUri;
                        if (item.filePath != null) {
                            shareUri = Utils.getShareableUri(DownloadsFragment.this.context, new File(item.filePath));
                            if (item.filePath.startsWith(TextResources.get(DownloadsFragment.this.context, 2131951634))) {
                                shareUri = Uri.parse(item.filePath);
                            }
                            shareIntent.setType(TextResources.get(DownloadsFragment.this.context, 2131952094));
                        } else if (item.filePathVideo != null) {
                            shareUri = Utils.getShareableUri(DownloadsFragment.this.context, new File(item.filePathVideo));
                            if (item.filePathVideo.startsWith(TextResources.get(DownloadsFragment.this.context, 2131951634))) {
                                shareUri = Uri.parse(item.filePathVideo);
                            }
                            shareIntent.setType(TextResources.get(DownloadsFragment.this.context, 2131951966));
                        } else {
                            loadItems(true);
                            Utils.showSnackbar(recyclerView, TextResources.get(DownloadsFragment.this.context, 2131952489), Snackbar.LENGTH_LONG, TextResources.get(DownloadsFragment.this.context, android.R.string.ok), null);
                            shareUri = null;
                        }
                        if (shareUri == null)
                            return;
                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                        // The read grant lets the app picked in the chooser open the shared Uri.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        DownloadsFragment.this.context.startActivity(Intent.createChooser(shareIntent, TextResources.get(DownloadsFragment.this.context, 2131952217)));
                        break;
                }
            }

            /**
             * Re-fetches the row by layout position on every click. The secondary button resends a
             * broken row, the primary button sends an unfinished row on or asks to delete, and a
             * card tap opens a finished row.
             */
            @Override
            public void onClick(View view) {
                DownloadItem item = adapter.getItem(getLayoutPosition());
                if (item == null) {
                    return;
                }
                if (view == secondaryButton) {
                    // Action 1 goes with audio rows and 2 with video rows, carrying a copy of the
                    // row; the row's broken flag is cleared locally right away and only that
                    // position is rebound.
                    Intent intent = new Intent(view.getContext(), DownloadService.class);
                    DownloadItem queueItem = new DownloadItem(item);
                    if (!item.isVideoItem)
                        intent.putExtra(TextResources.get(DownloadsFragment.this.context, 2131951780), 1);
                    else {
                        queueItem.isVideoItem = true;
                        intent.putExtra(TextResources.get(DownloadsFragment.this.context, 2131951780), 2);
                    }
                    intent.putExtra(TextResources.get(DownloadsFragment.this.context, 2131952075), queueItem);
                    ContextCompat.startForegroundService(view.getContext(), intent);
                    item.isBroken = false;
                    Utils.notifyAdapterItem(adapter, getLayoutPosition());
                    return;
                } else if (view == primaryButton) {
                    if (item.progress < 100 && !item.isBroken) {
                        DownloadItem queueItem = new DownloadItem(item);
                        Intent intentService = new Intent(DownloadsFragment.this.context, DownloadService.class);
                        // An unfinished row that is not broken goes to DownloadService with 9 for
                        // audio or 10 for video, through startService rather than a foreground
                        // start.
                        intentService.putExtra(TextResources.get(DownloadsFragment.this.context, 2131951780), !queueItem.isVideoItem ? 9 : 10);
                        intentService.putExtra(TextResources.get(DownloadsFragment.this.context, 2131952075), queueItem);
                        DownloadsFragment.this.context.startService(intentService);
                        return;
                    } else {
                        // Looks the row up again by idx and type, so a row removed since binding
                        // gets the toast instead of a dialog.
                        DownloadItem selectedItem = adapter.findItem(item.idx, item.isVideoItem);
                        if (selectedItem == null) {
                            Toast.makeText(DownloadsFragment.this.context, TextResources.get(DownloadsFragment.this.context, 2131952266), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        boolean isAudio = selectedItem.isVideoItem == false;
                        if (DownloadsFragment.this.context instanceof MainActivity) {
                            if (((MainActivity) DownloadsFragment.this.context).isFinishing()) {
                                return;
                            }
                        }
                        // When StringUtils.isEmpty holds for both paths, only the database record is
                        // removed. Otherwise the file is deleted as well.
                        if (StringUtils.isEmpty(selectedItem.filePath) && StringUtils.isEmpty(selectedItem.filePathVideo)) {
                            new AlertDialog.Builder(DownloadsFragment.this.context).setTitle(TextResources.get(DownloadsFragment.this.context, 2131952380)).setMessage(TextResources.get(DownloadsFragment.this.context, 2131951768) + AppSettings.LINE_BREAK + selectedItem.title).setNegativeButton(TextResources.get(DownloadsFragment.this.context, 2131951901), null).setPositiveButton(TextResources.get(DownloadsFragment.this.context, 2131952161), (dialog, which) -> {
                                confirmRemoval(isAudio, selectedItem, item, dialog, which);
                            }).create().show();
                            return;
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsFragment.this.context);
                            // Shows only the path matching the row's type.
                            String displayPath = isAudio ? selectedItem.filePath : selectedItem.filePathVideo;
                            try {
                                // Decoded with the encoding name from TextResources, then cut
                                // after the last separator string: if it last occurs at index 9,
                                // text from index 10 on is shown; when absent, lastIndexOf gives
                                // -1 and the whole string stays. A decode error leaves the
                                // undecoded path.
                                displayPath = URLDecoder.decode(displayPath, TextResources.get(DownloadsFragment.this.context, 2131952245));
                                displayPath = displayPath.substring(displayPath.lastIndexOf(TextResources.get(DownloadsFragment.this.context, 2131952314)) + 1);
                            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                                ex.printStackTrace();
                            }
                            builder.setTitle(TextResources.get(DownloadsFragment.this.context, 2131952380)).setMessage(TextResources.get(DownloadsFragment.this.context, 2131951867) + AppSettings.LINE_BREAK + AppSettings.LINE_BREAK + displayPath).setNegativeButton(TextResources.get(DownloadsFragment.this.context, 2131952347), null).setPositiveButton(TextResources.get(DownloadsFragment.this.context, 2131952380), (dialog, which) -> {
                                deleteLocalFile(isAudio, selectedItem, item, dialog, which);
                            }).create().show();
                        }
                    }
                } else if ((item.progress < 100) || item.isDeleteDisabled) {
                    // Card taps do nothing on unfinished rows or on rows with isDeleteDisabled
                    // set.
                    return;
                } else {
                    if (DownloadsFragment.this.context == null)
                        return;
                    // Audio rows with filePath are resolved first, otherwise the video path; the
                    // TextResources prefix picks DocumentFile and anything else picks File. If
                    // resolution throws, both stay null and the missing-file dialog follows.
                    DocumentFile documentFile = null;
                    File localFile = null;
                    boolean isAudio = true;
                    try {
                        if (item.filePath != null && !item.isVideoItem) {
                            if (item.filePath.startsWith(TextResources.get(DownloadsFragment.this.context, 2131951634))) {
                                documentFile = DocumentFile.fromSingleUri(DownloadsFragment.this.context, Uri.parse(item.filePath));
                            } else {
                                localFile = new File(item.filePath);
                            }
                            isAudio = true;
                        } else if (item.filePathVideo != null) {
                            isAudio = false;
                            if (item.filePathVideo.startsWith(TextResources.get(DownloadsFragment.this.context, 2131951634))) {
                                documentFile = DocumentFile.fromSingleUri(DownloadsFragment.this.context, Uri.parse(item.filePathVideo));
                            } else {
                                localFile = new File(item.filePathVideo);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        localFile = null;
                        documentFile = null;
                        isAudio = true;
                    }
                    // The file counts as missing when neither the File nor the DocumentFile
                    // exists. The dialog then offers removing the database entry and, under scoped
                    // storage with a document Uri, a folder picker that starts at that Uri.
                    if ((localFile == null || !localFile.exists()) && (documentFile == null || !documentFile.exists())) {
                        // isAudio is reassigned above, so the lambda needs this effectively final
                        // copy.
                        boolean audioEntry = isAudio;
                        AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsFragment.this.context).setCancelable(true).setTitle(TextResources.get(DownloadsFragment.this.context, 2131952440)).setMessage(TextResources.get(DownloadsFragment.this.context, 2131951886) + (Utils.isScopedStorage() ? (AppSettings.LINE_BREAK + AppSettings.LINE_BREAK + TextResources.get(DownloadsFragment.this.context, 2131952391)) : AppSettings.EMPTY)).setNegativeButton(TextResources.get(DownloadsFragment.this.context, 2131951901), null).setPositiveButton(TextResources.get(DownloadsFragment.this.context, 2131952380), (dialog, which) -> {
                            deleteDatabaseEntry(audioEntry, item, dialog, which);
                        });
                        if (documentFile != null && Utils.isScopedStorage()) {
                            Uri selectedUri = documentFile.getUri();
                            builder.setNeutralButton(TextResources.get(DownloadsFragment.this.context, 2131951866), (dialog, which) -> {
                                requestFolderAccess(selectedUri, dialog, which);
                            });
                        }
                        // The dialog is shown only while the host activity is not finishing.
                        if (DownloadsFragment.this.context instanceof Activity && !((Activity) DownloadsFragment.this.context).isFinishing())
                            builder.show();
                        return;
                    } else {
                        // With the internal player on, playback goes through PlayerService;
                        // otherwise an ACTION_VIEW intent carries the Uri with a read grant.
                        if (AppSettings.useInternalPlayer) {
                            startPlayback(item);
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (isAudio) {
                            try {
                                if (documentFile != null)
                                    intent.setDataAndType(documentFile.getUri(), TextResources.get(DownloadsFragment.this.context, 2131952094));
                                else
                                    intent.setDataAndType(Utils.getShareableUri(DownloadsFragment.this.context, localFile), TextResources.get(DownloadsFragment.this.context, 2131952094));
                                DownloadsFragment.this.context.startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(DownloadsFragment.this.context, TextResources.get(DownloadsFragment.this.context, 2131952277), Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                            }
                        } else {
                            // If no app opens the video, a toast is shown and the internal player
                            // takes over; the audio branch only shows a toast.
                            try {
                                if (documentFile != null)
                                    intent.setDataAndType(documentFile.getUri(), TextResources.get(DownloadsFragment.this.context, 2131951966));
                                else
                                    intent.setDataAndType(Utils.getShareableUri(DownloadsFragment.this.context, localFile), TextResources.get(DownloadsFragment.this.context, 2131951966));
                                DownloadsFragment.this.context.startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(DownloadsFragment.this.context, TextResources.get(DownloadsFragment.this.context, 2131951998), Toast.LENGTH_SHORT).show();
                                startPlayback(item);
                            }
                        }
                    }
                }
            }

            /**
             * Only finished rows get the menu, themed through Utils.getDialogTheme with one option
             * whose index reaches handleMenuChoice. Returns true even when the dialog is not shown
             * because the activity is finishing.
             */
            @Override
            public boolean onLongClick(View view) {
                DownloadItem item = adapter.getItem(getLayoutPosition());
                if (item == null) {
                    return false;
                }
                if (item.progress < 100) {
                    return false;
                }
                if (DownloadsFragment.this.context instanceof MainActivity) {
                    if (((MainActivity) DownloadsFragment.this.context).isFinishing()) {
                        return false;
                    }
                }
                String[] options = new String[]{TextResources.get(DownloadsFragment.this.context, 2131952004)};
                Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(DownloadsFragment.this.context, Utils.getDialogTheme(AppSettings.theme))).setTitle(item.title).setItems(options, (menuDialog, which) -> {
                    handleMenuChoice(item, menuDialog, which);
                }).create();
                if (DownloadsFragment.this.context instanceof Activity && !((Activity) DownloadsFragment.this.context).isFinishing()) {
                    dialog.show();
                }
                return true;
            }
        }
    }




    /**
     * Stores the host activity as context, then resolves four theme colors, each from one
     * attribute with a color resource as fallback, taking index 0 of each result. Holders built
     * afterwards read these fields.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = getActivity();
        int[] attrs = new int[]{2130968990};
        buttonTintColor = Utils.resolveThemeColors(this.context, attrs, new int[]{2131100172})[0];
        attrs = new int[]{2130968991};
        buttonTextColor = Utils.resolveThemeColors(this.context, attrs, new int[]{2131100241})[0];
        attrs = new int[]{androidx.appcompat.R.attr.colorPrimaryDark};
        secondaryTintColor = Utils.resolveThemeColors(this.context, attrs, new int[]{2131100176})[0];
        attrs = new int[]{2130968995};
        cardColor = Utils.resolveThemeColors(this.context, attrs, new int[]{android.R.color.white})[0];
    }

    /**
     * Starts loading rows before any view exists, so the adapter is ready when onCreateView
     * attaches it; a failure in super.onCreate is caught and logged.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadItems(false);
    }

    /**
     * Refreshes the action bar, then sets the activity title from a string resource when hosted by
     * MainActivity; a failure there is logged.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Utils.refreshActionBar(getActivity());
        if (this.context instanceof MainActivity) {
            try {
                ((MainActivity) context).setTitle(TextResources.get(context, com.ironsource.sdk.mediation.R.string.app_name));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reuses an existing adapter, so a re-created view keeps its rows; loadItems runs here only
     * when onCreate did not build one.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131558770, container, false);
        if (adapter == null) {
            loadItems(false);
        }
        recyclerView = view.findViewById(R.id.recyclerll);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Cuts off flings as soon as the list starts settling.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.stopScroll();
                }
            }
        });
        // With no item animator, the frequent notifyItemChanged calls from progress reports redraw
        // rows without change animations.
        recyclerView.setItemAnimator(null);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each resume checks the stored reload flag through reloadIfRequested.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadIfRequested();
    }

    /**
     * Returns 0 before the adapter exists.
     */
    int getAdapterItemCount() {
        if (adapter == null) {
            return 0;
        }
        return adapter.getItemCount();
    }

    /**
     * Creates the adapter on the calling thread, then refreshes on a new thread only when the list
     * is empty or force is set. Example: with 5 rows and force false nothing reloads; with 0 rows
     * a thread starts, and a second call before its post arrives starts another.
     */
    void loadItems(boolean force) {
        if (adapter == null) {
            adapter = new DownloadListAdapterRecycler();
        }
        if (adapter.getItemCount() == 0 || force) {
            new Thread(this::refreshAdapter).start();
        }
    }

    void updateBitrate(DownloadItem item) {
        if (adapter != null)
            adapter.updateBitrate(item);
    }

    void removeAudioItem(DownloadItem item) {
        if (adapter == null)
            return;
        adapter.removeAudioItem(item);
    }

    void addBrokenAudio(DownloadItem item) {
        if (adapter == null)
            return;
        adapter.addBrokenAudio(item);
    }

    void markAudioDownloaded(DownloadItem item, Context context) {
        if (adapter == null)
            return;
        adapter.markAudioDownloaded(item, context);
    }

    void updateAudioProgress(String title, String id, int idx, int progress, String statusText, Context context) {
        if (adapter == null)
            return;
        adapter.updateAudioProgress(title, id, idx, progress, statusText, context);
    }

    /**
     * As markVideoQueued: builds the adapter when missing, so the call below never sees null.
     */
    void markAudioQueued(DownloadItem item, Context context) {
        if (adapter == null) {
            loadItems(false);
        }
        adapter.markAudioQueued(item, context);
    }

}
