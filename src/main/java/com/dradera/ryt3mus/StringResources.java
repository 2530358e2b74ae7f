/*
 * Resolves string resource ids through the given Context; subclasses inherit get unchanged.
 */
package com.dradera.ryt3mus;

import android.content.Context;

/**
 * One lookup for the app's strings; the other names below extend it.
 */
class StringResources {
    static String get(Context context, int id) {
        return context.getString(id);
    }
}
