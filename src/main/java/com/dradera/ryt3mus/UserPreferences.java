/*
 * Reads two boolean flags from default shared preferences under literal keys, fresh on every call.
 */
package com.dradera.ryt3mus;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Stored flags of the video download, false until set.
 */
class UserPreferences {
    static boolean isHighResolutionEnabled(Context context) {
        // The key is a literal string, not a resource, and must match whatever code writes it.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("highResolution", false);
    }

    static boolean isAudioInVideoEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audioInVideo", false);
    }
}
