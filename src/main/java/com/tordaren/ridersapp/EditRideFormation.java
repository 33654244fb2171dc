/*
 * Shows the riders of one ride in position order, read from ridersapp_ride_formation_table by ride
 * chat key, and lets the user swap two riders' positions and send the whole formation to a server.
 * onCreate opens the database and reads the group name and chat key from the intent extras. It
 * then calls refreshFormationList, which binds a fresh cursor and RiderListAdapter and gives each
 * row's position label a PositionClickListener. The swap dialog writes to the table and calls
 * refreshFormationList again. The floating button builds a JSON array of all riders and hands it
 * to UpdateFormationTask, which POSTs it to an address from decryptValue. The package-visible
 * fields database, rideChatKey, selectedPhone, selectedPosition, formationCursor and
 * positionDialogBuilder are shared with the listener classes.
 */
package com.tordaren.ridersapp;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRideFormation extends AppCompatActivity {
    /**
     * Opened in onCreate and closed in onDestroy; the listener classes also run their queries and
     * updates through it.
     */
    SQLiteDatabase database;
    private String senderPhone;
    private String rideGroupName;  //Ride group name
    /**
     * Cursor behind the list; refreshFormationList replaces it and closes the old one, and
     * PositionClickListener reads the clicked row's phone from it.
     */
    Cursor formationCursor;
    /**
     * These row views are overwritten on every bindView, so each one points at the row bound most
     * recently; loadRiderImage depends on that for riderImageView.
     */
    private TextView rideNameView, riderNameView, riderPhoneView, riderBikeView, riderBikeCcView, riderPositionView;
    private ImageView  riderImageView;
    private RiderListAdapter formationAdapter;
    private ListView formationListView;
    private String senderName;
    /**
     * Set by PositionChoiceListener when an item is picked in the swap dialog, and read by
     * ExchangePositionListener when OK is pressed.
     */
    String selectedPhone;
    int selectedPosition;
    /**
     * A single builder serves every swap dialog, so each label tap sets the title, items and both
     * buttons again before calling create.
     */
    AlertDialog.Builder positionDialogBuilder = null;
    /**
     * Filters every query here and in the listeners; it stays null when the extras are missing or
     * come from another caller, and String.valueOf then passes the text "null" as the argument.
     */
    String rideChatKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_ride_formation);

        database =  openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), SQLiteDatabase.OPEN_READWRITE, null);



        ImageView mainImageView;
        // Get reference to views
        mainImageView = findViewById(R.id.imageView_ride_formation_main);
        formationListView = findViewById(R.id.listView_ride_formation);
        rideNameView = findViewById(R.id.textView_ride_formation);



        // Custom ActionBar and image

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(this.getDrawable(R.drawable.menu_dots_icon_white));
        // From API 23 the title colour comes from a resource; older devices get white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(this.getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        toolbar.setLogo(R.drawable.profile_icon_not_active);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        LayoutInflater inflator = (LayoutInflater) this .getLayoutInflater();
        View v = inflator.inflate(R.layout.chat_action_bar_layout, null);

        final  ImageView actionBarImage = (ImageView) v.findViewById(R.id.chat_activity_actionbar_image1);
        final TextView actionBarTitle = v.findViewById(R.id.chat_activity_actionbar_appName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }else {
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }





        // Get bundle from the intent
        Bundle b = getIntent().getExtras();
        String callingActivityString;
        // The fields are filled only when callingActivity equals "RideFormation", ignoring case;
        // otherwise senderPhone, senderName, rideGroupName and rideChatKey stay null.
        if(b != null) {
            callingActivityString = b.getString("callingActivity");


            if(callingActivityString.equalsIgnoreCase("RideFormation")) {
                // Get all the passed data from the bundle
                senderPhone = b.getString("keyMainActivityPhone");
                senderName = b.getString("keyOwnerName");
                String chatKey = b.getString("keychatKey");
                String groupName = b.getString("keyGroupName");
                rideGroupName = b.getString("keyRideGroupName");
                rideChatKey = b.getString("keyRideGroupChatKey");

            }

        }

        // Set the name of the page
        getSupportActionBar().setTitle(rideGroupName);

        // Set textView with name of the ride
        rideNameView.setText(rideGroupName);

        // Call the method to refresh the listView
        refreshFormationList();

        positionDialogBuilder = new AlertDialog.Builder(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Same query as refreshFormationList, but with a separate cursor, so the adapter's
                // cursor position is left alone.
                String selectRideFormationQuery =
                        "SELECT * FROM ridersapp_ride_formation_table "
                                + "WHERE ride_chat_key=? "
                                + "ORDER BY rider_position ASC;";

                Cursor localRideFormationCursor = database.rawQuery
                        (selectRideFormationQuery, new String[]{String.valueOf(rideChatKey)});


                // The JSON array with one entry per rider
                JSONArray formationArray = new JSONArray();

                // With no rows the array stays empty, and {"ride_formation_update":[]} is still
                // sent.
                if (localRideFormationCursor.getCount()>0) {


                    while (localRideFormationCursor.moveToNext()) {

                        String member_phone = localRideFormationCursor.getString(localRideFormationCursor.getColumnIndexOrThrow("member_phone"));
                        String member_name = localRideFormationCursor.getString(localRideFormationCursor.getColumnIndexOrThrow("member_name"));
                        String member_role = localRideFormationCursor.getString(localRideFormationCursor.getColumnIndexOrThrow("member_role"));
                        int admin_ind = localRideFormationCursor.getInt(localRideFormationCursor.getColumnIndexOrThrow("admin_ind"));
                        String member_bike = localRideFormationCursor.getString(localRideFormationCursor.getColumnIndexOrThrow("member_bike"));
                        String member_bike_cc = localRideFormationCursor.getString(localRideFormationCursor.getColumnIndexOrThrow("member_bike_cc"));
                        int rider_position = localRideFormationCursor.getInt(localRideFormationCursor.getColumnIndexOrThrow("rider_position"));

                        JSONObject member = new JSONObject();

                        // A failing put is ignored, and the object is still added to the array
                        // with whatever keys were set.
                        try {
                            member.put("member_phone",member_phone);
                            member.put("member_name",member_name);
                            member.put("member_role",member_role);
                            member.put("admin_ind",admin_ind);
                            member.put("member_bike",member_bike);
                            member.put("member_bike_cc",member_bike_cc);
                            member.put("rider_position",rider_position);
                            // The group name and chat key are repeated in every rider object, so
                            // each element stands on its own.
                            member.put("ride_group_name",rideGroupName);
                            member.put("ride_chat_key",rideChatKey);
                        } catch (JSONException e) {

                        }

                        formationArray.put(member);

                    }
                }

                // Closed before the task starts, because the data now lives only in the JSON.
                localRideFormationCursor.close();

                JSONObject postData = new JSONObject();

                try {
                    postData.put("ride_formation_update", formationArray);
                    // The network call runs in doInBackground off the main thread, and the result
                    // toast runs back on it.
                    new UpdateFormationTask().execute(postData.toString());


                } catch (JSONException ej) {


                }




            }
        });



    }

    @Override
    protected void onDestroy() {
        // The cursor is closed before the database it was read from.
        if (formationCursor != null) {
            formationCursor.close();
        }
        if (database != null) {
            database.close();
        }
        super.onDestroy();
    }

    // Decrypt and get server API queries
    private String decryptValue(String encryptedValue) {
        // Returned unchanged if any step throws; used as a URL it fails, the task's catch leaves
        // the response empty, and the user sees "Update Error".
        String finalResult = "DecryptionError";
        String initVectorValue = AppConstantsClass.VALUE3();
        String key = AppConstantsClass.VALUE1();

        try {
            // The IV is Base64 text decoded without line wrapping, and the key is the UTF-8 bytes
            // of VALUE1, which AES accepts only at 16, 24 or 32 bytes.
            IvParameterSpec iv = new IvParameterSpec(android.util.Base64.decode(initVectorValue, android.util.Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // The input must be Base64 of AES/CBC ciphertext with PKCS5 padding, or doFinal throws
            // and the default is returned.
            byte[] initialEncryptionResult = android.util.Base64.decode(encryptedValue,android.util.Base64.NO_WRAP);


            byte[] original = cipher.doFinal(initialEncryptionResult);
            // Bytes become text in the platform default charset.
            String originalString = new String(original);

            finalResult = originalString;

        } catch (Exception e) {

        }
        return finalResult;


    }

    // Refresh listView
    final void refreshFormationList() {

        String selectRideFormationQuery = "SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key=? ORDER BY rider_position ASC;";
        // The old cursor is kept until the new adapter is set, so the list is never bound to a
        // closed cursor.
        Cursor previousCursor = formationCursor;
        formationCursor = database.rawQuery(selectRideFormationQuery,new String[]{String.valueOf(rideChatKey)});

        // A new adapter each refresh also resets the per-row view type count, which the ListView
        // reads only when an adapter is set.
        formationAdapter = new RiderListAdapter(getApplicationContext(),formationCursor,0);



        formationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        formationListView.setAdapter(formationAdapter);
        if (previousCursor != null) {
            previousCursor.close();
        }

        // Row taps do nothing; swaps start from the position label's own listener set in bindView.
        formationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });



    }

    // Class for getting individual views UI elements
    class RiderListAdapter extends CursorAdapter {

        // Owning activity, used by the row listeners
        final EditRideFormation formation = EditRideFormation.this;

        /**
         * Taken from the context passed in, which is the application context.
         */
        private LayoutInflater inflater;

        private RiderListAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Together with getItemViewType, this gives every row its own view type, so a row view
            // is only reused for the same position; five riders means five types.
            return Math.max(1, getCount());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with the parent but without attaching it applies the list's layout params
            // to the row.
            final View view = inflater.inflate(R.layout.edit_ride_formation_list_layout, parent, false);



            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // CursorAdapter has already moved the cursor to this row.
            String riderName = cursor.getString(cursor.getColumnIndexOrThrow("member_name"));

            String rider_phone = cursor.getString(cursor.getColumnIndexOrThrow("member_phone"));
            int rider_position = cursor.getInt(cursor.getColumnIndexOrThrow("rider_position"));

            riderNameView = view.findViewById(R.id.textView_ride_form_rider_name);
            riderPhoneView = view.findViewById(R.id.textView_ride_form_rider_phone);
            riderBikeView = view.findViewById(R.id.textView_ride_form_rider_bike);
            riderBikeCcView = view.findViewById(R.id.textView_ride_form_rider_bike_cc);
            riderImageView = view.findViewById(R.id.imageView_listView_ride_form);
            riderPositionView = view.findViewById(R.id.textView_rider_position);

            riderPositionView.setText(String.valueOf(rider_position));
            riderNameView.setText(riderName);
            riderPhoneView.setText(rider_phone);

            riderBikeView.setText("KTM RC 390");
            riderBikeCcView.setText("KTM RC 390");
            // Must follow the assignment of riderImageView above, since the image goes into that
            // field's view.
            loadRiderImage(rider_phone);

            // The cursor is shared across rows and moves with each bind, so the row index is saved
            // for the listener to move back to.
            int myItemPosition = cursor.getPosition();

            riderPositionView.setOnClickListener(new PositionClickListener(this,cursor,myItemPosition));

        }
    }

    // Loads the rider's profile image into the current row's image view,
    // rotated according to the image's EXIF orientation
    private void loadRiderImage(String rider_phone) {

        // Stays null if the query throws, and then no image is set.
        Cursor localUserCursor = null;

        String selectLocalUserQuery =
                "SELECT * FROM Ridersapp_LocalOnlineUserTable "
                        + "WHERE phoneno = ?;";
        try {

            localUserCursor = database.rawQuery(selectLocalUserQuery, new String[]{String.valueOf(rider_phone)});

        } catch (SQLException e) {

        }

        String imagePath;
        ExifInterface exifRiderPic = null;
        int exifOrientation;
        int rotate = 0;


        // Only the first matching user row is used.
        if (localUserCursor != null && localUserCursor.getCount()>0) {
            localUserCursor.moveToNext();

            imagePath = localUserCursor.getString(localUserCursor.getColumnIndexOrThrow("profile_image_path"));
            // With no path, rotate stays 0 and the decode below still runs.
            if (imagePath == null || imagePath.equalsIgnoreCase("")) {

            } else {
                try {
                    exifRiderPic = new ExifInterface(imagePath);
                } catch (IOException e) {

                }
                if (exifRiderPic != null) {
                    exifOrientation = exifRiderPic.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                } else {
                    // Without readable EXIF the orientation is 0, which matches no case below, so
                    // there is no rotation.
                    exifOrientation = 0;
                }

                // Only the three plain rotations are handled; normal, flipped and transposed
                // orientations keep rotate at 0, while ORIENTATION_ROTATE_90, for example, gives
                // setRotation(90).
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A factor of 1 decodes the file at full size.
            options.inSampleSize=1;    //Down samples it by the factor which is passed

            // The view is rotated rather than the bitmap, so the decoded pixels stay as they are
            // on disk.
            riderImageView.setRotation(rotate);
            riderImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
            // Closed here when a row was found, and in the else branch otherwise.
            localUserCursor.close();
        } else if (localUserCursor != null) {
            localUserCursor.close();
        }





    }


    // Class for making http connection and posting data
    private class UpdateFormationTask extends AsyncTask<String, Void, String> {

        HttpsURLConnection connection;
        URL url;
        String payload = "";
        /**
         * Decrypted when the task is created, on the main thread, once per button press.
         */
        String urlStringPre = decryptValue(AppConstantsClass.ServerQueries.insertUpdateRideFormationQuery);
        @Override
        protected String doInBackground(String... params) {
            payload = params[0];
            StringBuilder response = new StringBuilder();

            try {
                // Builds a form body
                // passedFormationDetails=<json>&passed_sender_phone=...&passed_sender_name=...&api=...;
                // a null sender phone or name makes encode throw, the catch leaves the response
                // empty, and the result is "Update Error".
                String data = URLEncoder.encode("passedFormationDetails", "UTF-8") + "="
                        + URLEncoder.encode(payload, "UTF-8");
                data += "&" + URLEncoder.encode("passed_sender_phone", "UTF-8") + "="
                        + URLEncoder.encode(senderPhone, "UTF-8");


                data += "&" + URLEncoder.encode("passed_sender_name", "UTF-8") + "="
                        + URLEncoder.encode(senderName, "UTF-8");

                data += "&" + URLEncoder.encode("api", "UTF-8") + "="
                        + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");


                url = new URL(urlStringPre);
                connection = (HttpsURLConnection) url.openConnection();
                // Allowing output turns the request into a POST.
                connection.setDoOutput(true);


                // Get the output stream writer and write the output to the server

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
                outputStreamWriter.write(data);
                outputStreamWriter.flush();
                // Closing the writer finishes the body before getResponseCode sends the request
                // and waits.
                outputStreamWriter.close();



                // Check the connection response code
                int responseCode = connection.getResponseCode();
                // Any status other than 200 gives "Connection_error"; an exception instead leaves
                // whatever was read so far.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // Server returned the output

                    InputStreamReader streamReader = new
                            InputStreamReader(connection.getInputStream());

                    // Read the response one line at a time
                    BufferedReader reader = new BufferedReader(streamReader);
                    String currentLine = null;
                    while ((currentLine=reader.readLine())!=null) {

                        // Lines are joined without separators, so a one-line "update_done" reply
                        // compares equal.
                        response.append(currentLine);
                    }
                    reader.close();


                } else {
                    //Response code error
                    response.append("Connection_error");

                }
            } catch (Exception ex){

            }





            // Runs on both success and failure, because the catch doesn't return.
            if (connection != null) {
                connection.disconnect();
            }
            return response.toString();
        }

        @Override
        protected void onPostExecute(String Result) {

            // Only a reply of exactly "update_done", ignoring case, counts as success; an empty
            // reply falls to "Update Error".
            if (Result.equalsIgnoreCase("update_done")) {
                Toast.makeText(getBaseContext(), "Updated online",
                        Toast.LENGTH_LONG).show();

            } else if (Result.equalsIgnoreCase("Connection_error")) {
                Toast.makeText(getBaseContext(), "Connection error",
                        Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getBaseContext(), "Update Error",
                        Toast.LENGTH_LONG).show();
            }

        }
    }




}
