/*
 * Keeps a local SQLite table of contacts who are also online users and shows it as a grouped,
 * searchable list. On creation and on each refresh, a background thread gathers phone book numbers
 * and the numbers already stored as phone-type contacts. It posts them to a server, writes the
 * JSON reply into the local table, deletes rows of that type the reply left out, and then does the
 * same for manually added contacts. The fields phoneBuffer, serverResponse and deletePhoneList are
 * written by one step and read by the next, so the order upload, then store, then delete must
 * hold. Profile images are fetched through a queue table, one row at a time: each finished or
 * failed download deletes its row and calls processDownloadQueue again, until an empty queue
 * triggers a final list reload.
 */
package com.tordaren.ridersapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsFragment extends Fragment {

    private Toolbar toolbar;
    private TextView subtitleView;
    private ImageButton refreshButton;
    private EditText searchEditText;
    private ImageButton backButton;
    private LinearLayout searchLayout;
    /**
     * Read from the first row of the owner table in onCreateView and left null when that table is
     * empty. The sync queries and the phone book scan use it to keep the owner's own number out of
     * the list.
     */
    private String ownPhone;
    /**
     * Reset by startSync and syncPhoneContacts, counted up once per phone book row, then
     * overwritten by loadContacts with the number of rows it loaded.
     */
    private int contactCount = 0;

    // String Builder to store phone array string value to sent to server for comparison
    private StringBuilder phoneBuffer;
    // String Builder to store phone array string value to delete from database after syncing without the deleted contacts
    private StringBuilder deletePhoneList;

    /**
     * serverUrl and serverConnection are rebuilt on every uploadPhones call. serverResponse keeps
     * the last reply body, which storeOnlineContacts reads right after a successful upload.
     */
    private URL serverUrl;
    private URLConnection serverConnection;
    private String serverResponse;
    /**
     * Opened once in onCreateView and shared by the UI thread, the sync thread and the download
     * callbacks.
     */
    private SQLiteDatabase database;

    /**
     * The same list object is passed to the adapter. loadContacts replaces its contents in place
     * on the UI thread, and filterContacts reads it as the unfiltered source.
     */
    private ArrayList<ContactItem> contacts;
    private ContactsAdapter adapter;
    private RecyclerView recyclerView;

    private ImageView searchIcon;
    private ImageView addContactIcon;

    private ProgressBar progressBar;

    // Used only by background Thread Downloader. This value is set dynamically
    String downloadUrl = "";

    /**
     * Set by setCredentials. It must exist before initTransferUtility builds transferUtility from
     * it.
     */
    AmazonS3 s3Client;
    TransferUtility transferUtility;

    /**
     * Static, so every instance of this fragment shares it. handleBack reads it to decide whether
     * to close the search row or leave the screen.
     */
    static boolean isSearching;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one has
     * to stay.
     */
    public ContactsFragment() {

    }

    /**
     * Order matters here: the database and S3 objects are set up first, and ownPhone is read
     * before startSync because the sync queries use it. The list is then built, and loadContacts
     * fills it with whatever the table already holds while the sync runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container,false);

        // MODE_PRIVATE opens the app's own database file and creates it if it does not yet exist.
        database = getActivity().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE,null);

        // AWS S3 Initialization
        initCognito();
        // Must follow initCognito, because TransferUtility is built from the s3Client that
        // initCognito sets through setCredentials.
        initTransferUtility();

        // Query to get own phone no from Owner table
        String queryString = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";

        Cursor phoneCursor = database.rawQuery(queryString,null);

        // Only the first owner row is read. With no row, the cursor is still closed and ownPhone
        // stays null.
        if (phoneCursor.getCount() > 0) {
            phoneCursor.moveToFirst();
            ownPhone = phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            phoneCursor.getString(phoneCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
            phoneCursor.close();
        }
        else {
            phoneCursor.close();
        }

        // Getting the Toolbar reference
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(this.toolbar);
        // Context.getColor(int) needs API 23. Older devices get a literal white title instead.
        if (Build.VERSION.SDK_INT >= 23) {
            toolbar.setTitleTextColor(getActivity().getColor(R.color.colorPrimary));
        }
        else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Loading Custom View to the Action Bar. This view contains Custom TextViews as well as ImageView
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated without a parent. Its layout parameters are supplied further down, through
        // setCustomView.
        View customView1 = mInflater.inflate(R.layout.contact_action_bar_layout,null);
        ImageView toolbarLeftImage = (ImageView) customView1.findViewById(R.id.chat_activity_actionbar_image1);
        toolbarLeftImage.setVisibility(View.GONE);
        TextView appNameView = (TextView) customView1.findViewById(R.id.chat_activity_actionbar_appName);
        subtitleView = (TextView) customView1.findViewById(R.id.chat_activity_actionbar_subtitle);
        searchIcon = (ImageView) customView1.findViewById(R.id.search_contact_icon);
        progressBar = (ProgressBar) customView1.findViewById(R.id.contacts_activity_progressBar);
        // Hidden until startSync shows it. showSyncEnded hides it again.
        progressBar.setVisibility(View.GONE);
        refreshButton = (ImageButton) customView1.findViewById(R.id.refresh_contact_icon);
        addContactIcon = customView1.findViewById(R.id.add_contact_icon);

        appNameView.setText("Contacts");
        appNameView.setTypeface(Typeface.DEFAULT_BOLD);
        appNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,28f);

        // LayoutParams for the custom view in the action bar. Settings Width & Height to that of parent
        Toolbar.LayoutParams layoutParams = new
                Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setCustomView(customView1, layoutParams);

        // Changing the background color and status bar color of the Action Bar & Status Bar for SDK >= 21
        if (Build.VERSION.SDK_INT >= 21) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(getActivity().getDrawable(R.color.colorBlueTheme4));
        }
        // For SDK < 21
        else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        // setStatusBarColor needs API 21. The translucent flag has to be cleared and the
        // system-bar-backgrounds flag added, or the color is not drawn.
        if (Build.VERSION.SDK_INT >= 21){
            Window win = getActivity().getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(ContextCompat.getColor(getActivity(),R.color.colorBlueTheme4Dark));
        }

        TextView contactsTitleView = (TextView) view.findViewById(R.id.contacts_textView);

        searchLayout = (LinearLayout) view.findViewById(R.id.search_contact_linear);
        // The search row stays hidden until the search icon is tapped.
        searchLayout.setVisibility(View.GONE);
        searchEditText = (EditText) view.findViewById(R.id.search_contact_edittext);
        searchEditText.setVisibility(View.GONE);
        backButton = (ImageButton) view.findViewById(R.id.back_button_search_contact);

        // Syncing Phone Contacts
        startSync();

        // RecyclerView with Custom adapter to show the Contacts
        contacts = new ArrayList<>();
        // The adapter is given the shared contacts list, so loadContacts' in-place replace plus
        // notifyDataSetChanged is enough to refresh the rows.
        recyclerView = (RecyclerView) view.findViewById(R.id.user_mainscreen_contacts_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        final RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        // Row change animations last 250 ms.
        animator.setChangeDuration(250);
        recyclerView.setItemAnimator(animator);
        adapter = new ContactsFragment.ContactsAdapter(getActivity(), contacts);
        recyclerView.setAdapter(adapter);
        // Runs on the UI thread with the current table contents, before the sync thread finishes.
        loadContacts();

        // Toolbar icon click listeners
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enters search mode: the toolbar is hidden and the search row and field are
                // shown. A text watcher is attached on each tap.
                isSearching = true;
                toolbar.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.setVisibility(View.VISIBLE);

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the soft keyboard for the search field's window.
                inputMethodManager.toggleSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED,0);
                searchEditText.requestFocus();
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Each edit filters against the full contacts list, not against the
                        // previous result.
                        filterContacts(s.toString());
                    }
                });
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts another background sync. The button stays hidden until that sync ends.
                startSync();
            }
        });
        addContactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current activity is finished, so going back from the add screen does not
                // return here.
                Intent addContactIntent = new Intent(getActivity(), AddContact.class);
                startActivity(addContactIntent);
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * In search mode this closes the search row and restores the full list. Otherwise it opens the
     * main home screen and finishes the current activity.
     */
    public void handleBack() {
        if (isSearching) {
            isSearching = false;
            toolbar.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchEditText.setVisibility(View.GONE);
            // show the full list again instead of the last filtered one
            adapter.setContacts(contacts);
            loadContacts();
        }
        else {
            // Returning to the main home screen
            Intent mainScreenIntent = new Intent(getActivity(),MainHomeActivity.class);
            startActivity(mainScreenIntent);
            // Applies the slide animations to the transition just started. It has to be called
            // right after startActivity.
            getActivity().overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
            getActivity().finish();
        }
    }

    /**
     * Shows the spinner and hides the refresh button until showSyncEnded runs. The work goes on
     * its own thread because Android does not allow network calls on the main thread.
     */
    private void startSync() {
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        contactCount = 0;
        Thread syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                syncPhoneContacts();
            }
        });
        syncThread.start();
    }
    /**
     * Runs on the sync thread. It scans the phone book, sends the kept numbers and the stored
     * phone-type numbers to the server, stores the reply, drops phone-type rows the reply did not
     * list, reloads the list, and starts the image queue. syncAddedContacts runs at the end
     * whether or not the upload succeeded.
     */
    private void syncPhoneContacts() {
        contactCount = 0;

        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The phone data URI has one row per phone number, so a contact with two numbers is seen
        // twice. Rows come sorted by display name.
        Cursor cursor = contentResolver.query(contactUri,null,null,null,ContactsContract.Contacts.DISPLAY_NAME);
        // If the cursor returned is valid, get the phone number
        if (cursor.getCount() > 0) {
            phoneBuffer = new StringBuilder();
            contactCount = 0;
            // A fresh phoneBuffer is made only when the phone book has rows. Otherwise the buffer
            // from an earlier call is left as it was.
            while (cursor.moveToNext()) {
                contactCount++;
                String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The account name column is read into accountType, and only it decides which rows
                // are kept below.
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                // a contact kept on the device alone has no account name: it is the phone's own
                if (accountType == null) {
                    accountType = "Phone";
                }
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
                boolean containEmail = accountType.contains("@");

                if (hasPhoneNumber > 0 & (accountType.contains("Phone") | containEmail)) {
                    // econtact phone number string cleaning
                    contactNumber = contactNumber.replaceAll("\\s+","");
                    contactNumber = contactNumber.trim();
                    contactNumber = contactNumber.replaceAll("\\(","");
                    contactNumber = contactNumber.replaceAll("\\)","");
                    contactNumber = contactNumber.replaceAll("\\-","");

                    // Contact Name cleaning
                    contactName.replaceAll("'","");

                    // Adding No. if not equal to the owner's phone no.
                    if (!ownPhone.contains(contactNumber)) {
                        // Each number is prefixed with "|". The prefixes are turned into a quoted
                        // SQL-style list below.
                        phoneBuffer.append("|" + contactNumber);
                    }
                }
            }

            // Query to get the list of contacts from temp online user table before uploading to server
            String queryString = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName()
                    + " WHERE is_phone_contact = " + AppConstantsClass.GeneralConstants.CONTACT_TYPE_PHONE
                    + " AND phoneno <> '" + ownPhone + "' ORDER BY " +
                    AppConstantsClass.DatabaseNames.getLocalUsernameColumn() + " ASC" + ";";

            // Numbers already stored as phone-type contacts are sent again, so the server returns
            // them and they survive the delete step.
            Cursor onlineCursor = database.rawQuery(queryString, null);

            if (onlineCursor.getCount() > 0) {
                while (onlineCursor.moveToNext()) {
                    String onlinePhoneNo = onlineCursor.getString(onlineCursor.getColumnIndexOrThrow("phoneno"));
                    phoneBuffer.append("|" + onlinePhoneNo);
                }
            }
            // Worked example: the buffer "|111|222" gains "')" to give "|111|222')". replaceFirst
            // turns that into "('111|222')", and replaceAll into "('111','222')", the string that
            // is uploaded.
            phoneBuffer.append("')");

            String phoneString = phoneBuffer.toString().replaceFirst("\\|", "('");
            phoneString = phoneString.replaceAll("\\|", "','");
            // uploadPhones returns false on any exception, after ending the spinner itself. In
            // that case the table is left untouched and control goes straight to
            // syncAddedContacts.
            if (uploadPhones(phoneString)) {

                cursor.close();
                // Creation and storing contacts in Online Contact Table
                storeOnlineContacts(serverResponse,"key_online_contacts",AppConstantsClass.GeneralConstants.CONTACT_TYPE_PHONE);

                // deletePhoneList is empty when the reply had no contacts or failed to parse. In
                // that case no row is deleted.
                if (!deletePhoneList.toString().isEmpty()) {
                    // Delete contacts which have been deleted from the phone contact list
                    String query = "DELETE FROM Ridersapp_LocalOnlineUserTable WHERE phoneno NOT IN " +
                            deletePhoneList.toString() + " AND is_phone_contact = "
                            + AppConstantsClass.GeneralConstants.CONTACT_TYPE_PHONE + ";";

                    // Removes phone-type rows whose number was not in the reply. Each number in
                    // the list was quoted through sqlEscapeString.
                    database.execSQL(query);

                    // Loading Contacts to the Recyclerview
                    loadContacts();
                    // Starts draining the image queue that storeOnlineContacts may have just
                    // filled.
                    processDownloadQueue();

                    showSyncEnded();
                }
                else {
                    // Loading Contacts to the Recyclerview
                    loadContacts();
                    processDownloadQueue();

                    showSyncEnded();
                }
            }
        }
        // Runs on the same background thread after the phone step, whatever that step's outcome.
        syncAddedContacts();
    }

    /**
     * Repeats the upload, store and delete cycle for rows stored as added contacts only. When no
     * such row exists, nothing is sent and no UI is touched here.
     */
    private void syncAddedContacts() {
        // Processing contacts which are added manually i.e contact added ,which are not a part of the phone book
        phoneBuffer = new StringBuilder();

        // Query to get the list of contacts from temp online user table before uploading to server
        String queryString = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName()
                + " WHERE is_phone_contact = " + AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED
                + " AND phoneno <> '" + ownPhone + "' ORDER BY " +
                AppConstantsClass.DatabaseNames.getLocalUsernameColumn() + " ASC" + ";";

        Cursor addedCursor = database.rawQuery(queryString, null);

        if (addedCursor.getCount() > 0) {
            while (addedCursor.moveToNext()) {
                String onlinePhoneNo = addedCursor.getString(addedCursor.getColumnIndexOrThrow("phoneno"));
                phoneBuffer.append("|" + onlinePhoneNo);
            }
            // The same "|a|b" to "('a','b')" conversion as in the phone book step.
            phoneBuffer.append("')");

            String phoneString = phoneBuffer.toString().replaceFirst("\\|", "('");
            phoneString = phoneString.replaceAll("\\|", "','");
            if (uploadPhones(phoneString)) {
                // Storing online contacts sent by server to the local table
                storeOnlineContacts(serverResponse,"key_online_contacts",AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED);

                // An empty deletePhoneList means the reply listed nobody or could not be parsed,
                // so no added contact is deleted.
                if (!deletePhoneList.toString().isEmpty()) {
                    // Delete added contacts which were not returned by the server
                    String query = "DELETE FROM Ridersapp_LocalOnlineUserTable WHERE phoneno NOT IN " +
                            deletePhoneList.toString() + " AND is_phone_contact = "
                            + AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED + ";";

                    // Deletes added-type rows whose number was not returned by the server.
                    database.execSQL(query);

                    // Loading Contacts to the Recyclerview
                    loadContacts();
                    processDownloadQueue();

                    showSyncEnded();
                }
                else {
                    // Loading Contacts to the Recyclerview
                    loadContacts();
                    processDownloadQueue();

                    showSyncEnded();
                }
            }
        }
    }

    /**
     * Called from both the UI thread and background threads. It reads every phone, added and group
     * row except the owner's own, sorted by type and then by username, and hands the result to the
     * UI thread.
     */
    private void loadContacts() {
        // built apart and handed to the shown list on the UI thread, which may be drawing it meanwhile
        final ArrayList<ContactItem> loadedContacts = new ArrayList<>();

        // Query to fetch all contacts from the database excluding own phone no.
        String queryString = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName()
                + " WHERE is_phone_contact IN (" + AppConstantsClass.GeneralConstants.CONTACT_TYPE_PHONE
                + "," + AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED + "," + AppConstantsClass.GeneralConstants.CONTACT_TYPE_GROUP + ") AND "
                + "phoneno <> '" + ownPhone + "' ORDER BY is_phone_contact,username ASC" + ";";

        // its own cursor: the sync thread and the UI thread may both be loading
        Cursor contactCursor = database.rawQuery(queryString,null);
        if (contactCursor.getCount() > 0) {
            // Overwrites the phone book count with the number of rows shown.
            contactCount = contactCursor.getCount();

            String onlineContactUsername;
            String onlineContactPhoneNo;
            String onlineProfileImagePath;
            int onlineIsPhoneContact;

            // -1 lies below any non-negative type value, so the first row is always marked as the
            // start of a group.
            int previousContactType = -1;
            boolean isGroupStart = false;

            while (contactCursor.moveToNext()) {
                onlineContactPhoneNo = contactCursor.getString(contactCursor.getColumnIndexOrThrow("phoneno"));
                onlineContactUsername = contactCursor.getString(contactCursor.getColumnIndexOrThrow("username"));
                onlineProfileImagePath = contactCursor.getString(contactCursor.getColumnIndexOrThrow("profile_image_path"));
                onlineIsPhoneContact = contactCursor.getInt(contactCursor.getColumnIndexOrThrow("is_phone_contact"));

                // Because rows are sorted by type, a row starts a new group exactly when its type
                // rises above the last one seen. For example, types 1,1,2 give true,false,true.
                isGroupStart = previousContactType < onlineIsPhoneContact;

                if (previousContactType < onlineIsPhoneContact) {
                    previousContactType = onlineIsPhoneContact;
                }

                ContactItem item = new ContactItem(onlineContactPhoneNo,onlineContactUsername,onlineProfileImagePath,onlineIsPhoneContact,isGroupStart);
                loadedContacts.add(item);
            }
            // getActivity() returns null once the fragment is detached. The exception that follows
            // is swallowed, and that load is simply dropped.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is refilled in place so the adapter's reference stays valid. An
                        // empty table never reaches this point, so it leaves the shown list as it
                        // was.
                        contacts.clear();
                        contacts.addAll(loadedContacts);
                        subtitleView.setText(loadedContacts.size() + " contacts");
                        adapter.notifyDataSetChanged();
                    }
                });

            } catch (Exception e) {
                //Do Nothing
            }
        }
        contactCursor.close();
    }
    /**
     * Case-insensitive substring match on usernames, into a new list, so contacts itself is never
     * changed. For example, "an" matches both "Daniel" and "ANNA".
     */
    private void filterContacts(String param) {
        ArrayList<ContactItem> tempContacts = new ArrayList<>();
        for (int i=0; i<contacts.size(); i++) {
            // If the params contains the string in the names, add it to the temp list
            if (contacts.get(i).getUsername().toLowerCase().contains(param.toLowerCase())) {
                tempContacts.add(contacts.get(i));
            }
        }

        // if the search edittext text is 0, reset temp to the full contact list
        if (param.length() == 0) {
            // An empty query points the adapter back at the shared list itself rather than at a
            // copy.
            tempContacts = contacts;
        }
        adapter.setContacts(tempContacts);
    }

    /**
     * Takes only the first queued row. A URL containing the profile host string is downloaded over
     * HTTPS on a new thread. Any other URL is fetched from S3 by its last path segment. An empty
     * queue reloads the list so finished images are shown.
     */
    private void processDownloadQueue() {

        String checkDownloadTableQuery = "SELECT * FROM ridersapp_profile_img_download_list_table;";
        /**
         * Querying the table to get the queue list of images to be downloaded
         * The download_url field in the FIRST ROW is used to get the image name and image storage path, then the download is started
         * Once downloaded, the ROW details are deleted from the table and the next row is processed
         * */
        Cursor downloadCursor = database.rawQuery(checkDownloadTableQuery, null);
        if (downloadCursor.getCount() > 0) {
            String user_phone;
            String download_url;
            int id;

            downloadCursor.moveToNext();
            id = downloadCursor.getInt(downloadCursor.getColumnIndexOrThrow("_id"));
            user_phone = downloadCursor.getString(downloadCursor.getColumnIndexOrThrow("user_phone"));
            download_url = downloadCursor.getString(downloadCursor.getColumnIndexOrThrow("download_url"));

            if (download_url.contains("profile-host.example")) {
                // Kept in the downloadUrl field, which the download thread reads.
                downloadUrl = download_url;
                String fileName;
                String imageName;

                // Example: ".../pics/a1.png" gives imageName "a1.png". The part after the last
                // dot, "png", goes into fileName and is passed on as the image extension.
                int iAt = downloadUrl.lastIndexOf("/");
                imageName = downloadUrl.substring(iAt + 1);
                int fileName_iAt = imageName.lastIndexOf("."); //finds last occurrence of "."
                fileName = imageName.substring(fileName_iAt + 1);

                downloadCursor.close();
                final String finalImageName = imageName;
                final String fileName1 = fileName;

                Thread downloadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadProfileImage(downloadUrl,finalImageName,fileName1);
                    }
                });
                downloadThread.start();
            } else {
                String fileName;
                int iAt = download_url.lastIndexOf("/");
                fileName = download_url.substring(iAt + 1);

                // For ".../pics/a1.png" this passes "a1.png", which downloadFile turns into the
                // key "ProfileImages/a1.png".
                downloadFile(fileName);
            }
        } else {
            loadContacts();
        }
    }
    /**
     * Parses the reply and, for each listed contact, inserts a new row or updates the stored image
     * path. Images whose local file is missing or whose name changed are queued for download. It
     * also builds deletePhoneList, the quoted set of returned numbers that the callers use for
     * their NOT IN delete.
     */
    private void storeOnlineContacts(String jsonString, String key, int phoneContactType) {
        // Getting the storage dir in order to get the file name of the file to be downloaded to device
        File sdcard = Environment.getExternalStorageDirectory();
        // The local profile image folder. downloadFile and downloadProfileImage write to the same
        // path.
        String saveToPath = "/TordaRen/Media/TordaRenImages/TordaRenProfile";
        File file = new File(sdcard.getAbsoluteFile(), saveToPath);
        Cursor privateCursor = null;

        // Reset on every call, so each delete only uses numbers from the current reply.
        deletePhoneList = new StringBuilder();

        try {
            // Getting JSON Object data from the JSON String Sent from Server
            JSONObject jsonObject = new JSONObject(jsonString);

            // Getting JSON array in the JSON Object with key as argument
            JSONArray contactArray = jsonObject.getJSONArray(key);

            if (contactArray.length() > 0) {
                for (int i=0; i<contactArray.length(); i++) {
                    JSONObject contactObject = contactArray.getJSONObject(i);
                    String contactUsername;
                    String contactPhone;
                    String contactImagePath;
                    String contactImageThumb;

                    if (key.equalsIgnoreCase("key_online_contacts")) {
                        // Contact details are saved to the local online user table in the order they arrive from the server
                        // A profile image whose file is missing or whose name changed is put in the download queue table
                        contactPhone = contactObject.getString("phoneno");
                        contactUsername = contactObject.getString("username");
                        contactImagePath = contactObject.getString("profile_image_path");
                        contactImageThumb = contactObject.getString("profile_image_thumbnail");

                        // Performing Queries on the Temp Online User Table to perform operations on local table

                        String query = "SELECT * FROM Ridersapp_LocalOnlineUserTable WHERE phoneno = ?;";
                        try {
                            // The number is bound as a parameter, so quotes in it do not change
                            // the query.
                            privateCursor = database.rawQuery(query,new String[]{contactPhone});
                        }
                        catch (SQLException e1) {
                            //Do Nothing
                        }
                        contactPhone.equalsIgnoreCase(ownPhone);

                        // An existing row's username is not updated here. Only its image path, and
                        // in the rename case its type, can change.
                        if (privateCursor.getCount() > 0) {
                            // Means contact already exists in the temp table
                            // Compare the stored image file name with the one sent by the server
                            privateCursor.moveToNext();
                            String privateUsername = privateCursor.getString(privateCursor.getColumnIndexOrThrow("username"));
                            String privateImagePath = privateCursor.getString(privateCursor.getColumnIndexOrThrow("profile_image_path"));
                            // Only the last path segments are compared, case-insensitively. A
                            // stored ".../p1.jpg" and a server ".../P1.JPG" count as the same
                            // image.
                            String privateImageFileName = privateImagePath.substring(privateImagePath.lastIndexOf("/") + 1);

                            String contactImageFileName = contactImagePath.substring(contactImagePath.lastIndexOf("/") + 1);


                            // Same image name: only a missing file is queued. The row is not
                            // updated, so its is_phone_contact value stays as it was.
                            if (privateImageFileName.equalsIgnoreCase(contactImageFileName)) {
                                File fileCheck = new File(file.getAbsoluteFile(), contactImageFileName);
                                // If downloaded image file does not exist in the directory, put it in queue list so that it is downloaded
                                if (!fileCheck.exists()) {
                                    // File does not exist so put it in download queue
                                    String queryString = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url)" +
                                            " VALUES(?,?);";
                                    try {
                                        database.execSQL(queryString, new Object[]{contactPhone, contactImagePath});
                                    } catch (SQLException e2) {
                                        //Do Nothing
                                    }
                                }
                            } else {
                                // Means both image names are different and client/contact have updated image
                                // Put the image in the download queue to be downloaded.
                                String queryString = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url)" +
                                        " VALUES(?,?);";
                                try {
                                    database.execSQL(queryString, new Object[]{contactPhone, contactImagePath});
                                } catch (SQLException e2) {
                                    //Do Nothing
                                }

                                // The row is pointed at where the file will be saved locally, not
                                // at the server URL. Glide then loads it from disk once the
                                // download finishes.
                                contactImagePath = file.getAbsoluteFile() + "/" + contactImageFileName;
                                // The update also sets the row's type to the type being synced.
                                String updateString = "UPDATE Ridersapp_LocalOnlineUserTable SET profile_image_path=?"
                                        + ",is_phone_contact = " + phoneContactType + " WHERE phoneno=?;";

                                try {
                                    database.execSQL(updateString, new Object[]{contactImagePath, contactPhone});
                                }
                                catch (SQLException e2) {
                                    //Do Nothing
                                }
                            }
                            privateCursor.close();
                        } else {
                            // Means contact does not exist
                            String downloadUrl = contactImagePath;
                            String imageFileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
                            File fileCheck = new File(file.getAbsoluteFile(), imageFileName);
                            // If downloaded image file does not exist in the directory, put it in queue list so that it is downloaded
                            if (!fileCheck.exists()) {
                                // File does not exist so put it in download queue
                                String queryString = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url)" +
                                        " VALUES(?,?);";
                                try {
                                    database.execSQL(queryString, new Object[]{contactPhone, downloadUrl});
                                } catch (SQLException sqle) {
                                    //Do Nothing
                                }
                            }
                            // New rows also store the local file path, even before the image
                            // exists. Glide shows its placeholder until the file arrives.
                            contactImagePath = file.getAbsoluteFile() + "/" + imageFileName;
                            String queryString2 = "INSERT INTO Ridersapp_LocalOnlineUserTable (phoneno,username,is_phone_contact,profile_image_path) " +
                                    "VALUES (?,?," + phoneContactType + ",?);";
                            try {
                                database.execSQL(queryString2, new Object[]{contactPhone, contactUsername, contactImagePath});
                            } catch (SQLException e3) {
                                // Do Nothing
                            }

                            privateCursor.close();
                        }
                        String deleteString = "";
                        // Example with three numbers a, b, c: the first gives "('a',", the middle
                        // gives "'b',", and the last gives "'c')", together "('a','b','c')". A
                        // single number gives "('a')". sqlEscapeString quotes each number and
                        // doubles any single quote inside it.
                        if (i == 0) {
                            if (i == contactArray.length() - 1) {
                                deleteString = "(" + DatabaseUtils.sqlEscapeString(contactPhone) + ")";
                                deletePhoneList.append(deleteString);
                            } else {
                                // Means contactArray length is morethan 1
                                deleteString = "(" + DatabaseUtils.sqlEscapeString(contactPhone) + ",";
                                deletePhoneList.append(deleteString);
                            }
                        } else if ((i > 0) & (i < contactArray.length() - 1)) {
                            deleteString = DatabaseUtils.sqlEscapeString(contactPhone) + ",";
                            deletePhoneList.append(deleteString);
                        } else {
                            // Also reached when i is the last index, which closes the list with
                            // ")".
                            deleteString = DatabaseUtils.sqlEscapeString(contactPhone) + ")";
                            deletePhoneList.append(deleteString);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // a list cut short deletes nothing
            deletePhoneList = new StringBuilder();
        }
    }

    /**
     * Posts form fields "passedPhones" and "api", URL-encoded, to the decrypted address, and keeps
     * the whole reply in serverResponse. Setting setDoOutput(true) makes the HTTP connection send
     * a POST.
     */
    private boolean uploadPhones(String phoneBuffer) {
        // If decryption fails, "DecryptionError" is not a valid URL, so new URL throws and the
        // method returns false.
        String phpFileName = decrypt(AppConstantsClass.ServerQueries.userMainScreenQuery);
        boolean anyGood  = true;

        try {
            // Setting data to be passed to the server
            String passedPhones = URLEncoder.encode("passedPhones", "UTF-8") + "="
                    + URLEncoder.encode(phoneBuffer, "UTF-8");

            String api_call = URLEncoder.encode("api", "UTF-8") + "="
                    + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");
            passedPhones += "&" + api_call;

            // Sending / Receiving data to and fro the server.
            serverUrl = new URL(phpFileName);
            serverConnection = serverUrl.openConnection();
            serverConnection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(serverConnection.getOutputStream());
            wr.write(passedPhones);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(serverConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String temp_str;
            // readLine drops line breaks, so the reply lines are joined with nothing between them.
            while ((temp_str = reader.readLine()) != null) {
                sb.append(temp_str);
            }

            // The final string sent from server
            serverResponse = sb.toString();
            return anyGood;

        } catch (Exception e) {
            // nothing from the server: the sync stops here, and the refresh button is back for another try
            showSyncEnded();
            return false;
        }
    }

    // Changing Foreground UI view data on the MainScreen: the spinner goes, the refresh button is back
    private void showSyncEnded() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception e) {
            // Do Nothing
        }
    }

    // Downloads a profile image from the S3 bucket
    public void downloadFile(String fileName) {
        // S3 objects live under "ProfileImages/", with the same file name the image is saved under
        // locally.
        final String KEY_NAME = "ProfileImages/" + fileName;

        File sdcard = Environment.getExternalStorageDirectory();
        String saveToPath = "/TordaRen/Media/TordaRenImages/TordaRenProfile";
        File file = new File(sdcard.getAbsoluteFile(), saveToPath);
        // Creates the local folder if it is missing, before the transfer writes into it.
        file.mkdirs();

        File downloadFile = new File(file.getAbsoluteFile(), fileName);
        try {
            // The transfer runs asynchronously. The listener attached below deletes the queue row
            // and moves to the next one when the transfer completes or errors.
            TransferObserver observer = transferUtility.download(
                    decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                    KEY_NAME,
                    downloadFile
            );
            attachTransferListener(observer,downloadFile,"DOWNLOAD");
        }
        catch (Exception e) {
            // Since exception occured, delete the file name from the database table as queue and process next file
            String deleteString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
            try {
                // LIKE with a leading "%" matches any queued URL that ends with this file name. An
                // "_" in the name matches any single character.
                database.execSQL(deleteString, new Object[]{"%" + fileName});
                processDownloadQueue();
            }
            catch (SQLException e1) {
                // Do Nothing
            }
        }

    }

    // Downloads a profile image over HTTPS and stores it in the profile image folder
    private void downloadProfileImage(String downloadUrl, final String finalImageName, String imageExt) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try {
            final URL myFileUrl = new URL(downloadUrl);

            // options_new and options are the same object, so settings made through either name
            // apply to both.
            BitmapFactory.Options options_new = options;
            options_new.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(((HttpsURLConnection) myFileUrl.openConnection()).getInputStream(), null, options_new);
            final int actualHeight = options_new.outHeight;
            final int actualWidth = options_new.outWidth;

            // Images no larger than 4000 by 4000 pixels are decoded at full size.
            if (actualHeight <= 4000 && actualWidth <= 4000) {
                options_new = options;
                options_new.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeStream(((HttpsURLConnection) myFileUrl.openConnection()).getInputStream(), null, options_new);
                String dimensions = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);

            } else {
                // Example: 16000 high by 12000 wide halves to 8000 and 6000. The loop doubles
                // sampleSize from 1 to 2, where 3000 falls below 4000, so the image decodes at
                // about 8000 by 6000. An image of 5000 by 3000 halves to 2500 and 1500, the loop
                // never runs, and it decodes at full size.
                int nowHeight = actualHeight / 2;
                int nowWidth = actualWidth / 2;
                int sampleSize = 1;

                while (nowHeight / sampleSize >= 4000 && nowWidth / sampleSize >= 4000) {
                    sampleSize = sampleSize * 2;
                }

                options_new = options;
                options_new.inSampleSize = sampleSize;
                options_new.inJustDecodeBounds = false;

                bitmap = BitmapFactory.decodeStream(((HttpsURLConnection) myFileUrl.openConnection()).getInputStream(), null, options_new);
                String dimensions = String.valueOf(options.outWidth) + " " + String.valueOf(options.outHeight);
            }
        } catch (Exception e) {
            // Do Nothing
        }

        final Bitmap bitmap1 = bitmap;
        // If decoding failed, bitmap1 is null and compress throws. The catch below then deletes
        // the queue row all the same, so the queue keeps moving.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File sdcard = Environment.getExternalStorageDirectory();
                String saveToPath = "/TordaRen/Media/TordaRenImages/TordaRenProfile";
                File file = new File(sdcard.getAbsoluteFile(), saveToPath);
                file.mkdirs();

                File downloadFile = new File(file.getAbsoluteFile(), finalImageName);

                try {
                    FileOutputStream fos = new FileOutputStream(downloadFile);

                    // Chosen by the extension taken from the URL. Any other extension compresses
                    // nothing, leaving an empty file, and the row is still removed.
                    if (imageExt.equalsIgnoreCase("jpg") | imageExt.equalsIgnoreCase("JPEG")) {
                        // Quality 100. The PNG format ignores the quality value because it is
                        // lossless.
                        bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } else if (imageExt.equalsIgnoreCase("PNG")) {
                        bitmap1.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    fos.flush();
                    fos.close();

                    // An exact match on the URL, unlike the suffix LIKE used on the S3 path.
                    String deleteString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";

                    try {
                        database.execSQL(deleteString, new Object[]{downloadUrl});
                        // Advances to the next queued image. Each call removes one row, so the
                        // chain ends when the queue is empty.
                        processDownloadQueue();
                    } catch (SQLException e) {
                        // Do Nothing
                    }
                } catch (Exception e) {
                    String deleteString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url = ?;";

                    try {
                        database.execSQL(deleteString, new Object[]{downloadUrl});
                        processDownloadQueue();
                    } catch (SQLException e1) {
                        // Do Nothing
                    }
                }
            }
        });
    }

    /**
     * Builds a Cognito caching credentials provider from the decrypted identity pool ID in region
     * AP_SOUTH_1, then hands it to setCredentials to create the S3 client.
     */
    public void initCognito() {

        // Initialize the Amazon Cognito credentials provider

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getActivity(),
                decrypt(AppConstantsClass.GeneralConstants.awsIdentityPoolId), // Identity Pool ID
                Regions.AP_SOUTH_1 // Region
        );
        setCredentials(credentialsProvider);
    }
    /**
     * Creates the S3 client with these credentials. Its region has to match the bucket's region,
     * or requests go to the wrong endpoint.
     */
    public void setCredentials(CognitoCachingCredentialsProvider credentialsProvider) {

        // Create an S3 client

        s3Client = new AmazonS3Client(credentialsProvider);

        // Set the region of your S3 bucket

        s3Client.setRegion(Region.getRegion(Regions.AP_SOUTH_1));

    }
    /**
     * Needs s3Client already set, so it has to run after initCognito.
     */
    public void initTransferUtility() {
        transferUtility = new TransferUtility(s3Client, getActivity());
    }

    /**
     * Only a completed download and onError act: each removes the queued URL ending in the file's
     * name and advances the queue. The other states, including FAILED and CANCELED, do nothing
     * here.
     */
    public void attachTransferListener(TransferObserver observer, final File file, final String operation) {
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Switches on the enum's name string, so each case label must match a
                // TransferState constant exactly.
                switch (state.toString()) {
                    case "WAITING" :
                        break;
                    case "WAITING_FOR_NETWORK" :
                        break;
                    case "IN_PROGRESS" :
                        break;
                    case "COMPLETED":
                        if (operation.equalsIgnoreCase("DOWNLOAD")) {
                            String deleteString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                            try {
                                database.execSQL(deleteString, new Object[]{"%" + file.getName()});
                                processDownloadQueue();
                            } catch (SQLException e) {
                                // Do Nothing
                            }
                        }
                        else {
                            // Do Nothing
                        }
                        break;
                    case "FAILED":
                        break;
                    case "CANCELED":
                        break;
                }
            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if (operation.equalsIgnoreCase("DOWNLOAD")) {
                    String deleteString = "DELETE FROM ridersapp_profile_img_download_list_table WHERE download_url LIKE ?;";
                    try {
                        database.execSQL(deleteString, new Object[]{"%" + file.getName()});
                        processDownloadQueue();
                    } catch (SQLException e1) {
                        //Do Nothing
                    }
                }
            }
        });
    }

    /**
     * Holds its own list reference, which starts as the fragment's contacts list. setContacts
     * swaps it, for example to a search result.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

        Context context;
        ArrayList<ContactItem> contacts;

        private ContactsAdapter(Context context, ArrayList<ContactItem> contacts) {
            this.context = context;
            this.contacts = contacts;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets its own view type. RecyclerView only reuses holders within the
            // same type, and onCreateViewHolder ignores the type, inflating the same layout each
            // time.
            return position;
        }

        @Override
        public ContactsFragment.ContactsAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View mView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.contacts_activity_list_layout, parent, false);

            return new ContactViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(ContactsFragment.ContactsAdapter.ContactViewHolder holder, final int position) {
            String title = contacts.get(position).getUsername();
            String phone = contacts.get(position).getPhone();
            String imgPath = contacts.get(position).getImagePath();
            int type = contacts.get(position).getType();
            boolean isGroupStart = contacts.get(position).isGroupStart();

            // Phone and header are hidden on every bind so that a reused holder does not keep an
            // earlier row's header.
            holder.nameView.setText(title);
            holder.phoneView.setVisibility(View.GONE);
            holder.typeLayout.setVisibility(View.GONE);

            // The header appears only on the first row of each type, as marked by loadContacts,
            // and its label comes from the type constant.
            if (isGroupStart) {
                if (type == AppConstantsClass.GeneralConstants.CONTACT_TYPE_PHONE) {
                    holder.typeView.setText("PHONE CONTACTS");
                }
                if (type == AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED) {
                    holder.typeView.setText("ADDED BY YOU");
                }
                if (type == AppConstantsClass.GeneralConstants.CONTACT_TYPE_GROUP) {
                    holder.typeView.setText("GROUP CONTACTS");
                }
                holder.typeLayout.setVisibility(View.VISIBLE);
            }

            // Clips the image to the view's outline, as given by its background shape.
            holder.imageView.setClipToOutline(true);
            RequestOptions mRequestOptions = new RequestOptions()
                    .centerCrop()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.placeholder);

            // Tying the request to the fragment stops the load when the fragment is destroyed.
            // Disk caching keeps the image across list refreshes.
            Glide.with(ContactsFragment.this).load(imgPath).apply(mRequestOptions).into(holder.imageView);

            // Set again on every bind. The position comes from the holder at click time and is
            // looked up in the adapter's current list, so a filtered list opens the tapped
            // contact.
            holder.setClickListener(new ClickListener() {
                @Override
                public void onItemClick(View v, int pos) {

                    Intent riderIntent = new Intent(getActivity(),RiderDashboard.class);
                    Bundle bundle = new Bundle();
                    // The dashboard receives the rider's number and the calling screen's name
                    // under these keys.
                    bundle.putString("riderPhone", contacts.get(pos).getPhone());
                    bundle.putString("callingActivity","ContactFragment");
                    riderIntent.putExtras(bundle);
                    startActivity(riderIntent);
                    getActivity().finish();
                }
            });
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        /**
         * Replaces the list reference and redraws all rows, with no item animations.
         */
        public void setContacts(ArrayList<ContactItem> contactsList) {
            this.contacts = contactsList;
            this.notifyDataSetChanged();
        }

        /**
         * Caches one row's views and passes taps on the whole row to the listener set by
         * onBindViewHolder.
         */
        private class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView nameView;
            TextView phoneView;
            TextView typeView;
            ImageView imageView;
            ConstraintLayout typeLayout;
            ContactsFragment.ClickListener clickListener;

            private ContactViewHolder(View v) {
                super(v);

                nameView = (TextView) v.findViewById(R.id.listView_text_contact_Name);
                phoneView = (TextView) v.findViewById(R.id.listView_text_contact_Phone);
                typeView = (TextView) v.findViewById(R.id.contact_type_textView);
                imageView = (ImageView) v.findViewById(R.id.contactOverView_img);
                typeLayout = (ConstraintLayout) v.findViewById(R.id.contact_type_constraint_layout);
                LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.contact_details_linearBlock);

                v.setOnClickListener(this);
            }

            public void setClickListener(ContactsFragment.ClickListener clickListener) {
                this.clickListener = clickListener;
            }

            // Forwards item clicks to the registered click listener
            @Override
            public void onClick(View v) {
                // Uses the position as currently laid out. There is no check for a null listener.
                clickListener.onItemClick(v, getLayoutPosition());
            }
        }
    }
    /**
     * Lets a view holder report a tapped row's position back to the adapter's bind code.
     */
    public interface ClickListener {
        public void onItemClick(View v, int pos);
    }

    /**
     * One row of the list. It never changes after construction, and isGroupStart tells the adapter
     * to show a type header above it.
     */
    private class ContactItem {
        private String phone;
        private String username;
        private String imagePath;
        private int type;
        private boolean isGroupStart;

        public ContactItem(String phone, String username, String imagePath, int type, boolean isGroupStart) {
            this.phone = phone;
            this.username = username;
            this.imagePath = imagePath;
            this.type = type;
            this.isGroupStart = isGroupStart;
        }

        public String getUsername() {
            return username;
        }
        public String getPhone() {
            return phone;
        }
        public String getImagePath() {
            return imagePath;
        }
        public int getType() {
            return type;
        }
        public boolean isGroupStart() {
            return isGroupStart;
        }
    }

    /**
     * AES in CBC mode with PKCS5 padding. The key is the UTF-8 bytes of VALUE1, and the IV and the
     * input text are Base64 without line wraps. AES needs a key of 16, 24 or 32 bytes. Any failure
     * returns the literal "DecryptionError" instead of throwing.
     */
    private String decrypt(String text) {
        String key = AppConstantsClass.VALUE1();
        String iv = AppConstantsClass.VALUE3();
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP));
            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(decrypted);
        }
        catch (Exception e) {
           return "DecryptionError";
        }
    }
}
