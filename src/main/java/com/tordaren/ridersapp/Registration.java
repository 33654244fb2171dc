/*
 * Looks a typed phone number up on a remote server and then hands off to phone verification. The
 * Next button rejects an empty field and checks connectivity. It shows a non-cancellable spinner
 * and runs PhoneRegistrationTask with the number prefixed by the national code. The task decrypts
 * the endpoint URL, posts the number and an API value as a form body over HTTPS, and returns the
 * reply text or "Connection_error". Back on the UI thread, a connection error raises a toast;
 * otherwise goToVerification pulls phone and username out of a JSON reply and opens the
 * verification screen. That last step reads the phone fields set by the click handler.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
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

public class Registration extends AppCompatActivity {

    private EditText phoneEditText;
    /**
     * fullPhoneNo and phoneNoWithoutCode are set on click and read later by goToVerification;
     * userName is filled from the server's JSON reply there.
     */
    private String fullPhoneNo, phoneNoWithoutCode, userName, passedPhoneNo;
    private URL serverUrl;
    private HttpsURLConnection connection;
    private StringBuilder responseBuilder;
    private String responseLine;
    /**
     * Built once in onCreate, shown on a valid click and cancelled in onPostExecute.
     */
    private AlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        phoneEditText = (EditText) findViewById(R.id.phone_no_edittext);
        Button nextButton = (Button) findViewById(R.id.next_button);

        //Toolbar app bar for main screen
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        LayoutInflater inflator = (LayoutInflater) this
                .getLayoutInflater();
        View v = inflator.inflate(R.layout.chat_action_bar_layout, null);
        ImageView notiImage = (ImageView) v.findViewById(R.id.chat_activity_actionbar_image1);
        TextView chatRiderName = (TextView) v.findViewById(R.id.chat_activity_actionbar_appName);

        //action bar background colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4)); //for action bar-- Building kit- Toolbar
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF"))); //for action bar-- Building kit- Toolbar
        }

        /*For Status bar tint*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color:
            window.setStatusBarColor(ContextCompat.getColor(Registration.this, R.color.colorBlueTheme4Dark));
        }

        /*Dialogue spinner implementation*/
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.progress_circle_general, null);
        builder.setView(dialogView);
        // Not cancelable, so back presses and outside taps cannot dismiss the spinner while the
        // request runs; only onPostExecute hides it.
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.cancel();

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or whitespace-only field is rejected here.
                    if (phoneEditText.getText().toString().trim().isEmpty()) {
                        phoneEditText.setError("Please enter Phone number");
                    } else {
                        ConnectionChecker connectionChecker = new ConnectionChecker(Registration.this.getApplicationContext());
                        Boolean isConnected = connectionChecker.isConnected();
                        //if User is connected to internet
                        if (isConnected) {
                            /*Show process spinner*/
                            progressDialog.show();

                            // Both values come from the trimmed field, e.g. " 12345 " gives
                            // phoneNoWithoutCode "12345" and fullPhoneNo "+9112345".
                            phoneNoWithoutCode = phoneEditText.getText().toString().trim();
                            fullPhoneNo = "+91" + phoneEditText.getText().toString().trim(); //add national code before phone no

                            //call the server side code
                            new PhoneRegistrationTask().execute(fullPhoneNo);

                        } else {
                            Toast.makeText(getBaseContext(), "Please check connection", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });
        }
    }

    private class PhoneRegistrationTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            passedPhoneNo = params[0];
            // If decryption fails, dUrl is "DecryptionError", new URL below throws, and the catch
            // turns the result into "Connection_error".
            String dUrl = decryptValue(AppConstantsClass.ServerQueries.selectUserProfileQuery); /*select query url for server*/

            responseBuilder = new StringBuilder();
            try {
                // Form body "passedPhone=...&api=..."; URLEncoder turns the leading "+" into
                // "%2B", so "+9112345" is sent as "%2B9112345" and decodes back intact on the
                // server side.
                String data = URLEncoder.encode("passedPhone", "UTF-8") + "=" + URLEncoder.encode(passedPhoneNo, "UTF-8");
                String param1 = AppConstantsClass.GeneralConstants.api1Url;
                data += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(param1, "UTF-8");

                serverUrl = new URL(dUrl);
                connection = (HttpsURLConnection) serverUrl.openConnection();
                // Enabling output makes HttpURLConnection send this request as a POST with the
                // form body.
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(data);
                writer.flush();
                writer.close();

                // Reading the status code sends the request if it has not gone yet and blocks
                // until the server answers.
                int responseCode = connection.getResponseCode();

                // Only a 200 reply's body is read; its lines are joined with no separators, so a
                // multi-line JSON reply still parses as one string.
                if (responseCode == 200) {
                    InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    responseBuilder = new StringBuilder();

                    //read each line sent by the server
                    while ((responseLine = reader.readLine()) != null) {
                        responseBuilder.append(responseLine);
                    }
                    reader.close();
                } else {
                    responseBuilder.append("Connection_error");
                }

            } catch (Exception e) {
                responseBuilder.append("Connection_error");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // String.valueOf on the builder returns its text: the joined body, or
            // "Connection_error".
            return String.valueOf(responseBuilder);
        }

        @Override
        protected void onPostExecute(String result) {

            progressDialog.cancel();

            // "not_registered" is not JSON, so goToVerification's parse fails, resultString stays
            // empty, and the user goes to verification with an empty user name.
            if (result.equalsIgnoreCase("not_registered")) {
                goToVerification(result);
            } else {
                // Only this exact marker, case-insensitively, stops navigation; any other reply is
                // treated as a registered user's JSON.
                if (result.equalsIgnoreCase("Connection_error")) {
                    Toast.makeText(getBaseContext(), "Please check connection", Toast.LENGTH_LONG).show();
                } else {
                    goToVerification(result); //already registered
                }
            }
        }
    }

    /**
     * Expects an object whose "key_user_details" array holds entries with "phoneno" and
     * "username". Each entry overwrites the previous one, so the last wins. For
     * {"key_user_details":[{"phoneno":"+9112345","username":"rider"}]}, userName becomes "rider".
     * Any parse error leaves resultString as it stood, empty unless an earlier entry was read.
     */
    private void goToVerification(String result) {
        String resultString = "";

        try {
            JSONObject jsonResults = new JSONObject(result);
            JSONArray jsonMainNode;
            jsonMainNode = jsonResults.getJSONArray("key_user_details");//get the json array from the jsonResults(full response)

            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject singleResult = jsonMainNode.getJSONObject(i);

                resultString = singleResult.getString("phoneno");
                userName = singleResult.getString("username");
            }
        } catch (Exception e) {

        }

        // Both branches open VerifyPhoneActivity with the same phone extras and finish this
        // screen; they differ only in passing an empty user name versus the server's username.
        if (resultString.isEmpty()) {
            Intent gotoVeriPhoneActivity = new Intent(Registration.this, VerifyPhoneActivity.class);
            gotoVeriPhoneActivity.putExtra("intentPhoneNo", fullPhoneNo);
            gotoVeriPhoneActivity.putExtra("intentPhoneNoWTCode", phoneNoWithoutCode);
            gotoVeriPhoneActivity.putExtra("intentUserName", "");
            startActivity(gotoVeriPhoneActivity);
            finish();
        } else {
            Intent gotoVeriPhoneActivity = new Intent(Registration.this, VerifyPhoneActivity.class);
            gotoVeriPhoneActivity.putExtra("intentPhoneNo", fullPhoneNo);
            gotoVeriPhoneActivity.putExtra("intentPhoneNoWTCode", phoneNoWithoutCode);
            gotoVeriPhoneActivity.putExtra("intentUserName", userName);
            startActivity(gotoVeriPhoneActivity);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing here closes the screen on back.
        finish();
    }

    /**
     * Decrypts an AES/CBC/PKCS5-padded, Base64 (no line wraps) ciphertext. The key is the UTF-8
     * bytes of VALUE1(), which must be 16, 24 or 32 bytes for AES, and the IV is the
     * Base64-decoded VALUE3(). Any failure, such as bad Base64, a wrong key length or bad padding,
     * returns "DecryptionError".
     */
    private String decryptValue(String encryptedValue) {
        String word1 = AppConstantsClass.VALUE1();
        String word2 = AppConstantsClass.VALUE3();

        String key = word1;

        String iv = word2;
        String decryptedString = "DecryptionError";
        try {

            IvParameterSpec ivspec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            byte[] encrypted = Base64.decode(encryptedValue, Base64.NO_WRAP);
            byte[] original = cipher.doFinal(encrypted);
            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
            decryptedString = new String(original);
        } catch (Exception e) {

        }

        return String.valueOf(decryptedString);
    }
}
