/*
 * Keeps one SQLite table of daily weather per location behind a ContentProvider with two URI
 * shapes. The plain weather path takes inserts, and the path with a location and a numeric day
 * answers queries. Inserts replace any row with the same location and day, then notify observers
 * of the plain path; query cursors watch their own URI. Deletes and updates are refused, so a row
 * changes only by inserting its location and day again. The database helper is made in onCreate,
 * so that must run before query or insert.
 */
package com.raltatia.ui.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raltatia.ui.weather.WeatherContract.WeatherEntry;

/**
 * Stores the weather that WeatherSyncAdapter fetches and answers
 * WeatherEntry.buildWeatherLocationWithDate URIs with the row of that location and day.
 */
public class WeatherProvider extends ContentProvider {

    /**
     * These are the codes the matcher returns for the two URI shapes. Any other URI yields
     * NO_MATCH and is rejected by both query and insert.
     */
    private static final int WEATHER = 100;
    private static final int WEATHER_WITH_LOCATION_AND_DATE = 101;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER, WEATHER);
        // The star takes any one segment as the location, and the hash takes digits only. So
        // weather/Paris,FR/86400000 matches, but a day segment containing letters falls to
        // NO_MATCH.
        sURIMatcher.addURI(WeatherContract.CONTENT_AUTHORITY, WeatherContract.PATH_WEATHER + "/*/#", WEATHER_WITH_LOCATION_AND_DATE);
    }

    private WeatherDbHelper mWeatherDbHelper;

    @Override
    public boolean onCreate() {
        mWeatherDbHelper = new WeatherDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is opened before the URI check, so a rejected query still opens it.
        SQLiteDatabase db = mWeatherDbHelper.getReadableDatabase();
        if (sURIMatcher.match(uri) != WEATHER_WITH_LOCATION_AND_DATE) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Path segment 1 is the location and segment 2 the day, both bound as arguments. The
        // caller's selection and selection arguments are ignored. Example:
        // weather/Paris,FR/86400000 selects the row where location_setting is Paris,FR and date is
        // 86400000.
        Cursor cursor = db.query(WeatherEntry.TABLE_NAME, projection,
                WeatherEntry.COLUMN_LOCATION_SETTING + " = ? AND " + WeatherEntry.COLUMN_DATE + " = ?",
                new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(2)},
                null, null, sortOrder);
        // Whoever holds the cursor hears of changes notified for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sURIMatcher.match(uri) != WEATHER) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // A row for the same location and day replaces the one stored before.
        long id = mWeatherDbHelper.getWritableDatabase().insertWithOnConflict(WeatherEntry.TABLE_NAME,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Observers of the plain weather URI are told a row was written.
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the given URI, giving e.g. weather/42. If the insert
        // failed, insertWithOnConflict returns -1 and this gives weather/-1.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Weather rows are replaced, not deleted: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Weather rows are replaced, not updated: " + uri);
    }

    private static class WeatherDbHelper extends SQLiteOpenHelper {

        WeatherDbHelper(Context context) {
            // weather.db is at version 1; a higher number given here makes the helper run
            // onUpgrade.
            super(context, "weather.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE pair of location and date is what lets a CONFLICT_REPLACE insert delete
            // the earlier row of that day instead of adding a second one. The replacing row gets a
            // fresh _ID rather than the old one.
            db.execSQL("CREATE TABLE " + WeatherEntry.TABLE_NAME + " ("
                    + WeatherEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + WeatherEntry.COLUMN_LOCATION_SETTING + " TEXT NOT NULL, "
                    + WeatherEntry.COLUMN_DATE + " INTEGER NOT NULL, "
                    + WeatherEntry.COLUMN_MAX_TEMP + " REAL NOT NULL, "
                    + WeatherEntry.COLUMN_WEATHER_ID + " INTEGER NOT NULL, "
                    + WeatherEntry.COLUMN_CITY_NAME + " TEXT, "
                    + WeatherEntry.COLUMN_COUNTRY_CODE + " TEXT, "
                    + "UNIQUE (" + WeatherEntry.COLUMN_LOCATION_SETTING + ", " + WeatherEntry.COLUMN_DATE + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade keeps no stored weather: the table is dropped and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + WeatherEntry.TABLE_NAME);
            onCreate(db);
        }
    }
}
