package com.fensatra.detector.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.kymjs.kjframe.KJDB;

/**
 * Schema updates of the history database. Version 2 is the only schema the app has known, so an
 * older file has nothing to move: its tables are kept as they are.
 */
public class DBUpdateHelperMY implements KJDB.DbUpdateListener {
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DBUpdateHelperMY", "onUpgrade " + oldVersion + " -> " + newVersion);
    }
}
