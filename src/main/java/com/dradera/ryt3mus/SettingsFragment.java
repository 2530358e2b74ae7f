/*
 * Builds the app's settings screen from a preference XML resource, fills its three categories
 * (general, display, data) with preferences created in code, and handles their clicks with system
 * document pickers, dialogs and snackbars. Picker results return through three activity-result
 * launchers held as fields. The export and import launchers pass the chosen URI to Utils, while
 * the folder-tree launcher persists access and stores the folder through setFolder, which then
 * refreshes the folder row's summary, icon and click handler. Many handlers write directly into
 * static AppSettings fields. onSharedPreferenceChanged copies a few stored keys into AppSettings,
 * but only between onResume and onPause, where the listener is registered and removed.
 */
package com.dradera.ryt3mus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

/**
 * The fragment is its own SharedPreferences listener, so stored changes to the watched keys reach
 * AppSettings while the screen is resumed.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Default shared preferences, assigned in onCreatePreferences. onResume, onPause and the
     * storage choice dialog dereference it, so they rely on that method having run first.
     */
    private SharedPreferences sp;
    /**
     * Kept as a field because setFolderSummary and updateFolderIcon change its summary, icon and
     * click listener after the folder picker returns.
     */
    private Preference prefFolder;
    /**
     * Read in onViewCreated, together with prefFontSize, to decide whether the font-size row
     * starts enabled.
     */
    private CheckBoxPreference prefDefaultFont;
    private Preference prefFontSize;
    /**
     * Each showListDialog call replaces this dialog. onDestroy dismisses the latest one so it does
     * not outlive the fragment.
     */
    private AlertDialog fontSizeDialog;

    /**
     * Registered during field initialisation, before the fragment is created, because
     * registerForActivityResult must be called that early. Only a RESULT_OK result with a non-null
     * URI reaches Utils.exportData, and the snackbar appears only when that call returns true.
     */
    ActivityResultLauncher<Intent> createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
    {
        Context ctx = requireContext();
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            // The returned Intent itself can be null, so both it and its data are checked before
            // use.
            Uri uri = result.getData() != null ? result.getData().getData() : null;
            if (uri != null)
            {
                if (Utils.exportData(ctx, uri))
                    Utils.showSnackbar(getListView(),
                            AppStrings.get(ctx, R.string.do_you_want_to_import), Snackbar.LENGTH_SHORT, null, null);
            }
        }
    });
    /**
     * Same shape as the export launcher, except that the chosen document is passed to
     * Utils.importData.
     */
    ActivityResultLauncher<Intent> openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
    {
        Context ctx = requireContext();
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            Uri uri = result.getData() != null ? result.getData().getData() : null;
            if (uri != null)
            {
                if (Utils.importData(ctx, uri))
                    Utils.showSnackbar(getListView(),
                            AppStrings.get(ctx, R.string.do_you_want_to_import), Snackbar.LENGTH_SHORT, null, null);
            }
        }
    });

    ActivityResultLauncher<Intent> openTreeLauncher =
             registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleTreeResult);

    /**
     * Handles two kinds of picker result. If the returned URI string starts with the
     * documents_tree prefix, read/write access is persisted and the whole URI string is stored as
     * the folder. Any other non-null URI is stored by its path only. A cancelled picker returns at
     * once and changes nothing.
     */
    private void handleTreeResult(ActivityResult result)
    {
        if (result.getResultCode() != Activity.RESULT_OK)
            return;

        Context ctx = requireContext();

        if (result.getData() != null && result.getData().getData() != null &&
                result.getData().getData().toString().startsWith(
                        AppStrings.get(ctx, R.string.documents_tree)))
        {
            Uri uri = result.getData().getData();
            if (uri != null)
            {
                ctx.grantUriPermission(ctx.getPackageName(), uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Persisting the grant keeps the tree accessible across restarts. This works only
                // because launchFolderPicker adds FLAG_GRANT_PERSISTABLE_URI_PERMISSION to the
                // picker intent.
                ctx.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The full URI string is stored, and setFolderSummary later parses it back to show
                // a short name.
                setFolder(uri.toString());
            }
        }
        else
        {
            // The non-tree branch stores uri.getPath() rather than the URI string, so
            // setFolderSummary shows that path unchanged.
            Uri uri = result.getData() != null ? result.getData().getData() : null;
            if (uri != null)
                setFolder(uri.getPath());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Everything on the screen is built here. The XML supplies only the category skeleton, and
     * each row is created in code, given its text, and added to a category by position.
     */
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
    {
        // The resource is referenced by a raw integer id. The casts below require its first three
        // children to be PreferenceCategory objects, at indexes 0, 1 and 2.
        addPreferencesFromResource(2132148230);

        final Context ctx = requireContext();

        sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        final PreferenceScreen root = getPreferenceScreen();

        // Categories are fetched by position, so reordering them in the XML would put titles and
        // rows on the wrong category or fail the cast.
        final PreferenceCategory catGeneral = (PreferenceCategory) getPreferenceScreen().getPreference(0);
        catGeneral.setTitle(AppStrings.get(ctx, R.string.general));
        // Turning off reserved icon space on every row lets the text start at the left edge.
        // prefFolder is the only row that may get an icon, from updateFolderIcon.
        catGeneral.setIconSpaceReserved(false);

        final PreferenceCategory catDisplay = (PreferenceCategory) getPreferenceScreen().getPreference(1);
        catDisplay.setTitle(AppStrings.get(ctx, R.string.display));
        catDisplay.setIconSpaceReserved(false);

        final PreferenceCategory catData = (PreferenceCategory) getPreferenceScreen().getPreference(2);
        catData.setTitle(AppStrings.get(ctx, R.string.data));
        catData.setIconSpaceReserved(false);

        // Rows with a key persist their own value under that key, and setDefaultValue applies only
        // when nothing is stored yet. The key_saveContent key is also mirrored into
        // AppSettings.saveContent by onSharedPreferenceChanged.
        final CheckBoxPreference cbSave = new CheckBoxPreference(ctx);
        cbSave.setTitle(AppStrings.get(ctx, R.string.save_content));
        cbSave.setSummary(AppStrings.get(ctx, R.string.save_snippet));
        cbSave.setKey(AppStrings.get(ctx, R.string.key_saveContent));
        cbSave.setDefaultValue(true);
        cbSave.setIconSpaceReserved(false);

        final CheckBoxPreference cbCompact = new CheckBoxPreference(ctx);
        cbCompact.setTitle(AppStrings.get(ctx, R.string.compact_layout_title));
        cbCompact.setSummary(AppStrings.get(ctx, R.string.compact_layout));
        cbCompact.setKey(AppStrings.get(ctx, R.string.key_compactLayout));
        cbCompact.setDefaultValue(true);
        cbCompact.setIconSpaceReserved(false);

        final CheckBoxPreference cbWrap = new CheckBoxPreference(ctx);
        cbWrap.setTitle(AppStrings.get(ctx, R.string.wrap_text_title));
        cbWrap.setSummary(AppStrings.get(ctx, R.string.wrap_text));
        cbWrap.setKey(AppStrings.get(ctx, R.string.key_wtext));
        cbWrap.setDefaultValue(false);
        cbWrap.setIconSpaceReserved(false);

        final CheckBoxPreference cbCutLines = new CheckBoxPreference(ctx);
        cbCutLines.setTitle(AppStrings.get(ctx, R.string.cut_lines));
        cbCutLines.setSummary(AppStrings.get(ctx, R.string.cut_lines_preference));
        cbCutLines.setKey(AppStrings.get(ctx, R.string.key_cutLines));
        cbCutLines.setDefaultValue(true);
        cbCutLines.setIconSpaceReserved(false);

        final Preference prefInfo = new Preference(ctx);
        prefInfo.setTitle(AppStrings.get(ctx, R.string.information));
        prefInfo.setKey(AppStrings.get(ctx, R.string.key_info));
        prefInfo.setOnPreferenceClickListener(p -> showInfo(ctx, p));
        prefInfo.setIconSpaceReserved(false);

        // The folder row has no key, so it persists nothing itself. The folder is saved through
        // Utils.setDocumentsFolder in setFolder.
        prefFolder = new Preference(ctx);

        prefFolder.setTitle(AppStrings.get(ctx, R.string.documents_folder));

        // Under scoped storage, a restricted current folder shows a fixed string resource instead
        // of its path.
        if (Utils.isScopedStorage() && Utils.isRestrictedFolder(ctx, Utils.getDocumentsFolder(ctx)))
            setFolderSummary(AppStrings.get(ctx, 2131952233));
        else setFolderSummary(Utils.getDocumentsFolder(ctx));

        prefFolder.setIconSpaceReserved(false);
        // updateFolderIcon chooses both the icon and the click handler, so it has to run after
        // prefFolder exists and before the row is shown.
        updateFolderIcon();

        final CheckBoxPreference btnDarkTheme = new CheckBoxPreference(ctx);
        btnDarkTheme.setTitle(AppStrings.get(ctx, R.string.btnDarkTheme));
        btnDarkTheme.setSummary(AppStrings.get(ctx, 2131952038));
        btnDarkTheme.setKey(AppStrings.get(ctx, R.string.btnDark));
        // The change listener sets AppSettings.btnDark immediately. onSharedPreferenceChanged sets
        // it again once the value is stored.
        btnDarkTheme.setOnPreferenceChangeListener(SettingsFragment::onFlagChanged);
        btnDarkTheme.setIconSpaceReserved(false);

        final Preference clear = new Preference(ctx);
        clear.setTitle(AppStrings.get(ctx, R.string.clear_search_history));
        clear.setKey(AppStrings.get(ctx, R.string.key_clearCache));
        clear.setOnPreferenceClickListener(p -> clearSearchHistory(ctx, p));
        clear.setIconSpaceReserved(false);

        final Preference clearData = new Preference(ctx);
        clearData.setTitle(AppStrings.get(ctx, R.string.erase_data));
        clearData.setSummary(AppStrings.get(ctx, R.string.delete_saved_data_help));
        clearData.setOnPreferenceClickListener(p -> confirmClearData(ctx, p));
        clearData.setIconSpaceReserved(false);

        final Preference exportData = new Preference(ctx);
        exportData.setTitle(AppStrings.get(ctx, R.string.export));
        exportData.setSummary(AppStrings.get(ctx, R.string.export_bookmarks_and_notes));
        exportData.setOnPreferenceClickListener(p -> launchCreateDocument(ctx, p));
        exportData.setIconSpaceReserved(false);

        final Preference importData = new Preference(ctx);
        importData.setTitle(AppStrings.get(ctx, R.string.import_operation));
        importData.setSummary(AppStrings.get(ctx, R.string.import_bookmarks_and_notes_file));
        importData.setOnPreferenceClickListener(p -> onOpenDocumentClick(ctx, p));
        importData.setIconSpaceReserved(false);

        // On a change, onBooleanPrefChanged switches the summary text and sets
        // AppSettings.nightMode. Returning true lets the new value be stored.
        final CheckBoxPreference btnNightMode = new CheckBoxPreference(ctx);
        btnNightMode.setTitle(AppStrings.get(ctx, R.string.night_mode));
        btnNightMode.setKey(AppStrings.get(ctx, R.string.key_night_mode));
        btnNightMode.setDefaultValue(false);
        btnNightMode.setOnPreferenceChangeListener((p, val) ->
                onBooleanPrefChanged(btnNightMode, ctx, p, val));
        btnNightMode.setIconSpaceReserved(false);

        // The first summary follows the in-memory AppSettings.nightMode, not the checkbox's stored
        // value.
        if (AppSettings.nightMode)
            btnNightMode.setSummary(AppStrings.get(ctx, R.string.enabled_night_mode));
        else btnNightMode.setSummary(AppStrings.get(ctx, R.string.auto_day_night_mode));

        // Rows appear in the order they are added to each category.
        catGeneral.addPreference(cbSave);
        catDisplay.addPreference(prefFolder);
        catDisplay.addPreference(btnDarkTheme);
        catDisplay.addPreference(btnNightMode);
        catDisplay.addPreference(cbCompact);
        catDisplay.addPreference(cbWrap);
        catDisplay.addPreference(cbCutLines);
        catDisplay.addPreference(prefInfo);
        catData.addPreference(exportData);
        catData.addPreference(importData);
        catData.addPreference(clear);
        catData.addPreference(clearData);

        prefDefaultFont = new CheckBoxPreference(ctx);
        prefDefaultFont.setTitle(AppStrings.get(ctx, R.string.default_font));
        prefDefaultFont.setKey(AppStrings.get(ctx, R.string.key_defaultFont));
        prefDefaultFont.setDefaultValue(true);
        prefDefaultFont.setSummary(AppStrings.get(ctx, R.string.default_font_snippet));
        // Toggling the default-font box runs setDarkTheme with the new checked state.
        prefDefaultFont.setOnPreferenceChangeListener((p, val) ->
                onThemeSwitchChanged(p, val));
        prefDefaultFont.setIconSpaceReserved(false);

        prefFontSize = new Preference(ctx);
        prefFontSize.setTitle(AppStrings.get(ctx, R.string.font_size));
        // The summary joins the theme name for the stored key_theme index (0 if unset) with a
        // suffix. When key_defaultFont is true or unset, the suffix is themeSeparator plus the
        // default string. Otherwise it is themeSuffix. For example, a stored theme of 2 with the
        // default font on gives getThemeName(ctx, 2) + themeSeparator + default text.
        prefFontSize.setSummary(
                Utils.getThemeName(ctx, sp.getInt(
                        AppStrings.get(ctx, R.string.key_theme), 0)) +
                        (sp.getBoolean(AppStrings.get(ctx, R.string.key_defaultFont), true) ?
                                AppSettings.themeSeparator + AppStrings.get(ctx, R.string.default_string) :
                                AppSettings.themeSuffix));
        prefFontSize.setOnPreferenceClickListener(p ->
                showListDialog(ctx, p));
        prefFontSize.setIconSpaceReserved(false);

        catData.addPreference(prefDefaultFont);
        catData.addPreference(prefFontSize);

        // The summary comes from the in-memory AppSettings.internalStorage. showChoiceDialog
        // refreshes it after every pick.
        final Preference choice = new Preference(ctx);
        choice.setTitle(AppStrings.get(ctx, R.string.storage_choice));
        choice.setSummary(Utils.getStorageSummary(ctx, AppSettings.internalStorage));
        choice.setOnPreferenceClickListener(p -> showChoiceDialog(ctx, choice, p));
        choice.setIconSpaceReserved(false);

        catData.addPreference(choice);

        // Sets again the same screen that addPreferencesFromResource already installed.
        setPreferenceScreen(root);
    }

    /**
     * For a tree URI, shows only the segment after the first R.string.colon separator in the URI
     * path. Assuming ":" as that separator, "/tree/primary:Docs" shows "Docs", and "a:b:c" shows
     * "b". A path with no separator shows the incorrect-format message. A null path leaves the
     * summary unchanged. A parse exception falls back to the raw string, as does any non-tree
     * folder.
     */
    private void setFolderSummary(String folder)
    {
        final Context ctx = requireContext();
        if (folder.startsWith(AppStrings.get(ctx, R.string.documents_tree)))
        {
            try
            {
                final Uri uri = Uri.parse(folder);
                final String path = uri.getPath();
                if (path != null)
                {
                    final String[] pathSegments = path.split(AppStrings.get(ctx, R.string.colon));
                    if (pathSegments.length < 2)
                        prefFolder.setSummary(AppStrings.get(ctx, R.string.incorrect_folder_format));
                    else prefFolder.setSummary(pathSegments[1]);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                prefFolder.setSummary(folder);
            }
        }
        else prefFolder.setSummary(folder);
    }

    /**
     * Opens the system create-document picker. The MIME type comes from R.string.download and the
     * suggested file name from data_backup. createDocumentLauncher handles the result. Returning
     * true marks the click as handled.
     */
    private boolean launchCreateDocument(Context ctx, Preference p)
    {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.setType(AppStrings.get(ctx, R.string.download));
        i.putExtra(Intent.EXTRA_TITLE, AppStrings.get(ctx, R.string.data_backup));
        createDocumentLauncher.launch(i);
        return true;
    }

    /**
     * Acts only when the host is MainActivity. It applies AppSettings.theme with the given night
     * flag, sets the activity's theme resource, and passes the list's saved layout state to
     * MainActivity.restoreListState.
     */
    public void refreshTheme(boolean nightMode)
    {
        final Activity activity = getActivity();
        if (activity instanceof MainActivity)
        {
            Utils.applyTheme(activity, AppSettings.theme, nightMode);
            activity.setTheme(Utils.getThemeResId(AppSettings.theme));

            final RecyclerView.LayoutManager lm = getListView().getLayoutManager();
            if (lm != null)
                ((MainActivity) activity).restoreListState(lm.onSaveInstanceState());
        }
    }

    /**
     * Uses the same extras as the export picker but with ACTION_OPEN_DOCUMENT.
     * openDocumentLauncher receives the chosen file.
     */
    private boolean onOpenDocumentClick(Context ctx, Preference p)
    {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.setType(AppStrings.get(ctx, R.string.download));
        i.putExtra(Intent.EXTRA_TITLE, AppStrings.get(ctx, R.string.data_backup));
        openDocumentLauncher.launch(i);
        return true;
    }

    /**
     * Positive-button handler of the permission dialog. The dialog and the button index are
     * ignored.
     */
    private void onTreeAccessRequested(DialogInterface d, int which)
    {
        launchFolderPicker();
    }

    /**
     * Chooses the theme index. Theme 1 is used when enable is true and the system is in dark mode;
     * otherwise the stored key_theme value is used (0 if unset). For example, enable true with a
     * light system reads the stored index. refreshTheme is then always called with nightMode
     * false. Nothing happens without an attached activity.
     */
    public void setDarkTheme(boolean enable)
    {
        FragmentActivity act = getActivity();
        if (act == null)
            return;

        if (enable && Utils.isSystemDarkMode(getContext()))
            AppSettings.theme = 1;
        else AppSettings.theme = PreferenceManager.getDefaultSharedPreferences(act)
                .getInt(AppStrings.get(act, R.string.key_theme), 0);

        refreshTheme(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedState)
    {
        super.onViewCreated(view, savedState);

        // The list background comes from colorPrimaryDark for theme 1 and from colorSecondary for
        // any other theme. White is the fallback, and [0] takes the single resolved colour.
        if (AppSettings.theme == 1)
        {
            getListView().setBackgroundColor(
                    Utils.resolveColors(view.getContext(),
                            new int[]{androidx.appcompat.R.attr.colorPrimaryDark},
                            new int[]{android.R.color.white})[0]);
        }
        else
        {
            getListView().setBackgroundColor(
                    Utils.resolveColors(view.getContext(),
                            new int[]{R.attr.colorSecondary},
                            new int[]{android.R.color.white})[0]);
        }

        // When arguments are present, the list's layout state is restored from the
        // bndl_recyclerState parcelable.
        if (getArguments() != null)
        {
            final RecyclerView.LayoutManager lm = getListView().getLayoutManager();
            if (lm != null)
            {
                lm.onRestoreInstanceState(getArguments().getParcelable(
                        AppStrings.get(view.getContext(), R.string.bndl_recyclerState)));
            }
        }

        // The font-size row starts enabled only when the default-font box is unchecked. The null
        // checks cover a view created before onCreatePreferences assigned these fields.
        if (prefDefaultFont != null && prefFontSize != null)
            prefFontSize.setEnabled(!prefDefaultFont.isChecked());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (fontSizeDialog != null)
        {
            fontSizeDialog.dismiss();
            fontSizeDialog = null;
        }
    }

    /**
     * Shows a dialog with no title or buttons whose only content is a ListView backed by an
     * OptionsAdapter that receives this fragment. Returning false leaves the click unconsumed.
     */
    private boolean showListDialog(Context ctx, Preference p)
    {
        final LinearLayout ll = new LinearLayout(ctx);
        ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final ListView lv = new ListView(ctx);
        lv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        lv.setAdapter(new OptionsAdapter(ctx, this));

        fontSizeDialog = new AlertDialog.Builder(ctx)
                .create();
        fontSizeDialog.setView(lv);

        // Each dialog here is shown only while the activity is not finishing, because showing a
        // window on a finishing activity can fail.
        if (!requireActivity().isFinishing())
            fontSizeDialog.show();
        return false;
    }

    /**
     * Item 0 selects internal storage and item 1 selects custom storage. Each sets
     * AppSettings.internalStorage and stores the same value under key_saveMode. The summary is
     * then recomputed from AppSettings for any index.
     */
    private boolean showChoiceDialog(Context ctx, Preference choice, Preference p)
    {
        AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle(AppStrings.get(ctx, R.string.storage_choice))
                .setItems(new String[]
                        {
                                AppStrings.get(ctx, R.string.internal),
                                AppStrings.get(ctx, R.string.custom)
                        }, (DialogInterface dialog, int which) ->
                {
                    dialog.dismiss();
                    switch(which)
                    {
                        case 0 ->
                        {
                            AppSettings.internalStorage = true;
                            sp.edit()
                                    .putBoolean(AppStrings.get(ctx, R.string.key_saveMode), true)
                                    .apply();
                        }
                        case 1 ->
                        {
                            AppSettings.internalStorage = false;
                            sp.edit()
                                    .putBoolean(AppStrings.get(ctx, R.string.key_saveMode), false)
                                    .apply();
                        }
                    }
                    choice.setSummary(Utils.getStorageSummary(ctx, AppSettings.internalStorage));
                }).create();

        if (!requireActivity().isFinishing())
            dlg.show();
        return false;
    }

    /**
     * A Boolean value is copied into AppSettings.btnDark. A non-Boolean value is ignored, yet true
     * is still returned, so the change is accepted.
     */
    private static boolean onFlagChanged(Preference flag, Object val)
    {
        if (val instanceof Boolean b)
            AppSettings.btnDark = b;
        return true;
    }


    /**
     * Clears recent search queries for the named suggestion provider authority. A failure while
     * showing the confirmation snackbar is only logged, and the click still counts as handled.
     */
    private boolean clearSearchHistory(Context ctx, Preference p)
    {
        final SearchRecentSuggestions srs = new SearchRecentSuggestions(
                ctx, "com.dradera.ryt3mus.SearchSuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        srs.clearHistory();

        try
        {
            Utils.showSnackbar(getListView(), AppStrings.get(ctx, R.string.search_cleared),
                    Snackbar.LENGTH_SHORT, null, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Only constructs an AboutDialog. Nothing else is done with the instance.
     */
    private static boolean showInfo(Context ctx, Preference p)
    {
        new AboutDialog(ctx);
        return true;
    }

    /**
     * Nothing changes unless Erase is pressed. Erase clears pending entries in the
     * DownloadDatabase singleton and stores true under the data_backup key. Cancel just closes the
     * dialog.
     */
    private boolean confirmClearData(Context ctx, Preference p)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(AppStrings.get(ctx, R.string.erase_data))
                .setMessage(AppStrings.get(ctx, R.string.delete_saved_data_help))
                .setPositiveButton(AppStrings.get(ctx, R.string.erase), (d, w) ->
                {
                    DownloadDatabase.getInstance(ctx)
                            .clearPending();

                    PreferenceManager.getDefaultSharedPreferences(ctx)
                            .edit()
                            .putBoolean(AppStrings.get(ctx, R.string.data_backup), true)
                            .apply();
                })
                .setNegativeButton(AppStrings.get(ctx, R.string.cancel), null);

        if (!requireActivity().isFinishing())
            builder.show();
        return true;
    }

    /**
     * val is cast and unboxed directly, so a null or non-Boolean value throws here.
     */
    private boolean onThemeSwitchChanged(Preference p, Object val)
    {
        setDarkTheme((Boolean) val);
        return true;
    }

    /**
     * cb and p refer to the same night-mode checkbox. cb is passed in so the summary can be set
     * from a static method.
     */
    private static boolean onBooleanPrefChanged(CheckBoxPreference cb, Context ctx,
                                                Preference p, Object val)
    {
        if (val instanceof Boolean b)
        {
            if (b)
                cb.setSummary(AppStrings.get(ctx, R.string.enabled_night_mode));
            else cb.setSummary(AppStrings.get(ctx, R.string.auto_day_night_mode));
            AppSettings.nightMode = b;
        }
        return true;
    }

    @Override
    public void onOptionsMenuClosed(@NonNull Menu menu)
    {
        super.onOptionsMenuClosed(menu);

        // Sets a static flag on MainActivity.
        MainActivity.menuClosed = true;
    }

    @Override
    public void onPause()
    {
        // Unregistering here means keys written while the fragment is paused are not mirrored into
        // AppSettings by this listener.
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        sp.registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    /**
     * Copies the four watched keys into AppSettings. saveContent and tsEnabled default to true,
     * while directoryExists and btnDark default to false. Other keys are ignored, as are calls
     * when the fragment is detached.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String k)
    {
        if (!isAdded())
            return;

        final Context ctx = requireContext();

        if (k.equals(AppStrings.get(ctx, R.string.key_saveContent)))
            AppSettings.saveContent = sharedPreferences.getBoolean(k, true);
        else if (k.equals(AppStrings.get(ctx, R.string.ts_key)))
            AppSettings.tsEnabled = sharedPreferences.getBoolean(k, true);
        else if (k.equals(AppStrings.get(ctx, R.string.key_directoryExists)))
            AppSettings.directoryExists = sharedPreferences.getBoolean(k, false);
        else if (k.equals(AppStrings.get(ctx, R.string.btnDark)))
            AppSettings.btnDark = sharedPreferences.getBoolean(k, false);
    }

    private boolean onFolderClick(Preference p)
    {
        launchFolderPicker();
        return true;
    }

    /**
     * Close only dismisses the dialog. Request permission opens the folder-tree picker through
     * onTreeAccessRequested.
     */
    private boolean showPermissionDialog(Context ctx, Preference p)
    {
        Dialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(AppStrings.get(ctx, R.string.invalid_folder_title))
                .setMessage(AppStrings.get(ctx, R.string.invalid_folder_text))
                .setNeutralButton(AppStrings.get(ctx, R.string.close), null)
                .setPositiveButton(AppStrings.get(ctx, R.string.request_permission), this::onTreeAccessRequested)
                .create();

        if (!requireActivity().isFinishing())
            dialog.show();
        return true;
    }

    private void updateFolderIcon()
    {
        final Context ctx = requireContext();

        // a folder inside the app's own package directory needs a new tree grant
        boolean hasFilesPermission = Utils.isScopedStorage() || !Utils.getDocumentsFolder(ctx)
                .contains("com.dradera.ryt3mus");

        if (!hasFilesPermission)
        {
            prefFolder.setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert,
                    requireActivity().getTheme()));
            prefFolder.setOnPreferenceClickListener(p -> showPermissionDialog(ctx, p));
        }
        else
        {
            prefFolder.setIcon(null);
            prefFolder.setOnPreferenceClickListener(this::onFolderClick);
        }
    }

    /**
     * Opens the system folder-tree picker. Its result goes to handleTreeResult through
     * openTreeLauncher. A launch failure, such as no activity able to handle the intent, is logged
     * and shown as a short toast.
     */
    private void launchFolderPicker()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try
        {
            openTreeLauncher.launch(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(requireContext(),
                    e.getLocalizedMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a folder accepted by Utils.isValidFolder is stored, and then the summary and icon are
     * refreshed to match it. A rejected folder leaves the stored value unchanged and shows an
     * error dialog with a single OK button.
     */
    private void setFolder(String folder)
    {
        final Context ctx = requireContext();
        if (Utils.isValidFolder(ctx, folder))
        {
            Utils.setDocumentsFolder(ctx, folder);
            setFolderSummary(folder);
            updateFolderIcon();
        }
        else
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
            adb.setTitle(AppStrings.get(ctx, R.string.incorrect_folder_title));
            adb.setMessage(AppStrings.get(ctx, R.string.incorrect_folder_format_help));
            adb.setPositiveButton(AppStrings.get(ctx, android.R.string.ok), null);

            if (!requireActivity().isFinishing())
                adb.create().show();
        }
    }
}
