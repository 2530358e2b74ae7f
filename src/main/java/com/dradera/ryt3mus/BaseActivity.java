/*
 * Gives every activity of the app one check, showsNotice, which decides whether the update notice
 * is due. It reads three values from the default shared preferences, and all three keys are taken
 * from string resources.
 */
package com.dradera.ryt3mus;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Activities of the app; the about dialog asks it whether the update notice is due.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * A newer version was found by UpdateChecker and its notice was not dismissed for that
     * version number.
     */
    boolean showsNotice() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing count reads as 0, so with nothing stored the dismissal key ends in 0.
        int count = sp.getInt(getString(2131951908), 0);
        // The dismissal key is the resource text with the count appended, so a dismissal stored
        // for count 7 no longer hides the notice once the count becomes 8. With nothing stored,
        // both flags read false and the result is false.
        return sp.getBoolean(getString(2131951689), false) && !sp.getBoolean(getString(2131952028) + count, false);
    }
}
