package com.raltatia.ui.guide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The channel guide database behind ChannelGuideContentProvider. events holds the programmes
 * (times in epoch seconds, ppv and ticket as 1 or 0); dvrs holds the recording status of an event
 * and is keyed by its event_id; requests is addressed by id only.
 */
public class ChannelGuideDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "channel_guide.db";
    private static final int DATABASE_VERSION = 1;

    public ChannelGuideDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events ("
                + "id INTEGER PRIMARY KEY, "
                + "channel_id INTEGER NOT NULL, "
                + "channel_type TEXT, "
                + "name TEXT, "
                + "description TEXT, "
                + "start INTEGER NOT NULL, "
                + "end INTEGER NOT NULL, "
                + "img TEXT, "
                + "purchase_url TEXT, "
                + "ppv INTEGER NOT NULL DEFAULT 0, "
                + "ticket INTEGER NOT NULL DEFAULT 0, "
                + "modified INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE dvrs ("
                + "event_id INTEGER PRIMARY KEY, "
                + "status TEXT NOT NULL)");
        db.execSQL("CREATE TABLE requests ("
                + "id INTEGER PRIMARY KEY)");
    }

    /**
     * The tables only cache what the backend serves, so an upgrade starts them afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS dvrs");
        db.execSQL("DROP TABLE IF EXISTS requests");
        onCreate(db);
    }
}
