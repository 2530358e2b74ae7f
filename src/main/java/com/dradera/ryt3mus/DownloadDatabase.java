/*
 * Keeps download bookkeeping in a two-table SQLite database, reached through one process-wide
 * helper from getInstance. The pending table holds one row per id, with separate audio and video
 * path columns. savePendingAudio, savePendingVideo and updatePendingPath fill it; getPendingItems,
 * getPendingPaths and hasPendingPaths read it; the clear methods empty it. The items table holds
 * one row per id and flag, with size, chunk, direct link and thumbnail; saveItem writes it and
 * getItems, getItem and loadAndRemoveItem read it. Every table name, column name and SQL fragment
 * comes from string resources that loadStrings loads before any query runs.
 */
package com.dradera.ryt3mus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Methods reach the database through the static instance rather than this. Both are the same
 * object, because the private constructor is called only from getInstance.
 */
class DownloadDatabase extends SQLiteOpenHelper {
    /**
     * Created lazily under the class lock in getInstance and never reset, so every caller shares
     * this one helper.
     */
    private static DownloadDatabase instance;
    /**
     * Always the application context, because getInstance passes getApplicationContext(). Every
     * string resource used to build SQL is resolved through it.
     */
    private final Context context;
    /**
     * These table and column names stay null until loadStrings resolves them, and every query
     * concatenates them into SQL text.
     */
    private String chunkColumn;
    private String fileSizeColumn;
    private String filePathColumn;
    private String filePathVideoColumn;
    private String directLinkMp3Column;
    private String directLinkMp4Column;
    private String itemsTable;
    private String titleColumn;
    private String pendingTable;
    private String thumbnailColumn;
    private String timestampColumn;
    private String idColumn;
    private String isVideoColumn;
    private String primaryKeyColumn;
    /**
     * Direction keyword appended after the timestamp column, with GlobalConfig.space between them,
     * to order getPendingItems.
     */
    private String sortOrder;

    // region init
    private DownloadDatabase(Context context) {
        // The database file name comes from a string resource and the schema version is 3. Raising
        // the version makes SQLiteOpenHelper call onUpgrade with the stored older version on the
        // next open.
        super(context, StringResources.get(context, R.string.RYT3MUS), null, 3);
        this.context = context;
        // Must run before any table access, because onCreate and every query use the names it
        // loads.
        loadStrings();
    }

    /**
     * The null check on pendingTable turns repeat calls into no-ops, so the later call from
     * onCreate does nothing once the constructor has loaded the names.
     */
    private void loadStrings() {
        if (this.pendingTable == null) {
            this.pendingTable = StringResources.get(context, R.string.sql_table_pending_audio);
            this.itemsTable = StringResources.get(context, R.string.sql_table_items);

            this.primaryKeyColumn = StringResources.get(context, R.string.sql_column_primary);
            this.idColumn = StringResources.get(context, R.string.sql_column_id);
            this.filePathColumn = StringResources.get(context, R.string.sql_column_file_path);
            this.titleColumn = StringResources.get(context, R.string.title);
            this.timestampColumn = StringResources.get(context, R.string.sql_column_timestamp);
            this.isVideoColumn = StringResources.get(context, R.string.sql_column_is_video);
            this.fileSizeColumn = StringResources.get(context, R.string.sql_column_file_size);
            this.chunkColumn = StringResources.get(context, R.string.sql_column_chunk);

            this.directLinkMp3Column = StringResources.get(context, R.string.sql_column_direct_link_mp3);
            this.directLinkMp4Column = StringResources.get(context, R.string.sql_column_direct_link_mp4);
            this.thumbnailColumn = StringResources.get(context, R.string.image);
            this.filePathVideoColumn = StringResources.get(context, R.string.sql_column_file_path_video);
            this.pendingTable = StringResources.get(context, R.string.sql_table_pending_audio);
            this.itemsTable = StringResources.get(context, R.string.sql_table_items);

            this.directLinkMp4Column = StringResources.get(context, R.string.sql_column_direct_link_mp4);
            this.directLinkMp3Column = StringResources.get(context, R.string.sql_column_direct_link_mp3);
            this.thumbnailColumn = StringResources.get(context, R.string.image);
            this.sortOrder = StringResources.get(context, R.string.DESC);
        }
    }

