/*
 * Static helpers in four groups: theme colours and drawables; view updates that are posted to the
 * main thread; storage folders and Uris; and JSON export and import of stored downloads. Several
 * methods are extra names that delegate to one implementation, so behaviour is changed in that one
 * place. The download folder lives in default preferences under KEY_FOLDER, which
 * getDocumentsFolder and setDocumentsFolder share. Export and import must read the same four JSON
 * key resources, so a file written by one can be read by the other.
 */
package com.dradera.ryt3mus;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class Utils {
    /**
     * Preference key of the chosen download folder, read and written only through the methods
     * below.
     */
    private static final String KEY_FOLDER = "key_documentsFolder";
    /**
     * Null until assigned; both accessors only read it.
     */
    static Context appContext;

    static Context appContext() {
        return appContext;
    }

    static Context getAppContext() {
        return appContext;
    }

    // region colours, themes, drawables
    /**
     * One colour per attribute: the theme's value when it resolves, else the colour resource at
     * the same index.
     */
    static int[] resolveColors(Context context, int[] attrs, int[] fallbacks) {
        int[] colors = new int[attrs.length];
        // Entries of the TypedArray follow the order of attrs, so fallbacks must be at least as
        // long as attrs.
        TypedArray ta = context.obtainStyledAttributes(attrs);
        for (int i = 0; i < attrs.length; i++) {
            // The fallback is looked up even when the theme value resolves, so every fallback id
            // must be a real colour resource.
            colors[i] = ta.getColor(i, ContextCompat.getColor(context, fallbacks[i]));
        }
        // Returns the TypedArray to its pool; it must not be read after this.
        ta.recycle();
        return colors;
    }

    static int[] resolveThemeColors(Context context, int[] attrs, int[] fallbacks) {
        return resolveColors(context, attrs, fallbacks);
    }

    static int getThemeResId(int theme) {
        // Only 1 maps to the dark style; any other value gives the light one.
        return theme == 1 ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    static int getThemeRes(int theme) {
        return getThemeResId(theme);
    }

    static int getDialogTheme(int theme) {
        return getThemeResId(theme);
    }

    static final int[] THEME_NAMES = {R.string.theme_light, R.string.theme_dark};

    static String getThemeName(Context context, int theme) {
        // Values past the end fall back to index 0, so theme 5 gives the light name; theme must
        // not be negative.
        return context.getString(THEME_NAMES[theme < THEME_NAMES.length ? theme : 0]);
    }

    static boolean isSystemDarkMode(Context context) {
        // Masks uiMode down to its night bits; true only when the system reports night.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    static void applyTheme(Activity activity, int theme, boolean nightMode) {
        // true forces night mode for the whole app; false follows the system setting.
        AppCompatDelegate.setDefaultNightMode(nightMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static Drawable getProgressDrawable(Context context, int theme) {
        return ContextCompat.getDrawable(context, android.R.drawable.progress_horizontal);
    }

    static Drawable getRatingDrawable(Context context, int theme) {
        return getProgressDrawable(context, theme);
    }

    static void refreshActionBar(Activity activity) {
        // Makes the options menu be rebuilt; a null activity is ignored.
        if (activity != null) activity.invalidateOptionsMenu();
    }
    // endregion

    // region views
    static void showSnackbar(View view, String text, int duration, String action, View.OnClickListener listener) {
        // A null view shows nothing.
        if (view == null) return;
        Snackbar snackbar = Snackbar.make(view, text, duration);
        // A label without a listener gets a click that only dismisses; with no label, no action is
        // added even if a listener is given.
        if (action != null) snackbar.setAction(action, listener != null ? listener : v -> snackbar.dismiss());
        snackbar.show();
    }

    static void hideKeyboard(Context context) {
        // Only an Activity has a focused view to hide the keyboard from.
        if (!(context instanceof Activity)) return;
        View focus = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    static void notifyDataChanged(RecyclerView.Adapter<?> adapter) {
        // Posting lets callers on any thread use it; the refresh runs on a later turn of the main
        // loop, not before returning.
        if (adapter != null) new Handler(Looper.getMainLooper()).post(adapter::notifyDataSetChanged);
    }

    static void notifyAdapter(RecyclerView.Adapter<?> adapter) {
        notifyDataChanged(adapter);
    }

    static void notifyItem(RecyclerView.Adapter<?> adapter, int position) {
        // Negative positions are dropped, and the position is captured when this is called.
        if (adapter != null && position >= 0) new Handler(Looper.getMainLooper()).post(() -> adapter.notifyItemChanged(position));
    }

    static void notifyItemChanged(RecyclerView.Adapter<?> adapter, int position) {
        notifyItem(adapter, position);
    }

    static void notifyAdapterItem(RecyclerView.Adapter<?> adapter, int position) {
        notifyItem(adapter, position);
    }
    // endregion

    // region files and storage
    static boolean isScopedStorage() {
        // True from Android 10 (API 29).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    static int pendingIntentFlags(int flags) {
        // FLAG_IMMUTABLE exists from API 23; before that the flags pass unchanged. For example,
        // FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE on 23 and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /**
     * A content Uri of the app's FileProvider (res/xml/file_paths), which other apps may open.
     */
    static Uri getFileUri(Context context, File file) {
        // The authority must match the FileProvider's declared one; getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    static Uri getShareableUri(Context context, File file) {
        return getFileUri(context, file);
    }

    static Uri getMediaUri(boolean isAudio) {
        return isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    static Uri getMediaStoreUri(boolean isAudio) {
        return getMediaUri(isAudio);
    }

    /**
     * The download folder: the one chosen in settings, else a folder of the app's own.
     */
    static String getDocumentsFolder(Context context) {
        // If getExternalFilesDir returns null, the default becomes the relative path "downloads"
        // resolved against the working directory.
        File own = new File(context.getExternalFilesDir(null), "downloads");
        // A stored value always wins; the default is used only while the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FOLDER, own.getAbsolutePath());
    }

    static String getStorageFolder(Context context) {
        return getDocumentsFolder(context);
    }

    static String getDownloadDirectory(Context context) {
        return getDocumentsFolder(context);
    }

    static void setDocumentsFolder(Context context, String folder) {
        // apply writes asynchronously, but later reads in this process already see the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_FOLDER, folder).apply();
    }

    static boolean isValidFolder(Context context, String folder) {
        if (folder == null) return false;
        // Values with the documents_tree prefix are accepted as they are, with no file checks.
        if (folder.startsWith(context.getString(R.string.documents_tree))) return true;
        File f = new File(folder);
        // Any other value must be an existing directory this process can write to.
        return f.isDirectory() && f.canWrite();
    }

    /**
     * A folder inside the app's private data can't be reached by other apps.
     */
    static boolean isRestrictedFolder(Context context, String folder) {
        // Prefix match against the app's data directory; folder must not be null.
        return folder.startsWith(context.getApplicationInfo().dataDir);
    }

    static String getStorageSummary(Context context, boolean internal) {
        return context.getString(internal ? R.string.internal : R.string.custom);
    }

    /**
     * One entry per converter that DownloadTask can be forced to, by index.
     */
    static String[] getAudioQualities(Context context) {
        // Length CONVERTER_COUNT, so indices line up with the converter rows in SettingsAdapter.
        return new String[DownloadTask.CONVERTER_COUNT];
    }
    // endregion

    // region export and import of the finished downloads
    static boolean exportData(Context context, Uri uri) {
        // Any exception ends in false, and the stream is closed either way.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            JSONArray records = new JSONArray();
            DownloadDatabase db = DownloadDatabase.getInstance(context);
            // Key names come from string resources and must be the ones importData reads.
            String id = context.getString(2131952094), title = context.getString(R.string.favorites_json_title);
            String file = context.getString(R.string.favorites_json_file_path), video = context.getString(2131952108);
            for (DownloadItem item : db.getPendingItems()) {
                // put with a null value would drop the key, so absent paths are written as JSON
                // null, which importData detects with isNull.
                records.put(new JSONObject().put(id, item.id).put(title, item.title)
                        .put(file, item.filePath == null ? JSONObject.NULL : item.filePath)
                        .put(video, item.filePathVideo == null ? JSONObject.NULL : item.filePathVideo));
            }
            // The whole array is written at once as UTF-8 text.
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static boolean importData(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            // readLine drops line breaks; that is harmless for JSON, where breaks occur only as
            // whitespace between tokens.
            for (String line; (line = reader.readLine()) != null; ) sb.append(line);
            JSONArray records = new JSONArray(sb.toString());
            DownloadDatabase db = DownloadDatabase.getInstance(context);
            String id = context.getString(2131952094), title = context.getString(R.string.favorites_json_title);
            String file = context.getString(R.string.favorites_json_file_path), video = context.getString(2131952108);
            // A record can lead to zero, one or two saves, one for each non-null path.
            for (int i = 0; i < records.length(); i++) {
                JSONObject o = records.getJSONObject(i);
                // A missing id or title throws here, which ends the import with false; records
                // saved before it stay saved.
                if (!o.isNull(file)) db.savePendingAudio(o.getString(id), o.getString(file), o.getString(title));
                if (!o.isNull(video)) db.savePendingVideo(o.getString(id), o.getString(video), o.getString(title));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    // endregion
}
