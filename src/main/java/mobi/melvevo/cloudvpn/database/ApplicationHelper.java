/*
 * Stores app and location pairs in one SQLite table of a version-1 database, reached only through
 * static methods. Each method builds its own helper on the application context, runs one query or
 * write, and closes the helper with try-with-resources, so no open database outlives a call. Rows
 * are turned into objects by read, which finds columns by name. Ids come from AUTOINCREMENT, and
 * they are what getApp, updateApp and removeApp match on.
 */
package mobi.melvevo.cloudvpn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps the saved app and location pairs in SQLite.
 */
public class ApplicationHelper extends SQLiteOpenHelper {

    private static final String TABLE = "application";

    /**
     * Private, so callers go through the static methods; the application context keeps the helper
     * from holding on to an activity.
     */
    private ApplicationHelper(Context context) {
        super(context.getApplicationContext(), "applications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // package_name is the only NOT NULL column; the two country columns may hold null.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " package_name TEXT NOT NULL, country_short TEXT, country_long TEXT)");
    }

    /**
     * Nothing to migrate while the version passed to the constructor stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All pairs in the order they were added.
     */
    public static ArrayList<ApplicationObject> getListApp(Context context) {
        ArrayList<ApplicationObject> apps = new ArrayList<>();
        // The cursor is declared after the helper, so it is closed first, before the database.
        try (ApplicationHelper helper = new ApplicationHelper(context);
             Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                apps.add(read(cursor));
            }
        }
        return apps;
    }

    /**
     * Null when no pair has this id.
     */
    public static ApplicationObject getApp(Context context, long id) {
        try (ApplicationHelper helper = new ApplicationHelper(context);
             Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "id = ?",
                     new String[]{String.valueOf(id)}, null, null, null)) {
            // Ids are unique, so at most one row matches; an empty cursor gives null.
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    /**
     * Returns the new pair's id.
     */
    public static long addApp(Context context, String packageName, LocationObject.LocationDetail location) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("country_short", location.getCountryShort());
        values.put("country_long", location.getCountryLong());
        try (ApplicationHelper helper = new ApplicationHelper(context)) {
            // insert returns -1 when the row could not be added, and the caller then receives that
            // -1 as the id.
            return helper.getWritableDatabase().insert(TABLE, null, values);
        }
    }

    /**
     * Writes only the two country columns, matched by the object's id; an id with no row updates
     * nothing.
     */
    public static void updateApp(Context context, ApplicationObject app) {
        ContentValues values = new ContentValues();
        values.put("country_short", app.getCountryShort());
        values.put("country_long", app.getCountryLong());
        try (ApplicationHelper helper = new ApplicationHelper(context)) {
            helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(app.getId())});
        }
    }

    public static void removeApp(Context context, long id) {
        try (ApplicationHelper helper = new ApplicationHelper(context)) {
            helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    private static ApplicationObject read(Cursor cursor) {
        return new ApplicationObject(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("package_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("country_short")),
                cursor.getString(cursor.getColumnIndexOrThrow("country_long")));
    }
}