    /**
     * Synchronized so that two threads arriving first at the same time cannot build two helpers.
     * Storing the application context keeps the singleton from holding a caller's activity.
     */
    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadDatabase(context.getApplicationContext());
        }
        return instance;
    }


    // region pending
    void savePendingAudio(String id, String filePath, String name) {
        // Upsert keyed by id. An existing pending row gets only its audio path replaced, keeping
        // its title and timestamp; otherwise a new row is inserted. Audio and video share one row
        // per id, so calling this after savePendingVideo for the same id fills the second path
        // column of that row.
        SQLiteDatabase readable = instance.getReadableDatabase();

        Cursor cursor = readable.query(pendingTable, new String[]{primaryKeyColumn},
                idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                new String[]{id}, null, null, null);

        // Only the presence of a matching row matters; the selected primary key is never read.
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(filePathColumn, filePath);
            cursor.close();
            SQLiteDatabase writable = instance.getWritableDatabase();
            writable.update(pendingTable, values, idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and), new String[]{id});
            return;
        }

        ContentValues values = new ContentValues();
        values.put(idColumn, id);
        values.put(filePathColumn, filePath);
        values.put(titleColumn, name);
        // This insert time drives the newest-first ordering in getPendingItems.
        values.put(timestampColumn, System.currentTimeMillis());

        cursor.close();

        SQLiteDatabase writable = instance.getWritableDatabase();
        writable.insert(pendingTable, null, values);
    }

    void savePendingVideo(String id, String filePath, String name) {
        // Same upsert as savePendingAudio, but it writes the video path column, so one row can end
        // up holding both paths.
        SQLiteDatabase readable = instance.getReadableDatabase();

        Cursor cursor = readable.query(pendingTable, new String[]{primaryKeyColumn},
                idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                new String[]{id}, null, null, null);

        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put(filePathVideoColumn, filePath);
            cursor.close();
            SQLiteDatabase writable = instance.getWritableDatabase();
            writable.update(pendingTable, values, idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and), new String[]{id});
            return;
        }

        ContentValues values = new ContentValues();
        values.put(idColumn, id);
        values.put(filePathVideoColumn, filePath);
        values.put(titleColumn, name);
        values.put(timestampColumn, System.currentTimeMillis());

        cursor.close();

        SQLiteDatabase writable = instance.getWritableDatabase();
        writable.insert(pendingTable, null, values);
    }

    /**
     * Deletes every pending row. Failures are printed and swallowed, so the caller gets no signal.
     */
    void clearPending() {
        try {
            SQLiteDatabase writable = instance.getWritableDatabase();
            writable.delete(pendingTable, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulls the audio path instead of deleting the row, leaving title, timestamp and any video
     * path in place. Returns true when at least one row with this id existed, and false on no
     * match or on an exception. A row whose paths are both null stays in the table but yields no
     * items in getPendingItems.
     */
    boolean clearPendingAudio(String id) {
        try {
            ContentValues values = new ContentValues();
            values.put(filePathColumn, (String) null);
            SQLiteDatabase writable = instance.getWritableDatabase();
            int rowsUpdated = writable.update(pendingTable, values, idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and), new String[]{id});
            return rowsUpdated > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as clearPendingAudio, applied to the video path column.
     */
    boolean clearPendingVideo(String id) {
        try {
            ContentValues values = new ContentValues();
            values.put(filePathVideoColumn, (String) null);
            SQLiteDatabase writable = instance.getWritableDatabase();
            int rowsUpdated = writable.update(pendingTable, values, idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and), new String[]{id});
            return rowsUpdated > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    // endregion

    // region items
    void saveItem(String id, String filePath, String name, int isVideo, long fileSize, long chunk, String directLinkMp3, String thumbnailLink) {
        // Upsert into the items table keyed by both id and the isVideo flag, so one id can have
        // two independent rows, one per flag value. A null filePath or directLinkMp3 is stored as
        // GlobalConfig.emptyString, while a null thumbnailLink is stored as given. The link always
        // goes into directLinkMp3Column; readers decide from the flag whether it is the mp3 or the
        // mp4 link.
        SQLiteDatabase readable = null;
        Cursor cursor = null;
        try {
            readable = instance.getReadableDatabase();
            // Only existence is checked. The selection arguments pair the id with the flag, so id
            // "abc" with isVideo 1 matches only the row saved with flag 1.
            cursor = readable.query(itemsTable, new String[]{primaryKeyColumn},
                    idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and) + " " + StringResources.get(context, R.string.is_video) + " " + isVideoColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                    new String[]{id, String.valueOf(isVideo)}, null, null, null);

            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                values.put(idColumn, id);
                values.put(filePathColumn, filePath != null ? filePath : GlobalConfig.emptyString);
                values.put(titleColumn, name);
                values.put(isVideoColumn, isVideo);
                values.put(fileSizeColumn, fileSize);
                values.put(chunkColumn, chunk);
                values.put(directLinkMp3Column, directLinkMp3 != null ? directLinkMp3 : GlobalConfig.emptyString);
                values.put(thumbnailColumn, thumbnailLink);
                cursor.close();
                SQLiteDatabase writable = instance.getWritableDatabase();
                // The update rewrites every column, including id and flag, which keep their
                // current values.
                writable.update(itemsTable, values, idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and) + " " + StringResources.get(context, R.string.is_video) + " " + isVideoColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and), new String[]{id, String.valueOf(isVideo)});
            } else {
                ContentValues values = new ContentValues();
                values.put(idColumn, id);
                values.put(filePathColumn, filePath != null ? filePath : GlobalConfig.emptyString);
                values.put(titleColumn, name);
                values.put(isVideoColumn, isVideo);
                values.put(fileSizeColumn, fileSize);
                values.put(chunkColumn, chunk);
                values.put(directLinkMp3Column, directLinkMp3 != null ? directLinkMp3 : GlobalConfig.emptyString);
                values.put(thumbnailColumn, thumbnailLink);

                cursor.close();
                readable = instance.getWritableDatabase();
                readable.insert(itemsTable, null, values);
            }
        } catch (Exception e) {
            // Errors are printed and dropped; the finally block closes the cursor on every path.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Copies the stored path and direct link into item, then deletes the matching row, so the data
     * is consumed once. The flag argument is "1" for an audio item and "0" for a video item. This
     * is the same convention getItems and getItem use when reading, where flag 1 means audio.
     */
    void loadAndRemoveItem(DownloadItem item) {
        try {
            SQLiteDatabase readable = instance.getReadableDatabase();
            Cursor cursor = readable.query(itemsTable, new String[]{idColumn, titleColumn, isVideoColumn, filePathColumn, fileSizeColumn, chunkColumn, directLinkMp3Column, thumbnailColumn},
                    idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and) + " " + StringResources.get(context, R.string.is_video) + " " + isVideoColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                    new String[]{item.id, !item.isVideoItem ? "1" : "0"}, null, null, null);

            // When no row matches, item is left unchanged, but the delete below still runs.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Index 3 is filePathColumn and index 6 is directLinkMp3Column, following the
                // projection order above. The item's kind decides which of its fields receives
                // them.
                if (item.isVideoItem) {
                    item.filePathVideo = cursor.getString(3);
                    item.directLinkToMp4 = cursor.getString(6);
                } else {
                    item.filePath = cursor.getString(3);
                    item.directLinkToMp3 = cursor.getString(6);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs outside the try, so a failing delete throws to the caller while a failing read
        // does not.
        SQLiteDatabase readable = instance.getReadableDatabase();
        readable.delete(itemsTable,
                idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and) + " " + StringResources.get(context, R.string.is_video) + " " + isVideoColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                new String[]{item.id, !item.isVideoItem ? "1" : "0"});
    }

    /**
     * Rebuilds every items row as a DownloadItem, ordered by the primary key column, and marks
     * each one isBroken. Flag 1 gives an audio item, with the path passed as the third constructor
     * argument. Any other flag gives a video item, with the path as the fourth argument.
     */
    ArrayList<DownloadItem> getItems() {
        ArrayList<DownloadItem> items = new ArrayList<>();
        SQLiteDatabase readable = instance.getReadableDatabase();

        Cursor cursor = readable.query(itemsTable,
                new String[]{idColumn, titleColumn, filePathColumn, isVideoColumn, fileSizeColumn, chunkColumn, directLinkMp3Column, thumbnailColumn},
                null, null, null, null, primaryKeyColumn);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getInt(3) == 1) {
                    DownloadItem item = new DownloadItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), null);
                    item.isBroken = true;
                    item.filesize = cursor.getLong(4);
                    item.chunk = cursor.getLong(5);
                    item.directLinkToMp3 = cursor.getString(6);
                    item.thumbnailLink = cursor.getString(7);
                    // Float division keeps the fraction before the int cast truncates. For
                    // example, chunk 512 of filesize 2048 gives 0.25 * 100 = 25, and chunk 1 of
                    // filesize 3 gives 33.
                    item.progress = (int) ((item.chunk / (float) item.filesize) * 100);
                    item.isVideoItem = false;
                    // The page link is the resource base string followed by the item id.
                    item.videoLink = StringResources.get(context, R.string.YOUTUBE_VIDEO_PATREON_BASE) + item.id;
                    items.add(item);
                } else {
                    DownloadItem item = new DownloadItem(cursor.getString(0), cursor.getString(1), null, cursor.getString(2));
                    item.isBroken = true;
                    item.filesize = cursor.getLong(4);
                    item.chunk = cursor.getLong(5);
                    // In this branch the shared link column is read as the mp4 link.
                    item.directLinkToMp4 = cursor.getString(6);
                    item.thumbnailLink = cursor.getString(7);
                    item.progress = (int) ((item.chunk / (float) item.filesize) * 100);
                    item.isVideoItem = true;
                    item.videoLink = StringResources.get(context, R.string.YOUTUBE_VIDEO_PATREON_BASE) + item.id;
                    items.add(item);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Expands each pending row into up to two items, newest timestamp first. A row gives an audio
     * item when its audio path is set and a video item when its video path is set, with the audio
     * item first. Rows whose paths are both null contribute nothing.
     */
    ArrayList<DownloadItem> getPendingItems() {
        ArrayList<DownloadItem> items = new ArrayList<>();
        SQLiteDatabase readable = instance.getReadableDatabase();

        Cursor cursor = readable.query(pendingTable, new String[]{idColumn, titleColumn, filePathColumn, filePathVideoColumn}, null, null, null, null, timestampColumn + GlobalConfig.space + sortOrder);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getString(2) != null) {
                    DownloadItem item = new DownloadItem(cursor.getString(0), cursor.getString(1), cursor.getString(2), null);
                    items.add(item);
                }

                if (cursor.getString(3) != null) {
                    DownloadItem item = new DownloadItem(cursor.getString(0), cursor.getString(1), null, cursor.getString(3));
                    items.add(item);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Returns {audio path, video path} for id. Both stay null when no row exists or the query
     * throws. If several rows share the id, the last row read wins.
     */
    String[] getPendingPaths(String id) {
        String[] paths = new String[2];
        Cursor cursor = null;
        try {
            SQLiteDatabase readable = instance.getReadableDatabase();
            cursor = readable.query(pendingTable,
                    new String[]{filePathColumn, filePathVideoColumn},
                    idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                    new String[]{id}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    paths[0] = cursor.getString(0);
                    paths[1] = cursor.getString(1);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return paths;

    }

    /**
     * Looks up the items row for id and flag and returns it as a DownloadItem, or null when no row
     * matches or an exception occurs. Flag 1 fills the audio path and mp3 link. Any other flag
     * fills the video path and mp4 link and sets isVideoItem.
     */
    DownloadItem getItem(String id, int isVideo) {
        try {
            SQLiteDatabase readable = instance.getReadableDatabase();

            Cursor cursor = readable.query(itemsTable,
                    new String[]{idColumn, titleColumn, isVideoColumn, filePathColumn, fileSizeColumn, chunkColumn, directLinkMp3Column, thumbnailColumn},
                    idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and) + " " + StringResources.get(context, R.string.is_video) + " " + isVideoColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                    new String[]{id, String.valueOf(isVideo)}, null, null, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                // Title, paths, size, chunk, thumbnail and page link are filled from the cursor
                // after construction.
                DownloadItem item = new DownloadItem(cursor.getString(0));
                item.title = cursor.getString(1);
                if (cursor.getInt(2) == 1) {
                    item.filePath = cursor.getString(3);
                    item.directLinkToMp3 = cursor.getString(6);
                } else {
                    item.filePathVideo = cursor.getString(3);
                    item.directLinkToMp4 = cursor.getString(6);
                    item.isVideoItem = true;
                }
                item.filesize = cursor.getLong(4);
                item.chunk = cursor.getLong(5);
                item.thumbnailLink = cursor.getString(7);
                item.videoLink = StringResources.get(context, R.string.YOUTUBE_VIDEO_PATREON_BASE) + item.id;

                cursor.close();
                return item;
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    // endregion

    // region SQLiteHelper

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // onCreate needs the names for its format arguments, which is why loadStrings is called
        // here. Both CREATE statements are resource format templates filled by position, so the
        // argument order must match the placeholders in those templates.
        loadStrings();
        sqLiteDatabase.execSQL(String.format(StringResources.get(context, R.string.sql_direct_link), pendingTable, primaryKeyColumn, idColumn, titleColumn, filePathColumn, timestampColumn, filePathVideoColumn));
        sqLiteDatabase.execSQL(String.format(StringResources.get(context, R.string.file_path_and_title), itemsTable, primaryKeyColumn, idColumn, isVideoColumn, filePathColumn, fileSizeColumn, chunkColumn, titleColumn, directLinkMp3Column, directLinkMp4Column, thumbnailColumn));
    }

    /**
     * The steps depend on the stored version. From version 2, the items table is dropped and then
     * onCreate runs. From version 1, it is dropped, the items create statement runs, and onCreate
     * runs as well. The pending table is never dropped here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            sqLiteDatabase.execSQL(StringResources.get(context, R.string.DROP_TABLE) + GlobalConfig.space + itemsTable);
        }
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL(String.format(StringResources.get(context, R.string.file_path_and_title), itemsTable, primaryKeyColumn, idColumn, isVideoColumn, filePathColumn, fileSizeColumn, chunkColumn, titleColumn, directLinkMp3Column, directLinkMp4Column, thumbnailColumn));
        }
        onCreate(sqLiteDatabase);
    }
    // endregion

    boolean[] hasPendingPaths(String id) {
        // Reports whether the pending row for id has an audio path (index 0) and a video path
        // (index 1). Both are false when no row exists. Unlike getPendingPaths, it does not catch
        // exceptions.
        boolean[] paths = new boolean[2];
        SQLiteDatabase readable = instance.getReadableDatabase();
        // The SELECT template is filled with the two path columns, the table and the id column.
        // The id condition suffix is then appended, and its placeholder is bound to id.
        Cursor cursor = readable.rawQuery(String.format(StringResources.get(context, R.string.sql_column_file_path_and_file_path_video), filePathColumn, filePathVideoColumn, pendingTable, idColumn) +
                StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and), new String[]{id});

        boolean rowExists = (cursor.getCount() > 0);
        if (rowExists) {
            cursor.moveToFirst();

            if (cursor.getString(0) != null) {
                paths[0] = true;
            }
            if (cursor.getString(1) != null) {
                paths[1] = true;
            }
        }

        cursor.close();

        return paths;
    }

    /**
     * Sets the audio or video path of an existing pending row, chosen by item.isVideoItem; a null
     * path clears that column. Unlike savePendingAudio and savePendingVideo it never inserts, so
     * nothing changes when no row holds item.id.
     */
    void updatePendingPath(DownloadItem item, String path) {
        SQLiteDatabase readable = instance.getReadableDatabase();

        Cursor cursor = readable.query(pendingTable, new String[]{primaryKeyColumn},
                idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                new String[]{item.id}, null, null, null);

        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            if (item.isVideoItem) {
                values.put(filePathVideoColumn, path);
            } else {
                values.put(filePathColumn, path);
            }

            cursor.close();
            SQLiteDatabase writable = instance.getWritableDatabase();
            writable.update(pendingTable,
                    values,
                    idColumn + StringResources.get(context, R.string.equals_question_mark) + StringResources.get(context, R.string.and),
                    new String[]{item.id});
        }

    }

}
