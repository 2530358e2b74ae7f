/*
 * Lists the theme names on the settings screen, one row per theme index. A tap stores that index
 * under the theme key, sets the static theme and asks the fragment to refresh. Because
 * MainActivity reads the stored key only on a fresh start, the static field set here is what a
 * recreated activity applies.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

/**
 * The theme list of the settings screen: a tap stores the theme and applies it.
 */
class OptionsAdapter extends BaseAdapter {
    private final Context context;
    private final SettingsFragment fragment;

    OptionsAdapter(Context context, SettingsFragment fragment) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // A row's position is also the theme index it stands for.
        return Utils.THEME_NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        return Utils.getThemeName(context, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only if it is a TextView.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        row.setPadding(32, 32, 32, 32);
        row.setText(Utils.getThemeName(context, position));
        row.setOnClickListener(v -> {
            // Stored under the same key that MainActivity reads on a fresh start.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(context.getString(R.string.key_theme), position).apply();
            AppSettings.theme = position;
            // The current night mode is passed along unchanged.
            fragment.refreshTheme(AppSettings.nightMode);
        });
        return row;
    }
}
