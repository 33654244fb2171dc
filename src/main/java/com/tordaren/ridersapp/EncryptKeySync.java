/*
 * Downloads encryption key records from a server with a Volley POST and writes them into the local
 * SQLite table ridersapp_encrypt_key_table. fetchEncryptKeys opens the app database if needed,
 * builds its own request queue and sends the request. The success callback stops that queue and,
 * unless the body is No_Keys, hands the body to storeKeys. storeKeys parses the body as JSON and,
 * for each element of the ridersapp_encrypt_keys array, updates the row with the same
 * encrypt_key_version or inserts a new one. The database field is shared between the two methods,
 * so storeKeys relies on fetchEncryptKeys having opened it.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncryptKeySync {
    private Context context;
    private SQLiteDatabase database;
    /**
     * Holds the response body as decoded in onResponse; it is only read within that callback.
     */
    private String encryptKeys;

    EncryptKeySync(Context context)
    {
        this.context=context;
    }

    /**
     * Sends one POST to url carrying a single api parameter; results arrive later on the
     * listeners, so this returns before any keys are stored.
     */
    public void fetchEncryptKeys(String url)
    {
        //get database connection
        if (database == null || !database.isOpen()) {
            // Reopens only when the connection is absent or closed, so repeated calls reuse one
            // connection, which storeKeys later writes through.
            database = context.openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
        }
        // 20 MB disk cache for the request queue
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 20971520);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // A fresh queue is built per call, and each listener stops it after the single request
        // finishes, which ends its dispatcher threads.
        final RequestQueue queue = new RequestQueue(cache, network);
        int MY_SOCKET_TIMEOUT=5000;

        Request<String> mPostCommentResponse = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopping first means this queue handles nothing further, whatever the
                        // body holds.
                        queue.stop();
                        byte bytes[] = new byte[0];
                        try {
                            // The body is encoded to UTF-8 and decoded back into encryptKeys; if
                            // encoding failed, the empty array would decode to an empty string
                            // that then goes to storeKeys.
                            bytes = response.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            //do nothing
                        }
                        try {
                            encryptKeys = new String(bytes, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            //do nothing
                        }

                        // The server marker No_Keys, in any letter case, shows a connection toast
                        // instead of storing anything.
                        if(encryptKeys.equalsIgnoreCase("No_Keys")){
                            Toast.makeText(context, "Check connection", Toast.LENGTH_LONG).show();
                        }else{
                            // The table name doubles as the key of the JSON array that storeKeys
                            // reads.
                            storeKeys(encryptKeys,"ridersapp_encrypt_keys");

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        // Network failures and error statuses arrive here once retries run out,
                        // and show the same toast as the No_Keys case.
                        Toast.makeText(context, "Check connection", Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {


                Map<String, String> params = new HashMap<>();
                // The request body carries only this api value from AppConstantsClass.
                params.put("api",AppConstantsClass.GeneralConstants.api1Url);


                return params;
            }

        };


        mPostCommentResponse.setShouldCache(true);

        // DefaultRetryPolicy adds timeout times multiplier after each failure, so with 5000 ms, 2
        // retries and multiplier 1 the three attempts wait 5 s, 10 s and 20 s.
        mPostCommentResponse.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT,
                2,
                1f));

        // Starting the queue launches its cache and network dispatchers, which then take the added
        // request.
        queue.start();
        queue.add(mPostCommentResponse);

    }

    /**
     * Parses serverData as a JSON object, takes the array named tableName and upserts each element
     * keyed by encrypt_key_version; nothing is written for any other table name. Any exception,
     * such as malformed JSON or a missing field, ends processing at that element and is discarded,
     * so elements written earlier stay in the table.
     */
    private void storeKeys(String serverData, String tableName){

        Cursor cur=null;
        String sqlStatement;
        JSONObject response;
        JSONArray countries;
        JSONObject country;

        try {
            response = new JSONObject(serverData);
            countries = response.getJSONArray(tableName);

            if(countries.length()>0) {

                for (int i = 0; i < countries.length(); i++) {
                    country = countries.getJSONObject(i);
                    if(tableName.equalsIgnoreCase("ridersapp_encrypt_keys")) {
                        String key = country.getString("encrypt_key");
                        String keyVersion = country.getString("encrypt_key_version");
                        // All four fields are required, because a missing one throws and stops the
                        // loop.
                        int activeInd=country.getInt("active_key_ind");
                        String ivSeparator=country.getString("iv_separator");

                        sqlStatement="SELECT * FROM "+"ridersapp_encrypt_key_table"+
                                " WHERE "+"encrypt_key_version = ?"+";";
                        cur=null;
                        try {
                            cur = database.rawQuery(sqlStatement, new String[]{keyVersion});
                        }catch(SQLException e)
                        {
                        }

                        // No row with this version means an insert; otherwise that row's key,
                        // active flag and separator are overwritten, so resending a version
                        // updates it instead of adding another row.
                        if(cur.getCount()==0)
                        {
                            sqlStatement = "INSERT INTO " + "ridersapp_encrypt_key_table" +
                                    " (" + "encrypt_key" + "," + "encrypt_key_version" + "," + "active_key_ind" + "," +
                                    "iv_separator" + ") " +
                                    "VALUES (?,?,?,?)" + ";";
                            try {
                                database.execSQL(sqlStatement, new Object[]{key, keyVersion, activeInd, ivSeparator});
                            }catch(SQLException e)
                            {
                            }

                        }else{
                            sqlStatement = "UPDATE " + "ridersapp_encrypt_key_table"
                                    + " SET " + "encrypt_key = ?" + "," + "active_key_ind = ?" + "," + "iv_separator = ?"
                                    + " WHERE " + "encrypt_key_version = ?" + ";";
                            try {
                                database.execSQL(sqlStatement, new Object[]{key, activeInd, ivSeparator, keyVersion});
                            }catch(SQLException e)
                            {
                            }
                        }
                        // Closed on each element because the cursor variable is reassigned on the
                        // next iteration.
                        cur.close();

                    }
                }
            }
        }catch(Exception ex){

        }

    }

}
