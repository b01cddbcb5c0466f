/*
 * Records, in one SQLite table, the Bacon sites whose shortcut icon was installed, and answers
 * whether a URL is among them. Each call opens the database, runs one statement and closes it
 * again.
 */
package com.fennera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Bacon sites whose shortcut icon was installed, so that they are not offered again.
 */
public class BaconDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "fennera_bacon.db";
    private static final String TABLE = "install_icon";

    public BaconDB(Context context) {
        // The version stays 1, so SQLiteOpenHelper never calls onUpgrade, and onCreate builds the
        // table once.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique rule, so recording a site twice adds a second row.
        db.execSQL("CREATE TABLE " + TABLE + " (site_title TEXT, site_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertInstallIcon(String siteTitle, String siteUrl) {
        ContentValues values = new ContentValues();
        values.put("site_title", siteTitle);
        values.put("site_url", siteUrl);
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(TABLE, null, values);
        }
    }

    public boolean isInstalled(String siteUrl) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE site_url = ?", new String[]{siteUrl})) {
            // Returns true when at least one row matches, so duplicate rows still give one answer.
            // The URL is bound as an argument, not pasted into the SQL text.
            return cursor.moveToFirst();
        }
    }
}
