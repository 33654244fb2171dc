/*
 * Hosts the app's main screens in one frame container, switched by a bottom navigation bar, and
 * does start-up work against the local SQLite database. onCreate picks the first fragment from the
 * "callNextFragment" extra, then reads the owner's phone and the stored registration token, and
 * when a phone exists it posts both to a server in SyncTokenTask, which marks the token as sent if
 * the reply is "1". Server queries are kept encrypted and are passed through decryptValue before
 * use. onBackPressed maps the current fragment to the next one, detaching the navigation listener
 * while it changes the selected item so that each press shows one fragment. Start-up also hands a
 * decrypted key query to EncryptKeySync and clears the app's notifications.
 */
package com.tordaren.ridersapp;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("deprecation")
public class MainHomeActivity extends AppCompatActivity {
    /**
     * Static, so it holds the view of the most recently created instance until that instance is
     * destroyed.
     */
    public static BottomNavigationView bottomNavigation;

    /**
     * The default matches none of the names checked in onCreate, so with no extras the dashboard
     * is shown.
     */
    private String launchFragment = "AppLaunch";
    private NotificationManager notificationManager;

    /**
     * Stays null if the registration table is empty; URLEncoder.encode then throws on it inside
     * SyncTokenTask, and the task's catch turns that into "Connection error".
     */
    private String registrationToken;
    private String userPhone;

    /**
     * Opened in onCreate and closed in onDestroy; SyncTokenTask checks isOpen because it can
     * finish after the close.
     */
    private SQLiteDatabase database;

