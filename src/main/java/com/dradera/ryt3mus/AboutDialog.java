/*
 * Builds and shows an about dialog from its constructor: a text line, a drag-and-drop settings
 * list, an optional line about the newest version, and an update button. When the context is a
 * BaseActivity whose showsNotice() is true, the newest version name, version number, update flag
 * and download link are read from default shared preferences. In that case the button opens a
 * link, and a neutral button records a dismissal for that version number. Otherwise the button
 * runs UpdateChecker when clicked, and the listener callbacks change its label and action. The
 * dialog that appears is the one built by AlertDialog.Builder, not this instance.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

class AboutDialog extends AlertDialog {
    AboutDialog(final Context context) {
        super(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Everything below is added to a LinearLayout found in this inflated view, so that id must
        // exist in the layout; otherwise ll is null and the addView calls throw.
        final View dialogView = getLayoutInflater().inflate(2131558547, null);

        LinearLayout ll = dialogView.findViewById(2131362690);
        TextView tv = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);
        tv.setLayoutParams(layoutParams);
        String text = StringResources.get(context, 2131952238);
        tv.setText(text);

        final RecyclerView mRecyclerView = new RecyclerView(getContext());
        // Setup D&D feature and RecyclerView
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        // drag & drop manager
        final RecyclerViewDragDropManager mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

        RecyclerView.Adapter mAdapter = new SettingsAdapter(getContext());
        RecyclerView.Adapter mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);      // wrap for dragging

        final DraggableItemAnimator animator = new DraggableItemAnimator();
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
        mRecyclerView.setItemAnimator(animator);
        canShow();
        // Attaching comes after the layout manager, wrapped adapter and animator are set, so the
        // drag manager hooks into a fully configured list.
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        final AppCompatButton btnUpdate = new AppCompatButton(context);
        final String updateLabel = StringResources.get(context, 2131952515);
        btnUpdate.setText(updateLabel);
        btnUpdate.setAllCaps(false);
        // Utils.resolveColors is given one theme attribute and one colour resource in matching
        // arrays, and only the first resolved colour is used.
        ColorStateList csl = ColorStateList.valueOf(Utils.resolveColors(context, new int[]{2130968992}, new int[]{2131100212})[0]);
        ViewCompat.setBackgroundTintList(btnUpdate, csl);
        btnUpdate.setTextColor(Utils.resolveColors(context, new int[]{android.R.attr.textColorPrimary}, new int[]{2131100275})[0]);

        // info doubles as the notice-mode flag: it stays null unless the branch below runs. Later
        // steps test it to decide on the notice line, the neutral button and which click listener
        // the update button gets.
        TextView info = null;
        int latestVersionCode = 0;
        if (context instanceof BaseActivity && ((BaseActivity)context).showsNotice()) {
            info = new TextView(context);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing keys fall back to an empty version name, number 0, no update and an empty
            // link, so the notice line still renders with those defaults.
            String latestVersion = sharedPreferences.getString(StringResources.get(context, 2131951711), Constants.emptyString);
            latestVersionCode = sharedPreferences.getInt(StringResources.get(context, 2131951908), 0);
            boolean hasUpdate = sharedPreferences.getBoolean(StringResources.get(context, 2131951689), false);
            final String dlLink = sharedPreferences.getString(StringResources.get(context, 2131952392), Constants.emptyString);

            info.setTextSize(2.1311665E9f);
            info.setGravity(Gravity.CENTER);
            TextViewCompat.setTextAppearance(info, android.R.style.TextAppearance_Holo_Small);
            info.setSingleLine();
            // The notice line shows the built version and number first, then the newest version
            // and its number in the same layout.
            StringBuilder sb = new StringBuilder();
            sb.append(StringResources.get(context, 2131951933));
            sb.append(StringResources.get(context, 2131952448));
            // The build's own version name and number are literals here, while the newest ones
            // come from preferences.
            sb.append(Constants.space).append("4.9.95").append(Constants.space);
            sb.append(StringResources.get(context, 2131952183)).append("506").append(StringResources.get(context, 2131952096));
            sb.append(Constants.space).append(StringResources.get(context, 2131951741));
            sb.append(StringResources.get(context, 2131952448));
            sb.append(Constants.space).append(latestVersion).append(Constants.space);
            sb.append(StringResources.get(context, 2131952183)).append(latestVersionCode).append(StringResources.get(context, 2131952096));
            info.setText(sb.toString());
            info.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The label follows the same flag that openLink checks: with hasUpdate the click opens
            // the stored download link, without it a link from a string resource.
            if (hasUpdate) {
                btnUpdate.setText(StringResources.get(context, 2131952411));
            }
            else {
                btnUpdate.setText(StringResources.get(context, 2131951760));
            }

            // hasUpdate and dlLink are captured when the dialog is built, so later preference
            // changes do not alter where this button leads.
            btnUpdate.setOnClickListener(v -> openLink(hasUpdate, dlLink, context, v));
        }

        ll.addView(tv);
        ll.addView(mRecyclerView);

        if (info != null) {
            ll.addView(info);
        }
        ll.addView(btnUpdate);

        builder.setView(dialogView);

        // A null listener still lets OK close the dialog through the default button handling.
        builder.setPositiveButton(android.R.string.ok, null);

        if (info != null) {
            // This final copy is required for lambda capture, since latestVersionCode is reassigned
            // above.
            int finalLatestVersionCode = latestVersionCode;
            builder.setNeutralButton(StringResources.get(context, 2131952439), (dialog, which) -> dismissNotice(context, finalLatestVersionCode, dialog, which));
        }

        // In the non-notice case the click listener is set only after create() and show(), because
        // checkForUpdate needs the created dialog so it can dismiss it later.
        AlertDialog dialog = builder.create();
        dialog.show();
        if (info == null) {
            btnUpdate.setOnClickListener(v -> checkForUpdate(btnUpdate, context, dialog, v));
        }
    }

    private boolean canShow() {
        return true;
    }

    /**
     * Both branches start an ACTION_VIEW intent from the given context: the stored download link
     * when an update is flagged, otherwise a fixed link from a string resource.
     */
    private static void openLink(boolean hasUpdate, String dlLink, Context context, View v) {
        if (hasUpdate) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dlLink));
            context.startActivity(intent);
            return;
        }

        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResources.get(context, 2131952214)));
        context.startActivity(mIntent);
    }

    /**
     * The flag key is a prefix plus versionCode, so a dismissal holds for one versionCode value
     * only. A new value, for example 3 after 2, gives a new key that is still unset. The dialog
     * itself closes through the AlertDialog's default button handling.
     */
    private static void dismissNotice(Context context, int versionCode, DialogInterface dialog, int which) {
        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = mSettings.edit();
        // apply() writes in the background. invalidateOptionsMenu then makes the activity rebuild
        // its menu. The cast holds because this listener is set only when the context passed the
        // BaseActivity check.
        editor.putBoolean(StringResources.get(context, 2131952028) + versionCode, true).apply();
        ((BaseActivity)context).invalidateOptionsMenu();
    }

    /**
     * The listener drives the button through its states. onLoading disables it with a loading
     * label. onResult re-enables it and then either turns it into a link button that opens the
     * fixed link and dismisses the dialog, or shows another label and disables it again. The
     * checker runs as soon as the button is clicked.
     */
    private void checkForUpdate(final AppCompatButton button, final Context context, final AlertDialog dialog, View v) {
        UpdateChecker.UpdaterClassListener listener = new UpdateChecker.UpdaterClassListener() {
            @Override
            public void onResult(boolean updateAvailable) {
                button.setEnabled(true);
                if (updateAvailable) {
                    button.setText(StringResources.get(context, 2131951760));
                    // Replacing the listener makes the next click open the link instead of
                    // starting another check.
                    button.setOnClickListener(view -> openLinkAndDismiss(context, dialog, view));
                } else {
                    button.setText(StringResources.get(context, 2131952046));
                    // After setEnabled(true) above, this leaves the button disabled when no update
                    // is found, so the check cannot be repeated from this dialog.
                    button.setEnabled(false);
                }
            }

            private void openLinkAndDismiss(Context context, AlertDialog dialog, View v) {
                Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringResources.get(context, 2131952214)));
                context.startActivity(mIntent);
                dialog.dismiss();
            }

            @Override
            public void onLoading() {
                button.setText(StringResources.get(context, 2131951627));
                button.setEnabled(false);
            }
        };

        UpdateChecker loader = new UpdateChecker(context, listener);
        loader.execute();
    }
}
