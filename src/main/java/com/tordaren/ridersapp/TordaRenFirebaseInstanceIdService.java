/*
 * Keeps the newest Firebase messaging registration token in the app's local SQLite database.
 * onNewToken opens the database, ensures the registration table exists, and replaces any stored
 * token with the new one flagged updated_to_server = 0. A finally block closes the database. The
 * database field is only open between that open and close, so both helpers must be called from
 * inside onNewToken.
 */
package com.tordaren.ridersapp;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.messaging.FirebaseMessagingService;

public class TordaRenFirebaseInstanceIdService extends FirebaseMessagingService {

    private SQLiteDatabase database;

    /**
     * CREATE TABLE IF NOT EXISTS makes this a no-op once the table exists. It holds the token text
     * and an integer flag recording whether the token has reached the server.
     */
    private boolean createRegistrationTable(){
        boolean retVal=true;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append("ridersapp_local_registration_table");
            sql.append(" (");
            sql.append("ridersapp_registration_token");
            sql.append(" VARCHAR(500),");
            sql.append("updated_to_server");
            sql.append(" ");
            sql.append("INTEGER");
            sql.append(");");

            database.execSQL(sql.toString());
        }
        catch (SQLException je){
            retVal=true;
        }
        return retVal;
    }

    private void saveToken(String token) {
        // Keep only the latest token, marked as not yet sent to the server.
            database.execSQL("DELETE FROM ridersapp_local_registration_table;");

            StringBuilder sql=new StringBuilder();

            sql.append("INSERT INTO ");
            sql.append("ridersapp_local_registration_table");
            sql.append(" (");
            sql.append("ridersapp_registration_token");
            sql.append(",");
            sql.append("updated_to_server");
            // The token is bound through the ? placeholder, so quotes or other characters in it
            // need no escaping; the flag is the literal 0 meaning not yet sent.
            sql.append(") VALUES(?,");
            sql.append(0);
            sql.append(");");

            try {
                database.execSQL(sql.toString(), new Object[]{token});
            } catch (SQLException se) {
            }
    }

    @Override
    public void onNewToken(String s) {
            // Opened fresh on every token change and closed in the finally below, so no connection
            // outlives the callback.
            database = openOrCreateDatabase(
                    AppConstantsClass.DatabaseNames.getDatabaseName(),
                    MODE_PRIVATE,
                    null);
            try {
                if (createRegistrationTable()) {
                    saveToken(s);
                }
            } finally {
                database.close();
            }

    }

}
