/*
 * Shows a scrolling list of DownloadItem rows that StreamSearchLoader fetches and reports back
 * through the StreamSearchListener callbacks onLoading, onResults and onNoResults. loadSearch
 * starts a fresh query, and the scroll listener asks the same loader for the next batch, which the
 * inner adapter appends. Download buttons check a title block list and the storage permission,
 * then send DownloadService an Intent carrying the row and an action code. Status changes come
 * back through the package-private methods such as enqueueAudio or markVideoDownloaded, which find
 * the row and redraw just that position. Preview buttons fill PlayerService's static playlist and
 * start it, while previewingIndex records the row being previewed.
 */
package com.dradera.ryt3mus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ironsource.sdk.mediation.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Lists search results, loads further pages through StreamSearchLoader as the user scrolls, forwards
 * DownloadService status updates to the rows, and starts previews through PlayerService.
 */
public class SearchFragment extends Fragment implements StreamSearchListener {

    private final int retryLimit = 3;
    private final int pageSize = 4;
    /**
     * Set from getActivity() in onAttach and again by each loadSearch call; most uses cast it to
     * MainActivity, so any other Context here makes those casts throw ClassCastException.
     */
    public Context hostContext;
    /**
     * Built lazily by onCreate, onCreateView or loadSearch, each behind a null check, so one
     * loader with this fragment as listener serves both fresh searches and later pages.
     */
    private StreamSearchLoader loader;
    private LinearLayoutManager layoutManager;
    private SearchView searchView;
    private SearchManager searchManager;
    private MyRecyclerViewAdapter adapter;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
     * countdown runnables and the results of the thumbnail worker thread run there.
     */
    private final Handler handler = new Handler();
    /**
     * Grey defaults that onAttach replaces with colours resolved from the theme.
     */
    private int[] accentColors = {Color.LTGRAY, Color.LTGRAY, Color.LTGRAY};
    /**
     * Card background for rows that are neither previewing nor preparing a preview;
     * activeCardColor is used for rows in either of those states.
     */
    private int idleCardColor = Color.WHITE;
    private int activeCardColor = Color.WHITE;
    /**
     * Adapter position of the row whose preview is playing, or -1 when there is none;
     * togglePreview sets it, and clearPreview and resetPreviewState put it back to -1.
     */
    private int previewingIndex = -1;
    /**
     * Seconds left on the download warning dialog; each dialog sets it to 10 before its first
     * tick, and the value is shared by every runnable that reads it.
     */
    private int cancelCountdown = 15;
    /**
     * Counts non-null batches appended by onResults; onCreateOptionsMenu runs its default first
     * search only while this is zero, and resetPagingCounters sets it back to zero once it reaches
     * 3.
     */
    private int loadCount = 0;
    /**
     * Raised by enqueueAudio and enqueueVideo on every call, even with no adapter, and set back to
     * zero by resetPagingCounters once it reaches 5.
     */
    private int pendingRefreshes = 0;
    /**
     * True from the moment the scroll listener asks for a page until onResults arrives, so further
     * scroll events do not request the same page again.
     */
    private boolean loadingMore = false;
    /**
     * Last non-null query handed to loadSearch; it becomes the activity title and the SearchView
     * text.
     */
    private String query = Globals.emptyString;
    /**
     * Values sampled by the scroll listener on every scroll event; they feed only the next-page
     * check.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    private void stopPlayback() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
    }

    /**
     * On Android 13 and later, where POST_NOTIFICATIONS is a runtime permission, the request goes
     * out only while the permission is not granted and the system does not ask for a rationale;
     * when a rationale is due nothing is asked. The cast requires context to be MainActivity.
     */
    private void requestNotificationPermission(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            int status = ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS);
            if (status != PackageManager.PERMISSION_GRANTED) {
                boolean rationale = shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS);
                if (!rationale) {
                    ActivityCompat.requestPermissions((MainActivity) context, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 4);
                }
            }
        }
    }

    /**
     * The ProgressBar belongs to the activity layout, not to this fragment's view, so it is looked
     * up through hostContext; a missing view or a host that is not MainActivity ends in a printed
     * stack trace, and the list still works.
     */
    private void hideProgress() {
        try {
            ProgressBar progressbar = ((MainActivity) hostContext).findViewById(2131362069);
            progressbar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves as the search menu item's click listener when no SearchView action view is available;
     * the boolean from onSearchRequested tells the menu whether the click was consumed.
     */
    private boolean openSearch(MenuItem item) {
        return ((MainActivity) hostContext).onSearchRequested();
    }

    /**
     * Runs as the dismiss listener of the audio warning dialog, so the service starts only after
     * the countdown closes it. The row is looked up by index at that moment, so the list content
     * at dismissal decides what is sent.
     */
    private void queueAudioDownload(Context context, int index, DialogInterface dialog) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951995), adapter.getItem(index));
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951958), 1);
        context.startService(serviceIntent);
    }

    /**
     * Same as queueAudioDownload, with action code 2 instead of 1.
     */
    private void queueVideoDownload(Context context, int index, DialogInterface dialog) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951995), adapter.getItem(index));
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951958), 2);
        context.startService(serviceIntent);
    }

    /**
     * Does nothing without a context or in limited mode. Otherwise only one counter is reset per
     * call, and pendingRefreshes wins: with pendingRefreshes 6 and loadCount 4, pendingRefreshes
     * becomes 0 and loadCount stays 4 until a later call. MainActivity.onUserAction(false) runs
     * whether or not a counter was reset.
     */
    private void resetPagingCounters() {
        if (hostContext == null) {
            return;
        }
        if (AppSettings.get(hostContext).limitedMode) {
            return;
        }
        MainActivity.userActed = true;
        if (pendingRefreshes >= 5) {
            pendingRefreshes = 0;
        } else if (loadCount >= 3) {
            loadCount = 0;
        }
        ((MainActivity) hostContext).onUserAction(false);
    }

    /**
     * Counterpart of hideProgress; onLoading calls it each time the loader starts work.
     */
    private void showProgress() {
        try {
            ProgressBar progressbar = ((MainActivity) hostContext).findViewById(2131362069);
            progressbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The gates run in a fixed order: notification permission request, missing row, blocked title,
     * storage permission, warning dialog, and only then the download itself. A failed gate returns
     * without queuing, so the user must tap again.
     */
    private void startMp3Download(int index, Context context) {
        requestNotificationPermission(context);
        DownloadItem download = adapter.getItem(index);
        if (download == null) {
            return;
        }
        // Titles that match a blocked entry can't be downloaded
        boolean flagged = false;
        // Matching is plain String.contains, case sensitive, so any occurrence of a blocked entry
        // anywhere in the title flags it; a null list skips this check.
        String[] blockedTitles = Globals.blockedTitles;
        if (blockedTitles != null) {
            for (String blocked : blockedTitles) {
                if (download.title.contains(blocked)) {
                    flagged = true;
                    break;
                }
            }
        }
        // A title containing this resolved string counts as blocked too, whatever the list holds.
        flagged = flagged || download.title.contains(StringResolver.get(context, 2131951962));
        if (flagged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringResolver.get(context, 2131952077));
            builder.setMessage(StringResolver.get(context, 2131951786));
            builder.setPositiveButton(StringResolver.get(context, android.R.string.ok), null);
            builder.show();
            return;
        }
        // Before scoped storage, writing the file needs WRITE_EXTERNAL_STORAGE. The method
        // requests it and returns, so the download starts only if the user taps again after
        // granting.
        if (!Utils.isScopedStorage() && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }
        MainActivity mainContext = (MainActivity) context;
        // With the warning on, the dialog cannot be cancelled and its OK button is disabled, so
        // its only way out is the countdown dismissing it, and that dismissal queues the download
        // through queueAudioDownload.
        if (mainContext.downloadWarning) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setOnDismissListener(dialog -> queueAudioDownload(context, index, dialog));
            builder2.setCancelable(false);
            builder2.setTitle(StringResolver.get(context, 2131952077));
            builder2.setMessage(StringResolver.get(context, 2131952139));
            builder2.setPositiveButton(StringResolver.get(context, android.R.string.ok), null);
            final AlertDialog quotaDialog = builder2.create();
            final Runnable runnableQuotaDialog = new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Ticks once a second: while time remains it writes the count into the button
                    // label, decrements, and reposts itself. Traced from 10: the first tick at 1 s
                    // shows 10, the tenth tick at 10 s shows 1 and leaves 0, and the eleventh tick
                    // at about 11 s dismisses the dialog.
                    if (cancelCountdown <= 0) {
                        quotaDialog.dismiss();
                    } else {
                        quotaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(StringResolver.get(context, android.R.string.ok) + StringResolver.get(hostContext, 2131952183) + cancelCountdown + StringResolver.get(hostContext, 2131952096));
                        cancelCountdown--;
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            if (!mainContext.isFinishing())
                quotaDialog.show();
            quotaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The count is a fragment field, so it is reset here just before the first tick is
            // posted.
            cancelCountdown = 10;
            handler.postDelayed(runnableQuotaDialog, 1000);
        } else if (adapter.getItem(index) != null) {
            Intent serviceIntent = new Intent(context, DownloadService.class);
            serviceIntent.putExtra(StringResolver.get(hostContext, 2131951995), adapter.getItem(index));
            serviceIntent.putExtra(StringResolver.get(hostContext, 2131951958), 1);
            // A foreground start obliges DownloadService to call startForeground shortly after it
            // starts on Android 8 and later.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

    /**
     * Mirrors startMp3Download step for step; the difference is that the service receives action
     * code 2 and the dialog's dismissal goes to queueVideoDownload.
     */
    private void startMp4Download(int index, Context context) {
        requestNotificationPermission(context);
        DownloadItem download = adapter.getItem(index);
        if (download == null) {
            return;
        }
        // Titles that match a blocked entry can't be downloaded
        boolean flagged = false;
        String[] blockedTitles = Globals.blockedTitles;
        if (blockedTitles != null) {
            for (String blocked : blockedTitles) {
                if (download.title.contains(blocked)) {
                    flagged = true;
                    break;
                }
            }
        }
        flagged = flagged || download.title.contains(StringResolver.get(context, 2131951962));
        if (flagged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(StringResolver.get(context, 2131952077));
            builder.setMessage(StringResolver.get(context, 2131951786));
            builder.setPositiveButton(StringResolver.get(context, android.R.string.ok), null);
            builder.show();
            return;
        }
        if (!Utils.isScopedStorage() && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((MainActivity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            return;
        }
        MainActivity mainContext = (MainActivity) context;
        if (mainContext.downloadWarning) {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setOnDismissListener(dialog -> queueVideoDownload(context, index, dialog));
            builder2.setCancelable(false);
            builder2.setTitle(StringResolver.get(context, 2131952077));
            builder2.setMessage(StringResolver.get(context, 2131952139));
            builder2.setPositiveButton(StringResolver.get(context, android.R.string.ok), null);
            final AlertDialog quotaDialog = builder2.create();
            final Runnable runnableQuotaDialog = new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (cancelCountdown <= 0) {
                        quotaDialog.dismiss();
                    } else {
                        quotaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(StringResolver.get(context, android.R.string.ok) + StringResolver.get(hostContext, 2131952183) + cancelCountdown + StringResolver.get(hostContext, 2131952096));
                        cancelCountdown--;
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            if (!mainContext.isFinishing())
                quotaDialog.show();
            quotaDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            cancelCountdown = 10;
            handler.postDelayed(runnableQuotaDialog, 1000);
        } else {
            Intent serviceIntent = new Intent(context, DownloadService.class);
            serviceIntent.putExtra(StringResolver.get(hostContext, 2131951995), adapter.getItem(index));
            serviceIntent.putExtra(StringResolver.get(hostContext, 2131951958), 2);
            context.startService(serviceIntent);
        }
    }

    /**
     * Called when the audio progress button is tapped; the row goes to DownloadService with action
     * code 9.
     */
    private void requestMp3Link(int index, Context context) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951995), adapter.getItem(index));
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951958), 9);
        context.startService(serviceIntent);
    }

    /**
     * Called when the video progress button is tapped; the row goes to DownloadService with action
     * code 10.
     */
    private void requestVideoLink(int index, Context context) {
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951995), adapter.getItem(index));
        serviceIntent.putExtra(StringResolver.get(hostContext, 2131951958), 10);
        context.startService(serviceIntent);
    }

    /**
     * Like the forwarding methods that follow, this reaches the adapter only after onCreateView
     * has built it; an update arriving before that is dropped, and the row shows its stored state
     * when it is bound.
     */
    void updateConversion(DownloadItem download) {
        if (adapter != null) {
            adapter.updateConversion(download);
        }
    }

    void markDownloadFailed(DownloadItem download) {
        if (adapter != null) {
            adapter.markDownloadFailed(download);
        }
    }

    void markSourceFailed(DownloadItem download) {
        if (adapter != null) {
            adapter.markSourceFailed(download);
        }
    }

    void markAudioDownloaded(DownloadItem download) {
        if (adapter != null) {
            adapter.markAudioDownloaded(download);
        }
    }

    void updateDownloadProgress(int download_idx, int percent) {
        if (adapter != null) {
            adapter.updateDownloadProgress(download_idx, percent);
        }
    }

    /**
     * The pending-refresh count rises even when no adapter exists to show the queued state.
     */
    void enqueueAudio(DownloadItem download) {
        if (adapter != null) {
            adapter.enqueueAudio(download);
        }
        pendingRefreshes++;
    }

    void startAudioDownloading(DownloadItem download) {
        if (adapter != null) {
            adapter.startAudioDownloading(download);
        }
    }

    void markVideoFailed(DownloadItem download) {
        if (adapter != null) {
            adapter.markVideoFailed(download);
        }
    }

    void markVideoBroken(DownloadItem download) {
        if (adapter != null) {
            adapter.markVideoBroken(download);
        }
    }

    void markVideoDownloaded(DownloadItem download) {
        if (adapter != null) {
            adapter.markVideoDownloaded(download);
        }
    }

    void updateVideoProgress(int download_idx, int percent) {
        if (adapter != null) {
            adapter.updateVideoProgress(download_idx, percent);
        }
    }

    /**
     * Counts toward pendingRefreshes the same way enqueueAudio does.
     */
    void enqueueVideo(DownloadItem download) {
        if (adapter != null) {
            adapter.enqueueVideo(download);
        }
        pendingRefreshes++;
    }

    void startVideoDownloading(DownloadItem download) {
        if (adapter != null) {
            adapter.startVideoDownloading(download);
        }
    }

    void updateAudioFile(DownloadItem download) {
        if (adapter != null) {
            adapter.updateAudioFile(download);
        }
    }

    void updateVideoFile(DownloadItem download) {
        if (adapter != null) {
            adapter.updateVideoFile(download);
        }
    }

    /**
     * Finds the row by id rather than idx and redraws it through item.index, so that field has to
     * hold the row's current adapter position. previewingIndex is cleared only when the row is
     * still in the list.
     */
    void resetPreviewState(DownloadItem download) {
        if (adapter != null) {
            DownloadItem item = adapter.findById(download.id);
            if (item != null) {
                item.isPreparingMp3 = false;
                item.isPreviewingMp3 = false;
                previewingIndex = -1;
                Utils.notifyItem(adapter, item.index);
            }
        }
    }

    /**
     * The offline dialog appears only when neither Wi-Fi nor mobile data is connected; with a
     * connection the empty result just hides the progress bar. The dialog is skipped when the host
     * is not an Activity or is finishing.
     */
    @Override
    public void onNoResults() {
        hideProgress();
        if (NetworkUtils.isWifiConnected(hostContext) || NetworkUtils.isMobileConnected(hostContext)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(hostContext, Utils.getThemeRes(AppSettings.theme)));
        builder.setTitle(StringResolver.get(hostContext, 2131952077)).setMessage(StringResolver.get(hostContext, 2131951843)).setCancelable(true).setPositiveButton(StringResolver.get(hostContext, 2131951659), null);
        AlertDialog dialog = builder.create();
        if (hostContext instanceof Activity && !((Activity) hostContext).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * A null search keeps the previous query text but is still passed on to startLoad. The second
     * argument is true here and false in the scroll listener, which passes null when it asks for
     * the next page.
     */
    void loadSearch(String search, Context context) {
        this.hostContext = context;
        if (search != null) {
            query = search;
        }
        if (loader == null) {
            loader = new StreamSearchLoader(SearchFragment.this, this.hostContext);
        }
        loader.startLoad(search, true);
    }

    /**
     * loadingMore is cleared even for a null list, so a later scroll can ask again. Traced: the
     * first batch makes loadCount 1 and skips the reset; the second makes it 2 and calls
     * resetPagingCounters; the third makes it 3, where that call sets it back to 0 unless
     * pendingRefreshes is at 5 or more.
     */
    @Override
    public void onResults(ArrayList<DownloadItem> list, String message) {
        loadingMore = false;
        hideProgress();
        if (adapter != null && list != null) {
            adapter.addItems(list);
            loadCount++;
            if (list.size() > 0 && loadCount > 1) {
                resetPagingCounters();
            }
        }
    }

    /**
     * Only an ACTION_SEND intent starts a search here; its EXTRA_TEXT has one resolved string
     * replaced by another before the cut. Shared text "abc&def" becomes "abc". A share with no
     * text still calls loadSearch(null), which keeps the earlier query.
     */
    void handleSharedIntent(Context context) {
        if (getActivity() == null) {
            return;
        }
        Intent i = getActivity().getIntent();
        if (i == null) {
            return;
        }
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            String search = i.getStringExtra(Intent.EXTRA_TEXT);
            if (search != null) {
                search = search.replace(StringResolver.get(context, 2131951969), StringResolver.get(context, 2131951641));
                // Cut the shared text at the first '&'
                if (search.contains("&")) {
                    search = search.substring(0, search.indexOf('&'));
                }
            }
            loadSearch(search, context);
        }
    }

    void resetAudioState(String id) {
        if (adapter != null) {
            adapter.resetAudioState(id);
        }
    }

    /**
     * Every call shows the progress bar and sets the title to the query, or to the app name when
     * the query is empty. A true isLoading marks a fresh search: the list is emptied, the keyboard
     * hidden and the SearchView collapsed.
     */
    @Override
    public void onLoading(boolean isLoading) {
        showProgress();
        if (hostContext instanceof MainActivity) {
            try {
                if (StringUtils.isEmpty(query))
                    ((MainActivity) hostContext).setTitle(StringResolver.get(hostContext, R.string.app_name));
                else
                    ((MainActivity) hostContext).setTitle(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isLoading) {
            if (adapter != null)
                adapter.clearItems();
            Utils.hideKeyboard(hostContext);
            if (searchView != null) {
                // A SearchView with text clears the text on the first setIconified(true) and
                // collapses only on the second, so two calls are needed to collapse it from either
                // state.
                searchView.setIconified(true);
                searchView.setIconified(true);
                searchView.clearFocus();
                // A query equal to Globals.shareSubject or to one of these resolved strings, among
                // them the one onCreateOptionsMenu uses for the first load, is cleared so the
                // search box stays empty; any other query is echoed into it.
                if (query.equals(StringResolver.get(getContext(), 2131951690)) || query.equals(Globals.shareSubject) || query.equals(StringResolver.get(getContext(), 2131952325)) || query.equals(StringResolver.get(getContext(), 2131951920)) || query.equals(StringResolver.get(getContext(), 2131952118)) || query.equals(StringResolver.get(getContext(), 2131951738))) {
                    query = Globals.emptyString;
                    searchView.setQuery(query, false);
                } else {
                    searchView.setQuery(query, false);
                }
            }
        }
    }

    void resetVideoState(String id) {
        if (adapter != null) {
            adapter.resetVideoState(id);
        }
    }

    /**
     * Does nothing when no row is previewing. Otherwise it stops playback and resets the row's
     * preview flags, playback time and buffer percentage, redrawing it before previewingIndex
     * returns to -1.
     */
    void clearPreview() {
        if (previewingIndex >= 0) {
            stopPlayback();
            if (adapter != null) {
                DownloadItem download = adapter.getItem(previewingIndex);
                if (download != null) {
                    download.isPreparingMp3 = false;
                    download.isPreviewingMp3 = false;
                    download.previewTime = 0;
                    download.bufferedPercentage = 0;
                    Utils.notifyItem(adapter, previewingIndex);
                }
            }
            previewingIndex = -1;
        }
    }

    /**
     * hostContext comes from getActivity() instead of the passed context. Each resolveColors call
     * pairs theme attributes with fallback colour resources; the two card colours take the first
     * entry of a one-element result.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        hostContext = getActivity();
        accentColors = Utils.resolveColors(hostContext, new int[]{com.applovin.sdk.R.attr.colorPrimaryDark, 2130968996}, new int[]{2131100220, 2131100241});
        idleCardColor = Utils.resolveColors(hostContext, new int[]{2130968995}, new int[]{android.R.color.white})[0];
        activeCardColor = Utils.resolveColors(hostContext, new int[]{2130968996}, new int[]{android.R.color.white})[0];
    }

    /**
     * The saved bundle is not handed to the superclass, and any exception from super.onCreate is
     * printed and ignored.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setHasOptionsMenu(true);
        // onAttach runs before onCreate, so hostContext is already set for this lookup.
        searchManager = (SearchManager) hostContext.getSystemService(Context.SEARCH_SERVICE);
        if (loader == null) {
            loader = new StreamSearchLoader(SearchFragment.this, hostContext);
        }
    }

    /**
     * In limited mode without debugMode the menu is never inflated and an empty search loads at
     * once. Otherwise the method inflates the menu, sets the title, wires the SearchView or its
     * click fallback, and may start the first load.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (AppSettings.get(getContext()).limitedMode && !Globals.debugMode) {
            loadSearch(Globals.emptyString, getContext());
            return;
        }
        inflater.inflate(2131689472, menu);
        if (hostContext instanceof MainActivity) {
            try {
                if (StringUtils.isEmpty(query))
                    ((MainActivity) hostContext).setTitle(StringResolver.get(hostContext, R.string.app_name));
                else
                    ((MainActivity) hostContext).setTitle(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (searchManager == null) {
            searchManager = (SearchManager) hostContext.getSystemService(Context.SEARCH_SERVICE);
        }
        MenuItem searchItem = menu.findItem(2131361933);
        try {
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                // The searchable info comes from MainActivity's component, so a submitted query is
                // delivered to that activity as a search intent; a failure anywhere in this setup
                // leaves searchView null.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity) hostContext).getComponentName()));
                searchView.setQueryRefinementEnabled(true);
                searchView.setQueryHint(StringResolver.get(hostContext, 2131952195));
                searchView.setQuery(query, false);
            }
        } catch (Exception e) {
            searchView = null;
            e.printStackTrace();
        }
        // Without an action view the menu item falls back to the system search dialog through
        // openSearch.
        if (searchView == null) {
            try {
                searchItem.setOnMenuItemClickListener(SearchFragment.this::openSearch);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = null;
        Activity activity = getActivity();
        if (activity != null)
            intent = activity.getIntent();
        // This runs the first load only when the list is empty and the activity was not started by
        // a share or a search. Shared text is loaded by handleSharedIntent, a typed query by
        // MainActivity.handleSearchIntent.
        if (adapter != null && adapter.getItemCount() == 0 && intent != null && (intent.getAction() == null || (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND) && !intent.getAction().equals(Intent.ACTION_SEARCH)))) {
            try {
                // The default search runs only before any batch has arrived; after that an empty
                // list opens the search box for typing instead, or the system search dialog when
                // there is no SearchView.
                if (loadCount == 0) {
                    loadSearch(StringResolver.get(hostContext, 2131951690), hostContext);
                    return;
                }
                if (searchView != null) {
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                } else
                    ((MainActivity) hostContext).onSearchRequested();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached in limited mode only when debugMode is on, because limited mode without it
        // returned at the top; the search controls are hidden and an empty search is loaded.
        if (AppSettings.get(hostContext).limitedMode) {
            if (searchView != null)
                searchView.setVisibility(View.GONE);
            if (searchItem != null)
                searchItem.setVisible(false);
            loadSearch(Globals.emptyString, hostContext);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is kept across view recreation, so rows survive it, while the layout manager
        // is built anew for each view.
        View root = inflater.inflate(2131558693, container, false);
        RecyclerView recyclerView = root.findViewById(2131362769);
        recyclerView.setHasFixedSize(false);
        // With no item animator, the frequent notifyItemChanged calls from download updates redraw
        // rows without a change animation.
        recyclerView.setItemAnimator(null);
        if (adapter == null) {
            adapter = new MyRecyclerViewAdapter();
        }
        layoutManager = new LinearLayoutManager(hostContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (!loadingMore) {
                    // Pages only when the last row is on screen and more than 10 rows exist.
                    // Example: 5 visible rows from position 8 with 12 in all gives 13 >= 12 and 12
                    // > 10, so a page is requested; with 10 rows paging never starts. In limited
                    // mode loadingMore is set before the return, so no page is asked until
                    // onResults clears it.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount && totalItemCount > 10) {
                        loadingMore = true;
                        if (AppSettings.get(getContext()).limitedMode) {
                            return;
                        }
                        loader.startLoad(null, false);
                    }
                }
            }
        });
        if (loader == null) {
            loader = new StreamSearchLoader(SearchFragment.this, hostContext);
        }
        // Runs on every view creation and reads whatever intent the activity holds, so a share
        // intent is searched again each time the view is rebuilt.
        handleSharedIntent(hostContext);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Owns the row list. Status updates from the fragment find a row by linear scan, by idx for
     * service updates and by id for resets, then redraw only that position. The adapter is also
     * every row's click and long-click listener.
     */
    class MyRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolderRecycler> implements View.OnClickListener, View.OnLongClickListener {

        private final ArrayList<DownloadItem> items = new ArrayList<>();

        MyRecyclerViewAdapter() {
            setHasStableIds(false);
        }

        /**
         * A null bitmap falls back to a bundled image. The duration label is written into the item
         * as well as the view, so a later rebind shows it without reading the file again.
         */
        private static void applyThumbnail(Bitmap bitmap, ViewHolderRecycler holder, String durationLabel, DownloadItem download) {
            if (bitmap != null) {
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                holder.thumbnail.setImageResource(2131755008);
            }
            if (durationLabel != null) {
                download.duration = durationLabel;
                holder.durationText.setText(durationLabel);
            }
        }

        /**
         * Returns null for an index at or past the end. A negative index, such as
         * RecyclerView.NO_POSITION (-1), passes the size check and makes ArrayList.get throw
         * IndexOutOfBoundsException.
         */
        DownloadItem getItem(int index) {
            if (items.size() > index)
                return items.get(index);
            return null;
        }

        /**
         * Returns the first row with an equal id; the comparison is download.id.equals, so every
         * row needs a non-null id.
         */
        DownloadItem findById(String id) {
            for (int i = 0; i < items.size(); i++) {
                DownloadItem download = items.get(i);
                if (download.id.equals(id)) {
                    return download;
                }
            }
            return null;
        }

        /**
         * Each button is tagged with the row position for onLongClick to read back. The thumbnail,
         * the preview state and then the audio and video download states are set from the item on
         * every bind, since holders are reused across rows.
         */
        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull final ViewHolderRecycler holder, int position) {
            final DownloadItem download = getItem(position);
            if (download == null)
                return;
            holder.cardView.setTag(position);
            holder.audioOptionsButton.setTag(position);
            holder.videoOptionsButton.setTag(position);
            holder.previewButton.setTag(position);
            holder.titleText.setText(download.title);
            // The rating is truncated to an int for the bar, so 4.7 shows as 4; a zero rating
            // hides the bar but keeps its space.
            holder.ratingBar.setProgress((int) download.rating);
            if (download.rating == 0)
                holder.ratingBar.setVisibility(View.INVISIBLE);
            else
                holder.ratingBar.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(download.viewCount))
                holder.viewCountText.setText(StringResolver.get(hostContext, 2131952344) + Globals.space + download.viewCount);
            else {
                holder.viewCountText.setText(Globals.emptyString);
            }
            holder.publishedText.setText(download.published);
            if (hostContext == null) {
                hostContext = getActivity();
            }
            if (download.thumbnailLink != null && !download.thumbnailLink.isEmpty()) {
                try {
                    // Local files are read on a new thread because MediaMetadataRetriever opens
                    // the file, and that thread posts its result back through handler.
                    if (download.isLocal) {
                        if (hostContext == null) {
                            holder.thumbnail.setImageResource(2131755008);
                        } else
                            new Thread(() -> loadLocalThumbnail(download, holder)).start();
                    } else {
                        // Remote thumbnails go through Picasso, which shows the bundled image if
                        // the load fails.
                        Picasso.get().load(download.thumbnailLink).error(2131755008).into(holder.thumbnail);
                    }
                } catch (Exception e) {
                    holder.thumbnail.setImageResource(2131755008);
                    e.printStackTrace();
                }
            } else
                holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            holder.previewButton.setVisibility(View.VISIBLE);
            // A previewing row takes the active colour and hides the preview spinner; a preparing
            // row also takes the active colour but shows the spinner on top; any other row returns
            // to the idle colour and its stored duration.
            if (download.isPreviewingMp3) {
                holder.cardView.setCardBackgroundColor(activeCardColor);
                holder.previewButton.setText(StringResolver.get(hostContext, 2131951855));
                holder.previewProgress.setVisibility(View.GONE);
                if (!AppSettings.get(hostContext).limitedMode && !Globals.debugMode) {
                    holder.durationText.setText(StringResolver.get(hostContext, 2131951825));
                }
            } else {
                // The duration container is made visible only if it is hidden and either no
                // converter activity is recorded for the item or converter status is not shown.
                if (holder.durationContainer.getVisibility() != View.VISIBLE && ((download.convertingWith == -1 && download.succeedWithConverter.size() == 0 && download.failedWithConverter.size() == 0) || !Globals.showConverterStatus)) {
                    holder.durationContainer.setVisibility(View.VISIBLE);
                    holder.durationText.setText(download.duration);
                }
                if (download.isPreparingMp3) {
                    holder.cardView.setCardBackgroundColor(activeCardColor);
                    holder.previewButton.setText(StringResolver.get(hostContext, 2131952348));
                    holder.previewProgress.setVisibility(View.VISIBLE);
                    holder.previewProgress.bringToFront();
                    if (!AppSettings.get(hostContext).limitedMode && !Globals.debugMode) {
                        holder.durationText.setText(StringResolver.get(hostContext, 2131951825));
                    }
                } else {
                    holder.cardView.setCardBackgroundColor(idleCardColor);
                    holder.previewProgress.setVisibility(View.GONE);
                    holder.durationText.setText(download.duration);
                    holder.previewButton.setText(StringResolver.get(hostContext, 2131952013));
                }
            }
            // Limited mode strips a resolved string from the title and shows no download controls
            // at all.
            if (AppSettings.get(hostContext).limitedMode) {
                String cleanTitle = download.title.replace(StringResolver.get(hostContext, 2131952501), Globals.emptyString);
                holder.titleText.setText(cleanTitle);
            } else {
                if (Globals.downloadsEnabled) {
                    // Precedence runs downloaded, then queued, then downloading, then idle, so a
                    // row flagged both queued and downloading shows as queued.
                    if (download.isDownloaded) {
                        showAudioComplete(holder);
                    } else if (download.isQueued) {
                        showAudioProgress(holder);
                        holder.audioFileButton.setText(StringResolver.get(hostContext, 2131952348));
                    } else if (download.isDownloading) {
                        // The progress layout is switched in only when the file button is hidden,
                        // so repeated progress updates change just its text; at 42 percent the
                        // label is a resolved prefix, a space, 42 and a resolved suffix.
                        if (holder.audioFileButton.getVisibility() != View.VISIBLE)
                            showAudioProgress(holder);
                        holder.audioFileButton.setText(StringResolver.get(hostContext, 2131952493) + Globals.space + download.progress + StringResolver.get(hostContext, 2131951868));
                    } else {
                        showAudioDefault(holder);
                    }
                }
                // The video controls follow the same ladder, but only outside debugMode, which
                // also hides the video options button in the holder.
                if (Globals.downloadsEnabled && !Globals.debugMode) {
                    if (download.isDownloadedVideo) {
                        showVideoComplete(holder);
                    } else if (download.isQueuedVideo) {
                        showVideoProgress(holder);
                        holder.videoFileButton.setText(StringResolver.get(hostContext, 2131952348));
                    } else if (download.isDownloadingVideo) {
                        if (holder.videoFileButton.getVisibility() != View.VISIBLE)
                            showVideoProgress(holder);
                        holder.videoFileButton.setText(StringResolver.get(hostContext, 2131952493) + Globals.space + download.progressVideo + StringResolver.get(hostContext, 2131951868));
                    } else {
                        showVideoDefault(holder);
                    }
                }
            }
        }

        @NonNull
        @Override
        public ViewHolderRecycler onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The adapter is passed as both listener types, so card and button long presses come
            // back to its onLongClick.
            View v = LayoutInflater.from(parent.getContext()).inflate(2131558550, parent, false);
            return new ViewHolderRecycler(v, hostContext, this, this);
        }

        /**
         * Runs on a worker thread. A missing or empty file throws IOException, which is caught,
         * leaving bitmap and label null so the bundled image is shown. The duration comes in
         * milliseconds: "215000" becomes 215 seconds before formatDuration. Error is caught too,
         * covering failures while decoding the picture.
         */
        private void loadLocalThumbnail(DownloadItem download, ViewHolderRecycler holder) {
            String durationLabel = null;
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                File file = new File(download.filePath);
                if (file.exists() && file.length() != 0) {
                    retriever.setDataSource(download.filePath);
                    byte[] album = retriever.getEmbeddedPicture();
                    if (album != null) {
                        bitmap = BitmapFactory.decodeByteArray(album, 0, album.length);
                    }
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    durationLabel = duration;
                    if (duration != null) {
                        durationLabel = StreamSearchLoader.formatDuration(Long.parseLong(duration) / 1000);
                    }
                } else {
                    throw new IOException();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            final Bitmap finalBitmap = bitmap;
            final String finalDurationLabel = durationLabel;
            // Views may only be touched on the main thread, so the result is posted back through
            // handler, and only to a holder that still shows this item.
            handler.post(() -> {if (holder.getLayoutPosition() == items.indexOf(download)) applyThumbnail(finalBitmap, holder, finalDurationLabel, download);});
            // The retriever is released after the post is queued; the posted work uses only the
            // decoded bitmap and label.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * which is the list position of the chosen quality, sent unchanged along with action code
         * 1.
         */
        private void downloadAudioChoice(DownloadItem download, DialogInterface dialog, int which) {
            Intent intent = new Intent(hostContext, DownloadService.class);
            intent.putExtra(StringResolver.get(hostContext, 2131951995), download);
            intent.putExtra(StringResolver.get(hostContext, 2131952535), which);
            intent.putExtra(StringResolver.get(hostContext, 2131951958), 1);
            hostContext.startService(intent);
        }

        /**
         * Maps the picker position to a height: 0 gives 1080, 1 gives 720, and any other position,
         * such as 2 for the third entry, gives 1.
         */
        private void downloadVideoChoice(DownloadItem download, DialogInterface dialog, int which) {
            Intent intent = new Intent(hostContext, DownloadService.class);
            intent.putExtra(StringResolver.get(hostContext, 2131951995), download);
            String desired_quality = StringResolver.get(hostContext, 2131952363);
            int quality = 1;
            if (which == 0) {
                quality = 1080;
            } else if (which == 1) {
                quality = 720;
            }
            intent.putExtra(desired_quality, quality);
            intent.putExtra(StringResolver.get(hostContext, 2131951958), 2);
            hostContext.startService(intent);
        }

        /**
         * Each of these six helpers leaves exactly one of a row's three audio or video buttons
         * visible: the options button when idle, the file button while queued or downloading, and
         * the download button once complete.
         */
        private void showAudioComplete(ViewHolderRecycler holder) {
            holder.audioOptionsButton.setVisibility(View.GONE);
            holder.audioFileButton.setVisibility(View.GONE);
            holder.audioDownloadButton.setVisibility(View.VISIBLE);
        }

        private void showAudioDefault(ViewHolderRecycler holder) {
            holder.audioOptionsButton.setVisibility(View.VISIBLE);
            holder.audioFileButton.setVisibility(View.GONE);
            holder.audioDownloadButton.setVisibility(View.GONE);
        }

        private void showAudioProgress(ViewHolderRecycler holder) {
            holder.audioOptionsButton.setVisibility(View.GONE);
            holder.audioFileButton.setVisibility(View.VISIBLE);
            holder.audioDownloadButton.setVisibility(View.GONE);
        }

        private void showVideoComplete(ViewHolderRecycler holder) {
            holder.videoOptionsButton.setVisibility(View.GONE);
            holder.videoFileButton.setVisibility(View.GONE);
            holder.videoDownloadButton.setVisibility(View.VISIBLE);
        }

        private void showVideoDefault(ViewHolderRecycler holder) {
            holder.videoOptionsButton.setVisibility(View.VISIBLE);
            holder.videoFileButton.setVisibility(View.GONE);
            holder.videoDownloadButton.setVisibility(View.GONE);
        }

        private void showVideoProgress(ViewHolderRecycler holder) {
            holder.videoOptionsButton.setVisibility(View.GONE);
            holder.videoFileButton.setVisibility(View.VISIBLE);
            holder.videoDownloadButton.setVisibility(View.GONE);
        }

        /**
         * Matches on idx and copies only the converter fields. index is advanced for null entries
         * too, so it stays equal to the adapter position passed to notifyItemChanged.
         */
        void updateConversion(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.convertingWith = download.convertingWith;
                        finder.convertingSucceeded = download.convertingSucceeded;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Matched by id, not idx. It clears every audio flag and the path, and also isBroken, a
         * flag the video methods set and clear as well.
         */
        void resetAudioState(String id) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.id.equals(id)) {
                        finder.progress = 0;
                        finder.isBroken = false;
                        finder.isDownloading = false;
                        finder.isDownloaded = false;
                        finder.isQueued = false;
                        finder.filePath = null;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        void resetVideoState(String id) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.id.equals(id)) {
                        finder.progressVideo = 0;
                        finder.isBroken = false;
                        finder.isDownloadingVideo = false;
                        finder.isDownloadedVideo = false;
                        finder.isQueuedVideo = false;
                        finder.filePathVideo = null;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * A failed audio download goes back to 0 percent and is marked broken, taking the path and
         * converter from the service's copy.
         */
        void markDownloadFailed(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.progress = 0;
                        finder.isBroken = true;
                        finder.isDownloading = false;
                        finder.isDownloaded = false;
                        finder.isQueued = false;
                        finder.filePath = download.filePath;
                        finder.convertingWith = download.convertingWith;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Unlike markDownloadFailed this keeps the progress value, and it has no null check on
         * rows.
         */
        void markSourceFailed(DownloadItem download) {
            int index = 0;
            for (DownloadItem down : items) {
                if (down.idx == download.idx) {
                    down.isBroken = true;
                    down.isDownloading = false;
                    down.isDownloaded = false;
                    down.isQueued = false;
                    down.filePath = download.filePath;
                    down.convertingWith = download.convertingWith;
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }

        /**
         * Completion forces progress to 100 and stores the finished file's path for playAudioFile.
         */
        void markAudioDownloaded(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.progress = 100;
                        finder.isDownloading = false;
                        finder.isDownloaded = true;
                        finder.isQueued = false;
                        finder.filePath = download.filePath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Updates only the path and redraws the row; the download flags are left as they are.
         */
        void updateAudioFile(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder.idx == download.idx) {
                    finder.filePath = download.filePath;
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }

        /**
         * Takes the row's idx and a percentage, which onBindViewHolder shows in the file button
         * label while the row is downloading.
         */
        void updateDownloadProgress(int download_idx, int percent) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download_idx) {
                        finder.progress = percent;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Leaves progress and path as they are; onBindViewHolder then shows the queued label until
         * startAudioDownloading arrives.
         */
        void enqueueAudio(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.isQueued = true;
                        finder.isDownloaded = false;
                        finder.isDownloading = false;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Copies the service's whole converter state onto the row; the converter lists are
         * assigned by reference, so the row and the incoming item then share the same lists.
         */
        void startAudioDownloading(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.isDownloading = true;
                        finder.isQueued = false;
                        finder.isDownloaded = false;
                        finder.filePath = download.filePath;
                        finder.directLinkToMp3 = download.directLinkToMp3;
                        finder.convertedAt = download.convertedAt;
                        finder.convertingWith = download.convertingWith;
                        finder.succeedWithConverter = download.succeedWithConverter;
                        finder.failedWithConverter = download.failedWithConverter;
                        finder.convertingSucceeded = download.convertingSucceeded;
                        finder.convertedWith = download.convertedWith;
                        finder.forcedConverter = download.forcedConverter;
                        finder.filesize = download.filesize;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Video counterpart of markDownloadFailed, without the converter field.
         */
        void markVideoFailed(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.progressVideo = 0;
                        finder.isBroken = true;
                        finder.isDownloadingVideo = false;
                        finder.isDownloadedVideo = false;
                        finder.isQueuedVideo = false;
                        finder.filePathVideo = download.filePathVideo;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Video counterpart of markSourceFailed: keeps progressVideo and has no null check on
         * rows.
         */
        void markVideoBroken(DownloadItem download) {
            int index = 0;
            for (DownloadItem down : items) {
                if (down.idx == download.idx) {
                    down.isBroken = true;
                    down.isDownloadingVideo = false;
                    down.isDownloadedVideo = false;
                    down.isQueuedVideo = false;
                    down.filePathVideo = download.filePathVideo;
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }

        /**
         * Completion forces progressVideo to 100 and stores the path playVideoFile passes on.
         */
        void markVideoDownloaded(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.progressVideo = 100;
                        finder.isDownloadingVideo = false;
                        finder.isDownloadedVideo = true;
                        finder.isQueuedVideo = false;
                        finder.filePathVideo = download.filePathVideo;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Updates only filePathVideo; the video flags stay untouched.
         */
        void updateVideoFile(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder.idx == download.idx) {
                    finder.filePathVideo = download.filePathVideo;
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }

        /**
         * Percent feeds the video file button label while the row downloads video.
         */
        void updateVideoProgress(int download_idx, int percent) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download_idx) {
                        finder.progressVideo = percent;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Mirrors enqueueAudio with the video flags.
         */
        void enqueueVideo(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.isQueuedVideo = true;
                        finder.isDownloadedVideo = false;
                        finder.isDownloadingVideo = false;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        /**
         * Unlike startAudioDownloading, only the video path is copied besides the flags.
         */
        void startVideoDownloading(DownloadItem download) {
            int index = 0;
            for (DownloadItem finder : items) {
                if (finder != null) {
                    if (finder.idx == download.idx) {
                        finder.isDownloadingVideo = true;
                        finder.isQueuedVideo = false;
                        finder.isDownloadedVideo = false;
                        finder.filePathVideo = download.filePathVideo;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index++;
            }
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns false in limited or debug mode, so the long press goes unhandled. The audio
         * branch checks that the tag is an Integer; the video branch casts it directly.
         */
        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;
            if (AppSettings.get(view.getContext()).limitedMode || Globals.debugMode) {
                return false;
            }
            if (view.getId() == 2131362292) {
                if (view.getTag() == null || !(view.getTag() instanceof Integer)) {
                    return false;
                }
                int index = (int) view.getTag();
                final DownloadItem download = adapter.getItem(index);
                // The quality picker opens only for an audio row that is idle; a busy or finished
                // row still consumes the long press without a dialog.
                if (!download.isDownloaded && !download.isDownloading && !download.isQueued) {
                    // One entry per available audio quality
                    String mp3_qualities[] = Utils.getAudioQualities(view.getContext());
                    // Entries come from the number of available qualities, not their text: each
                    // label is a resolved prefix, the index and a resolved suffix, with a
                    // different suffix for index 4.
                    String mp3_qualities_final[] = new String[mp3_qualities.length];
                    for (int i = 0; i < mp3_qualities.length; i++) {
                        mp3_qualities_final[i] = (StringResolver.get(view.getContext(), 2131952110) + Globals.space + i + Globals.space + StringResolver.get(view.getContext(), 2131952183) + ((i == 4) ? StringResolver.get(view.getContext(), 2131951851) : StringResolver.get(view.getContext(), 2131952180)) + StringResolver.get(view.getContext(), 2131952096));
                    }
                    Dialog options = new AlertDialog.Builder(view.getContext()).setTitle(download.title).setItems(
                            mp3_qualities_final, (dialog, which) -> downloadAudioChoice(download, dialog, which)).setCancelable(true).create();
                    try {
                        options.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handled = true;
            } else if (view.getId() == 2131362163) {
                int index = (int) view.getTag();
                final DownloadItem download = adapter.getItem(index);
                // Three fixed entries whose positions downloadVideoChoice maps to 1080, 720 or 1;
                // the picker opens whatever the row's video state.
                String mp4_qualities[] = new String[]{StringResolver.get(view.getContext(), 2131951773), StringResolver.get(view.getContext(), 2131952040), StringResolver.get(view.getContext(), 2131952044)};
                Dialog options = new AlertDialog.Builder(view.getContext()).setTitle(download.title).setItems(
                        mp4_qualities, (dialog, which) -> downloadVideoChoice(download, dialog, which)).setCancelable(true).create();
                try {
                    options.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handled = true;
            }
            return handled;
        }

        /**
         * Appends the batch after the existing rows and redraws the whole list, which paging
         * relies on to keep earlier pages.
         */
        void addItems(ArrayList<DownloadItem> items) {
            if (this.items == null)
                return;
            // The batch must be non-null, and onResults checks this.
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Called by onLoading at the start of each fresh search, before the first batch arrives.
         */
        void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds one card's views and wires each control to a method here. Rows are addressed by
     * getLayoutPosition(), so a click always acts on whatever item the holder currently shows.
     */
    class ViewHolderRecycler extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final Context holderContext;
        final CardView cardView;
        final TextView viewCountText;
        final TextView durationText;
        final TextView titleText;
        final ImageView thumbnail;
        final ProgressBar ratingBar;
        final TextView publishedText;
        final LinearLayout durationContainer;
        final AppCompatButton audioOptionsButton;
        final AppCompatButton audioFileButton;
        final AppCompatButton audioDownloadButton;
        final AppCompatButton videoOptionsButton;
        final AppCompatButton videoFileButton;
        final AppCompatButton videoDownloadButton;
        final AppCompatButton previewButton;
        final ProgressBar previewProgress;

        ViewHolderRecycler(View v, Context context, View.OnClickListener listener, View.OnLongClickListener longListener) {
            super(v);
            this.holderContext = context;
            cardView = (CardView) v;
            cardView.setOnClickListener(listener);
            cardView.setOnLongClickListener(longListener);
            thumbnail = v.findViewById(2131362189);
            audioOptionsButton = v.findViewById(2131362292);
            audioOptionsButton.setClickable(true);
            audioOptionsButton.setLongClickable(true);
            audioOptionsButton.setOnLongClickListener(longListener);
            audioFileButton = v.findViewById(2131362424);
            audioDownloadButton = v.findViewById(2131362252);
            videoOptionsButton = v.findViewById(2131362163);
            videoOptionsButton.setOnLongClickListener(longListener);
            videoFileButton = v.findViewById(2131362762);
            videoDownloadButton = v.findViewById(2131362972);
            previewButton = v.findViewById(2131362082);
            previewProgress = v.findViewById(2131363000);
            previewButton.setClickable(true);
            previewButton.setLongClickable(true);
            previewButton.setOnLongClickListener(longListener);
            audioOptionsButton.setAllCaps(false);
            audioFileButton.setAllCaps(false);
            audioDownloadButton.setAllCaps(false);
            videoOptionsButton.setAllCaps(false);
            videoFileButton.setAllCaps(false);
            videoDownloadButton.setAllCaps(false);
            previewButton.setAllCaps(false);
            audioOptionsButton.setTypeface(Globals.appFont);
            audioFileButton.setTypeface(Globals.appFont);
            audioDownloadButton.setTypeface(Globals.appFont);
            videoOptionsButton.setTypeface(Globals.appFont);
            videoFileButton.setTypeface(Globals.appFont);
            videoDownloadButton.setTypeface(Globals.appFont);
            previewButton.setTypeface(Globals.appFont);
            viewCountText = v.findViewById(2131362750);
            viewCountText.setTypeface(Globals.appFont);
            // Both download buttons fill the same format template with their own resolved words.
            audioDownloadButton.setText(String.format(StringResolver.get(hostContext, 2131951769), StringResolver.get(hostContext, 2131951889), StringResolver.get(hostContext, 2131952013)));
            videoDownloadButton.setText(String.format(StringResolver.get(hostContext, 2131951769), StringResolver.get(hostContext, 2131952191), StringResolver.get(hostContext, 2131952013)));
            audioFileButton.setText(StringResolver.get(hostContext, 2131952348));
            videoFileButton.setText(StringResolver.get(hostContext, 2131952348));
            audioOptionsButton.setText(StringResolver.get(hostContext, 2131951889));
            videoOptionsButton.setText(StringResolver.get(hostContext, 2131952191));
            if (AppSettings.get(context).limitedMode) {
                audioOptionsButton.setVisibility(View.GONE);
                videoOptionsButton.setVisibility(View.GONE);
                previewButton.setVisibility(View.GONE);
                // cardView is this same view, so this listener replaces the adapter's click
                // listener; in limited mode a card tap searches by its title.
                v.setOnClickListener(view -> onCardOpen(view));
            } else if (Globals.debugMode) {
                videoOptionsButton.setVisibility(View.GONE);
            }
            audioDownloadButton.setOnClickListener(view -> playAudioFile(view));
            audioFileButton.setOnClickListener(view -> onAudioFileClick(view));
            audioOptionsButton.setOnClickListener(view -> onAudioDownloadClick(view));
            videoDownloadButton.setOnClickListener(view -> playVideoFile(view));
            videoFileButton.setOnClickListener(view -> onVideoFileClick(view));
            videoOptionsButton.setOnClickListener(view -> onVideoDownloadClick(view));
            previewButton.setOnClickListener(view -> onPreviewClick(view));
            // Set after the earlier setOnLongClickListener on this button, so this listener
            // replaces the adapter's and preview long presses go to onPreviewLongClick.
            previewButton.setOnLongClickListener(view -> onPreviewLongClick(view));
            thumbnail.setOnClickListener(view -> onThumbnailOpen(view));
            durationText = v.findViewById(2131361938);
            titleText = v.findViewById(2131362114);
            ratingBar = v.findViewById(2131361977);
            ratingBar.setProgressDrawable(Utils.getRatingDrawable(context, AppSettings.theme));
            publishedText = v.findViewById(2131362088);
            durationContainer = v.findViewById(2131362765);
        }

        private void onCardOpen(View view) {
            searchByTitle(getLayoutPosition());
        }

        /**
         * A fresh DownloadItem carrying only id, title and audio path becomes the sole playlist
         * entry at index 0, which is why no streaming data from the search row reaches
         * PlayerService.
         */
        private void playAudioFile(View view) {
            DownloadItem download = adapter.getItem(getLayoutPosition());
            DownloadItem tmp = new DownloadItem(download.id);
            tmp.title = download.title;
            tmp.filePath = download.filePath;
            PlayerService.isStreaming = false;
            PlayerService.playlist = new ArrayList<>();
            PlayerService.playlist.add(tmp);
            PlayerService.updateTitle(hostContext, tmp.title);
            PlayerService.currentIndex = 0;
            Intent intent = new Intent(hostContext, PlayerService.class);
            intent.putExtra(StringResolver.get(hostContext, 2131951958), PlayerService.actionPlay);
            intent.putExtra(StringResolver.get(hostContext, 2131952421), 0);
            hostContext.startService(intent);
        }

        private void onAudioFileClick(View view) {
            requestMp3Link(getLayoutPosition(), hostContext);
        }

        /**
         * Resets the paging counters on every tap before the download gates run.
         */
        private void onAudioDownloadClick(View view) {
            resetPagingCounters();
            startMp3Download(getLayoutPosition(), hostContext);
        }

        /**
         * Builds the same one-item playlist as playAudioFile from the video path, but starts
         * PlayerService with actionPlayExternal and no position extra.
         */
        private void playVideoFile(View view) {
            DownloadItem download = adapter.getItem(getLayoutPosition());
            DownloadItem tmp = new DownloadItem(download.id);
            tmp.title = download.title;
            tmp.filePathVideo = download.filePathVideo;
            PlayerService.isStreaming = false;
            PlayerService.playlist = new ArrayList<>();
            PlayerService.playlist.add(tmp);
            PlayerService.updateTitle(hostContext, tmp.title);
            PlayerService.currentIndex = 0;
            Intent intent = new Intent(hostContext, PlayerService.class);
            intent.putExtra(StringResolver.get(hostContext, 2131951958), PlayerService.actionPlayExternal);
            hostContext.startService(intent);
        }

        private void onVideoFileClick(View view) {
            requestVideoLink(getLayoutPosition(), hostContext);
        }

        private void onVideoDownloadClick(View view) {
            resetPagingCounters();
            startMp4Download(getLayoutPosition(), hostContext);
        }

        private void onPreviewClick(View view) {
            try {
                togglePreview(getLayoutPosition(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes 11 into the preview counter, so the value can no longer equal 4 and the snackbar
         * in togglePreview stops appearing; the preview is then toggled with useInternal false.
         * Consumes the long press except in limited or debug mode.
         */
        private boolean onPreviewLongClick(View view) {
            try {
                if (AppSettings.get(view.getContext()).limitedMode || Globals.debugMode) {
                    return false;
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(hostContext);
                sharedPref.edit().putInt(StringResolver.get(hostContext, 2131951806), 11).apply();
                togglePreview(getLayoutPosition(), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        private void onThumbnailOpen(View view) {
            searchByTitle(getLayoutPosition());
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }

        /**
         * Titles of two words or fewer, split on Globals.space, get the channel title added: "Song
         * Name" is searched as "Song Name" plus the channel title. Uses holderContext, the context
         * given to the holder, for the cast.
         */
        private void searchByTitle(int index) {
            if (hostContext == null) {
                return;
            }
            if (!AppSettings.get(hostContext).limitedMode && !Globals.debugMode) {
                if (adapter.getItem(index) == null)
                    return;
                if (adapter.getItem(index).title.split(Globals.space).length <= 2) {
                    ((MainActivity) holderContext).searchFor(adapter.getItem(index).title + Globals.space + adapter.getItem(index).channelTitle);
                } else
                    ((MainActivity) holderContext).searchFor(adapter.getItem(index).title);
            }
        }

        /**
         * Tapping the row that is already previewing stops the player and clears previewingIndex.
         * Otherwise any other preview is stopped, the new row is marked previewing and redrawn,
         * and PlayerService is filled and started. An exception while starting is printed and
         * resets the row's preview flags.
         */
        void togglePreview(int index, boolean useInternal) {
            if (previewingIndex == index) {
                if (PlayerService.player != null)
                    PlayerService.stopPlayer();
                if (hostContext instanceof MainActivity) {
                    ((MainActivity) hostContext).stopPreview();
                }
                previewingIndex = -1;
            } else {
                if (previewingIndex > -1) {
                    if (hostContext instanceof MainActivity) {
                        ((MainActivity) hostContext).stopPreview();
                    }
                }
                if (!AppSettings.get(hostContext).limitedMode && !Globals.debugMode) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(hostContext);
                    int counter = sharedPref.getInt(StringResolver.get(hostContext, 2131951806), 0);
                    if (useInternal) {
                        sharedPref.edit().putInt(StringResolver.get(hostContext, 2131951806), (counter + 1)).apply();
                        // The counter is read before it is raised, so the snackbar shows on the
                        // fifth internal preview (stored value 4), and never again after that.
                        if (counter == 4) {
                            Utils.showSnackbar(getView(), String.format(StringResolver.get(hostContext, 2131952485), StringResolver.get(hostContext, 2131952174)), 10000, StringResolver.get(hostContext, 2131951659), null);
                        }
                    }
                }
                previewingIndex = index;
                DownloadItem download = adapter.getItem(index);
                try {
                    if (useInternal) {
                        download.isPreviewingMp3 = true;
                        download.isPreparingMp3 = false;
                        Utils.notifyItem(adapter, index);
                        PlayerService.isStreaming = true;
                        PlayerService.playlist = new ArrayList<>();
                        Intent intent = new Intent(hostContext, PlayerService.class);
                        // A local row plays within the whole list: every row goes into the
                        // playlist and the holder's position is sent as the start index. A remote
                        // row plays alone at index 0.
                        if (download.isLocal) {
                            PlayerService.isStreaming = false;
                            intent.putExtra(StringResolver.get(hostContext, 2131952421), getLayoutPosition());
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                PlayerService.playlist.add(adapter.getItem(i));
                            }
                        } else {
                            PlayerService.playlist.add(download);
                            PlayerService.currentIndex = 0;
                            PlayerService.updateTitle(hostContext, download.title);
                        }
                        intent.putExtra(StringResolver.get(hostContext, 2131951958), PlayerService.actionPlay);
                        hostContext.startService(intent);
                    } else {
                        download.isPreviewingMp3 = true;
                        download.isPreparingMp3 = false;
                        Utils.notifyItem(adapter, index);
                        PlayerService.isStreaming = true;
                        PlayerService.playlist = new ArrayList<>();
                        PlayerService.playlist.add(download);
                        PlayerService.currentIndex = 0;
                        PlayerService.updateTitle(hostContext, download.title);
                        Intent intent = new Intent(hostContext, PlayerService.class);
                        intent.putExtra(StringResolver.get(hostContext, 2131951958), PlayerService.actionPlayExternal);
                        hostContext.startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    download.isPreparingMp3 = false;
                    download.isPreviewingMp3 = false;
                    Utils.notifyItem(adapter, index);
                }
            }
        }
    }
}
