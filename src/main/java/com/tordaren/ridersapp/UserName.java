/*
 * Collects a display name and an optional referral code after phone verification, registers the
 * user with a server, and stores the owner row in a local SQLite table. onCreate reads the phone
 * numbers, preset name and device id from the intent extras, and the finish button validates the
 * form before it starts RegisterUserTask. That task posts form-encoded fields to an address
 * obtained through decrypt and hands the response text to onPostExecute, which turns it into a
 * message or, on an "Inserted" reply, calls saveUser and opens MainActivity. The click handler
 * sets referredByCode and ownerReferralCode, which the task and saveUser read later, so both must
 * be assigned before the task runs.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class UserName extends AppCompatActivity {

    private EditText displayNameEditText;
    private Button finishButton;
    private String phoneNo = "";
    private String userName = "";
    private String displayName = "";
    /**
     * Also used as the loop variable while doInBackground reads the reply, so it holds null once
     * that loop ends.
     */
    private String responseLine = "";
    private URL url;
    /**
     * Shared with doInBackground, which opens it and then disconnects it in its finally block.
     */
    private HttpsURLConnection connection;
    /**
     * Replaced with a new builder at the start of each doInBackground, so one request's reply is
     * never appended to an earlier one.
     */
    private StringBuilder builder;
    private SQLiteDatabase mydatabase;
    private String phoneImei = "";
    private EditText referralCodeEditText;
    /**
     * Holds the trimmed referral entry, or "NOT_AVAILABLE" when the entry is empty; it is sent to
     * the server as passingReferredByUserCode.
     */
    private String referredByCode;
    /**
     * Built in the click handler from the display name and phoneNoWTCode; it is sent to the server
     * and written to the local row by saveUser.
     */
    private String ownerReferralCode;
    private LinearLayout referralCodeBlock;
    private String phoneNoWTCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Context.getColor(int) needs API 23, hence the branch; older devices get a fixed white
        // title.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }else{
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this
                .getLayoutInflater();
        View v = inflator.inflate(R.layout.chat_action_bar_layout, null);
        ImageView actionbarImage1 = v.findViewById(R.id.chat_activity_actionbar_image1);
        TextView actionbarAppName = v.findViewById(R.id.chat_activity_actionbar_appName);
        // Context.getDrawable(int) needs API 21; below that a ColorDrawable is built from a fixed
        // hex colour.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // Clearing the translucent flag and drawing system bar backgrounds are needed for
            // setStatusBarColor to take effect; this needs API 21.
            Window window = getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }

        //Get the bundle
        Bundle bundle = getIntent().getExtras();

        //Extract the data…
        if(bundle != null) {
            // getString returns null for a missing key, and userName is read with length() below,
            // so the caller is expected to supply intentUserName.
            phoneNo = bundle.getString("intentPhoneNo");
            phoneNoWTCode = bundle.getString("intentPhoneNoWTCode");
            userName = bundle.getString("intentUserName");
            phoneImei = bundle.getString("intentPhoneImei");
        }

        displayNameEditText = (EditText) findViewById(R.id.display_name_edittext);
        displayNameEditText.setText(userName);
        finishButton = (Button) findViewById(R.id.finish_button);
        referralCodeEditText = (EditText) findViewById(R.id.referral_code_edittext);
        referralCodeBlock = (LinearLayout)findViewById(R.id.referral_code_LinearBlock);
        // A non-empty preset name hides the referral block, so the referral field stays empty and
        // the click handler sends "NOT_AVAILABLE".
        if(userName.length() > 0) {
            referralCodeBlock.setVisibility(View.GONE);
        }

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty referral entry becomes the placeholder "NOT_AVAILABLE", so the server
                // always receives a non-empty value for this field.
                referredByCode = referralCodeEditText.getText().toString().trim();
                if(referredByCode.isEmpty())
                    referredByCode = "NOT_AVAILABLE";

                displayName = displayNameEditText.getText().toString().trim();

                CheckBox privacyStatementCheckBox = (CheckBox) findViewById(R.id.privacy_statement_checkBox);
                CheckBox termsConditionsCheckBox = (CheckBox) findViewById(R.id.terms_conditions_checkBox);

                // Both boxes must be ticked; the early return comes before name validation, so no
                // name error is shown until both are checked.
                if(!(privacyStatementCheckBox.isChecked() && termsConditionsCheckBox.isChecked())) {
                    Toast.makeText(getBaseContext(),"Agree to Privacy Statements and Terms and Conditions" , Toast.LENGTH_LONG).show();
                    return;
                }

                if (displayName.isEmpty()) {
                    displayNameEditText.setError("Enter name");
                } else if(!Pattern.compile("^[a-zA-Z ]+$").matcher(displayName).matches()) {
                    displayNameEditText.setError("Please enter only alphabets");
                } else{
                    // Only with a connection is ownerReferralCode built and the task started;
                    // without one nothing is sent or saved.
                    boolean activenetwork = new ConnectionChecker(getApplicationContext()).isConnected();
                    if (activenetwork) {
                        String tempReferralCodeStr = String.valueOf(System.currentTimeMillis());
                        // Up to 3 characters of displayName and 5 of phoneNoWTCode (which needs 9).
                        // Example: "Abcde" with "9876543210" gives "Abc" + "54321" = "Abc54321".
                        ownerReferralCode = displayName.substring(0,Math.min(3, displayName.length())) + phoneNoWTCode.substring(4,9);
                        (new RegisterUserTask()).execute(phoneNo, displayName, phoneImei);
                    } else {
                        Toast.makeText(getBaseContext(), "Please check connection", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        TextView privacyStatementTextView = findViewById(R.id.privacy_statement_textView);
        // OR-ing the flag in keeps the paint flags the view already has and adds the underline.
        privacyStatementTextView.setPaintFlags(privacyStatementTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        privacyStatementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // The link is stored encrypted and decrypted on each click; if decryption fails,
                // the text "DecryptionError" is what gets parsed as the URI.
                i.setData(Uri.parse(decrypt(AppConstantsClass.ServerQueries.privacyPolicyQuery)));
                startActivity(i);
                return;
            }
        });
        TextView termsConditionsTextView = findViewById(R.id.terms_conditions_textView);
        termsConditionsTextView.setPaintFlags(termsConditionsTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        termsConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(decrypt(AppConstantsClass.ServerQueries.termsAndConditionsQuery)));
                startActivity(i);
                return;
            }
        });
    }

    /**
     * Decrypts Base64 (no line wrap) AES/CBC ciphertext with PKCS5 padding, using the UTF-8 bytes
     * of VALUE1 as the key and the Base64-decoded VALUE3 as the IV, then builds the text with the
     * platform default charset. Any failure, from bad Base64 to a key of the wrong length or bad
     * padding, returns "DecryptionError" instead of throwing, so callers always get a string.
     */
    private String decrypt(String encrypted) {
        String KEY = AppConstantsClass.VALUE1();
        String IV = AppConstantsClass.VALUE3();
        try {
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(IV, Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));

            return new String(original);
        } catch (Exception ex) {
            return "DecryptionError";
        }
    }

    /**
     * Runs the registration request off the main thread; doInBackground takes the phone number,
     * display name and device id in that order and returns the raw reply text or
     * "Connection_error", which onPostExecute handles on the main thread.
     */
    private class RegisterUserTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            String phoneNo = strings[0];
            String displayName = strings[1];
            String phoneImei = strings[2];

            // The country code is fixed, and saveUser writes the same '+91' into the local table.
            String countryCode = "+91";
            String phoneNoWTCode = UserName.this.phoneNoWTCode;
            String installedAppVer = AppConstantsClass.GeneralConstants.appVersion;

            String data = null;
            builder = new StringBuilder();

            // If decryption fails, new URL("DecryptionError") throws MalformedURLException for
            // lack of a protocol, and the catch turns it into "Connection_error".
            String urlStr = decrypt(AppConstantsClass.ServerQueries.userNameLinkQuery);

            try {

                // Builds an application/x-www-form-urlencoded body: each name and value is UTF-8
                // URL-encoded, and the pairs are joined with "&".
                String tempData = URLEncoder.encode("passingPhoneNo", "UTF-8") + "=" + URLEncoder.encode(phoneNo, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingUserName", "UTF-8") + "="
                        + URLEncoder.encode(displayName, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingPhoneImei", "UTF-8") + "="
                        + URLEncoder.encode(phoneImei, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingCountryCode", "UTF-8") + "="
                        + URLEncoder.encode(countryCode, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingPhoneNoWTCode", "UTF-8") + "="
                        + URLEncoder.encode(phoneNoWTCode, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingInstalledAppVer", "UTF-8") + "="
                        + URLEncoder.encode(installedAppVer, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingOwnerReferralCode", "UTF-8") + "="
                        + URLEncoder.encode(ownerReferralCode, "UTF-8");
                tempData += "&" + URLEncoder.encode("passingReferredByUserCode", "UTF-8") + "="
                        + URLEncoder.encode(referredByCode, "UTF-8");

                data = tempData;
                // The api pair goes last, after the user fields.
                data += "&" + URLEncoder.encode("api", "UTF-8") + "="
                        + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");

                url = new URL(urlStr);
                // The cast needs an https address; an http URL would give a plain
                // HttpURLConnection and a ClassCastException, which the catch below handles.
                connection = (HttpsURLConnection) url.openConnection();
                // Enabling output and then writing the body makes HttpURLConnection send the
                // request as a POST.
                connection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(
                        connection.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
                String s = String.valueOf(connection.getResponseCode());
                // Only a 200 reply is read, and its lines are joined with no separator, so
                // onPostExecute checks a multi-line reply as one string.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    InputStreamReader streamReader = new
                            InputStreamReader(connection.getInputStream());
                    //Create a new buffered reader
                    BufferedReader reader = new BufferedReader(streamReader);
                    //Check if the line we are reading is not null
                    while((responseLine = reader.readLine()) != null){
                        //Append the response to a string builder
                        builder.append(responseLine);
                    }
                    reader.close();
                }else{
                    // Any other status becomes "Connection_error", which contains none of the
                    // markers onPostExecute looks for, so the user sees the connection message.
                    builder.append("Connection_error");
                }
            } catch (Exception e) {
                builder.append("Connection_error");
            } finally {
                // Runs after both success and failure, so the connection is released on every path
                // that opened it.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            String finalString;
            if (builder != null){
                finalString = builder.toString();
            }else{
                finalString = "Connection_error";
            }

            return finalString;
        }

        @Override
        protected void onPostExecute(String s) {
            // The checks run in this order on substring matches, so a reply holding both a
            // referral error and "Inserted" shows only the referral message and saves nothing; a
            // reply matching none of them, "Connection_error" included, falls through to the
            // connection message.
            if(s.contains("INCORRECT_REFERRAL_CODE")){
                Toast.makeText(getBaseContext(), "Incorrect Referral Code", Toast.LENGTH_LONG).show();
            }
            else if(s.contains("REFERRAL_CODE_ALREADY_USED")){
                Toast.makeText(getBaseContext(), "You have previously used other referral code", Toast.LENGTH_LONG).show();
            }else if(s.contains("Inserted")) {
                // The arguments here are the activity's fields, not the task's locals. saveUser
                // returns true on both of its branches, so an "Inserted" reply leads to
                // MainActivity, and finish removes this screen from the back stack.
                if (saveUser(phoneNo, displayName, phoneImei)) {
                    Toast.makeText(getBaseContext(), "Successfully registered", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }else {
                Toast.makeText(getBaseContext(), "Please check connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Upserts the owner row by phone number: a SELECT on the field phoneNo chooses between UPDATE
     * and INSERT, and both branches close the cursor and the database and return true. The
     * parameters give the phone number, name and device id to write, while phoneNoWTCode and
     * ownerReferralCode come from fields.
     */
    private boolean saveUser(String phoneNo, String userName, String phoneImei) {
        //Creating a table and inserting a member to it if already not exists
        mydatabase =
                openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        String checkUserQuery = "SELECT " + AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()
                + " FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName()
                + " WHERE " + AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn() + " IN (?);";

        // Only whether a matching row exists matters; no column value is read from the cursor.
        Cursor result = mydatabase.rawQuery(checkUserQuery, new String[]{this.phoneNo});
        if(result.getCount()>0){
            // The table and column names are written literally here, while the SELECT and INSERT
            // take them from AppConstantsClass.DatabaseNames, so renaming them there does not
            // change this statement.
            String updateOwnerQuery = "UPDATE "
                    +"ridersapp_owner_table_local SET username = ?"
                    +",country_code = '+91'" + ",phoneno_without_code = ?"
                    + ",phone_imei = ?"
                    + ",user_referral_code = ?"
                    + ",installed_app_version = ?"
                    + " WHERE phoneno IN" +
                    " (?);";

            // The values bind to the ? marks in order: name, number without code, device id,
            // referral code, app version, then the phone number in the WHERE clause.
            mydatabase.execSQL(updateOwnerQuery, new Object[]{userName, this.phoneNoWTCode, phoneImei,
                    ownerReferralCode, AppConstantsClass.GeneralConstants.appVersion, phoneNo});
            result.close();
            mydatabase.close();
            return true;
        }else {
            // The country code is fixed at '+91' and user_upi_code starts as an empty string; the
            // six ? marks take, in order, the phone number, number without code, name, device id,
            // app version and referral code.
            String insertOwnerQuery = "INSERT INTO "
                    + AppConstantsClass.DatabaseNames.getOwnerTableName()
                    +" (" + AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()
                    + ",country_code,phoneno_without_code,"
                    + AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()
                    + ",phone_imei,installed_app_version,user_referral_code,user_upi_code) "
                    + "VALUES(?,'+91',?,?,?,?,?,'');";
            mydatabase.execSQL(insertOwnerQuery, new Object[]{phoneNo, this.phoneNoWTCode, userName, phoneImei,
                    AppConstantsClass.GeneralConstants.appVersion, ownerReferralCode});
            result.close();
            mydatabase.close();
            return true;
        }
    }
}
