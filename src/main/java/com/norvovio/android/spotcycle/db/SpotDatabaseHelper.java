package com.norvovio.android.spotcycle.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.SpotCitiesManager;
import com.norvovio.core.db.BaseDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class SpotDatabaseHelper extends BaseDatabaseHelper {
    private SpotCitiesManager cities;
    private SpotApplication app;

    public SpotDatabaseHelper(SpotApplication application) {
        super(application, "spotcustomisationdatabase", 18);
        this.app = application;
        // The favorite groups manager is read at upgrade time: this helper is created while that
        // manager is still being constructed.
        this.cities = application.getCitiesManager();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 17 lose all their data. From 17 the new tables are added
        // and favorites are carried over.
        if (oldVersion < 17) {
            dropAllTables(db, null);
            super.createTables(db);
        } else if (oldVersion < 18) {
            super.createTables(db);
            // Runs after createTables, so the migration can write into the new tables.
            new FavoritesMigration(db, this.app, this.app.getFavoriteGroupsManager(), this.cities).migrate();
        }
    }

    /**
     * Drops every user table except the ones listed in {@code except}; a null list drops them all.
     */
    public static void dropAllTables(SQLiteDatabase db, List<String> except) {
        // Names are collected first and dropped afterwards, so no table is dropped while
        // sqlite_master is still being read.
        Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        List<String> tables = new ArrayList<>();
        while (cur.moveToNext()) {
            String tableName = cur.getString(0);
            if (except == null || !except.contains(tableName)) {
                // Internal tables such as android_metadata and sqlite_sequence are never dropped.
                if (!tableName.startsWith("android_") && !tableName.startsWith("sqlite_")) {
                    tables.add(tableName);
                }
            }
        }
        cur.close();
        for (String tableName : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }
}
