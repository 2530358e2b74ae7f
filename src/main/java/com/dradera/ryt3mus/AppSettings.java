/*
 * Keeps two kinds of settings. Static fields act as process-wide variables that screens read and
 * write directly. An AppSettings instance is a snapshot of two stored flags. get builds a new
 * instance from the default shared preferences on every call, so a snapshot does not follow later
 * preference changes.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import androidx.preference.PreferenceManager;

/**
 * Settings read from the stored preferences (instance) and the values the screens share (static).
 */
class AppSettings {
    static final String SEPARATOR = " · ";
    static final String LINE_BREAK = "\n";
    static final String EMPTY = "";
    static final String themeSeparator = " · ";
    static final String themeSuffix = "";

    /**
     * Nothing here loads or saves the static fields below, so they return to these initial values
     * whenever the process starts again.
     */
    static int theme;
    static boolean nightMode;
    static boolean internalStorage = true;
    static Typeface typeface;
    static boolean btnDark;
    static boolean useInternalPlayer = true;
    static boolean tsEnabled = true;
    static boolean saveContent = true;
    static boolean directoryExists;

    boolean limitedMode;
    boolean useBundledList;

    static AppSettings get(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings settings = new AppSettings();
        // A key that was never written reads as false, so a new install starts with both flags
        // off.
        settings.limitedMode = sp.getBoolean("limitedMode", false);
        settings.useBundledList = sp.getBoolean("useBundledList", false);
        return settings;
    }

    /**
     * Returns a fresh snapshot exactly as get does. Nothing is cached, so two calls can differ if
     * the preferences changed between them.
     */
    static AppSettings getInstance(Context context) {
        return get(context);
    }
}
