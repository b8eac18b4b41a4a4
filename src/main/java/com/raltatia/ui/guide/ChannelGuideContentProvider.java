/*
 * Exposes three SQLite tables, events, requests and dvrs, through content URIs, plus a
 * last_modified URI that only query accepts and that aggregates the events table. Each operation
 * first maps the URI to a code with the shared UriMatcher and then picks the table. For URIs
 * ending in a number it adds a where clause on that number: on event_id for dvrs, on id for the
 * other tables. query registers its cursors for change notification on the requested URI.
 * bulkInsert writes events or dvrs in one transaction with a reused compiled statement.
 */
package com.raltatia.ui.guide;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class ChannelGuideContentProvider extends ContentProvider {

    // database
    private ChannelGuideDbHelper mChannelGuideDbHelper;

    // used for the UriMatcher
    private static final int ALL_EVENTS = 10;
    /**
     * These are match codes returned by sURIMatcher; they only need to be distinct, because each
     * switch below compares against them.
     */
    private static final int EVENT_ID = 20;
    private static final int ALL_REQUESTS = 30;
    private static final int REQUEST_ID = 40;
    private static final int ALL_DVRS = 50;
    private static final int DVR_ID = 60;
    private static final int LAST_MODIFIED = 70;

    /**
     * Every URI pattern and public content URI below is built from this authority.
     */
    private static final String AUTHORITY = "tv.kratosgroup.liveapp.guide.contentprovider";

    public static final Uri CONTENT_URI_EVENTS = Uri.parse("content://" + AUTHORITY + "/events");
    public static final Uri CONTENT_URI_REQUESTS = Uri.parse("content://" + AUTHORITY + "/requests");
    public static final Uri CONTENT_URI_DVRS = Uri.parse("content://" + AUTHORITY + "/dvrs");
    public static final Uri CONTENT_URI_LAST_MODIFIED = Uri.parse("content://" + AUTHORITY + "/last_modified");

    /**
     * These MIME types are returned by getType: the dir types describe a whole-table URI, and the
     * item types a URI ending in an id.
     */
    public static final String CONTENT_TYPE_EVENTS = ContentResolver.CURSOR_DIR_BASE_TYPE + "/events";
    public static final String CONTENT_ITEM_TYPE_EVENTS = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/event";

    public static final String CONTENT_TYPE_REQUESTS = ContentResolver.CURSOR_DIR_BASE_TYPE + "/requests";
    public static final String CONTENT_ITEM_TYPE_REQUESTS = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/request";

    public static final String CONTENT_TYPE_DVRS = ContentResolver.CURSOR_DIR_BASE_TYPE + "/dvrs";
    public static final String CONTENT_ITEM_TYPE_DVRS = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/dvr";

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The # wildcard matches one numeric path segment, so events/5 matches EVENT_ID.
        // events/abc matches nothing and falls to the default branches, which throw
        // IllegalArgumentException.
        sURIMatcher.addURI(AUTHORITY, "events", ALL_EVENTS);
        sURIMatcher.addURI(AUTHORITY, "events/#", EVENT_ID);
        sURIMatcher.addURI(AUTHORITY, "requests", ALL_REQUESTS);
        sURIMatcher.addURI(AUTHORITY, "requests/#", REQUEST_ID);
        sURIMatcher.addURI(AUTHORITY, "dvrs", ALL_DVRS);
        sURIMatcher.addURI(AUTHORITY, "dvrs/#", DVR_ID);
        sURIMatcher.addURI(AUTHORITY, "last_modified", LAST_MODIFIED);
    }

    public ChannelGuideContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Only the helper is created here; each operation calls getWritableDatabase on it, which
        // opens the database on first use.
        mChannelGuideDbHelper = new ChannelGuideDbHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            // Listing all events left-joins dvrs on event_id, so each event row carries its dvr
            // columns, which are null when the event has no dvr row. An event with several dvr
            // rows appears once per dvr row.
            case ALL_EVENTS:
                // LEFT JOIN query
                queryBuilder.setTables("events"
                        + " LEFT JOIN dvrs"
                        + " ON events.id"
                        + " = dvrs.event_id");
                break;
            case EVENT_ID:
                // The numeric last segment becomes a where clause that is ANDed with any caller
                // selection; for example, events/42 restricts the query to id=42.
                queryBuilder.appendWhere("id"
                        + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("events");
                break;
            case ALL_REQUESTS:
                queryBuilder.setTables("requests");
                break;
            case REQUEST_ID:
                queryBuilder.appendWhere("id"
                        + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("requests");
                break;
            case ALL_DVRS:
                queryBuilder.setTables("dvrs");
                break;
            case DVR_ID:
                // The dvrs table is addressed by event_id, so dvrs/42 returns the dvr rows for
                // event 42.
                queryBuilder.appendWhere("event_id"
                        + "=" + uri.getLastPathSegment());
                queryBuilder.setTables("dvrs");
                break;
            case LAST_MODIFIED:
                // retrieve the maximum last modified
                queryBuilder.setTables("events");

                // The projection map rewrites each requested key into an aggregate. For example, a
                // projection of modified and cnt becomes MAX(modified) AS modified, COUNT(id) AS
                // cnt, so the query yields one summary row over the events table.
                HashMap<String, String> lastModifiedProjectionMap = new HashMap<>();
                lastModifiedProjectionMap.put("modified", "MAX(modified) AS modified");
                lastModifiedProjectionMap.put("min_id", "MIN(id) AS min_id");
                lastModifiedProjectionMap.put("max_id", "MAX(id) AS max_id");
                lastModifiedProjectionMap.put("cnt", "COUNT(id) AS cnt");
                queryBuilder.setProjectionMap(lastModifiedProjectionMap);

                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mChannelGuideDbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of the returned cursor are told of changes when notifyChange is called for
        // this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        final int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case ALL_EVENTS:
                type = CONTENT_TYPE_EVENTS;
                break;
            case EVENT_ID:
                type = CONTENT_ITEM_TYPE_EVENTS;
                break;
            case ALL_REQUESTS:
                type = CONTENT_TYPE_REQUESTS;
                break;
            case REQUEST_ID:
                type = CONTENT_ITEM_TYPE_REQUESTS;
                break;
            case ALL_DVRS:
                type = CONTENT_TYPE_DVRS;
                break;
            case DVR_ID:
                type = CONTENT_ITEM_TYPE_DVRS;
                break;
            // last_modified has no MIME type here, so getType throws for it just as it does for
            // unknown URIs.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = null;
        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        long id;
        // Only whole-table URIs accept inserts; id URIs and last_modified throw.
        switch (uriType) {
            case ALL_EVENTS:
                id = sqlDB.insert("events", null, values);
                tableName = "events";
                break;
            case ALL_REQUESTS:
                id = sqlDB.insert("requests", null, values);
                tableName = "requests";
                break;
            case ALL_DVRS:
                id = sqlDB.insert("dvrs", null, values);
                tableName = "dvrs";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The result is built from the table name and the row id returned by
        // SQLiteDatabase.insert, for example events/42, or events/-1 when the insert fails.
        return Uri.parse(tableName + "/" + id);
    }


    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowsAffected = 0;
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();

        final int uriType = sURIMatcher.match(uri);
        String sql;
        switch (uriType) {
            case ALL_EVENTS:
                try {
                    // All rows go in one transaction, and setTransactionSuccessful is reached only
                    // after every row was bound and executed. An exception therefore makes
                    // endTransaction roll back the whole batch.
                    sqlDB.beginTransaction();
                    // INSERT OR REPLACE makes a row that conflicts on a unique or primary key
                    // replace the existing row instead of failing, so resending an event
                    // overwrites it.
                    sql = "INSERT OR REPLACE INTO events (" +
                            "id, " +
                            "channel_id, " +
                            "channel_type, " +
                            "name, " +
                            "description, " +
                            "start, " +
                            "end, " +
                            "img, " +
                            "ppv, " +
                            "ticket, " +
                            "modified) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

                    // The statement is compiled once and reused; clearBindings resets all eleven
                    // parameters before each row so no value carries over.
                    SQLiteStatement statement = sqlDB.compileStatement(sql);
                    for (ContentValues cv : values) {
                        statement.clearBindings();
                        // Every key is read and bound directly, so each ContentValues must contain
                        // all eleven columns. A missing key yields null, and the bind or the
                        // unboxing throws, which rolls back the batch.
                        statement.bindLong(1, cv.getAsLong("id"));
                        statement.bindLong(2, cv.getAsLong("channel_id"));
                        statement.bindString(3, cv.getAsString("channel_type"));
                        statement.bindString(4, cv.getAsString("name"));
                        statement.bindString(5, cv.getAsString("description"));
                        statement.bindLong(6, cv.getAsLong("start"));
                        statement.bindLong(7, cv.getAsLong("end"));
                        statement.bindString(8, cv.getAsString("img"));
                        // Booleans are stored as 1 or 0; for example, ppv true binds 1L.
                        if (cv.getAsBoolean("ppv") == true) {
                            statement.bindLong(9, 1L);
                        } else {
                            statement.bindLong(9, 0L);
                        }
                        if (cv.getAsBoolean("ticket") == true) {
                            statement.bindLong(10, 1L);
                        } else {
                            statement.bindLong(10, 0L);
                        }
                        statement.bindLong(11, cv.getAsLong("modified"));
                        statement.executeInsert();
                    }
                    statement.close();

                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }
                // The count is the number of input rows, each of which was executed, whether it
                // inserted a new row or replaced one.
                rowsAffected = values.length;
                break;
            case ALL_DVRS:
                try {
                    sqlDB.beginTransaction();
                    // Dvr rows carry only event_id and status and use the same replace-on-conflict
                    // insert as events.
                    sql = "INSERT OR REPLACE INTO dvrs (" +
                            "event_id, " +
                            "status) " +
                            "VALUES (?, ?)";

                    SQLiteStatement statement = sqlDB.compileStatement(sql);
                    for (ContentValues cv : values) {
                        statement.clearBindings();
                        statement.bindLong(1, cv.getAsLong("event_id"));
                        statement.bindString(2, cv.getAsString("status"));
                        statement.executeInsert();
                    }
                    statement.close();

                    sqlDB.setTransactionSuccessful();
                } finally {
                    sqlDB.endTransaction();
                }

                rowsAffected = values.length;
                break;
            default:
                // Requests, id URIs and last_modified cannot be bulk-inserted.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsAffected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        String id;

        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        switch (uriType) {
            // Whole-table URIs pass the selection through, and a null selection deletes every row
            // of the table.
            case ALL_EVENTS:
                rowsDeleted = sqlDB.delete("events", selection, selectionArgs);
                break;
            case EVENT_ID:
                // For an id URI the id clause always applies, and a caller selection is ANDed to
                // it. For example, events/42 with selection ticket = ? deletes where id = 42 AND
                // ticket = ?. With no selection the args are dropped.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("events", "id = " + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("events", "id = " + id
                            + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_REQUESTS:
                rowsDeleted = sqlDB.delete("requests", selection, selectionArgs);
                break;
            case REQUEST_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("requests", "id = " + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("requests", "id = " + id
                            + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_DVRS:
                rowsDeleted = sqlDB.delete("dvrs", selection, selectionArgs);
                break;
            // As in query, a dvrs id refers to the event_id column.
            case DVR_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("dvrs", "event_id = " + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("dvrs", "event_id = " + id
                            + " AND " + selection, selectionArgs);
                }
                break;
            default:
                // last_modified is read-only and ends up here.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int rowsUpdated = 0;
        String id;

        final int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = mChannelGuideDbHelper.getWritableDatabase();
        switch (uriType) {
            // A null selection on a whole-table URI updates every row.
            case ALL_EVENTS:
                rowsUpdated = sqlDB.update("events", values, selection, selectionArgs);
                break;
            // This uses the same id handling as delete: the URI id is combined with any caller
            // selection using AND, and the result is the row count reported by
            // SQLiteDatabase.update.
            case EVENT_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("events", values, "id = " + id, null);
                } else {
                    rowsUpdated = sqlDB.update("events", values, "id = " + id
                            + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_REQUESTS:
                rowsUpdated = sqlDB.update("requests", values, selection, selectionArgs);
                break;
            case REQUEST_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("requests", values, "id = " + id, null);
                } else {
                    rowsUpdated = sqlDB.update("requests", values, "id = " + id
                            + " AND " + selection, selectionArgs);
                }
                break;
            case ALL_DVRS:
                rowsUpdated = sqlDB.update("dvrs", values, selection, selectionArgs);
                break;
            // Dvr rows are matched by event_id.
            case DVR_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("dvrs", values, "event_id = " + id, null);
                } else {
                    rowsUpdated = sqlDB.update("dvrs", values, "event_id = " + id
                            + " AND " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return rowsUpdated;
    }
}
