package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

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
import org.json.JSONObject;

/**
 * Shows one ride's formation. It loads the ride image from the local DB, fetches the formation
 * from the server, stores it in ridersapp_ride_formation_table and lists the riders in
 * rider_position order. The floating button opens EditRideFormation with the same ride context.
 */
public class RideFormation extends AppCompatActivity {
    private ImageView riderImageView;
    private ImageView rideImageView;
    private TextView riderNameView;
    private TextView riderPhoneView;
    private TextView riderBikeView;
    private TextView rideTitleView;
    private TextView riderBikeCcView;
    private TextView riderPositionView;
    private SQLiteDatabase database;
    private String mainActivityPhone;
    private String rideGroupName;
    private String ownerName;
    private String chatKey;
    /**
     * Stays empty unless the launch extras set it.
     */
    private String groupName = "";
    private String rideGroupChatKey;
    private ListView formationListView;
    private Cursor formationCursor;
    private RiderCursorAdapter formationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_formation);
        //// Add the floating button - Custom code [START] ////
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //// Move to edit activity class [START] ////
                Intent mainIntent = new Intent(getBaseContext(), EditRideFormation.class);
                // These are the same extra keys onCreate reads. The values are taken at click
                // time, so the edit screen gets the current ride context.
                mainIntent.putExtra("callingActivity", "RideFormation");
                mainIntent.putExtra("keyMainActivityPhone", mainActivityPhone);
                mainIntent.putExtra("keyOwnerName", ownerName);
                mainIntent.putExtra("keychatKey", chatKey);
                mainIntent.putExtra("keyGroupName", groupName);
                mainIntent.putExtra("keyRideGroupName", rideGroupName);
                mainIntent.putExtra("keyRideGroupChatKey", rideGroupChatKey);
                startActivity(mainIntent);
            }
        });
        //// Add the floating button - Custom code [END] ////
        ////// Open the sqLite local DB [START] ////
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
        ////// Open the sqLite local DB [END] ////
        ////// Get the resource ids individual objects objects [START] ////
        rideImageView = findViewById(R.id.imageView_ride_formation_main);
        formationListView = findViewById(R.id.listView_ride_formation);
        rideTitleView = findViewById(R.id.textView_ride_formation);
        ////// Get the resource ids individual objects objects [END] ////
        ////// To set drawable icons in the menu button [START] ////
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOverflowIcon(getDrawable(R.drawable.menu_dots_icon_white));
        //Change the title text color
        if (android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.M)
        {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }
        else
            { toolbar.setTitleTextColor(Color.parseColor("#FFFFFF")); }
        //Change the icon image
        toolbar.setLogo(R.drawable.profile_icon_not_active);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ////// To set drawable icons in the menu button [END] ////
        ////// To add custom action bar and remove the title and set some custom icons [START] ////
        View customView = getLayoutInflater().inflate(R.layout.chat_action_bar_layout,null);
        ImageView profileImage = customView.findViewById(R.id.chat_activity_actionbar_image1);
        TextView titleTextView = customView.findViewById(R.id.chat_activity_actionbar_appName);
        // Context.getDrawable needs API 21, so older versions build a ColorDrawable instead.
        if (Build.VERSION.SDK_INT >= 21){
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }
        else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        ////// To add custom action bar and remove the title and set some custom icons [END] ////
        ////// To set the status bar color [START] ////
        if (Build.VERSION.SDK_INT >= 21)
        {Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));}
        ////// To set the status bar color [END] ////
        //// Get the passed values from the intent [START] ////
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            String parentActivity = extras.getString("callingActivity");
            // Only a launch from GroupRideDetailChats fills these fields. Otherwise they stay null
            // and groupName stays empty.
            if (parentActivity.equalsIgnoreCase("GroupRideDetailChats")){
                mainActivityPhone = extras.getString("keyMainActivityPhone");
                ownerName = extras.getString("keyOwnerName");
                chatKey = extras.getString("keychatKey");
                groupName = extras.getString("keyGroupName");
                rideGroupName = extras.getString("keyRideGroupName");
                rideGroupChatKey = extras.getString("keyRideGroupChatKey");
            }
        }
        //// Get the passed values from the intent [END] ////
        getSupportActionBar().setTitle(rideGroupName);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3A1212")));
        rideTitleView.setText(rideGroupName);
        //// Get the ride image from the local DB and set the image [START] ////
        loadRideImage();
        //// Get the ride image from the local DB and set the image [END] ////
        //// Get the formation details from the server [START] ////
        new FormationFetchTask().execute();
        //// Get the formation details from the server [END] ////
    }
    @Override
    protected void onDestroy() {
        if (formationCursor != null) formationCursor.close();
        database.close();
        super.onDestroy();
    }
    //// Load the ride image based on the chat key [START] ////
    private void loadRideImage() {
        // Several rows may match the chat key. Only the first row by user_name supplies the image.
        String sqLiteQuery = "SELECT * FROM ridersapp_group_ride_details_table_local"
                + " WHERE ride_group_chatkey=?"
                + " ORDER BY user_name;";
        Cursor rideImgCursor = null;
        // String.valueOf turns a null key into the text "null", so the query then matches only
        // rows holding that text. SQL errors are ignored and leave the cursor null.
        try {rideImgCursor = database.rawQuery(sqLiteQuery,new String[]{String.valueOf(rideGroupChatKey)});}catch(SQLException e){}
        if ((rideImgCursor != null) && (rideImgCursor.getCount() > 0)){
            rideImgCursor.moveToNext();
            String imagePath = rideImgCursor.getString(rideImgCursor.getColumnIndexOrThrow("ride_group_image"));
            // No image, custom code [START] //
            int imageOrientation = 0;
            if ((imagePath == null) || (imagePath.equalsIgnoreCase(""))){}
            else {
                ExifInterface imageExif = null;try{imageExif = new ExifInterface(imagePath);}catch(IOException ex){}
                // An unreadable file falls to UNDEFINED, and a missing tag to NORMAL. Both give
                // rotation 0, as do mirrored orientations.
                int orientation = ExifInterface.ORIENTATION_UNDEFINED; if (imageExif != null ) orientation = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {imageOrientation = 90;}break;
                    case ExifInterface.ORIENTATION_ROTATE_180: {imageOrientation = 180;}break;
                    case ExifInterface.ORIENTATION_ROTATE_270: {imageOrientation = 270;}break;
                    default: {imageOrientation = 0;}break;}
            }
            BitmapFactory.Options bmpOption = new BitmapFactory.Options();
            // Decodes at full resolution with no downsampling.
            bmpOption.inSampleSize = 1;
            // The rotation is applied to the view, not the bitmap, so the bitmap stays as decoded.
            rideImageView.setRotation(imageOrientation);
            Bitmap riderBitmap = BitmapFactory.decodeFile(imagePath,bmpOption);
            rideImageView.setImageBitmap(riderBitmap);
            // Setting image based on orientation, custom code [END] //
        }
        if (rideImgCursor != null) rideImgCursor.close();
    }
    //// Load the ride image based on the chat key [END] ////
    //// Custom JSONdata parsing method [START] ////
    private void parseFormationJson(String jsonData, String jsonKey){
        try{
            ////// Create a json object and fetch the details of nested jsonobject [START] ////
            JSONObject jsonBuddyObject = new JSONObject(jsonData);
            // A missing key, a non-array value or a non-JSON reply throws here. It is logged as
            // JSON_ERROR, and the list is not reloaded.
            JSONArray jsonBuddyArray = jsonBuddyObject.getJSONArray(jsonKey);
            String riderPhone,riderName,riderRole,riderBike;int adminInd,riderPosition;String riderBikeCc;
            // With an empty array, nothing is written and loadFormationList is not called.
            if (jsonBuddyArray.length() > 0){
                // Loop through for all the riders of the given group and update the rider in DB [START] //
                for (int i = 0; i < jsonBuddyArray.length(); i++){
                    ////// Create a jsonobject and get all the attributes [START] ////
                    JSONObject buddyObject = jsonBuddyArray.getJSONObject(i);
                    ////// Create a jsonobject and get all the attributes [END] ////
                    ////// Parsing of each rider begins, update in local DB [START] ////
                    if (jsonKey.equalsIgnoreCase("key_ride_formation_read")){
                        riderPhone = buddyObject.getString("member_phone");
                        riderName = buddyObject.getString("member_name");
                        riderRole = buddyObject.getString("member_role");
                        adminInd = buddyObject.getInt("admin_ind");
                        ////// Add the rider in the local DB [START] ////
                        riderBike = buddyObject.getString("member_bike");
                        riderBikeCc = buddyObject.getString("member_bike_cc");
                        riderPosition = buddyObject.getInt("rider_position");
                        upsertRider(riderPhone, riderName, riderRole, adminInd, riderBike, riderBikeCc, riderPosition);
                        ////// Add the rider in the local DB [END] ////
                    }
                    ////// Parsing of each rider begins, update in local DB [END] ////
                }
                // Loop through for all the riders of the given group and update the rider in DB [END] //
                loadFormationList();
            }
        }
        catch (Exception e){
            ////// Error Logger, custom code [START] ////
            String errorMessage = e.toString();
            // The log entry carries a fixed location tag and method label, whichever JSON step
            // failed.
            ErrorLogger errorLogger = new ErrorLogger(
                    mainActivityPhone,
                    "ERROR_LOCATION_29",
                    "RideFormation.java",
                    "customJsonParsing()",
                    errorMessage,
                    "JSON_ERROR",
                    "");
            errorLogger.log();
            ////// Error Logger, custom code [END] ////
        }

    }
    //// Custom JSONdata parsing method [END] ////
    //// Load formation list from the DB to the view [START] ////
    private void loadFormationList() {
        String sqLiteQuery = "SELECT * FROM ridersapp_ride_formation_table"
                + " WHERE ride_chat_key=?"
                + " ORDER BY rider_position ASC;";
        // Rows are ordered by rider_position ascending, so list order is formation order. The
        // cursor stays open for the adapter.
        formationCursor = database.rawQuery(sqLiteQuery,new String[]{String.valueOf(rideGroupChatKey)});
        formationAdapter = new RiderCursorAdapter(getApplicationContext(),formationCursor,0);
        formationListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        formationListView.setAdapter(formationAdapter);
        // A ListView inside a ScrollView cannot scroll on its own, so its height is set to fit
        // every row. The adapter must be attached first.
        setListViewHeightToContent(formationListView);
        ScrollView parentView = findViewById(R.id.scrollView_ride_formation);
        // Scrolls back to the top after the list has grown.
        parentView.smoothScrollTo(0,0);
        formationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

    }
    //// Load formation list from the DB to the view [END] ////
    private class FormationFetchTask extends AsyncTask <String, Void, String>{
        // Server URL
        String serverUrl = decryptValue(AppConstantsClass.ServerQueries.newRideFormationQuery);
        // String that will hold the response from the server
        StringBuilder response = new StringBuilder();
        URL url;
        HttpsURLConnection urlConnection;

        @Override
        protected String doInBackground(String... args) {
            // Every failure path ends as the plain text "Connection_error". A partly read body is
            // replaced in the catch, so it never reaches the JSON parser.
            try {
                //// Form the input string [START] ////
                String inputString = URLEncoder.encode("passed_ride_chat_key", "UTF-8") + "=" + URLEncoder.encode(rideGroupChatKey, "UTF-8");
                String apiUrl = AppConstantsClass.GeneralConstants.api1Url;
                String api = URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(apiUrl, "UTF-8");
                inputString += "&" + api;
                //// Form the input string [END] ////
                url = new URL(serverUrl);
                urlConnection = (HttpsURLConnection) url.openConnection();
                // Turning on output switches the connection to POST.
                urlConnection.setDoOutput(true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(inputString);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                // Get the response code (200 = OK)
                int responseCode = urlConnection.getResponseCode();
                // Only a 200 reply reads the body. Otherwise the builder is still empty, so the
                // result is exactly the sentinel.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    // OK response
                    // Read the response
                    InputStreamReader streamReader = new InputStreamReader(urlConnection.getInputStream());
                    BufferedReader in = new BufferedReader(streamReader);
                    String inputLine;
                    // The builder is reset so the result holds only the lines read here. The line
                    // breaks are dropped, which JSON does not need.
                    response = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                }
                else {
                    // Connection or server error
                    response.append("Connection_error");
                }
            } catch (Exception e) {
                // Treat any failure as a connection error
                response = new StringBuilder("Connection_error");
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            // Return the response
            return response.toString();
        }

        @Override
        protected void onPostExecute(String jsonOutput) {
            if (!database.isOpen()) return;
            // These three sentinel replies all fall back to whatever formation rows are already
            // stored locally for this chat key. Any other reply is treated as JSON. Matching
            // ignores case, so a JSON body can never equal a sentinel by accident.
            if (jsonOutput.equalsIgnoreCase("No_Formation")){
                loadFormationList();
            }
            else if (jsonOutput.equalsIgnoreCase("Connection_error")){
                loadFormationList();
            }
            else if (jsonOutput.equalsIgnoreCase("Link not accessed")){
                loadFormationList();
            }
            else{
                String jsonKey = "key_ride_formation_read";
                parseFormationJson(jsonOutput,jsonKey);
            }
        }
    }
    //// Set the exact height of the listView to its parents scrollView container, custom method [START] ////
    private static void setListViewHeightToContent(ListView formationListView){
        ListAdapter formationAdapter = formationListView.getAdapter();
        if (formationAdapter == null) {
            return;
        } else {
            int listviewHeight = 0, width, widthSpec;
            width = formationListView.getWidth();
            // Rows are limited to the list width so text wraps. getWidth() is 0 until the list has
            // been laid out once; UNSPECIFIED then lets rows take their natural width.
            widthSpec = View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < formationAdapter.getCount(); i++) {
                // Each measured row is a freshly bound view. Binding reruns the rider-image DB
                // lookup and decode for every row.
                View listItem = formationAdapter.getView(i, null, formationListView);
                // The unspecified height lets each row report its full natural height.
                listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                listviewHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams layParam = formationListView.getLayoutParams();
            layParam.height = listviewHeight + (formationListView.getDividerHeight() * (formationAdapter.getCount() - 1));
            formationListView.setLayoutParams(layParam);
            formationListView.requestLayout();
        }
    }
    //// Set the exact height of the listView to its parents scrollView container, custom method [END] ////
    //// Listview cursor adapter [START] ////
    private class RiderCursorAdapter extends CursorAdapter {
        private LayoutInflater cursorInflater;
        @Override
        public int getViewTypeCount(){
            return Math.max(1, getCount());}
        @Override
        public int getItemViewType(int position){
            return position;
        }
        // Default constructor
        private RiderCursorAdapter(Context context, Cursor cursor, int flags){
            super(context, cursor, flags);
            cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent){
            return cursorInflater.inflate(R.layout.ride_formation_listview_layout, parent, false);
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            //Fetch the details [Start]
            String riderNameVal = cursor.getString(cursor.getColumnIndexOrThrow("member_name"));
            String riderPhoneVal = cursor.getString(cursor.getColumnIndexOrThrow("member_phone"));
            long riderRoleVal = cursor.getLong(cursor.getColumnIndexOrThrow("admin_ind"));
            //Fetch the details [End]
            riderNameView = view.findViewById(R.id.textView_ride_form_rider_name);
            riderPhoneView = view.findViewById(R.id.textView_ride_form_rider_phone);
            riderBikeView = view.findViewById(R.id.textView_ride_form_rider_bike);
            riderBikeCcView = view.findViewById(R.id.textView_ride_form_rider_bike_cc);
            riderImageView = view.findViewById(R.id.imageView_listView_ride_form);
            //// Add the rider position [START] ////
            riderPositionView = view.findViewById(R.id.textView_rider_position);
            // Positions are not shown as text. Row order carries the formation order.
            riderPositionView.setVisibility(View.GONE);
            //// Add the rider position [END] ////
            // Set the values [Start]
            riderNameView.setText(riderNameVal);
            riderPhoneView.setText(riderPhoneVal);
            riderBikeView.setText("KTM RC 390");
            riderBikeCcView.setText("KTM RC 390");
            // Set the values [End]

            loadRiderImage(riderPhoneVal);
        }
    }
    //// Listview cursor adapter [END] ////
    ////// Load the rider image based on the rider phone number, Set orientation code [START] ////
    private void loadRiderImage(String riderPhone){
        // Looks up the rider's profile image path by phone number. Only the first matching row is
        // used, and with no row the view is left as it was.
        String sqLiteQuery = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";
        Cursor riderImgCursor = null;
        try {riderImgCursor = database.rawQuery(sqLiteQuery,new String[]{String.valueOf(riderPhone)});}catch(SQLException e){}
        if ((riderImgCursor != null) && (riderImgCursor.getCount() > 0)){
            riderImgCursor.moveToNext();
            String imagePath = riderImgCursor.getString(riderImgCursor.getColumnIndexOrThrow("profile_image_path"));
            // No image, custom code [START] //
            int imageOrientation = 0;
            if ((imagePath == null) || (imagePath.equalsIgnoreCase(""))){}
            else {
                ExifInterface imageExif = null;try{imageExif = new ExifInterface(imagePath);}catch(IOException ex){}
                // The same mapping as the ride image. Unreadable, missing or mirrored orientations
                // all give 0 degrees.
                int orientation = ExifInterface.ORIENTATION_UNDEFINED; if (imageExif != null ) orientation = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: {imageOrientation = 90;}break;
                    case ExifInterface.ORIENTATION_ROTATE_180: {imageOrientation = 180;}break;
                    case ExifInterface.ORIENTATION_ROTATE_270: {imageOrientation = 270;}break;
                    default: {imageOrientation = 0;}break;}
            }
            BitmapFactory.Options bmpOption = new BitmapFactory.Options();
            bmpOption.inSampleSize = 1;
            // Rotates the row's view, so the decoded bitmap itself is unchanged.
            riderImageView.setRotation(imageOrientation);
            Bitmap riderBitmap = BitmapFactory.decodeFile(imagePath,bmpOption);
            riderImageView.setImageBitmap(riderBitmap);
            // Setting image based on orientation, custom code [END] //
        }
        if (riderImgCursor != null) riderImgCursor.close();
    }
    ////// Load the rider image based on the rider phone number, Set orientation code [END] ////
    //// Update the ride formation into local DB [START] ////
    private void upsertRider(String riderPhone, String riderName, String riderRole, int adminInd, String riderBike, String riderBikeCc, int rider_position) {
        //// Check whether the phone already present in the DB or not [START] ////
        String sqLiteQuery = "SELECT * FROM ridersapp_ride_formation_table"
                + " WHERE ride_chat_key = ?"
                + " AND member_phone = ?;";
        Cursor riderCursor = null;
        try {riderCursor = database.rawQuery(sqLiteQuery,new String[]{String.valueOf(rideGroupChatKey), String.valueOf(riderPhone)});}catch(SQLException e){}
        if (riderCursor.getCount() > 0){
            String upsertquery = "UPDATE ridersapp_ride_formation_table SET "
                    + "member_name = ?,"
                    + "member_role = ?,"
                    + "admin_ind = " + adminInd + ","
                    + "member_bike = ?,"
                    + "member_bike_cc = ?,"
                    + "rider_position = " + rider_position
                    + " WHERE ride_chat_key = ?"
                    + " AND member_phone = ?;";
            // An SQLException is swallowed, so one failed row does not stop the rest of the batch.
            try {database.execSQL(upsertquery, new Object[]{String.valueOf(riderName), String.valueOf(riderRole),
                    String.valueOf(riderBike), String.valueOf(riderBikeCc), String.valueOf(rideGroupChatKey), String.valueOf(riderPhone)});} catch(SQLException e) {
            }
        }
        else{
            String upsertquery = "INSERT INTO ridersapp_ride_formation_table"
                    + " (member_phone,"
                    + "member_name,"
                    + "member_role,"
                    + "admin_ind,"
                    + "member_bike,"
                    + "member_bike_cc,"
                    + "rider_position,"
                    + "ride_group_name"

                    + ","
                    + "ride_chat_key"
                    + ") VALUES("
                    + "?,"
                    + "?,"
                    + "?,"
                    + adminInd + ","
                    + "?,"
                    + "?,"
                    + rider_position + ","
                    + "?"

                    + ","
                    + "?"
                    + ");";
            // An insert also records the ride group name, which an update leaves as it was.
            try {database.execSQL(upsertquery, new Object[]{String.valueOf(riderPhone), String.valueOf(riderName), String.valueOf(riderRole),
                    String.valueOf(riderBike), String.valueOf(riderBikeCc), String.valueOf(rideGroupName), String.valueOf(rideGroupChatKey)});} catch(SQLException e) {
            }
        }
        if (riderCursor != null) riderCursor.close();
    }
    //// Update the ride formation into local DB [END] ////
    //// Custom AES Decryption code [START] ////
    private String decryptValue(String encryptedText){
        // Initializing static variables from AppConstantsClass for encryption algorithm [START] //
        final String encKey = AppConstantsClass.VALUE1();          // Save the value of VALUE in encKey. Its stored in AppConstantsClass
        final String encivKey  = AppConstantsClass.VALUE3();     // This string is used to create the IV in the Crypt obj.
        // Initializing static variables from AppConstantsClass for encryption algorithm [END] //
        try {            // Decrypt the value and return it back [START] //
            IvParameterSpec keyAlgorithmParameter = new IvParameterSpec(Base64.decode(encivKey,Base64.NO_WRAP)); // Base64 decode the IV string and send it for decryption
            SecretKeySpec algorithmKeySpec = new SecretKeySpec(encKey.getBytes("UTF-8"), "AES");
            Cipher clientCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            clientCipher.init(Cipher.DECRYPT_MODE, algorithmKeySpec, keyAlgorithmParameter);
            byte[] clientResult = clientCipher.doFinal(Base64.decode(encryptedText,Base64.NO_WRAP));
            // The bytes become a String in the platform default charset.
            encryptedText = new String(clientResult);
        }            // Decrypt the value and return it back [END] //
        catch (Exception e) {            // If the encvalue passed is null or decryption key is incorrect [START] //
            encryptedText = "DecryptionError";
        }
        // If the encvalue passed is null or decryption key is incorrect [END] //
        return encryptedText;
    }
    //// Custom AES Decryption code [END] ////

}
