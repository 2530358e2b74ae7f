/*
 * Process-wide settings and shared objects kept as mutable static fields, which other classes read
 * and assign directly with no setup call. Values live only in memory and start from the
 * initializers below each time the process starts. Nothing here persists them.
 */
package com.dradera.ryt3mus;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

class GlobalConfig {
    static Drawable iconDrawable;
    static AnimationDrawable loadingAnimation;
    static Typeface appFont;

    /**
     * Non-final shared constants. DownloadDatabase stores emptyString in place of null paths and
     * links, and joins SQL fragments with space.
     */
    static String emptyString = "";
    static String space = " ";
    static String newline = "\n";

    static boolean isPremium;
    static boolean isDownloading;
    static boolean isSearching;
    static boolean isLoggedIn;

    static Drawable defaultThumbnail;
    static Drawable placeholderDrawable;
    static String avatarUrl;

    static String shareText;
    static String shareSubject;

    static boolean isPaused;
    static int selectedIndex;

    static String downloadFolder;
    static int maxParallelDownloads = 1;
    static boolean autoPlay = true;
    static boolean isFirstRun;
    static boolean debugMode;

    static int refreshIntervalMs = 1000;

    static boolean notifications;
    static boolean wifiOnly;

    static boolean isLoading;
    static String lastQuery;

    static String accountName;
    static String accessToken;
    static String refreshToken;

    static String[] languageCodes = {"en"};
    static String[] countryCodes;

    static boolean showAds = true;
    static boolean isRated;

    static boolean downloadsEnabled = true;
    static String[] blockedTitles;
    static boolean showConverterStatus;


}
