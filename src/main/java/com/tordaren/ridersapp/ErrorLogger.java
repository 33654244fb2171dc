/*
 * Writes each error to logcat first, then as a row in the app's local database, opened through the
 * Application that the process reports. All fields are fixed at construction, and log() reads them
 * in a single call. The phone appears only in the logcat line. A failure while storing is logged
 * and then dropped.
 */
package com.tordaren.ridersapp;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Keeps an error as a row of ridersapp_error_debug_table (MainActivity's schema), not yet synced.
 */
class ErrorLogger {
    private final String phone;
    private final String place;
    private final String file;
    private final String method;
    private final String error;
    private final String type;
    private final String sql;

    ErrorLogger(String phone, String place, String file, String method, String error, String type, String sql) {
        this.phone = phone;
        this.place = place;
        this.file = file;
        this.method = method;
        this.error = error;
        this.type = type;
        this.sql = sql;
    }

    void log() {
        // Written before the try, so the error reaches logcat even when the database step fails.
        Log.e("ErrorLogger", phone + " " + place + " " + file + " " + method + " " + type + ": " + error);
        try {
            // the callers hand no Context: the process's Application is the one that opens the app's database
            Context context = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SQLiteDatabase database = context.openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
            ContentValues row = new ContentValues();
            row.put("activity_name", file);
            row.put("method_name", method);
            row.put("error", error);
            row.put("error_type", type);
            row.put("sql_statement", sql);
            row.put("sync_status", 0);
            // The caller's place value is stored in the sync_key column.
            row.put("sync_key", place);
            database.insert("ridersapp_error_debug_table", null, row);
            // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so
            // close is still reached in that case.
            database.close();
        } catch (Exception e) {
            Log.e("ErrorLogger", "not kept", e);
        }
    }
}
