/*
 * Runs the version check on a background thread and hands the outcome to the listener on the main
 * thread. execute calls onLoading first. The thread then fetches and parses the endpoint's JSON,
 * stores the latest version name, its code, the availability flag and one more field in default
 * preferences, and posts onResult. Any failure, including a null body, reports false and stores
 * nothing.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Asks the update endpoint for the newest version, compares it with the installed one and stores
 * what the about dialog's notice reads.
 */
class UpdateChecker {
    private final Context context;
    private final UpdaterClassListener listener;
    /**
     * Bound to the main looper, so both listener calls reach it on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    interface UpdaterClassListener {
        void onLoading();

        void onResult(boolean updateAvailable);
    }

    UpdateChecker(Context context, UpdaterClassListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void execute() {
        listener.onLoading();
        new Thread(() -> {
            boolean available = check();
            main.post(() -> listener.onResult(available));
        }).start();
    }

    private boolean check() {
        try {
            String body = HttpHelper.get(context.getString(R.string.update_check_url), new HashMap<>());
            if (body == null) return false;
            JSONObject latest = new JSONObject(body);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int code = latest.getInt("code");
            // Compares integer codes, not version names: latest 507 against an installed 506 gives
            // true, and 506 against 506 gives false.
            boolean available = code > info.versionCode;
            // Every getString argument is evaluated before apply runs, so a missing JSON key
            // throws first and nothing is written.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(2131951711), latest.getString("version"))
                    .putInt(context.getString(2131951908), code)
                    .putBoolean(context.getString(2131951689), available)
                    .putString(context.getString(2131952392), latest.getString(context.getString(2131951771)))
                    .apply();
            return available;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
