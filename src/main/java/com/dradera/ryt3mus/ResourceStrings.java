/*
 * Resolves a string resource id through the shared StringResources lookup.
 */
package com.dradera.ryt3mus;

import android.content.Context;

class ResourceStrings extends StringResources {
    static String getString(Context context, int id) {
        return get(context, id);
    }
}
