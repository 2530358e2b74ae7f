/*
 * Shows audio and video downloads in a RecyclerView and turns taps on each row into opening,
 * sharing, retrying, cancelling or deleting the download. Rows live in the inner adapter's single
 * list, where a row is identified by its idx together with its isVideoItem flag. loadItems creates
 * the adapter and reads the database on a worker thread; refreshItems then posts the result to the
 * main thread, where setItems installs it. Callers report progress through the package-private
 * methods at the bottom of the fragment, which forward to the adapter and usually drop the update
 * when no adapter exists yet. The folder picker result comes back through resultLauncher into
 * handleSafResult.
 */
package com.dradera.ryt3mus;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.google.android.material.snackbar.Snackbar;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts with fixed default colours in the constructor and replaces them with theme colours in
 * onAttach. Each view holder reads these colours when it is built.
 */
public class DownloadListFragment extends Fragment {

    /**
     * Set to the host activity in onAttach rather than to the context passed in, and null before
     * that. Several paths cast it to MainActivity or check it against Activity before showing
     * dialogs.
     */
    public Context context;

    /**
     * Created lazily by loadItems. Most forwarding methods return early while it is null;
     * addQueuedAudio and addQueuedVideo create it instead.
     */
    private DownloadListAdapterRecycler adapter;
    /**
     * Assigned in onCreateView, so adapter methods that run before the view exists skip scrolling
     * through their null checks.
     */
    private RecyclerView recyclerView;

    /**
     * Holders copy these tints once in their constructor, so a change here only reaches rows whose
     * holders are created later.
     */
    private int actionButtonTint;
    private int actionButtonTextColor;
    private int retryButtonTint;
    private int cardBackgroundColor;

    /**
     * Keeps audio and video rows in one flat list. The same idx can appear twice, once as an audio
     * row and once as a video row, so every lookup matches on idx and the video flag together, by
     * linear scan from the top.
     */
    public class DownloadListAdapterRecycler extends RecyclerView.Adapter<DownloadListAdapterRecycler.ViewHolderRecycler> {

        /**
         * setItems can replace this field with the database's own list, and new rows are always
         * inserted at index 0, so the newest activity appears first.
         */
        private ArrayList<DownloadItem> items = new ArrayList<>();

        DownloadListAdapterRecycler() {}

        @Override
        @NonNull
        public ViewHolderRecycler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The inflated layout's root must be a CardView, because the holder casts itemView to
            // one.
            View view = LayoutInflater.from(parent.getContext()).inflate(2131558719, parent, false);
            return new ViewHolderRecycler(view);
        }

        /**
         * One listener object serves the action button, the retry button and the whole card.
         * onClick tells them apart by comparing the clicked view with the stored button
         * references.
         */
        class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public final TextView title;
            final TextView description;
            final ProgressBar progressBar;
            final Button actionButton;
            final AppCompatButton retryButton;
            final TextView typeText;
            final CardView card;

            ViewHolderRecycler(View itemView) {
                super(itemView);
                // Throws ClassCastException if the row layout's root is not a CardView.
                card = (CardView) itemView;
                title = itemView.findViewById(R.id.item_text);
                description = itemView.findViewById(R.id.item_description);
                progressBar = itemView.findViewById(R.id.item_progress);
                // The drawable is chosen from AppGlobals.theme when the holder is built, so a
                // theme change does not restyle holders that already exist.
                progressBar.setProgressDrawable(Utils.getProgressDrawable(context, AppGlobals.theme));
                actionButton = itemView.findViewById(R.id.item_btn);
                retryButton = itemView.findViewById(R.id.item_btn_retry);
                typeText = itemView.findViewById(R.id.item_text_type);

                typeText.setTypeface(AppGlobals.typeface);
                typeText.setTextSize(30);

                actionButton.setTypeface(AppGlobals.typeface);

                retryButton.setTypeface(AppGlobals.typeface);

                // Tints and text colours are set here once rather than in onBindViewHolder,
                // because they do not depend on the row being shown.
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(actionButtonTint));
                actionButton.setTextColor(actionButtonTextColor);

                ViewCompat.setBackgroundTintList(retryButton, ColorStateList.valueOf(retryButtonTint));
                retryButton.setTextColor(actionButtonTextColor);

                // Both buttons and the card share this listener, so onClick must check the retry
                // button and the action button first and treat anything else as a tap on the card.
                actionButton.setOnClickListener(this);
                actionButton.setClickable(true);

                retryButton.setOnClickListener(this);
                retryButton.setClickable(true);

                // A tap on the card opens or plays the finished file, and a long press offers the
                // share menu.
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            /**
             * Called from the confirmation dialog for a finished or broken row that has no file
             * path. item is the row found again by findItem, and queued is the row at the clicked
             * position. The row leaves the list at once on the main thread, then the database is
             * changed on a worker thread. The dialog and which arguments are not used.
             */
            private void removeDownloadEntry(boolean isAudio, DownloadItem item, DownloadItem queued, DialogInterface dialog, int which) {
                if (adapter != null) {
                    if (isAudio) {
                        adapter.removeAudioById(item.idx);
                    } else {
                        adapter.removeVideoById(item.idx);
                    }
                    Utils.notifyDataChanged(adapter);
                }

                // The list no longer shows the row, so the database change is not awaited. A
                // broken row is also removed from the database by loadAndRemoveItem.
                new Thread() {
                    @Override
                    public void run() {
                        if (isAudio) {
                            DownloadDatabase.getInstance(context).clearPendingAudio(item.id);
                        } else {
                            DownloadDatabase.getInstance(context).clearPendingVideo(item.id);
                        }
                        if (queued.isBroken) {
                            DownloadDatabase.getInstance(context).loadAndRemoveItem(queued);
                        }
                    }
                }.start();
            }

