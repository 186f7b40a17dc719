/*
 * SQLiteOpenHelper base that creates the favorite-group and favorite tables when the database is
 * first created, and turns on foreign-key enforcement each time a writable connection opens.
 * Concrete subclasses still have to supply onUpgrade, and may override createTables.
 */
package com.norvovio.core.db;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
  public BaseDatabaseHelper(Application context, String name, int version) {
    this(context, name, null, version);
  }

  protected BaseDatabaseHelper(Application context, String name, SQLiteDatabase.CursorFactory factory,
      int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    createTables(db);
  }

  protected void createTables(SQLiteDatabase db)
  {
    // Favorites point to their group by _id. UNIQUE keeps a station from appearing twice in one
    // group, and ON DELETE CASCADE removes a group's favorites with it once foreign keys are on.
    db.execSQL("CREATE TABLE favoritegroups (_id INTEGER PRIMARY KEY AUTOINCREMENT, createDate INTEGER,name TEXT,city TEXT,userId TEXT, lastUpdate INTEGER);");
    db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, favGroupId INTEGER, stationId INTEGER, UNIQUE (favGroupId,stationId), FOREIGN KEY(favGroupId) REFERENCES favoritegroups(_id) ON DELETE CASCADE);");
  }

  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);

    if (!db.isReadOnly()) {
      // SQLite ships with foreign keys disabled. explicitely enable them now.
      db.execSQL("PRAGMA foreign_keys=ON;");
    }
  }
}
