/*
 * Runs one PayUmoney recharge payment from start to local record. onCreate reads the phone, name,
 * e-mail, amount and product from the launching intent. startPayment builds the SDK payment
 * parameters, and requestPaymentHash sends a pipe-joined field string to a server whose reply
 * becomes the merchant hash before the SDK payment screen opens. The SDK reports back through
 * onActivityResult, which stamps the time in UTC, works out a new expiry one month ahead, sets
 * status and failure reason, and posts a one-transaction JSON payload with Volley. The server
 * reply decides the sync_status of the row saveTransaction writes locally, after which home is
 * opened and this activity finishes.
 */
package com.tordaren.ridersapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.payumoney.sdkui.ui.utils.ResultModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayuMoneyPaymentActivity extends AppCompatActivity {

    /**
     * Holds the last Volley reply body; it is read only inside the response listener right after
     * being set.
     */
    private String serverResponse;

    /**
     * Parsed in onCreate from the "keyAmount" string extra and sent to the SDK as
     * String.valueOf(amount).
     */
    private double amount = 0;
    private String phoneNumber;
    private String userName;
    private String userEmail;

    private String productName;

    /**
     * Built in startPayment and kept so onPostExecute can attach the merchant hash returned by the
     * server before starting the SDK flow.
     */
    private com.payumoney.core.PayUmoneySdkInitializer.PaymentParam paymentParams;
    /**
     * UTC timestamp in yyyy-MM-dd HH:mm:ss.SSS form, set in onActivityResult and used both in the
     * JSON payload and as last_recharge_date.
     */
    private String transactionDateTime;
    /**
     * Starts empty and is set to one of the success, failure or user-cancelled constants in
     * onActivityResult before buildTransactionJson or saveTransaction read it.
     */
    private String transactionStatus = "";
    private String failureReason;
    /**
     * Filled from the SDK's transaction details, so it stays null when the activity result is not
     * an OK payment result.
     */
    private String transactionId;
    /**
     * Our own reference, "ro" plus the current epoch milliseconds, also sent to the SDK as the
     * transaction id.
     */
    private String transactionRef;
    private double discountAmount;
    private double discountPercentage;
    /**
     * Stored as an integer indicator in both the JSON payload and the local row.
     */
    private int offerApplied = 0;
    private String offerType;
    private String offerCode;

    /**
     * Opened in onCreate; every query in this activity goes through this handle.
     */
    private SQLiteDatabase database;
    /**
     * Computed in onActivityResult and written to the owner table only when the payment succeeded.
     */
    private String newExpiryDate;

    /**
     * These three are rebuilt from scratch on every buildTransactionJson call, so a later call
     * never appends to an earlier payload.
     */
    private JSONObject transactionJson;
    private JSONArray transactionsArray;
    private JSONObject syncPayload;

    /**
     * Decrypts a Base64 (no-wrap) AES/CBC/PKCS5 ciphertext using the UTF-8 bytes of one constant
     * as the key and the Base64-decoded other constant as the IV. Callers pass constants holding
     * server URLs and use the result directly as a request URL.
     */
    private String decrypt(String strToDecrypt)
    {
        String passedKey = AppConstantsClass.VALUE1();
        String passedInitialisationVector = AppConstantsClass.VALUE3();

        // Returned unchanged when any step throws, since the catch block swallows the exception;
        // callers do not check for it.
        String outputData="DecryptionError";
        try
        {
            // CBC needs a 16-byte IV, so the decoded constant must be exactly that long or init
            // throws.
            byte[] passedIV = Base64.decode(passedInitialisationVector, Base64.NO_WRAP);

            IvParameterSpec ivParameterSpec = new IvParameterSpec(passedIV);

            // AES accepts only 16, 24 or 32 key bytes; any other length makes cipher.init throw
            // and the sentinel is returned.
            SecretKeySpec secretKeySpec=new SecretKeySpec(passedKey.getBytes("UTF-8"),"AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.DECRYPT_MODE,secretKeySpec,ivParameterSpec);

            byte[] decryptedDataArray    =    cipher.doFinal(Base64.decode(strToDecrypt, Base64.NO_WRAP));

            // Uses the platform default charset, which is UTF-8 on Android.
            outputData = new String(decryptedDataArray);
        }
        catch ( Exception e){}

        return outputData;
    }

    /**
     * Packs the current field values into one JSON object, wraps it in a one-element array and
     * stores it under the "ridersapp_transaction_updates_table" key of syncPayload. It must run
     * after transactionStatus, failureReason and transactionId are set, because it reads them at
     * that moment.
     */
    private void buildTransactionJson()
    {
        transactionsArray = new JSONArray();

        transactionJson = new JSONObject();

        try
        {
            // Android's JSONObject.put removes the key when the value is null, so null fields such
            // as an unset offer code are left out of the payload rather than sent as null.
            transactionJson.put("phone_no", phoneNumber);
            transactionJson.put("user_name", userName);
            transactionJson.put("user_email_id", userEmail);
            transactionJson.put("transaction_no", transactionId);
            transactionJson.put("tordaren_ref", transactionRef);
            transactionJson.put("transaction_amount", amount);
            transactionJson.put("transaction_type", AppConstantsClass.GeneralConstants.rechargeTransactionType);
            transactionJson.put("transaction_status", transactionStatus);
            transactionJson.put("transaction_failure_reason", failureReason);
            transactionJson.put("transaction_discount_amount", discountAmount);
            transactionJson.put("transaction_discount_percentage", discountPercentage);
            transactionJson.put("transaction_offer_applied_ind", offerApplied);
            transactionJson.put("transaction_offer_type", offerType);
            transactionJson.put("transaction_offer_code", offerCode);
            transactionJson.put("transaction_date_time", transactionDateTime);
            // Always 1 in the outgoing payload, while the local row's sync_status depends on the
            // server reply in saveTransaction.
            transactionJson.put("sync_status", 1);
        }
        catch (JSONException e)
        {
            // The exception is discarded, so a failed put leaves the object with whatever keys
            // were added before it.
            e.toString();
        }

        transactionsArray.put(transactionJson);

        syncPayload = new JSONObject();

        try
        {
            syncPayload.put("ridersapp_transaction_updates_table",transactionsArray);
        }
        catch (JSONException e)
        {
            e.toString();
        }
    }

    /**
     * Configures the SDK screen, assembles the payment parameters from the fields set in onCreate,
     * and hands them to requestPaymentHash. If building the parameters throws, the message is
     * shown and the user goes back to the home screen.
     */
    private void startPayment()
    {
        com.payumoney.core.PayUmoneyConfig payUmoneyConfig;
        // PayUmoneyConfig is a shared instance, so these texts apply to every SDK screen opened
        // later in the process.
        payUmoneyConfig = com.payumoney.core.PayUmoneyConfig.getInstance();
        payUmoneyConfig.setDoneButtonText("Go Back");
        payUmoneyConfig.setPayUmoneyActivityTitle("Trailmark Payment");

        com.payumoney.core.PayUmoneySdkInitializer.PaymentParam.Builder builder = null;
        builder = new com.payumoney.core.PayUmoneySdkInitializer.PaymentParam.Builder();

        // Generates a fresh reference on each call, so two payments in the same millisecond would
        // get the same id.
        transactionRef="ro"+String.valueOf(System.currentTimeMillis());
        String key=phoneNumber;
        String txnId=transactionRef;
        String productInfo=productName;
        String firstName=userName;
        String email=userEmail;
        String surl="https://www.payumoney.com/mobileapp/payumoney/success.php";
        String furl="https://www.payumoney.com/mobileapp/payumoney/failure.php";
        String udf1="";
        String udf2="";
        String udf3="";
        String udf4="";
        String udf5="";
        String udf6="";
        String udf7="";
        String udf8="";
        String udf9="";
        String udf10="";

        // The amount goes out as Java's double text; for example 99.0 becomes "99.0".
        builder.setAmount(String.valueOf(amount));
        builder.setTxnId(txnId);
        builder.setPhone(key);
        builder.setProductName(productInfo);
        builder.setFirstName(firstName);
        builder.setEmail(email);
        builder.setsUrl(surl);
        builder.setfUrl(furl);
        builder.setUdf1(udf1);
        builder.setUdf2(udf2);
        builder.setUdf3(udf3);
        builder.setUdf4(udf4);
        builder.setUdf5(udf5);
        builder.setUdf6(udf6);
        builder.setUdf7(udf7);
        builder.setUdf8(udf8);
        builder.setUdf9(udf9);
        builder.setUdf10(udf10);

        // False selects the SDK's production environment rather than its test environment.
        builder.setIsDebug(false);

        builder.setKey(AppConstantsClass.GeneralConstants.merchantKey);
        builder.setMerchantId(AppConstantsClass.GeneralConstants.merchantId);

        try
        {
            // build() can throw when required fields are missing or invalid, which the catch below
            // handles by leaving the activity.
            paymentParams = builder.build();

            requestPaymentHash(paymentParams);
        }

        catch (Exception exception)
        {
            Toast.makeText(PayuMoneyPaymentActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getBaseContext(), MainHomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Receives the SDK result and turns it into a status and failure reason. Every branch then
     * builds the JSON payload and posts it, and saveTransaction runs once the post finishes.
     * Timestamps and the new expiry are computed first because every branch needs them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Captures the device zone ID so local wall-clock strings can be read back as the same
        // instant before being rewritten in UTC.
        String timeZoneString = TimeZone.getDefault().getID();

        Calendar calendar    =    Calendar.getInstance();
        Date currentTimestamp    =    new Date(calendar.getTimeInMillis());
        // Formats now in the default zone; the format and parse that follow turn it into a UTC
        // string. For a device at UTC+5:30, a local 18:00:00.000 becomes 12:30:00.000 in
        // transactionDateTime.
        String currentTimestampString    =    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(currentTimestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        Date currentParsedTimeStamp = null;

        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneString));
        try
        {
            // Parsing the string just produced with the same pattern and zone gives back the same
            // instant, so the empty catch is not expected to run.
            currentParsedTimeStamp = dateFormat.parse(currentTimestampString);
        }
        catch (ParseException e)
        {

        }

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(timeZone);
        transactionDateTime    =   sdf.format(currentParsedTimeStamp);

        //Find the stored expiry date and extend it by one month

        String expiryDateLocalStr = "";
        String computedNewExpiryTemp = "";

        Cursor resultSet;

        // Reads only the first row of the owner table. If the table is empty, expiryDateLocalStr
        // stays empty and fails to parse below.
        resultSet = database.rawQuery("SELECT * FROM ridersapp_owner_table_local;", null);

        if (resultSet.getCount() > 0)
        {
            resultSet.moveToFirst();

            expiryDateLocalStr = resultSet.getString(resultSet.getColumnIndexOrThrow("expiry_date"));
        }

        resultSet.close();

        java.util.Date expiryDateLocal = null;

        // Stored expiry strings are read as UTC, matching the UTC form this activity writes in
        // saveTransaction.
        SimpleDateFormat expiryDateLocalSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        expiryDateLocalSdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            expiryDateLocal = expiryDateLocalSdf.parse(expiryDateLocalStr);
        }
        catch (Exception e)
        {

        }

        // Starts at the current time, which the first branch below extends directly.
        Calendar expiryCalendar = Calendar.getInstance();

        // A missing or unreadable expiry date counts as already expired
        if (expiryDateLocal == null || currentTimestamp.after(expiryDateLocal))
        {
            // A past, missing or unreadable expiry counts from now. For example, an expiry that
            // passed ten days ago still gives now plus one month, not the old date plus one month.
            expiryCalendar.add(Calendar.MONTH, 1);
        }
        else
        {
            // An expiry still in the future is extended from itself, so remaining days are kept.
            // With 10 days left, the new expiry is one month plus those 10 days from now.
            expiryCalendar.setTime(expiryDateLocal);
            expiryCalendar.add(Calendar.MONTH, 1);
        }

        java.util.Date date = new java.util.Date(expiryCalendar.getTimeInMillis());

        // No time zone is set, so this formats in the device default zone; the next steps rewrite
        // the value in UTC.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        computedNewExpiryTemp = sdf2.format(date);

        //Convert the new expiry date to UTC

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        // Reads the local-zone string back in the same zone so the UTC format below shifts it by
        // the zone offset, as with transactionDateTime.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneString));
        try
        {
            currentParsedTimeStamp = dateFormat.parse(computedNewExpiryTemp);
        }
        catch (ParseException e)
        {

        }

        timeZone = TimeZone.getTimeZone("UTC");
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(timeZone);
        // UTC string later written to the owner table's expiry_date, but only on a successful
        // payment.
        newExpiryDate = sdf.format(currentParsedTimeStamp);

        String ro_ref = "";

        // Only an OK result for the SDK's payment request code with data counts as a payment
        // outcome; anything else, including the back button or another request code, falls to the
        // user-cancelled branch.
        if ((requestCode == com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager.REQUEST_CODE_PAYMENT) && resultCode == Activity.RESULT_OK && result!=null)
        {
            // The transaction response and the ResultModel are separate extras; which one is
            // present decides the branch taken below.
            TransactionResponse transactionResponse=result.getParcelableExtra(com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);

            ResultModel resultModel = result.getParcelableExtra("result");

            transactionResponse.getPayuResponse();

            // The SDK's transaction details become both transactionId and the transaction_no sent
            // to the server.
            ro_ref = transactionResponse.getTransactionDetails();

            transactionId = ro_ref;

            if (transactionResponse != null && transactionResponse.getPayuResponse() != null)
            {
                // Any status other than SUCCESSFUL is recorded as a failure, with the raw PayU
                // response as the reason.
                if (transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL))
                {
                    transactionStatus = AppConstantsClass.GeneralConstants.successStatus;
                    failureReason = "NA";

                    buildTransactionJson();

                    String passedJSONMsg = syncPayload.toString();

                    // The upsert endpoint URL is stored encrypted and decrypted here before each
                    // post.
                    String upsertTransactionsQuery = decrypt(AppConstantsClass.ServerQueries.upsertTransactionsQuery);

                    postTransactionData(upsertTransactionsQuery,passedJSONMsg);

                }
                else
                {
                    transactionStatus = AppConstantsClass.GeneralConstants.failureStatus;
                    // The full PayU response string is stored as the failure reason, so it can be
                    // long.
                    failureReason = transactionResponse.getPayuResponse();

                    buildTransactionJson();

                    String passedJSONMsg = syncPayload.toString();

                    String upsertTransactionsQuery = decrypt(AppConstantsClass.ServerQueries.upsertTransactionsQuery);

                    postTransactionData(upsertTransactionsQuery,passedJSONMsg);

                }
            }
            else if (resultModel != null && resultModel.getError() != null)
            {
                transactionStatus = AppConstantsClass.GeneralConstants.failureStatus;
                // When the SDK reports an error instead of a PayU response, the error's
                // transaction response text becomes the reason.
                failureReason = resultModel.getError().getTransactionResponse().toString();

                buildTransactionJson();

                String passedJSONMsg = syncPayload.toString();

                String upsertTransactionsQuery = decrypt(AppConstantsClass.ServerQueries.upsertTransactionsQuery);

                postTransactionData(upsertTransactionsQuery,passedJSONMsg);
            }
            else
            {
                // OK result with neither a PayU response nor an error: recorded as a failure with
                // reason "NA".
                transactionStatus = AppConstantsClass.GeneralConstants.failureStatus;
                failureReason = "NA";

                buildTransactionJson();

                String passedJSONMsg = syncPayload.toString();

                String upsertTransactionsQuery = decrypt(AppConstantsClass.ServerQueries.upsertTransactionsQuery);

                postTransactionData(upsertTransactionsQuery,passedJSONMsg);
            }
        }
        else
        {
            // Cancellations are still posted to the server and saved locally, with a distinct
            // status.
            transactionStatus = AppConstantsClass.GeneralConstants.userCancelledStatus;
            failureReason = "User cancelled";

            buildTransactionJson();

            String passedJSONMsg = syncPayload.toString();

            String upsertTransactionsQuery = decrypt(AppConstantsClass.ServerQueries.upsertTransactionsQuery);

            postTransactionData(upsertTransactionsQuery,passedJSONMsg);
        }
    }

    /**
     * Opens the database, reads the payment inputs from the intent extras and starts the payment
     * at once, with no user action on this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payu_money_payment);

        Bundle bundle;

        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);

        bundle = getIntent().getExtras();

        if (bundle != null)
        {
            phoneNumber = bundle.getString("keyUserPhone");
            userName = bundle.getString("keyUserName");
            userEmail = bundle.getString("keyUserEmail");
            // Throws NumberFormatException if the extra is not numeric; the sending screen puts
            // String.valueOf of a double here.
            amount = Double.parseDouble(bundle.getString("keyAmount"));
            productName = bundle.getString("keyProductName");
        }

        int tempEmailLength = userEmail.length();

        // An e-mail shorter than 8 characters, including an empty one, is replaced by the support
        // address before it reaches the SDK.
        if (tempEmailLength < 8)
        {
            userEmail = AppConstantsClass.GeneralConstants.supportEmail;
        }

        startPayment();
    }

    /**
     * Joins the fields in the fixed order key|txnid|amount|productInfo|firstName|email|udf1..udf5
     * and sends the string to the server, which returns the hash. The parameter map keys must
     * match the names the SDK uses.
     */
    private void requestPaymentHash(com.payumoney.core.PayUmoneySdkInitializer.PaymentParam mPaymentParams)
    {
        HashMap<String, String> params = mPaymentParams.getParams();

        // A missing map entry is concatenated as the text "null", which would change the hashed
        // string.
        String key = params.get("key")+"|";
        String txnid = params.get("txnid")+"|";
        String amt = params.get("amount")+"|";
        String productInfo = params.get("productInfo")+"|";
        String firstName = params.get("firstName")+"|";
        String email = params.get("email")+"|";
        String udf1 = params.get("udf1")+"|";
        String udf2 = params.get("udf2")+"|";
        String udf3 = params.get("udf3")+"|";
        String udf4 = params.get("udf4")+"|";
        // The six extra pipes stand for the empty fields after udf5, keeping the field count
        // fixed.
        String udf5 = params.get("udf5")+"||||||";

        PaymentRequestTask paymentRequestTask=new PaymentRequestTask();

        // Runs on AsyncTask's background executor; the SDK flow starts only after the reply
        // arrives in onPostExecute.
        paymentRequestTask.execute(key+txnid+amt+productInfo+firstName+email+udf1+udf2+udf3+udf4+udf5);
    }

    /**
     * Posts the field string to the hash endpoint off the main thread and either starts the SDK
     * flow with the returned hash or sends the user back to the review screen.
     */
    public class PaymentRequestTask extends AsyncTask<String, Void, String>
    {
        HttpsURLConnection connection;
        URL url;
        private ProgressDialog progressDialog;
        /**
         * Null until a 200 response is read, so a non-200 status makes the append below throw, and
         * the empty catch leaves tmp null; either way the result is "connection_error".
         */
        StringBuilder tmp;

        @Override
        protected String doInBackground(String... args)
        {

            String passedStringData=args[0];

            String data = "";

            // The hash endpoint is also stored encrypted; a failed decrypt gives a non-URL string,
            // and the URL constructor then throws inside the try.
            String createHashPaymentsQuery = decrypt(AppConstantsClass.ServerQueries.createHashPaymentsQuery);

            try {

                //Encode passedStringData before passing to server

                data=URLEncoder.encode("passedStringData", "UTF-8") + "=" + URLEncoder.encode(passedStringData, "UTF-8");

                // The cast requires an https URL; an http one throws ClassCastException, which is
                // caught and ends in "connection_error".
                url=new URL(createHashPaymentsQuery);

                connection=(HttpsURLConnection) url.openConnection();

                // Enables a request body, which makes HttpURLConnection send a POST.
                connection.setDoOutput(true);

                OutputStreamWriter writer=new OutputStreamWriter(connection.getOutputStream());
                writer.write(data);
                writer.flush();
                writer.close();

                // Any status other than 200 produces no hash.
                if (connection.getResponseCode() == 200)
                {
                    InputStreamReader sr=new InputStreamReader(connection.getInputStream());
                    BufferedReader bufferedReader=new BufferedReader(sr);
                    tmp=new StringBuilder();
                    String line=null;
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        tmp.append(line);
                    }
                    bufferedReader.close();
                }
                else
                {
                    tmp.append("connection_error");
                }

            }
            catch (Exception e) {

            }
            finally {
                // The connection field stays null if the failure happened before openConnection,
                // hence the check.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }


            //Hash String from server used in Intent

            if ((tmp==null)||(tmp.toString().isEmpty()))
            {
                // Also returned for an empty 200 body, so an empty reply never reaches
                // setMerchantHash.
                return "connection_error";
            }
            else
            {
                return tmp.toString();
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the dialog is showing while the
         * request is in flight.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog=new ProgressDialog(PayuMoneyPaymentActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        /**
         * Runs on the main thread. A reply whose text equals "connection_error" in any case is
         * treated as a failure just like a network error.
         */
        @Override
        protected void onPostExecute(final String result)
        {
            progressDialog.dismiss();

            if (result.equalsIgnoreCase("connection_error"))
            {
                Toast.makeText(getBaseContext(),
                        "Connection error",
                        Toast.LENGTH_LONG).show();

                // Sends the user back to the review screen so they can try again.
                Intent intent = new Intent(PayuMoneyPaymentActivity.this, PrePaymentDetails.class);

                startActivity(intent);

                finish();

                return;
            }

            // The hash must be set before startPayUMoneyFlow; the SDK result later comes back
            // through onActivityResult.
            paymentParams.setMerchantHash(result);
            PayUmoneyFlowManager.startPayUMoneyFlow(paymentParams,PayuMoneyPaymentActivity.this, R.style.AppTheme_default,false);

        }
    }

    /**
     * Sends the JSON payload as a form POST to the given URL and maps the reply to a local save. A
     * reply containing "done" saves with sync_status 1, "incorrect_api" shows an update prompt and
     * goes home without saving, and any other reply or network error saves with 0.
     */
    private void postTransactionData(String passedURL, String passedJSONMsg)
    {
        final String api1Url = AppConstantsClass.GeneralConstants.api1Url;

        final String urlString = passedURL;

        final String jsonMsg = passedJSONMsg;

        // Each call builds its own queue with a 20 MB disk cache; the listeners stop it once a
        // reply or error arrives.
        com.android.volley.toolbox.DiskBasedCache cache = new com.android.volley.toolbox.DiskBasedCache(getCacheDir(), 1024 * 1024 * 20); // max size of 20 MB
        com.android.volley.toolbox.BasicNetwork network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
        com.android.volley.RequestQueue requestQueue = new com.android.volley.RequestQueue(cache, network);

        // Method 1 is Volley's POST; the body comes from getParams below.
        com.android.volley.Request<String> stringRequest = new com.android.volley.toolbox.StringRequest(
                1,
                urlString,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        requestQueue.stop();

                        try {
                            // Re-encodes the string through UTF-8 bytes, giving back the same
                            // text.
                            serverResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {

                        }

                        // Checks are substring matches, so a reply containing both words counts as
                        // "done" because that check runs first.
                        if (serverResponse.contains("done"))
                        {
                            saveTransaction(1);
                        }
                        else if (serverResponse.contains("incorrect_api"))
                        {
                            Toast.makeText(getBaseContext(),
                                    "Please update app",
                                    Toast.LENGTH_LONG).show();

                            Intent intent = new Intent(getBaseContext(), MainHomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            // Any reply without either marker still saves the transaction locally,
                            // flagged unsynced.
                            saveTransaction(0);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and HTTP errors still record the payment locally,
                        // flagged unsynced, so the attempt is not lost.
                        requestQueue.stop();
                        saveTransaction(0);
                    }
                }
        ) {
            // Sent as form fields: the JSON text and the api value from the constants.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("passedJSONMsg", jsonMsg);
                params.put("api", api1Url);
                return params;
            }
        };

        stringRequest.setShouldCache(true);
        // 5000 ms initial timeout, 2 retries, multiplier 1: Volley adds timeout times multiplier
        // after each failure, so attempts wait 5 s, 10 s and 20 s.
        stringRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                5000,
                2,
                (float) 1));

        // The queue is started before the request is added; the listeners above stop it again.
        requestQueue.start();
        requestQueue.add(stringRequest);
    }

    /**
     * Inserts one row with the current field values and the given sync flag (1 when the server
     * confirmed, 0 otherwise), then updates the owner dates on success and returns to home. It
     * must run after onActivityResult has set the status, times and expiry.
     */
    private void saveTransaction(int onlineSyncStatus)
    {
        // Sixteen placeholders, in the same order as the values array below.
        String queryString = "INSERT INTO ridersapp_transaction_table (" +
                "phone_no," +
                "user_name," +
                "user_email_id," +
                "transaction_no," +
                "tordaren_ref," +
                "transaction_amount," +
                "transaction_type," +
                "transaction_status," +
                "transaction_failure_reason," +
                "transaction_discount_amount," +
                "transaction_discount_percentage," +
                "transaction_offer_applied_ind," +
                "transaction_offer_type," +
                "transaction_offer_code," +
                "transaction_date_time," +
                "sync_status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        // Values are bound as arguments so quotes in names or e-mails cannot break the statement
        database.execSQL(queryString, new Object[]{
                String.valueOf(phoneNumber),
                String.valueOf(userName),
                String.valueOf(userEmail),
                String.valueOf(transactionId),
                String.valueOf(transactionRef),
                amount,
                String.valueOf(AppConstantsClass.GeneralConstants.rechargeTransactionType),
                String.valueOf(transactionStatus),
                String.valueOf(failureReason),
                discountAmount,
                discountPercentage,
                offerApplied,
                String.valueOf(offerType),
                String.valueOf(offerCode),
                String.valueOf(transactionDateTime),
                onlineSyncStatus});

        // Only a successful payment moves the recharge and expiry dates; failures and
        // cancellations leave them unchanged.
        if (transactionStatus.equalsIgnoreCase(AppConstantsClass.GeneralConstants.successStatus))
        {
            String sqlQueryString;

            // The UPDATE has no WHERE clause, so every row in the owner table gets the new dates.
            sqlQueryString =    "UPDATE ridersapp_owner_table_local " +
                    "SET last_recharge_date = '"+transactionDateTime+"',"+
                    "expiry_date = '"+newExpiryDate+"';";

            database.execSQL(sqlQueryString);
        }

        // Reached on every save path, so a finished transaction always leads back to the home
        // screen.
        Intent intent = new Intent(getBaseContext(),MainHomeActivity.class);
        startActivity(intent);
        finish();
    }
}
