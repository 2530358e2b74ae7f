/*
 * Turns a Uri into a file path: file Uris give their own path, and other Uris are asked for the
 * MediaStore DATA column.
 */
package com.dradera.ryt3mus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

class UriPaths {
    /**
     * The file path behind a file or content Uri, or null when the provider does not tell it.
     */
    static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // The cursor is closed either way; only the first row's DATA column is taken, and a null
        // cursor, an empty result or an error gives null.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
