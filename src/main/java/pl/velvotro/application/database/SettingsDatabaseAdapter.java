package pl.velvotro.application.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.velvotro.application.Base;

/**
 * Settings stored in SQLite by gid (login data of the last signed in user). Each call opens the
 * database and closes it again, as callers make an adapter per use and never close it.
 */
public class SettingsDatabaseAdapter {
    private static final String DATABASE_NAME = "settings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "settings";

    private final SQLiteOpenHelper helper;

    public SettingsDatabaseAdapter() {
        helper = new DatabaseHelper(Base.getInstance().getApplicationContext());
    }

    /**
     * @return the value stored under gid, or "" when there is none
     */
    public String getByGid(String gid) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "gid = ?", new String[]{gid}, null, null, null);
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
            helper.close();
        }
    }

    /**
     * A gid that holds "" already is replaced
     */
    public long insert(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("gid", gid);
        values.put("value", value);
        try {
            return helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }

    public int update(String gid, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        try {
            return helper.getWritableDatabase().update(TABLE, values, "gid = ?", new String[]{gid});
        } finally {
            helper.close();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (gid TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