    /**
     * Each tap builds a new fragment and replaces the container through showFragment. Returning
     * true lets the bar mark the item as selected, and an unknown id returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId())
            {
                case R.id.imageButton_chatsOverView_chats:
                    ChatFragment chatFragment = new ChatFragment();
                    showFragment(chatFragment);
                    return true;
                case R.id.imageButton_chatsOverView_contacts:
                    ContactsFragment contactsFragment = new ContactsFragment();
                    showFragment(contactsFragment);
                    return true;
                case R.id.imageButton_chatsOverView_garage:
                    OwnerGarageFragment ownerGarageFragment = new OwnerGarageFragment();
                    showFragment(ownerGarageFragment);
                    return true;
                case R.id.imageButton_chatsOverView_home:
                    RideDashboardFragment dashboardFragment = new RideDashboardFragment();
                    showFragment(dashboardFragment);
                    return true;
                case R.id.imageButton_more:
                    MoreOptionsFragment moreOptionsFragment = new MoreOptionsFragment();
                    showFragment(moreOptionsFragment);
                    return true;
            }
            return false;
        }
    };

    /**
     * AES/CBC/PKCS5 decryption of Base64 (NO_WRAP) input. The key is the UTF-8 bytes of VALUE1, so
     * it must be 16, 24 or 32 bytes long, and VALUE3 must Base64-decode to a 16-byte IV. The
     * plaintext is built with the platform default charset, which is UTF-8 on Android.
     */
    private String decryptValue(String input)
    {
        String encryptedValue = input;
        String key = AppConstantsClass.VALUE1(); //Key in use;
        String iv = AppConstantsClass.VALUE3(); // Initialization Vector in use;
        IvParameterSpec ivParameterSpec;
        SecretKeySpec secretKeySpec;
        try {
            ivParameterSpec = new IvParameterSpec(Base64.decode(iv,Base64.NO_WRAP));
            secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"),"AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE,secretKeySpec,ivParameterSpec);
            byte[] finalValue = cipher.doFinal(Base64.decode(encryptedValue,Base64.NO_WRAP));
            encryptedValue = new String(finalValue);
        }
        catch (Exception ex)
        {
            // Any failure returns this literal, and callers use it as they get it; in
            // SyncTokenTask, for example, new URL("DecryptionError") throws, and the task then
            // returns "Connection error".
            encryptedValue = "DecryptionError";
        }
        return encryptedValue;
    }

    /**
     * Reads only the first row of the owner table. An empty table leaves userPhone as it was and
     * returns false; onCreate ignores the return value and tests userPhone directly.
     */
    private boolean loadUserPhone()
    {
        boolean phonePresent = false;

        String getUserInfo = "SELECT * FROM "+ AppConstantsClass.DatabaseNames.getOwnerTableName()+";";
        Cursor resultSet = database.rawQuery(getUserInfo,null);
        if(resultSet.getCount() > 0)
        {
            resultSet.moveToFirst();
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent;
            // nothing here catches it.
            userPhone = resultSet.getString(resultSet.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            String userName = resultSet.getString(resultSet.getColumnIndexOrThrow("username"));
            resultSet.close();
            phonePresent = true;
        }
        else
        {
            resultSet.close();
        }
        return phonePresent;
    }

    private void loadRegistrationToken()
    {
        // Only the first row is read, so with several rows the others are ignored.
        String getUserInfo = "SELECT * FROM ridersapp_local_registration_table;";
        Cursor resultSet = database.rawQuery(getUserInfo,null);
        if(resultSet.getCount() > 0)
        {
            // Get and store registration token
            resultSet.moveToFirst();
            registrationToken = resultSet.getString(resultSet.getColumnIndexOrThrow("ridersapp_registration_token"));
            int postedToServer = resultSet.getInt(resultSet.getColumnIndexOrThrow("updated_to_server"));
            resultSet.close();
        }
        else
        {
            resultSet.close();
        }
    }

    /**
     * super.onBackPressed is never called, so the back stack that showFragment fills is never
     * popped. Each branch instead replaces the container with a new fragment and adds another
     * back-stack entry; only the dashboard ends the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment screenFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Without detaching the listener, setSelectedItemId below would call navigationListener
        // and commit a second fragment on top of the one chosen here; the listener is put back at
        // the end.
        bottomNavigation.setOnNavigationItemSelectedListener(null);

        if(screenFragment instanceof RideDashboardFragment)
        {
            finish();
        }
        else if(screenFragment instanceof ChatFragment) {
            // These flags are static on ChatFragment, so they are reset here before a new
            // ChatFragment is shown in normal mode.
            if (ChatFragment.isSelectionMode || ChatFragment.isSearchMode) {
                ChatFragment.isSelectionMode = false;
                ChatFragment.isSearchMode = false;

                // set back to Chat Fragment
                bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_chats);
                bottomNavigation.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, new ChatFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                // set back to Home Fragment
                bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_home);
                bottomNavigation.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, new RideDashboardFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        else if(screenFragment instanceof ContactsFragment) {
            // Same pattern as the chat branch: first leave search mode, then leave the screen on
            // the next press.
            if (ContactsFragment.isSearching) {
                ContactsFragment.isSearching = false;

                // Set back Contact Fragment
                bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_contacts);
                bottomNavigation.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, new ContactsFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                // set back to Home Fragment
                bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_home);
                bottomNavigation.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, new RideDashboardFragment());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        else if(screenFragment instanceof OwnerGarageFragment) {
            // set back to Home Fragment
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_home);
            bottomNavigation.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, new RideDashboardFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else if(screenFragment instanceof MoreOptionsFragment) {
            // set back to Home Fragment
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_home);
            bottomNavigation.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, new RideDashboardFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        }
        else {
            // set back to Home Fragment
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_home);
            // Also covers an empty container, since instanceof is false for null.
            bottomNavigation.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, new RideDashboardFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        }
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_home);

        // Assigns the static field, replacing any view stored by an earlier instance; onDestroy
        // clears it only if it is still this instance's view.
        bottomNavigation = (BottomNavigationView) findViewById(R.id.main_home_bottom_navigation);
        bottomNavigation.inflateMenu(R.menu.menu_main_home);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Extras that lack this key yield null here.
            launchFragment = extras.getString("callNextFragment");
        }

        // Create database
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE,null);

        // Names are compared without regard to letter case, and anything not listed, including
        // "AppLaunch", falls through to the dashboard.
        if(launchFragment.equalsIgnoreCase("ChatFragment"))
        {
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_chats);
            ChatFragment chatFragment = new ChatFragment();
            showFragment(chatFragment);
        }
        else if(launchFragment.equalsIgnoreCase("ContactFragment"))
        {
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_contacts);
            ContactsFragment contactsFragment = new ContactsFragment();
           showFragment(contactsFragment);
        }
        else if(launchFragment.equalsIgnoreCase("OwnerGarageFragment"))
        {
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_garage);
            OwnerGarageFragment ownerGarage = new OwnerGarageFragment();
            showFragment(ownerGarage);
        }
        else if(launchFragment.equalsIgnoreCase("MoreFragment"))
        {
            bottomNavigation.setSelectedItemId(R.id.imageButton_more);
            MoreOptionsFragment moreOptionsFragment = new MoreOptionsFragment();
            showFragment(moreOptionsFragment);
        }
        else {
            bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_home);
            RideDashboardFragment dashboardFragment = new RideDashboardFragment();
            showFragment(dashboardFragment);
        }
        // set after the first fragment is shown: selecting its item above would otherwise show a second one
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

        // Load user phone and registration token
        loadUserPhone();
        loadRegistrationToken();

        if(userPhone != null && !userPhone.isEmpty())
        {
            // Arguments must be in the order phone, then token, as doInBackground reads them by
            // index.
            new SyncTokenTask().execute(userPhone,registrationToken);
        }

        // Fetch encryption keys
        String getKeysQuery = decryptValue(AppConstantsClass.ServerQueries.keysQuery);
        // Given the application context rather than the activity, so the fetch does not hold this
        // activity.
        EncryptKeySync encryptKeySync = new EncryptKeySync(getApplicationContext());
        encryptKeySync.fetchEncryptKeys(getKeysQuery);

        // Clear all notifications
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, each time this activity is created.
        notificationManager.cancelAll();
    }

    // Syncing in background
    @SuppressLint("StaticFieldLeak")
    private class SyncTokenTask extends AsyncTask<String, Void, String> {
        HttpsURLConnection connection;
        URL url;
        StringBuilder responseBuilder;

        /**
         * Builds a form-encoded body. For example, phone "555 01" and token "abc" give
         * passedPhone=555+01&passedToken=abc&api=…, because URLEncoder turns a space into '+'.
         */
        @Override
        protected String doInBackground(String... passedInfo) {
            // Get parameters
            String phonePassed = passedInfo[0];
            String tokenPassed = passedInfo[1];

            String getBaseUrl = decryptValue(AppConstantsClass.ServerQueries.saveTokenQuery);
            String dataParameters;
            responseBuilder = new StringBuilder();
            try
            {
                // Set the parameters
                dataParameters = URLEncoder.encode("passedPhone", "UTF-8")+"="+URLEncoder.encode(phonePassed,"UTF-8");
                dataParameters += "&"+URLEncoder.encode("passedToken", "UTF-8")+"="+URLEncoder.encode(tokenPassed,"UTF-8");
                dataParameters += "&"+URLEncoder.encode("api", "UTF-8")+"="+URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url,"UTF-8");

                // Parse the URL
                url = new URL(getBaseUrl);

                // Open the connection
                connection = (HttpsURLConnection) url.openConnection();
                // Enabling output makes HttpURLConnection send the body as a POST.
                connection.setDoOutput(true);

                // Write to the server
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(dataParameters);
                writer.flush();
                writer.close();

                // Read the response from server.
                if(connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
                {
                    InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
                    BufferedReader buffReader = new BufferedReader(streamReader);
                    String serverLineResponse;
                    // readLine drops line breaks, so a reply of "1\n" becomes "1" and still
                    // matches in onPostExecute.
                    while ((serverLineResponse = buffReader.readLine()) != null){
                        responseBuilder.append(serverLineResponse);
                    }
                    buffReader.close();
                }
                else{
                    responseBuilder.append("Connection error");
                }
            }
            catch (Exception Contexts)
            {
                responseBuilder.append("Connection error");
            }
            finally
            {
                if(connection != null)
                {
                    connection.disconnect();
                }
            }
            if(responseBuilder == null)
            {
                return "Connection Error";
            }
            else
            {
                return responseBuilder.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the request. Only a reply of exactly "1" marks the
            // token as sent, and the isOpen check skips the update if onDestroy has already closed
            // the database.
            if(result.equalsIgnoreCase("1") && database.isOpen())
            {
                try {
                    // There is no WHERE clause, so every row in the table is flagged.
                    database.execSQL("UPDATE ridersapp_local_registration_table SET updated_to_server = 1;");
                }
                catch (SQLException ex)
                {

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Compared by identity with this instance's own view, so a newer instance's bar, already
        // stored in the static field, is left in place.
        boolean ownsNavigation = bottomNavigation == findViewById(R.id.main_home_bottom_navigation);
        super.onDestroy();
        if(ownsNavigation)
        {
            bottomNavigation = null;
        }
        database.close();
    }

    private void showFragment(Fragment fragment)
    {
        // Each call replaces the container and adds a back-stack entry; commit is applied
        // asynchronously on the main thread, not at once.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment );
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