            /**
             * Deletes a finished or broken download after the user confirms. It picks the audio or
             * video path, tells the download helper to drop the entry, and removes the row from
             * the list right away. The slow work runs on a worker thread: deleting the file,
             * clearing the pending database row, purging the media record through
             * deleteFileAndRecord, removing a broken row, and dropping OkDownload's resume data
             * for the link.
             */
            private void deleteDownloadedFile(boolean isAudio, DownloadItem item, DownloadItem queued, DialogInterface dialog, int which) {
                File diskFile;
                DocumentFile docFile = null;

                if (isAudio) {
                    // A path that starts with string resource 2131951918 is parsed as a Uri and
                    // wrapped in a DocumentFile. diskFile is still built from the same string in
                    // every case, because later steps need a path.
                    if (item.filePath.startsWith(StringResources.get(context, 2131951918))){
                        docFile = DocumentFile.fromSingleUri(context, Uri.parse(item.filePath));
                    }

                    diskFile = new File(item.filePath);

                    // A host that is not MainActivity throws ClassCastException here. That is
                    // caught along with any helper failure, so the row is still removed from the
                    // list.
                    try {
                        ((MainActivity)context).getDownloadHelper().removeAudio(item.id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (adapter != null) {
                        adapter.removeAudioById(item.idx);
                    }
                } else {
                    // Same split as the audio branch, applied to the video path.
                    if (item.filePathVideo.startsWith(StringResources.get(context, 2131951918))){
                        docFile = DocumentFile.fromSingleUri(context, Uri.parse(item.filePathVideo));
                    }

                    diskFile = new File(item.filePathVideo);
                    try {
                        ((MainActivity)context).getDownloadHelper().removeVideo(item.id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (adapter != null) {
                        adapter.removeVideoById(item.idx);
                    }
                }

                // Runs after either branch so the list redraws once the row is gone.
                Utils.notifyDataChanged(adapter);

                // The anonymous thread below can only capture an effectively final variable, so
                // docFile is copied into one here.
                final DocumentFile docFile1 = docFile;
                new Thread() {
                    public void run() {
                        if (docFile1 != null) {
                            // When DocumentFile.delete reports false, the Uri is deleted through
                            // the ContentResolver as a second attempt.
                            if (!docFile1.delete()) {
                                try {context.getContentResolver().delete(docFile1.getUri(), null, null);} catch (Exception e) {e.printStackTrace();}
                            }
                        } else {
                            // File.delete signals failure by returning false, and that result is
                            // ignored here; the try only catches runtime exceptions.
                            try {diskFile.delete();} catch (Exception e) {e.printStackTrace();}
                        }

                        if (isAudio) {
                            DownloadDatabase.getInstance(context).clearPendingAudio(item.id);
                        } else {
                            DownloadDatabase.getInstance(context).clearPendingVideo(item.id);
                        }

                        // The absolute path of diskFile is passed even for a document row. There
                        // it serves only as the selection argument and as the fallback rescan
                        // target.
                        deleteFileAndRecord(context, diskFile.getAbsolutePath(), docFile1, isAudio);

                        if (queued.isBroken) {
                            DownloadDatabase.getInstance(context).loadAndRemoveItem(queued);
                        }

                        try {
                            // A finished row read back from the database has no link, and so no breakpoint to remove.
                            if ((queued.isVideoItem ? queued.directLinkToMp4 : queued.directLinkToMp3) == null) return;
                            // Building a task with the same link and target lets findOrCreateId
                            // find the id it stored, so removing that id drops the saved resume
                            // data for the deleted file. Every failure in this block is ignored.
                            DownloadTask downloadTask;
                            if (docFile1 != null) {
                                // The task target mirrors what was deleted: the document Uri for
                                // document rows and the File for plain paths.
                                downloadTask = new DownloadTask.Builder(queued.isVideoItem ? queued.directLinkToMp4 : queued.directLinkToMp3, docFile1.getUri()).build();
                            } else {
                                downloadTask = new DownloadTask.Builder(queued.isVideoItem ? queued.directLinkToMp4 : queued.directLinkToMp3, diskFile).build();
                            }
                            int id = OkDownload.with().breakpointStore().findOrCreateId(downloadTask);
                            OkDownload.with().breakpointStore().remove(id);
                        } catch (Exception ignored) {}
                    }
                }.start();
            }

            /**
             * Used by the missing-file dialog. The helper and the visible list are touched only
             * when the database reports that a pending row was cleared, so a false result leaves
             * the row on screen.
             */
            private void removeFromDatabase(boolean isAudio, DownloadItem item, DialogInterface dialog, int which) {
                if (isAudio) {

                    if (DownloadDatabase.getInstance(context).clearPendingAudio(item.id)) {
                        ((MainActivity) context).getDownloadHelper().removeAudio(item.id);
                        adapter.removeAudioById(item.idx);
                    }
                } else {
                    if (DownloadDatabase.getInstance(context).clearPendingVideo(item.id)) {
                        ((MainActivity) context).getDownloadHelper().removeVideo(item.id);
                        adapter.removeVideoById(item.idx);
                    }
                }
            }

            /**
             * Opens the system folder picker with persistable read and write grant flags. The
             * result arrives through resultLauncher in handleSafResult, which keeps the
             * permission. If launching fails, the exception text is shown in a toast.
             */
            private void openFolderPicker(Uri destinationUriSet, DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // EXTRA_INITIAL_URI is only available from API 26, so older devices open the
                // picker at its default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, destinationUriSet);
                }
                try {
                    resultLauncher.launch(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Handles a choice from the long-press menu. Entry 0 shares the file. Entry 2 rescans
             * the storage folder through MediaFileScanner, and entry 3 only rebinds the list.
             */
            private void onItemMenuClick(DownloadItem item, DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        Uri uri = null;

                        // The audio path is checked first, so a row that holds both paths shares
                        // its audio file. The MIME type passed to setType comes from a string
                        // resource chosen by which path is used.
                        if (item.filePath != null) {
                            uri = Utils.getFileUri(context, new File(item.filePath));
                            // getFileUri is applied first. For prefixed paths its result is
                            // replaced by the stored string parsed as a Uri.
                            if (item.filePath.startsWith(StringResources.get(context, 2131951918))){
                                uri = Uri.parse(item.filePath);
                            }
                            shareIntent.setType(StringResources.get(context, 2131951620));
                        } else if (item.filePathVideo != null) {
                            uri = Utils.getFileUri(context, new File(item.filePathVideo));
                            if (item.filePathVideo.startsWith(StringResources.get(context, 2131951918))){
                                uri = Uri.parse(item.filePathVideo);
                            }
                            shareIntent.setType(StringResources.get(context, 2131951817));
                        } else {
                            // A row with neither path triggers a full reload from the database and
                            // a snackbar. uri stays null, so the early return below skips the
                            // chooser.
                            loadItems(true);
                            Utils.showSnackbar(recyclerView, StringResources.get(context, 2131952454), Snackbar.LENGTH_LONG, StringResources.get(context, android.R.string.ok), null);
                        }

                        if (uri == null) {
                            return;
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the chosen app open the shared Uri.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(shareIntent, StringResources.get(context, 2131952000)));
                        break;
                    }
                    case 2: {
                        new MediaFileScanner(context, new File(Utils.getStorageFolder(DownloadListFragment.this.getContext())));
                        break;
                    }
                    case 3: {
                        Utils.notifyDataChanged(adapter);
                        break;
                    }
                }
            }

            /**
             * Resolves the tapped row from its layout position. getItemAt returns null for an
             * out-of-range position such as RecyclerView.NO_POSITION, so a tap during a layout
             * change does nothing.
             */
            @Override
            public void onClick(View v) {
                DownloadItem item = adapter.getItemAt(getLayoutPosition());
                if (item == null) {
                    return;
                }
                // Retry asks DownloadService to queue the row again. Under the key from string
                // resource 2131951958 it sends action code 1 for audio or 2 for video, and under
                // the key from resource 2131951995 it sends a DownloadItem built from the row.
                if (v == retryButton) {
                    Intent queueIntent = new Intent(v.getContext(), DownloadService.class);
                    DownloadItem queueItem = new DownloadItem(item);
                    if (!item.isVideoItem) {
                        queueIntent.putExtra(StringResources.get(context, 2131951958), 1);
                    } else {
                        // The video flag is set again on the new item so the service sees a video
                        // row.
                        queueItem.isVideoItem = true;
                        queueIntent.putExtra(StringResources.get(context, 2131951958), 2);
                    }
                    queueIntent.putExtra(StringResources.get(context, 2131951995), queueItem);
                    ContextCompat.startForegroundService(v.getContext(), queueIntent);
                    // The row is marked not broken before the service reports back. The rebind
                    // then hides the retry button, because onBindViewHolder shows it only for
                    // broken rows below 100.
                    item.isBroken = false;
                    Utils.notifyItemChanged(adapter, getLayoutPosition());
                } else if (v == actionButton) {
                    // For a running row that is not broken, the action button sends action code 9
                    // for audio or 10 for video through startService. Finished rows and broken
                    // rows go to the delete flow in the else branch.
                    if (item.progress < 100 && !item.isBroken) {
                        DownloadItem queueItem = new DownloadItem(item);
                        Intent queueIntent = new Intent(context, DownloadService.class);
                        queueIntent.putExtra(StringResources.get(context, 2131951958), !queueItem.isVideoItem ? 9 : 10);
                        queueIntent.putExtra(StringResources.get(context, 2131951995), queueItem);
                        context.startService(queueIntent);
                    } else {
                        // The row is looked up again by idx and type; if it has left the list, a
                        // toast is shown and nothing else happens.
                        DownloadItem queueItem = adapter.findItem(item.idx, item.isVideoItem);
                        if (queueItem == null) {
                            Toast.makeText(context, StringResources.get(context, 2131952207), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        boolean isAudio = !queueItem.isVideoItem;

                        // No dialog is built while the host activity is finishing.
                        if (context instanceof MainActivity && ((MainActivity) context).isFinishing()) {
                            return;
                        }
                        // When both paths are empty, the dialog only offers to remove the entry,
                        // because there is no file to delete.
                        if (StringUtils.isEmpty(queueItem.filePath) && StringUtils.isEmpty(queueItem.filePathVideo)) {
                            new AlertDialog.Builder(context).setTitle(StringResources.get(context, 2131952424)).setMessage(StringResources.get(context, 2131952505) + AppGlobals.LINE_BREAK + queueItem.title).setNegativeButton(StringResources.get(context, 2131952025), null).setPositiveButton(StringResources.get(context, 2131952194), (dialog, which) -> removeDownloadEntry(isAudio, queueItem, item, dialog, which)).create().show();
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Shows only a file name in the dialog. The path is URL-decoded with the
                        // charset named by resource 2131952375, then trimmed to the text after the
                        // last occurrence of resource 2131952448. If that text does not occur,
                        // lastIndexOf gives -1 and the whole decoded string is kept.
                        String filepath = isAudio ? queueItem.filePath : queueItem.filePathVideo;
                        try {
                            filepath = URLDecoder.decode(filepath, StringResources.get(context, 2131952375));
                            filepath = filepath.substring(filepath.lastIndexOf(StringResources.get(context, 2131952448)) + 1);
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {e.printStackTrace();}
                        builder.setTitle(StringResources.get(context, 2131952424)).setMessage(StringResources.get(context, 2131951804) + AppGlobals.LINE_BREAK + AppGlobals.LINE_BREAK + filepath).setNegativeButton(StringResources.get(context, 2131952426), null).setPositiveButton(StringResources.get(context, 2131952424), (dialog, which) -> deleteDownloadedFile(isAudio, queueItem, item, dialog, which)).create().show();
                    }
                } else {
                    // A tap on the card does nothing for unfinished rows, for rows whose deletion
                    // is disabled, or when the fragment has no context.
                    if (item.progress < 100) {
                        return;
                    }
                    boolean isAudio;

                    if (item.isDeleteDisabled) return;
                    if (context == null) return;

                    File file = null;
                    DocumentFile docFile = null;
                    // isAudio starts as true. If neither path is set, file and docFile both stay
                    // null and the missing-file dialog below offers to remove the audio entry.
                    isAudio = true;

                    try {
                        // The audio path is used only for rows that are not video rows. Video
                        // rows, and audio rows without a path, fall through to the video path.
                        if (item.filePath != null && !item.isVideoItem) {
                            isAudio = true;

                            if (item.filePath.startsWith(StringResources.get(context, 2131951918))){
                                docFile = DocumentFile.fromSingleUri(context, Uri.parse(item.filePath));
                            } else {
                                file = new File(item.filePath);
                            }
                        } else if (item.filePathVideo != null) {
                            isAudio = false;

                            if (item.filePathVideo.startsWith(StringResources.get(context, 2131951918))){
                                docFile = DocumentFile.fromSingleUri(context, Uri.parse(item.filePathVideo));
                            } else {
                                file = new File(item.filePathVideo);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        file = null;
                        docFile = null;
                        isAudio = true;
                    }

                    // The file is treated as missing when neither a File nor a DocumentFile exists
                    // for the row. Under scoped storage the message gains an extra paragraph, and
                    // the positive button removes the database entry for the chosen type.
                    if ((file == null || !file.exists()) && (docFile == null || !docFile.exists())) {
                        final boolean deleteAudio = isAudio;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        AlertDialog.Builder adb = builder.setCancelable(true)
                                .setTitle(StringResources.get(context, 2131951749))
                                .setMessage(StringResources.get(context, 2131951915)
                                        + ((Utils.isScopedStorage())
                                        ? AppGlobals.LINE_BREAK + AppGlobals.LINE_BREAK + StringResources.get(context, 2131952069)
                                        : AppGlobals.EMPTY))
                                .setNegativeButton(StringResources.get(context, 2131952025), null)
                                .setPositiveButton(StringResources.get(context, 2131952424),
                                        (dialog, which) -> removeFromDatabase(deleteAudio, item, dialog, which));

                        // For document rows under scoped storage, a neutral button opens the
                        // folder picker at the document's own Uri. That way handleSafResult can
                        // take permission on the folder again.
                        if (docFile != null && Utils.isScopedStorage()) {
                            Uri destinationUriSet = docFile.getUri();
                            builder.setNeutralButton(StringResources.get(context, 2131951990), (dialog, which) -> openFolderPicker(destinationUriSet, dialog, which));
                        }
                        // show() is called only when the host is an Activity that is not
                        // finishing, so a dialog is never attached to a closing window.
                        if (context instanceof Activity && !((Activity) context).isFinishing()) {
                            builder.show();
                        }
                        return;
                    }
                    // When the internal player is enabled, startPlayback is used; otherwise an
                    // ACTION_VIEW intent opens the file in another app.
                    if (AppGlobals.useInternalPlayer) {
                        startPlayback(item);
                    } else {
                        Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK is set as well as the read grant, so the start
                        // does not depend on the context being an Activity.
                        mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (isAudio) {
                            try {
                                if (docFile != null) {
                                    mediaIntent.setDataAndType(docFile.getUri(), StringResources.get(context, 2131951620));
                                } else {
                                    mediaIntent.setDataAndType(Utils.getFileUri(context, file), StringResources.get(context, 2131951620));
                                }
                                context.startActivity(mediaIntent);
                            } catch (Exception e) {
                                // If no external app opens the audio file, the user only sees a
                                // toast.
                                Toast.makeText(context, StringResources.get(context, 2131951831), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (docFile != null) {
                                    mediaIntent.setDataAndType(docFile.getUri(), StringResources.get(context, 2131951817));
                                } else {
                                    mediaIntent.setDataAndType(Utils.getFileUri(context, file), StringResources.get(context, 2131951817));
                                }
                                context.startActivity(mediaIntent);
                            } catch (Exception e) {
                                // If no external app opens the video file, the user sees a toast
                                // and playback falls back to the internal player.
                                Toast.makeText(context, StringResources.get(context, 2131951754), Toast.LENGTH_SHORT).show();
                                startPlayback(item);
                            }
                        }
                    }
                }
            }

            /**
             * Returns false for missing or unfinished rows, so the press is not consumed.
             * Otherwise it builds a themed dialog whose title is the row title and whose single
             * menu entry maps to index 0 in onItemMenuClick. It returns true even when the dialog
             * is not shown because the host is finishing.
             */
            @Override
            public boolean onLongClick(View v) {
                DownloadItem item = adapter.getItemAt(getLayoutPosition());
                if (item == null) {
                    return false;
                }
                if (item.progress < 100) {
                    return false;
                }
                if (context instanceof MainActivity && ((MainActivity) context).isFinishing()) {
                    return false;
                }
                String[] menuItems = new String[]{StringResources.get(context, 2131952182)};
                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, Utils.getDialogTheme(AppGlobals.theme))).setTitle(item.title).setItems(menuItems, (dialog1, which) -> onItemMenuClick(item, dialog1, which)).create();

                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    dialog.show();
                }
                return true;
            }
        }

        /**
         * Replaces PlayerService's static playlist state and then starts the service in the
         * foreground. A row with an audio path becomes a playlist of every finished row with an
         * audio path, in list order. Any other row plays alone as a video.
         */
        private void startPlayback(DownloadItem item) {
            PlayerService.isStreaming = false;
            PlayerService.shuffle = false;
            PlayerService.playlist = new ArrayList<>();
            if (item.filePath != null) {
                int selection = -1;
                int playbackIndex = -1;
                // For example, given a video row with no audio path, audio A at 100, audio B at 50
                // and audio C at 100, a tap on C skips the first row and B. A is index 0 and C is
                // index 1, so the playlist is [A, C] and selection is 1. If no entry matches the
                // tapped idx, selection stays -1.
                for (DownloadItem audioItem : items) {
                    if (audioItem.progress < 100 || audioItem.filePath == null) {
                        continue;
                    }
                    playbackIndex++;
                    if (audioItem.idx == item.idx) {
                        selection = playbackIndex;
                        // The now-playing notice is shown only for the entry that matches the
                        // tapped row.
                        PlayerService.showNowPlaying(context, audioItem.title);
                    }

                    // Playlist entries are new DownloadItems that carry only the id, title and
                    // audio path.
                    DownloadItem playbackItem = new DownloadItem(audioItem.id);
                    playbackItem.title = audioItem.title;
                    playbackItem.filePath = audioItem.filePath;
                    PlayerService.playlist.add(playbackItem);
                }

                // The selected index is both stored in PlayerService.currentIndex and sent as an
                // intent extra under the key from resource 2131952421.
                PlayerService.currentIndex = selection;
                Intent playIntent = new Intent(context, PlayerService.class);
                playIntent.putExtra(StringResources.get(context, 2131951958), PlayerService.ACTION_PLAY_AUDIO);
                playIntent.putExtra(StringResources.get(context, 2131952421), selection);
                ContextCompat.startForegroundService(context, playIntent);
            } else {
                // A video plays as a one-entry playlist at index 0.
                DownloadItem playbackItem = new DownloadItem(item.id);
                playbackItem.title = item.title;
                playbackItem.filePathVideo = item.filePathVideo;

                PlayerService.shuffle = false;
                PlayerService.playlist = new ArrayList<>();
                PlayerService.playlist.add(playbackItem);
                PlayerService.currentIndex = 0;

                PlayerService.showNowPlaying(context, playbackItem.title);
                Intent playIntent = new Intent(context, PlayerService.class);
                playIntent.putExtra(StringResources.get(context, 2131951958), PlayerService.ACTION_PLAY_VIDEO);
                ContextCompat.startForegroundService(context, playIntent);
            }
        }

        /**
         * Ignores positions beyond the list. Each branch below sets visibility, enabled state and
         * text explicitly, because holders are recycled; skipping a setter would carry over state
         * from the row the holder showed before.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(final @NonNull ViewHolderRecycler viewHolder, final int position) {
            if (items.size() <= position) {
                return;
            }
            DownloadItem item = items.get(position);
            viewHolder.title.setText(item.title);
            viewHolder.progressBar.setProgress(item.progress);
            viewHolder.description.setText(item.description);
            viewHolder.card.setCardBackgroundColor(cardBackgroundColor);

            // A positive bitrate replaces the description set above. For bitrate 128, the text is
            // resource 2131952302, then resource 2131952448, AppGlobals.SEPARATOR and 128.
            if (item.bitrate > 0) {viewHolder.description.setText(StringResources.get(context, 2131952302) + StringResources.get(context, 2131952448) + AppGlobals.SEPARATOR + item.bitrate);}
            // At 100 or above the row counts as finished: the progress bar and retry button are
            // hidden. The action button is disabled, with different text, when deletion is
            // disabled.
            if (item.progress >= 100) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.retryButton.setVisibility(View.GONE);

                if (item.isDeleteDisabled) {
                    viewHolder.actionButton.setEnabled(false);
                    viewHolder.actionButton.setText(StringResources.get(context, 2131952348));
                }
                else {
                    viewHolder.actionButton.setEnabled(true);
                    viewHolder.actionButton.setText(StringResources.get(context, 2131952074));
                }
            } else {
                // An unfinished row shows its progress bar. A broken one also shows the retry
                // button and a different action label.
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.actionButton.setEnabled(true);
                if (item.isBroken) {
                    viewHolder.actionButton.setText(StringResources.get(context, 2131952466));
                    viewHolder.retryButton.setVisibility(View.VISIBLE);
                    viewHolder.retryButton.setText(StringResources.get(context, 2131952013) + AppGlobals.SEPARATOR + StringResources.get(context, 2131952376));
                } else {
                    viewHolder.actionButton.setText(StringResources.get(context, 2131951855));
                    viewHolder.retryButton.setVisibility(View.GONE);
                }
            }
            // The type label is chosen by the video flag alone, not by which path is set.
            if (item.isVideoItem) {
                viewHolder.typeText.setText(StringResources.get(context, 2131952191));
            } else {
                viewHolder.typeText.setText(StringResources.get(context, 2131951889));
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Out-of-range positions, including -1, throw inside the try and come back as null, which
         * callers check for.
         */
        DownloadItem getItemAt(int position) {
            try {
                return items.get(position);
            } catch (Exception e) {e.printStackTrace();}
            return null;
        }

        /**
         * Returns the first row with this idx and type, or null when there is none.
         */
        DownloadItem findItem(int idx, boolean isVideo) {
            for (DownloadItem item : items) {
                if (item.idx == idx && item.isVideoItem == isVideo) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The first list is adopted as the backing list as it stands, not copied. Entries of the
         * second list are inserted at the front, keeping their order, e.g. [A, B] and [X, Y] give
         * [X, Y, A, B]. When the first list is null, the second is prepended to the current items.
         * This runs on the main thread, so the redraw follows at once.
         */
        void setItems(ArrayList<DownloadItem> historyList, ArrayList<DownloadItem> processingList) {
            if (historyList != null) {
                this.items = historyList;
            }
            if (processingList != null) {
                int position = 0;
                for (DownloadItem item : processingList) {
                    this.items.add(position++, item);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Updates the first audio row with this idx in place. When there is none, it inserts a new
         * row built from the url at the top, then scrolls there so the new download is visible.
         * The description is resource 2131952268 joined to progressInfo by AppGlobals.SEPARATOR.
         */
        void updateAudioProgress(String title, String url, int idx, int progress, String progressInfo, Context context) {
            try {
                int position = 0;
                for (DownloadItem item : items) {
                    if (item.idx == idx && !item.isVideoItem) {
                        item.progress = progress;
                        item.description = StringResources.get(context, 2131952268) + AppGlobals.SEPARATOR + progressInfo;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }

                DownloadItem newItem = new DownloadItem(url);
                newItem.title = title;
                newItem.idx = idx;
                newItem.isVideoItem = false;
                newItem.progress = progress;
                newItem.description = StringResources.get(context, 2131952268) + AppGlobals.SEPARATOR + progressInfo;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null) {recyclerView.scrollToPosition(0);}
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Marks an existing audio row finished: progress 100 makes onBindViewHolder hide the
         * progress bar and retry button. No row is added when the idx is absent.
         */
        void setAudioDownloaded(DownloadItem itemAudio, Context context) {
            try {
                int position = 0;
                for (DownloadItem item : items) {
                    if (item.idx == itemAudio.idx && !item.isVideoItem) {
                        item.isDownloaded = true;
                        item.progress = 100;
                        item.filePath = itemAudio.filePath;
                        item.description = StringResources.get(context, 2131951872);
                        item.isDeleteDisabled = itemAudio.isDeleteDisabled;

                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * An existing audio row becomes broken and takes the new description and path while
         * keeping its progress. Otherwise a broken row is inserted at the top with the reported
         * progress. The match does not track a position, so the whole list is redrawn.
         */
        void addOrUpdateBrokenAudio(DownloadItem item) {
            try {
                for (DownloadItem itemInList : items) {
                    if (itemInList.idx == item.idx && !itemInList.isVideoItem) {
                        itemInList.isBroken = true;
                        itemInList.description = item.description;
                        itemInList.filePath = item.filePath;

                        notifyDataSetChanged();
                        return;
                    }
                }

                // The new broken row is built from the item's id and copies only the listed
                // fields, so its other fields come from the id-based constructor.
                DownloadItem brokenItem = new DownloadItem(item.id);
                brokenItem.title = item.title;
                brokenItem.idx = item.idx;
                brokenItem.isVideoItem = false;
                brokenItem.progress = item.progress;
                brokenItem.description = item.description;
                brokenItem.filePath = item.filePath;
                brokenItem.isBroken = true;

                items.add(0, brokenItem);
                notifyItemInserted(0);
                notifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Removes the first audio row with this idx. The method returns right after remove, so the
         * for-each iterator is never advanced over the changed list, which would throw
         * ConcurrentModificationException.
         */
        void removeAudioById(int idx) {
            int position = 0;

            for (DownloadItem item : items) {
                if (item.idx == idx && !item.isVideoItem) {
                    items.remove(item);
                    notifyItemRemoved(position);
                    Utils.notifyDataChanged(this);
                    return;
                }
                position++;
            }
        }

        /**
         * Same match as removeAudioById, but it sends only the removal notice and catches any
         * failure.
         */
        void removeAudioItem(DownloadItem audioItem) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.idx == audioItem.idx && !item.isVideoItem) {
                        items.remove(item);
                        notifyItemRemoved(position);
                        return;
                    }

                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * A bitrate of zero or less is ignored, which keeps onBindViewHolder from replacing the
         * description.
         */
        void setAudioBitrate(DownloadItem audioItem) {
            if (audioItem.bitrate <= 0) {
                return;
            }
            try {
                int position = 0;

                for (DownloadItem item : items) {

                    if (item.idx == audioItem.idx && !item.isVideoItem) {
                        item.bitrate = audioItem.bitrate;

                        notifyItemChanged(position);
                        return;
                    }

                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * isDeleteDisabled is the inverse of isDeletable. The audio path is taken over only when
         * the row is deletable, and a null progressInfo keeps the current description.
         */
        void updateAudioState(DownloadItem audioItem, boolean isDeletable, String progressInfo) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.idx == audioItem.idx && !item.isVideoItem) {
                        item.isDeleteDisabled = !isDeletable;

                        if (progressInfo != null) item.description = progressInfo;

                        if (isDeletable) {
                            item.filePath = audioItem.filePath;
                        }

                        notifyItemChanged(position);
                        return;
                    }

                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Ids are plain positions, so a row's id changes whenever rows are inserted above it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Video counterpart of updateAudioProgress: it matches on video rows and inserts new rows
         * flagged as video.
         */
        void updateVideoProgress(String title, String url, int idx, int progress, String progressInfo, Context context) {
            try {
                int position = 0;
                for (DownloadItem item : items) {
                    if (item.idx == idx && item.isVideoItem) {
                        item.progress = progress;
                        item.description = StringResources.get(context, 2131952268) + AppGlobals.SEPARATOR + progressInfo;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }

                DownloadItem newItem = new DownloadItem(url);
                newItem.title = title;
                newItem.idx = idx;
                newItem.isVideoItem = true;
                newItem.progress = progress;
                newItem.description = StringResources.get(context, 2131952268) + AppGlobals.SEPARATOR + progressInfo;
                items.add(0, newItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null) recyclerView.scrollToPosition(0);
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Video counterpart of setAudioDownloaded: it sets isDownloadedVideo and the video path.
         */
        void setVideoDownloaded(DownloadItem itemVideo, Context context) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.idx == itemVideo.idx && item.isVideoItem) {
                        item.isDownloadedVideo = true;
                        item.progress = 100;
                        item.filePathVideo = itemVideo.filePathVideo;
                        item.description = StringResources.get(context, 2131951872);
                        item.isDeleteDisabled = itemVideo.isDeleteDisabled;
                        notifyItemChanged(position);
                        return;
                    }

                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Removes the first row with this idx that either has a video path or is flagged as video,
         * so an audio row with this idx that also holds a video path matches as well.
         */
        void removeVideoById(int idx) {
            int position = 0;

            for (DownloadItem item : items) {
                if (item.idx == idx && (item.filePathVideo != null || item.isVideoItem)) {
                    items.remove(item);
                    notifyItemRemoved(position);
                    Utils.notifyDataChanged(this);
                    return;
                }

                position++;
            }
        }

        /**
         * Matches only rows flagged as video, unlike removeVideoById, and sends only the removal
         * notice.
         */
        void removeVideoItem(DownloadItem videoItem) {
            try {
                int position = 0;
                for (DownloadItem item : items) {
                    if (item.idx == videoItem.idx && item.isVideoItem) {
                        items.remove(item);
                        notifyItemRemoved(position);
                        return;
                    }

                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Video counterpart of addOrUpdateBrokenAudio: it keeps the video path and flags the new
         * row as video.
         */
        void addOrUpdateBrokenVideo(DownloadItem item) {
            try {
                for (DownloadItem itemInList : items) {
                    if (itemInList.idx == item.idx && itemInList.isVideoItem) {
                        itemInList.isBroken = true;
                        itemInList.description = item.description;
                        itemInList.filePathVideo = item.filePathVideo;

                        notifyDataSetChanged();
                        return;
                    }
                }

                DownloadItem brokenItem = new DownloadItem(item.id);
                brokenItem.title = item.title;
                brokenItem.idx = item.idx;
                brokenItem.isVideoItem = true;
                brokenItem.progress = item.progress;
                brokenItem.description = item.description;
                brokenItem.filePathVideo = item.filePathVideo;
                brokenItem.isBroken = true;

                items.add(0, brokenItem);
                notifyItemInserted(0);
                notifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Clears the broken flag and takes over the video path. The description is resource
         * 2131952268, followed by the separator, the size, the separator and resource 2131951722
         * when size is non-empty. For size "12" that gives text, separator, "12", separator,
         * resource text; an empty or null size adds nothing.
         */
        void setVideoReady(DownloadItem videoItem, Context context) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.idx == videoItem.idx && item.isVideoItem) {
                        item.description = StringResources.get(context, 2131952268) + ((videoItem.size != null && !videoItem.size.isEmpty())
                                ? AppGlobals.SEPARATOR + videoItem.size + AppGlobals.SEPARATOR + StringResources.get(context, 2131951722) : AppGlobals.EMPTY);

                        item.isBroken = false;
                        item.filePathVideo = videoItem.filePathVideo;

                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Only unfinished rows are searched, so queuing a video whose idx belongs to a finished
         * row adds a new row at the top instead of relabelling the old one. The new row has its
         * audio path cleared and progress 0.
         */
        void addQueuedVideo(DownloadItem videoItem, Context context) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.progress < 100) {
                        if (item.idx == videoItem.idx && item.isVideoItem) {
                            item.description = StringResources.get(context, 2131952132);

                            notifyItemChanged(position);
                            notifyDataSetChanged();
                            return;
                        }
                        position++;
                    }
                }

                DownloadItem queuedItem = new DownloadItem(videoItem);
                queuedItem.isVideoItem = true;
                queuedItem.filePath = null;
                queuedItem.description = StringResources.get(context, 2131952132);
                queuedItem.progress = 0;
                items.add(0, queuedItem);
                notifyItemInserted(0);
                notifyDataSetChanged();
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Audio counterpart of addQueuedVideo: the new row has its video path cleared and is not
         * flagged as video.
         */
        void addQueuedAudio(DownloadItem audioItem, Context context) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.progress < 100) {
                        if (item.idx == audioItem.idx && !item.isVideoItem) {
                            item.description = StringResources.get(context, 2131952132);
                            notifyItemChanged(position);
                            notifyDataSetChanged();
                            return;
                        }
                        position++;
                    }
                }

                DownloadItem queuedItem = new DownloadItem(audioItem);
                queuedItem.filePathVideo = null;
                queuedItem.isVideoItem = false;
                queuedItem.description = StringResources.get(context, 2131952132);
                queuedItem.progress = 0;
                items.add(0, queuedItem);

                notifyItemInserted(0);
                notifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Audio counterpart of setVideoReady: it uses the same description rule and takes over the
         * audio path.
         */
        void setAudioReady(DownloadItem pendingAudio, Context context) {
            try {
                int position = 0;
                for (DownloadItem item : items) {
                    if (item.idx == pendingAudio.idx && !item.isVideoItem) {
                        item.description = StringResources.get(context, 2131952268) + ((pendingAudio.size != null && !pendingAudio.size.isEmpty())
                                ? AppGlobals.SEPARATOR + pendingAudio.size + AppGlobals.SEPARATOR + StringResources.get(context, 2131951722) : AppGlobals.EMPTY);

                        item.isBroken = false;
                        item.filePath = pendingAudio.filePath;
                        notifyItemChanged(position);
                        return;
                    }
                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        /**
         * Video counterpart of updateAudioState: the video path is taken over only when the row is
         * deletable.
         */
        void updateVideoState(DownloadItem videoItem, boolean isDeletable, String progressInfo) {
            try {
                int position = 0;

                for (DownloadItem item : items) {
                    if (item.idx == videoItem.idx && item.isVideoItem) {
                        item.isDeleteDisabled = !isDeletable;
                        if (progressInfo != null) item.description = progressInfo;
                        if (isDeletable) {
                            item.filePathVideo = videoItem.filePathVideo;
                        }
                        notifyItemChanged(position);
                        return;
                    }

                    position++;
                }
            } catch (Exception e) {e.printStackTrace();}
        }
    }
    /**
     * Registered in a field initializer, so it is in place before the fragment is created, which
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
        handleSafResult(result);
    });

    /**
     * These colours are placeholders until onAttach resolves the theme colours.
     */
    public DownloadListFragment() {
        actionButtonTint = Color.GRAY;
        actionButtonTextColor = Color.BLACK;
        retryButtonTint = Color.GRAY;
        cardBackgroundColor = Color.WHITE;
    }

    /**
     * Called from onResume. When the boolean preference under key resource 2131951997 is true, the
     * list is reloaded from the database and the key is removed, so one set flag causes exactly
     * one reload.
     */
    private void consumeRefreshFlag() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(StringResources.get(context, 2131951997), false)) {
            loadItems(true);
            prefs.edit().remove(StringResources.get(context, 2131951997)).apply();
        }
    }

    /**
     * Returns null while the fragment has no context; setItems then leaves that part of the list
     * alone.
     */
    private ArrayList<DownloadItem> getItemList() {
        if (context != null) return DownloadDatabase.getInstance(context).getItems();
        return null;
    }

    /**
     * Same null rule as getItemList, for the pending rows.
     */
    private ArrayList<DownloadItem> getPendingItemList() {
        if (context != null) return DownloadDatabase.getInstance(context).getPendingItems();
        return null;
    }

    private void refreshItems() {
        // The first argument becomes the backing list and the second is inserted at its head in
        // its own order. Rows from getItemList() therefore end up above those from
        // getPendingItemList(). The database is read on the worker thread started by
        // loadItems(); the rows are set on the main thread, which binds and updates them.
        ArrayList<DownloadItem> historyList = getPendingItemList(), processingList = getItemList();
        new Handler(Looper.getMainLooper()).post(() -> adapter.setItems(historyList, processingList));
    }

    /**
     * Falls back to the application context when the fragment is detached. Only a successful
     * result whose folder Uri starts with resource 2131951918 is kept: access is granted and then
     * taken as persistable, so it survives restarts.
     */
    private void handleSafResult(final ActivityResult result) {
        Context ctx = getContext();
        if (ctx == null) ctx = Utils.getAppContext();

        if (result.getResultCode() == Activity.RESULT_OK) {
            Uri treeUri = null;
            if (result.getData() != null) {
                treeUri = result.getData().getData();
            }
            if (treeUri != null && treeUri.toString().startsWith(StringResources.get(ctx, 2131951918))) {
                ctx.grantUriPermission(ctx.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ctx.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    /**
     * Removes the media record for a deleted file. The target is the document Uri, or
     * Utils.getMediaUri for the type when there is no document. Rows are deleted where the DATA
     * column satisfies the selection built from two string resources, with sourcePath as the
     * argument. When nothing is deleted, the file's path is rescanned through MediaFileScanner
     * instead; for documents that path is resolved through UriPaths when possible. A null target
     * does nothing.
     */
    final void deleteFileAndRecord(Context context, String sourcePath, DocumentFile docFile, boolean isAudio) {
        Uri destinationUriSet;
        if (docFile != null) {
            destinationUriSet = docFile.getUri();
        } else {
            destinationUriSet = Utils.getMediaUri(isAudio);
        }
        if (destinationUriSet != null) {
            boolean deleted = false;
            try {
                if (context.getContentResolver().delete(destinationUriSet, MediaStore.MediaColumns.DATA + StringResources.get(context, 2131952459) + StringResources.get(context, 2131951909), new String[]{sourcePath}) > 0) {
                    deleted = true;
                }
            } catch (Exception e) {e.printStackTrace();}
            if (!deleted) {
                if (docFile != null) {
                    try {
                        String path = UriPaths.getPath(this.context, destinationUriSet);
                        if (path != null) {
                            new MediaFileScanner(context, new File(path));
                        } else {
                            new MediaFileScanner(context, new File(sourcePath));
                        }
                    } catch (Exception e) {e.printStackTrace();}
                } else {
                    new MediaFileScanner(context, new File(sourcePath));
                }
            }
        }
    }

    /**
     * Unlike most forwarders, this one creates the adapter when it is missing. loadItems(false)
     * then also starts a database load, and setItems later replaces the list with its result.
     */
    void addQueuedAudio(final DownloadItem audioItem, Context context) {
        if (adapter == null) loadItems(false);
        adapter.addQueuedAudio(audioItem, context);
    }

    /**
     * This and the forwarders that follow drop the update while no adapter exists, because they
     * change rows that must already be in the list.
     */
    void setAudioReady(DownloadItem audioItem, Context context) {
        if (adapter == null) {return;}
        adapter.setAudioReady(audioItem, context);
    }

    void removeVideoItem(DownloadItem item) {
        if (adapter == null) {return;}
        adapter.removeVideoItem(item);
    }

    void addOrUpdateBrokenVideo(DownloadItem item) {
        if (adapter == null) {return;}
        adapter.addOrUpdateBrokenVideo(item);
    }

    void setVideoDownloaded(DownloadItem itemVideo, Context context) {
        if (adapter == null) {return;}
        adapter.setVideoDownloaded(itemVideo, context);
    }

    void updateVideoProgress(String title, String url, int idx, int progress, String progressInfo, Context context) {
        if (adapter == null) {return;}
        adapter.updateVideoProgress(title, url, idx, progress, progressInfo, context);
    }

    /**
     * Creates the adapter like addQueuedAudio, so a queued video always reaches the list.
     */
    void addQueuedVideo(DownloadItem videoItem, Context context) {
        if (adapter == null) loadItems(false);
        adapter.addQueuedVideo(videoItem, context);
    }

    void setVideoReady(final DownloadItem videoItem, Context context) {
        if (adapter == null) {return;}
        adapter.setVideoReady(videoItem, context);
    }

    void updateAudioState(DownloadItem audioItem, boolean isDeletable, String progressInfo) {
        if (adapter == null) {return;}
        adapter.updateAudioState(audioItem, isDeletable, progressInfo);
    }

    void updateVideoState(DownloadItem videoItem, boolean isDeletable, String progressInfo) {
        if (adapter == null) {return;}
        adapter.updateVideoState(videoItem, isDeletable, progressInfo);
    }

    /**
     * this.context is the host activity, not the context passed in. Each colour is resolved from
     * one theme attribute with a fallback colour resource, so index 0 of each result is the only
     * entry.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = getActivity();

        this.actionButtonTint = Utils.resolveColors(this.context, new int[]{2130968990}, new int[]{2131100208})[0];
        this.actionButtonTextColor = Utils.resolveColors(this.context, new int[]{2130968991}, new int[]{2131100277})[0];
        this.retryButtonTint = Utils.resolveColors(this.context, new int[]{R.attr.colorPrimaryDark}, new int[]{2131100212})[0];
        this.cardBackgroundColor = Utils.resolveColors(this.context, new int[]{2130968995}, new int[]{android.R.color.white})[0];
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The saved state is not handed on to the superclass.
        try {super.onCreate(null);} catch (Exception e) {e.printStackTrace();}
        // The adapter and the first database load start here, before any view exists, so rows can
        // be ready by the time onCreateView attaches the adapter.
        loadItems(false);
    }

    /**
     * Refreshes the action bar and sets the activity title to the app name; a failure in setTitle
     * is only printed.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Utils.refreshActionBar(getActivity());

        if (context instanceof MainActivity) {
            try {((MainActivity) context).setTitle(StringResources.get(context, R.string.app_name));} catch (Exception e) {e.printStackTrace();}
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootViewMain = inflater.inflate(2131558548, container, false);

        // Covers the case where the fragment reaches this point without an adapter, since
        // setAdapter below needs one.
        if (adapter == null) {
            loadItems(false);
        }

        recyclerView = rootViewMain.findViewById(R.id.recyclerView);

        // Stops any fling as soon as it starts settling, so the list moves only while the finger
        // drags it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_SETTLING)
                    {
                        recyclerView.stopScroll();
                    }
                }
            }
        );
        // Without an item animator, the frequent progress notifications redraw rows in place
        // instead of animating each change.
        recyclerView.setItemAnimator(null);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);

        return rootViewMain;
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
     * Each return to the fragment checks the refresh flag left in preferences.
     */
    @Override
    public void onResume() {
        super.onResume();
        consumeRefreshFlag();
    }

    /**
     * Returns 0 until loadItems has created the adapter.
     */
    int getAdapterItemCount() {
        if (adapter == null) {
            return 0;
        }
        return adapter.getItemCount();
    }

    /**
     * Creates the adapter if needed and starts a background database load only when the list is
     * empty or the caller forces it. With five rows and false nothing is reloaded; with an empty
     * list or true, refreshItems runs on a new thread.
     */
    void loadItems(boolean clearItemsInList) {
        if (adapter == null)
            adapter = new DownloadListAdapterRecycler();

        if (adapter.getItemCount() == 0 || clearItemsInList)
            new Thread(this::refreshItems).start();
    }

    /**
     * Bitrate updates are dropped while no adapter exists.
     */
    void setAudioBitrate(DownloadItem audioItem) {
        if (adapter != null) {
            adapter.setAudioBitrate(audioItem);
        }
    }

    /**
     * Removal is skipped while no adapter exists, since no row can be on screen.
     */
    void removeAudioItem(DownloadItem audioItem) {
        if (adapter == null) {
            return;
        }
        adapter.removeAudioItem(audioItem);
    }

    /**
     * Broken-audio reports are dropped while no adapter exists; the next database load restores
     * whatever the database holds.
     */
    void addOrUpdateBrokenAudio(DownloadItem item) {
        if (adapter == null) {
            return;
        }
        adapter.addOrUpdateBrokenAudio(item);
    }

    void setAudioDownloaded(DownloadItem itemAudio, Context context) {
        if (adapter == null) {
            return;
        }
        adapter.setAudioDownloaded(itemAudio, context);
    }

    /**
     * Progress reports before the adapter exists are dropped instead of creating rows.
     */
    void updateAudioProgress(String title, String url, int idx, int progress, String progressInfo, Context context) {
        if (adapter == null) {
            return;
        }
        adapter.updateAudioProgress(title, url, idx, progress, progressInfo, context);
    }
}
