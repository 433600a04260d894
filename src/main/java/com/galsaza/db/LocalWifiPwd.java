/*
 * Keeps one password per SSID in a single SQLite table keyed by ssid. Each call closes the helper
 * when it is done, so no connection stays open between calls.
 */
package com.galsaza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The Wi-Fi password the user last gave for each SSID. */
public class LocalWifiPwd extends SQLiteOpenHelper {

    public LocalWifiPwd(Context context) {
        super(context, "wifi_pwd.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wifi_pwd (ssid TEXT PRIMARY KEY, pwd TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The saved password, or "" when none is saved for the SSID. */
    public String getPassword(String ssid) {
        // The SSID is bound as a parameter, so quotes in it need no escaping.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT pwd FROM wifi_pwd WHERE ssid = ?", new String[]{ssid});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
            close();
        }
    }

    public void savePassword(String ssid, String pwd) {
        ContentValues values = new ContentValues();
        values.put("ssid", ssid);
        values.put("pwd", pwd);
        try {
            // Because ssid is the primary key, saving again for the same SSID replaces its row
            // instead of failing.
            getWritableDatabase().insertWithOnConflict("wifi_pwd", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }
}
