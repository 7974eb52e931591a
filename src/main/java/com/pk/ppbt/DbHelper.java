package com.pk.ppbt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// the local database: table "devices" holds "my devices" (range=1 means the device was seen in the last scan)
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ppbt.db";
    /**
     * onUpgrade does nothing, so a higher version leaves the existing table exactly as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // codevice is the id passed on as DEVICE_CODE and used to delete a row; an insert without
        // range gets 0, shown as out of range.
        db.execSQL("create table devices (codevice INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, mac TEXT, range INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
