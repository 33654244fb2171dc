/*
 * Lets the user pick contacts for a new ride, registers the ride with a server, then copies it
 * into the local SQLite database and opens the ride's chat. onCreate opens the database, reads the
 * owner row and the ride details passed by the launching intent, and fills a checkbox list from
 * the local contacts table through RideContactsAdapter, whose listener keeps selectedContacts in
 * step with the boxes. The floating button turns the selection plus the owner into one JSON
 * payload, keeps a copy in rideMembersJson and hands it to SendRideTask. Only when the server
 * answers "insert_done" does saveRideMembers write that same payload into the local ride tables,
 * and insertChatAndOpen then posts the first chat line and switches to the ride chat screen.
 */
package com.tordaren.ridersapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the database handle and the contacts cursor from onCreate until onDestroy, and
 * the adapter, the async task and the save methods all use them, so any code that reaches them
 * must run between those two callbacks.
 */
public class CreateNewRide extends AppCompatActivity
{

   private ProgressBar progressBar;
   private ListView contactsListView;
   /**
    * Cursor over the local contacts table; the adapter binds rows from it and the checkbox
    * listener seeks it back to a row, so it stays open until onDestroy.
    */
   private Cursor contactsCursor;
   private SQLiteDatabase database;

   /**
    * Phone number to display name for each checked contact, and the only map the fab handler
    * reads. Because it is keyed by phone, a contact listed twice collapses into one member entry.
    */
   private HashMap<String, String> selectedContacts;
   /**
    * Counterpart of selectedContacts: a phone moves here when its box is unchecked and is removed
    * again when it is checked.
    */
   private HashMap<String, String> unselectedContacts;

   private RideContactsAdapter contactsAdapter;
   /**
    * Views from the most recent bindView call; they are overwritten on every bind and so point
    * only at the last bound row, which is why the checkbox listener works from its own View
    * argument instead.
    */
   private TextView contactNameView;
   private TextView contactPhoneView;
   private CheckBox contactCheckBox;
   private ImageView contactImage;

   /**
    * Read from the owner table in onCreate and overwritten by the intent extras when the caller is
    * "GetRideDetails"; the owner is added to every payload as the admin member.
    */
   private String ownerName;
   private String ownerPhone;
   /**
    * The group image fields hold only a file name, the text after the last slash, until
    * saveRideMembers rebuilds absolute paths for local storage.
    */
   private String mainGroupName = "";
   private String mainGroupImage = "";
   private String rideGroupName;
   private String rideGroupImage = "";
   private String rideGroupChatKey;
   private String mainGroupChatKey;
   private String ridingBike;
   private String startDate;
   private String startTime;
   private String endDate;
   private String endTime;
   private String duration;
   private String costPerPerson;
   /**
    * The optional ride texts start as "" so the payload has a value for them when no extras
    * arrive.
    */
   private String moreInfo = "";
   private String itinerary = "";
   private String rules = "";
   private String inclusions = "";
   private String exclusions = "";
   /**
    * The exact JSON string sent to the server; saveRideMembers re-parses it so the local rows
    * match what was registered.
    */
   private String rideMembersJson;
   private double rideLat;
   private double rideLng;
   private double rideDistance;

   /**
    * Modal spinner built by initProgressDialog, shown when the fab is pressed and cancelled in
    * onPostExecute and again in insertChatAndOpen.
    */
   private AlertDialog progressDialog = null;

   /**
    * Ends the activity without calling super; the toolbar navigation listener also routes here, so
    * the back key and the up arrow both close the screen the same way.
    */
   @Override
   public void onBackPressed()
   {
      finish();

   }

   @Override
   protected void onDestroy()
   {
      // The cursor is closed before the database it was read from.
      if (contactsCursor != null)
      {
         contactsCursor.close();
      }

      if (database != null)
      {
         database.close();
      }

      super.onDestroy();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_create_new_ride);

      // Opened first because the owner query, the main group lookup, loadContacts and the adapter
      // all read through this one handle.
      database = this.openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

      selectedContacts = new HashMap<>();
      unselectedContacts = new HashMap<>();

      contactsListView = findViewById(R.id.newRide_Listview);
      progressBar = (ProgressBar) findViewById(R.id.action_progressBar);
      progressBar.setVisibility(View.GONE);

      initProgressDialog();

      // Only the first row of the owner table is read; an empty table leaves ownerPhone and
      // ownerName null unless the extras fill them.
      String ownerinfoQuery = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";
      Cursor ownerInfo = database.rawQuery(ownerinfoQuery, null);

      if (ownerInfo.getCount() > 0)
      {
         ownerInfo.moveToFirst();

         ownerPhone = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
         ownerName = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));

         // Closed in both branches so the cursor never outlives onCreate.
         ownerInfo.close();

      }
      else
      {
         ownerInfo.close();

      }

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            onBackPressed();
         }
      });

      // Context.getColor(int) exists only from API 23, hence the check; older devices get plain
      // white.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         toolbar.setTitleTextColor(getColor(R.color.colorPrimary));

      }
      else
      {
         toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));

      }

      getSupportActionBar().setDisplayShowCustomEnabled(true);
      // Shows the up arrow, whose clicks reach the navigation listener set above.
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      LayoutInflater inflater = getLayoutInflater();
      View view = inflater.inflate(R.layout.chat_action_bar_layout,null);
      ImageView actionBarImage = (ImageView) view.findViewById(R.id.chat_activity_actionbar_image1);
      TextView actionBarTitle = (TextView) view.findViewById(R.id.chat_activity_actionbar_appName);

      // Context.getDrawable(int) needs API 21; older devices get an equivalent ColorDrawable
      // parsed from a hex value.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));

      }
      else
      {
         getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));

      }

      // Setting the status bar colour is only possible from API 21, so older devices keep the
      // default bar.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         Window window = this.getWindow();

         // clear FLAG_TRANSLUCENT_STATUS flag:
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

         // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

         // finally change the color
         window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));

      }

      Bundle extras = getIntent().getExtras();

      if (extras != null)
      {
         // The ride fields are filled only when the launcher identifies itself as
         // "GetRideDetails"; any other caller leaves them at their defaults, so the payload
         // carries nulls or empty strings.
         if (extras.getString("callingActivity").equalsIgnoreCase("GetRideDetails"))
         {
            ownerPhone = extras.getString("keyMainActivityPhone");
            ownerName = extras.getString("keyOwnerName");
            rideGroupChatKey = extras.getString("keychatKey");
            rideGroupName = extras.getString("keyGroupName");
            mainGroupChatKey = extras.getString("keyMainChatKey");
            mainGroupName = extras.getString("keyMainGroupName");
            ridingBike = extras.getString("keyRidingBike");
            startDate = extras.getString("keyStartDate");
            startTime = extras.getString("keyStartTime");
            rideDistance = extras.getDouble("keyRideDistance");
            endDate = extras.getString("keyEndDate");
            endTime = extras.getString("keyEndTime");
            rideLat = extras.getDouble("keyRideLat");
            rideLng = extras.getDouble("keyRideLng");
            duration = extras.getString("keyDuration");
            moreInfo = extras.getString("keyMoreInfo");
            costPerPerson = extras.getString("keyCostPerPerson");
            itinerary = extras.getString("keyItinerary");
            rules = extras.getString("keyRules");
            inclusions = extras.getString("keyInclusions");
            exclusions = extras.getString("keyExclusions");
            String imagePath = extras.getString("keyRideGroupImage");
            // Keeps only the file name: "/x/y/r1.jpg" gives "r1.jpg", and a value with no slash
            // gives lastIndexOf -1, so substring(0) keeps the whole string.
            rideGroupImage = imagePath.substring(imagePath.lastIndexOf("/")+1);

            // Finds the main group's image by its chat key; when no row matches, mainGroupImage
            // keeps its "" default.
            String mainChatQuery = "SELECT * FROM ridersapp_group_members_table_local WHERE group_chatkey = ?;";
            Cursor mainChatCursor = database.rawQuery(mainChatQuery, new String[]{String.valueOf(mainGroupChatKey)});

            if (mainChatCursor.getCount() > 0)
            {
               // A fresh cursor sits at position -1, so moveToNext lands on the first row, the
               // same as moveToFirst.
               mainChatCursor.moveToNext();

               String mainImagePath = mainChatCursor.getString(mainChatCursor.getColumnIndexOrThrow("group_image"));
               mainGroupImage = mainImagePath.substring(mainImagePath.lastIndexOf("/")+1);

            }

            mainChatCursor.close();

            getSupportActionBar().setTitle("New Ride in " + mainGroupName);

         }

      }

      // When the contacts table is empty no adapter is set, the list stays blank and the fab can
      // only send the owner.
      loadContacts();

      FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

      fab.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            // The dialog stays up until the server answers.
            progressDialog.show();

            JSONObject membersInfo;
            JSONArray membersList = new JSONArray();

            // With contacts ticked, the payload is one entry per selected member followed by the
            // owner; otherwise the else branch sends the owner alone with ridersCount 1.
            if (!selectedContacts.isEmpty())
            {
               // Members follow HashMap key order, not the order the boxes were ticked, and that
               // order later decides their rider_position.
               List<String> membersPhones = new ArrayList<String>(selectedContacts.keySet());
               int countMembers = membersPhones.size();

               for (String phone : membersPhones)
               {
                  membersInfo = new JSONObject();

                  try
                  {
                     membersInfo.put("phoneno", phone);
                     membersInfo.put("name", selectedContacts.get(phone));
                     // Invited members are never admins and carry "None" as their bike; only the
                     // owner's entry gets adminInd 1 and the chosen ridingBike.
                     membersInfo.put("adminInd", 0);
                     membersInfo.put("msgEnabled", 1);
                     membersInfo.put("adminAccepted", 1);
                     membersInfo.put("ridingBike", "None");
                     // The shared ride details are copied into every member entry, so each local
                     // row written later is complete on its own.
                     membersInfo.put("startDate", startDate);
                     membersInfo.put("startTime", startTime);
                     membersInfo.put("endDate", endDate);
                     membersInfo.put("endTime", endTime);
                     membersInfo.put("rideLat", rideLat);
                     membersInfo.put("rideLng", rideLng);
                     membersInfo.put("duration", duration);
                     membersInfo.put("rideDistance", rideDistance);
                     membersInfo.put("cost_per_person", costPerPerson);
                     membersInfo.put("itinerary", itinerary);
                     membersInfo.put("rules", rules);
                     membersInfo.put("inclusions", inclusions);
                     membersInfo.put("exclusions", exclusions);
                     membersInfo.put("moreInfo", moreInfo);
                     // Counts the owner as well: three ticked contacts give ridersCount 4, and
                     // every entry carries the same total.
                     membersInfo.put("ridersCount", countMembers + 1);
                     membersInfo.put("mainGroupName", mainGroupName);
                     membersInfo.put("mainGroupKey", mainGroupChatKey);
                     membersInfo.put("rideGroupName", rideGroupName);
                     membersInfo.put("rideGroupChatKey", rideGroupChatKey);
                     membersInfo.put("rideGroupImage", rideGroupImage);
                     membersInfo.put("mainGroupImage", mainGroupImage);

                  }
                  catch (JSONException e)
                  {
                  }

                  // The entry is added even when a put threw, holding whichever keys were set
                  // before the exception.
                  membersList.put(membersInfo);

               }

               // The owner goes last, after all members, so in saveRideMembers the loop's final
               // values come from this entry.
               membersInfo = new JSONObject();

               try
               {
                  membersInfo.put("phoneno", ownerPhone);
                  membersInfo.put("name", ownerName);
                  membersInfo.put("adminInd", 1);
                  membersInfo.put("msgEnabled", 1);
                  membersInfo.put("adminAccepted", 1);
                  membersInfo.put("ridingBike", ridingBike);
                  membersInfo.put("startDate", startDate);
                  membersInfo.put("startTime", startTime);
                  membersInfo.put("endDate", endDate);
                  membersInfo.put("endTime", endTime);
                  membersInfo.put("rideLat", rideLat);
                  membersInfo.put("rideLng", rideLng);
                  membersInfo.put("duration", duration);
                  membersInfo.put("rideDistance", rideDistance);
                  membersInfo.put("cost_per_person", costPerPerson);
                  membersInfo.put("itinerary", itinerary);
                  membersInfo.put("rules", rules);
                  membersInfo.put("inclusions", inclusions);
                  membersInfo.put("exclusions", exclusions);
                  membersInfo.put("moreInfo", moreInfo);
                  membersInfo.put("ridersCount", countMembers + 1);
                  membersInfo.put("mainGroupName", mainGroupName);
                  membersInfo.put("mainGroupKey", mainGroupChatKey);
                  membersInfo.put("rideGroupName", rideGroupName);
                  membersInfo.put("rideGroupChatKey", rideGroupChatKey);
                  membersInfo.put("rideGroupImage", rideGroupImage);
                  membersInfo.put("mainGroupImage", mainGroupImage);

               }
               catch (JSONException e)
               {
               }

               membersList.put(membersInfo);

               JSONObject groupInfo = new JSONObject();

               try
               {
                  groupInfo.put("ride_group_members", membersList);
                  // Stored before the task starts because onPostExecute needs the identical string
                  // to save locally once the server accepts it.
                  rideMembersJson = groupInfo.toString();
                  // Runs off the main thread; the payload arrives in doInBackground as strings[0].
                  new SendRideTask().execute(groupInfo.toString());

               }
               catch (JSONException e)
               {
               }

            }
            else
            {
               membersInfo = new JSONObject();

               try
               {
                  membersInfo.put("phoneno", ownerPhone);
                  membersInfo.put("name", ownerName);
                  membersInfo.put("adminInd", 1);
                  membersInfo.put("msgEnabled", 1);
                  membersInfo.put("adminAccepted", 1);
                  membersInfo.put("ridingBike", ridingBike);
                  membersInfo.put("startDate", startDate);
                  membersInfo.put("startTime", startTime);
                  membersInfo.put("endDate", endDate);
                  membersInfo.put("endTime", endTime);
                  membersInfo.put("rideLat", rideLat);
                  membersInfo.put("rideLng", rideLng);
                  membersInfo.put("duration", duration);
                  membersInfo.put("rideDistance", rideDistance);
                  membersInfo.put("cost_per_person", costPerPerson);
                  membersInfo.put("itinerary", itinerary);
                  membersInfo.put("rules", rules);
                  membersInfo.put("inclusions", inclusions);
                  membersInfo.put("exclusions", exclusions);
                  membersInfo.put("moreInfo", moreInfo);
                  // No contacts ticked, so the owner is the only rider.
                  membersInfo.put("ridersCount", 1);
                  membersInfo.put("mainGroupName", mainGroupName);
                  membersInfo.put("mainGroupKey", mainGroupChatKey);
                  membersInfo.put("rideGroupName", rideGroupName);
                  membersInfo.put("rideGroupChatKey", rideGroupChatKey);
                  membersInfo.put("rideGroupImage", rideGroupImage);
                  membersInfo.put("mainGroupImage", mainGroupImage);

               }
               catch (JSONException e)
               {
               }

               membersList.put(membersInfo);

               JSONObject groupInfo = new JSONObject();

               try
               {
                  groupInfo.put("ride_group_members", membersList);
                  rideMembersJson = groupInfo.toString();
                  new SendRideTask().execute(groupInfo.toString());

               }
               catch (JSONException e)
               {
               }

            }

         }

      });

   }

   /**
    * Binds each contact row to a checkbox that adds the contact to selectedContacts or removes it.
    */
   private class RideContactsAdapter extends CursorAdapter
   {
      private LayoutInflater inflater;

      @Override
      public int getViewTypeCount()
      {
         // The row count as type count, together with getItemViewType returning the position,
         // means ListView only hands a recycled view back to the row it came from, so a ticked
         // checkbox is never reused for another contact. ListView needs at least one type, and
         // loadContacts only builds this adapter when the cursor has rows.
         return getCount(); // each row gets its own view type
      }

      private RideContactsAdapter(Context context, Cursor c, int flags)
      {
         super(context, c, flags);
         // The inflater is fetched once here so newView does not look up the system service for
         // every row.
         inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent)
      {
         // attachToRoot is false because the ListView adds the row itself.
         return (inflater.inflate(R.layout.new_ride_listview_layout, parent, false));
      }

      @Override
      public int getItemViewType(int position)
      {
         return position;
      }

      @Override
      public void bindView(View view, final Context context, final Cursor cursor)
      {
         String nameStr = cursor.getString(cursor.getColumnIndexOrThrow("username"));
         final String phoneStr = cursor.getString(cursor.getColumnIndexOrThrow("phoneno"));
         String imageStr = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));

         int orientation = 0;

         contactNameView = view.findViewById(R.id.listView_new_ride_Name);
         contactPhoneView = view.findViewById(R.id.listView_new_ride_Phone);
         contactImage = view.findViewById(R.id.imageView_contacts_new_ride);
         contactCheckBox = view.findViewById(R.id.listView_checkBox_new_ride);

         contactNameView.setText(nameStr);
         contactPhoneView.setText(phoneStr);

         if (imageStr != null && !imageStr.equalsIgnoreCase(""))
         {
            ExifInterface imageExif = null;

            try
            {
               imageExif = new ExifInterface(imageStr);

            }
            catch (IOException e)
            {
            }

            if (imageExif != null)
            {
               orientation = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            }

         }

         contactImage.setClipToOutline(true);

         /************************ GLIDE CODE *****************************/

         RequestOptions options = new RequestOptions()
               .centerCrop()
               .skipMemoryCache(false)
               .diskCacheStrategy(DiskCacheStrategy.ALL)
               .placeholder(R.drawable.placeholder);

         // Glide loads the stored local path, center-cropped, caching originals and transformed
         // images on disk, and shows the placeholder until the load finishes; tying it to the
         // activity stops pending loads when the activity is destroyed.
         Glide.with(CreateNewRide.this)
               .load(imageStr)
               .apply(options)
               .into(contactImage);

         // Captured now because the adapter moves the shared cursor while binding other rows; the
         // listener seeks back to this row before reading it.
         final int pos = cursor.getPosition();

         contactCheckBox.setOnClickListener(new View.OnClickListener()
         {
            String checkedPhone;
            String checkedName;

            @Override
            public void onClick(View v)
            {
               // The adapter's cursor is contactsCursor, so seeking here makes the reads below
               // return this row's phone and name.
               cursor.moveToPosition(pos);
               // v is the clicked checkbox, and findViewById on a view returns that view when its
               // own id matches, so this reads the clicked box rather than the last-bound
               // contactCheckBox field.
               CheckBox checkBox = (CheckBox) v.findViewById(R.id.listView_checkBox_new_ride);

               if (checkBox.isChecked())
               {
                  checkedPhone = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()));
                  checkedName = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn()));

                  // Ticking stores phone and name; ticking the same contact again only overwrites
                  // the same key.
                  selectedContacts.put(checkedPhone, checkedName);
                  unselectedContacts.remove(checkedPhone);

               }
               else if (!checkBox.isChecked())
               {
                  checkedPhone = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalPhoneNoColumn()));
                  checkedName = contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getLocalUsernameColumn()));

                  selectedContacts.remove(checkedPhone);
                  unselectedContacts.put(checkedPhone, checkedName);

               }

            }

         });

      }

   }

   /**
    * Posts the ride payload to the server as a URL-encoded form and passes the raw reply to
    * onPostExecute on the main thread.
    */
   private class SendRideTask extends AsyncTask<String, Void, String>
   {
      URL url1;
      URLConnection conn1;
      StringBuilder sb1;

      @Override
      protected String doInBackground(String... strings)
      {
         String passedJSONGroup = strings[0];

         // The endpoint is stored encrypted and decrypted on each run; if decryption fails,
         // "DecryptionError" makes new URL throw and the catch below turns that into
         // "connection_lost".
         String insertGroupsUrl = decrypt(AppConstantsClass.ServerQueries.createNewRideGroupQuery);

         try
         {
            // Four form fields joined with "&", each name and value URL-encoded as UTF-8 so the
            // JSON braces and quotes survive in the body.
            String data = URLEncoder.encode("passedJSONGroup", "UTF-8") + "=" + URLEncoder.encode(passedJSONGroup, "UTF-8");
            data += "&" + URLEncoder.encode("passedOwnerPhone", "UTF-8") + "=" + URLEncoder.encode(ownerPhone, "UTF-8");
            data += "&" + URLEncoder.encode("passedOwnerName", "UTF-8") + "=" + URLEncoder.encode(ownerName, "UTF-8");
            data += "&" + URLEncoder.encode("api", "UTF-8") + "=" + URLEncoder.encode(AppConstantsClass.GeneralConstants.api1Url, "UTF-8");

            url1 = new URL(insertGroupsUrl);

            conn1 = url1.openConnection();
            // Enables output so that getOutputStream sends the body; for HTTP this makes the
            // request a POST.
            conn1.setDoOutput(true);

            try (OutputStreamWriter wr = new OutputStreamWriter(conn1.getOutputStream()))
            {
               wr.write(data);
               wr.flush();
            }

            // Reading the input stream waits for the server's reply; lines are concatenated with
            // no separators.
            try (BufferedReader reader1 = new BufferedReader(new InputStreamReader(conn1.getInputStream())))
            {
               // Read Server Response
               sb1 = new StringBuilder();
               String line;

               while((line = reader1.readLine()) != null)
               {
                  // Append server response in string
                  sb1.append(line);
               }
            }

         }
         catch (Exception ex)
         {
         }

         // A request that failed before any reply and an empty reply both come back as
         // "connection_lost".
         if (sb1 != null && !sb1.toString().isEmpty())
         {
            return(sb1.toString());
         }

         else
         {
            return("connection_lost");
         }

      }

      @Override
      protected void onPostExecute(String s)
      {
         // Cancelled first so the spinner goes away on every outcome.
         progressDialog.cancel();

         // Only the reply "insert_done" (case ignored) saves locally; "insert_error" and anything
         // else, including "connection_lost", leave the local tables untouched.
         if (s.equalsIgnoreCase("insert_done"))
         {
            saveRideMembers(rideMembersJson,"ride_group_members");

         }
         else if (s.equalsIgnoreCase("insert_error"))
         {
            Toast.makeText(getBaseContext(),"Insert error",Toast.LENGTH_SHORT).show();

         }
         else
         {
            Toast.makeText(getBaseContext(),"Connection error",Toast.LENGTH_LONG).show();
         }

      }
   }

   /**
    * Writes each member of the sent payload into the local ride tables, then posts the opening
    * chat message; only entries of the "ride_group_members" array are written. A parse failure
    * returns quietly, with no rows written and no navigation.
    */
   private void saveRideMembers(String passedJSONGroups, String arrayName)
   {
      JSONObject memberObject;

      JSONObject jObj1 = null;

      JSONArray jsonArray = null;

      try
      {
         jObj1 = new JSONObject(passedJSONGroups);
         // getJSONArray throws when the key is missing, which the catch turns into the early
         // return.
         jsonArray = jObj1.getJSONArray(arrayName);

      }
      catch (JSONException e)
      {
         return;
      }

      // An empty array skips everything, including the chat step and navigation.
      if (jsonArray.length() > 0)
      {
         try
         {
            // Declared outside the loop so that afterwards they still hold the last entry's
            // values, which the chat step below uses.
            String phoneno = "";
            String name = "";
            int admin_ind = 0;
            int msg_enabled = 1;
            int admin_accepted = 1;
            String ridingBike = "";
            String startDate = "";
            String startTime = "";
            String endDate = "";
            String endTime = "";
            double rideLat = 0;
            double rideLng = 0;
            String duration = "";
            double rideDistance = 0;
            String costPerPerson = "";
            String itinerary = "";
            String rules = "";
            String inclusions = "";
            String exclusions = "";
            String moreInfo = "";
            int ridersCount = 0;
            String mainGroupName = "";
            String mainGroupKey = "";
            String rideGroupName = "";
            String rideGroupKey = "";
            String rideGroupImage = "";
            String mainGroupImage = "";

            // Counts rows newly added to the formation table, giving 1, 2, 3 and so on in payload
            // order; riders who are only updated do not advance it.
            int riderPosition = 0;

            for (int i = 0; i < jsonArray.length(); i++)
            {
               memberObject = jsonArray.getJSONObject(i);

               if (arrayName.equalsIgnoreCase("ride_group_members"))
               {
                  // Each getter throws JSONException on a missing or mistyped key, which jumps to
                  // the outer catch and abandons the remaining members and the chat step.
                  phoneno = memberObject.getString("phoneno");
                  name = memberObject.getString("name");
                  admin_ind = memberObject.getInt("adminInd");
                  msg_enabled = memberObject.getInt("msgEnabled");
                  admin_accepted = memberObject.getInt("adminAccepted");
                  ridingBike = memberObject.getString("ridingBike");
                  startDate = memberObject.getString("startDate");
                  startTime = memberObject.getString("startTime");
                  endDate = memberObject.getString("endDate");
                  endTime = memberObject.getString("endTime");
                  rideLat = memberObject.getDouble("rideLat");
                  rideLng = memberObject.getDouble("rideLng");
                  duration = memberObject.getString("duration");
                  rideDistance = memberObject.getDouble("rideDistance");
                  costPerPerson = memberObject.getString("cost_per_person");
                  itinerary = memberObject.getString("itinerary");
                  rules = memberObject.getString("rules");
                  inclusions = memberObject.getString("inclusions");
                  exclusions = memberObject.getString("exclusions");
                  moreInfo = memberObject.getString("moreInfo");
                  ridersCount = memberObject.getInt("ridersCount");
                  mainGroupName = memberObject.getString("mainGroupName");
                  mainGroupKey = memberObject.getString("mainGroupKey");
                  rideGroupName = memberObject.getString("rideGroupName");
                  rideGroupKey = memberObject.getString("rideGroupChatKey");
                  String rideGroupImageName = memberObject.getString("rideGroupImage");
                  String mainGroupImageName = memberObject.getString("mainGroupImage");

                  File sdCard = Environment.getExternalStorageDirectory();
                  // Stored image paths are absolute. The name "r1.jpg" becomes the external
                  // storage root followed by
                  // /TordaRen/Media/TordaRenImages/TordaRenProfile/r1.jpg.
                  File DirectoryToDownload = new File(sdCard.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenProfile");

                  // Local rows store absolute paths under the external storage folder, not bare
                  // file names.
                  rideGroupImage = DirectoryToDownload.getAbsoluteFile() + "/" + rideGroupImageName;
                  mainGroupImage = DirectoryToDownload.getAbsoluteFile() + "/" + mainGroupImageName;

                  // Only the ride group image is checked. When it is not on disk, its server URL
                  // (the decrypted host followed by the file name) is queued in the download list
                  // under the owner's phone. The check runs for every member entry, so while the
                  // file is absent each entry queues the same URL.
                  File imgFile = new File(DirectoryToDownload.getAbsoluteFile(), rideGroupImageName);

                  if (!imgFile.exists())
                  {
                     String onlineImageHostUrl = decrypt(AppConstantsClass.ServerQueries.onlineProfileImagePathQuery);
                     String onlineImageUrl = onlineImageHostUrl + rideGroupImageName;

                     String profileImageSql = "INSERT INTO ridersapp_profile_img_download_list_table (user_phone,download_url) VALUES(?,?);";

                     try
                     {
                        database.execSQL(profileImageSql, new Object[]{ownerPhone, onlineImageUrl});

                     }
                     catch (SQLException e)
                     {
                     }

                  }

                  // Keeps one row per rider per ride: a rider already stored for this chat key is
                  // updated, otherwise a new row is inserted.
                  String rideGroupsQuery = "SELECT * FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;";
                  Cursor rideGroupsCursor = null;

                  try
                  {
                     rideGroupsCursor = database.rawQuery(rideGroupsQuery, new String[]{phoneno, rideGroupKey});

                  }
                  catch (SQLException e)
                  {
                  }

                  int existingRideRows = rideGroupsCursor.getCount();
                  rideGroupsCursor.close();

                  if (existingRideRows == 0)
                  {
                     String sql = "INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike,ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat," +
                           "ride_final_place_lng,ride_duration,ride_distance,ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,main_group_name,main_group_key,ride_group_name," +
                           "ride_group_chatkey,ride_group_image,main_group_image) VALUES(?,?,?,?,?,?,?,?,?,?," +
                           "?,?,?,?,?,?,?,?,?,?," +
                           "?,?,?,?,?,?,?);";

                     try
                     {
                        database.execSQL(sql, new Object[]{phoneno, name, admin_ind, msg_enabled, admin_accepted, ridingBike, startDate, startTime, endDate, endTime,
                              rideLat, rideLng, duration, rideDistance, costPerPerson, itinerary, rules, inclusions, exclusions, moreInfo,
                              ridersCount, mainGroupName, mainGroupKey, rideGroupName, rideGroupKey, rideGroupImage, mainGroupImage});

                     }
                     catch (SQLException e)
                     {
                     }

                     // Incremented before use, so the first inserted rider gets position 1. Two
                     // contacts plus the owner, none stored yet, give positions 1, 2 and 3, with
                     // the owner at 3.
                     riderPosition++;

                     // Role, bike and engine capacity start empty; only identity, admin flag,
                     // position and group are filled.
                     String rideFormationSql = "INSERT INTO ridersapp_ride_formation_table (member_phone,member_name,member_role,admin_ind,member_bike,member_bike_cc,rider_position,ride_group_name,ride_chat_key) " +
                           "VALUES(?,?,'',?,'','',?,?,?);";

                     try
                     {
                        database.execSQL(rideFormationSql, new Object[]{phoneno, name, admin_ind, riderPosition, rideGroupName, rideGroupKey});

                     }
                     catch (SQLException e)
                     {
                     }

                  }
                  else
                  {
                     // The update leaves name, phone and group names and keys unchanged, matching
                     // the row on phone and ride chat key.
                     String sql = "UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?,msg_enabled = ?," +
                           "admin_accepted = ?,riding_bike = ?,ride_start_date = ?,ride_start_time = ?,ride_end_date = ?," +
                           "ride_end_time = ?,ride_final_place_lat = ?,ride_final_place_lng = ?,ride_duration = ?,ride_distance = ?," +
                           "ride_cost_per_person = ?,ride_itinerary = ?,ride_rules = ?,ride_inclusions = ?," +
                           "ride_exclusions = ?,more_info = ?,riders_count = ?,ride_group_image = ?,main_group_image = ?" +
                           " WHERE phoneno = ? AND ride_group_chatkey = ?;";

                     try
                     {
                        database.execSQL(sql, new Object[]{admin_ind, msg_enabled, admin_accepted, ridingBike, startDate, startTime, endDate,
                              endTime, rideLat, rideLng, duration, rideDistance,
                              costPerPerson, itinerary, rules, inclusions,
                              exclusions, moreInfo, ridersCount, rideGroupImage, mainGroupImage,
                              phoneno, rideGroupKey});

                     }
                     catch (SQLException e)
                     {
                     }

                  }

               }

            }

            // Runs once after the loop with the owner entry's values, message type 2 and group
            // flag 1; the sender image column receives the ride group image path.
            insertChatAndOpen(ownerPhone, "", "Ride "+rideGroupName + " created", "", "", "", "", 2, "", 1, rideGroupName, rideGroupKey, rideGroupImage);

            // Shown after insertChatAndOpen returns, whether or not it moved to the chat screen.
            Toast.makeText(getBaseContext(), "Ride created", Toast.LENGTH_SHORT).show();

         }
         catch (JSONException e)
         {
         }

      }

   }

   /**
    * Reads contacts sorted by username ascending and keeps the cursor in contactsCursor for the
    * adapter until onDestroy.
    */
   private void loadContacts()
   {
      String sql = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getLocalOnlineUserTableName() +
            " ORDER BY " + AppConstantsClass.DatabaseNames.getLocalUsernameColumn() + " ASC;";

      contactsCursor = database.rawQuery(sql, null);

      // No adapter is built for an empty table, so getViewTypeCount is never asked to return 0.
      if (contactsCursor.getCount() > 0)
      {
         // Flags 0 disables auto-requery and content observers, so the list shows the table as it
         // was read here.
         contactsAdapter = new RideContactsAdapter(
               getBaseContext(),
               contactsCursor,
               0);

         contactsListView.setAdapter(contactsAdapter);

      }

   }

   /**
    * Built once from onCreate. setCancelable(false) ignores back presses and outside taps, so the
    * user waits for the server's answer.
    */
   private void initProgressDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(CreateNewRide.this);

      LayoutInflater inflater = this.getLayoutInflater();
      int dialogLayout = R.layout.progress_circle_general;
      View progressDialogView = inflater.inflate(dialogLayout, null);
      builder.setView(progressDialogView);
      builder.setCancelable(false);
      progressDialog = builder.create();

   }

   /**
    * Inserts or updates the chat summary row for chatKey, always adds one detailed chat row, and
    * on success opens the ride chat and closes this screen. Times come from SQLite's
    * datetime('now','localtime'), and the integer arguments are stored as strings.
    */
   private void insertChatAndOpen(String senderPhone, String senderName, String chatMessage,
                                  String receiverPhone, String receiverName, String chatWithPhone, String chatWithName,
                                  int messageType, String mediaPath, int groupChatInd, String groupName, String chatKey, String senderProfileImagePath)
   {
      String updateUserSql = "";

      String checkChatQuery = "SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = ?;";
      Cursor checkChatCursor = database.rawQuery(checkChatQuery, new String[]{chatKey});
      int existingChatRows = checkChatCursor.getCount();
      checkChatCursor.close();

      // For an existing summary only the last message, sender image and time change; all other
      // columns keep their values.
      if (existingChatRows > 0)
      {
         updateUserSql = "UPDATE ridersapp_chats_updates_table_local SET last_Chat = ?,sender_profile_img = ?,chat_date_time = datetime('now', 'localtime')" +
                 " WHERE chat_key = ?;";

         try
         {
            database.execSQL(updateUserSql, new Object[]{chatMessage, senderProfileImagePath, chatKey});

         }
         catch (SQLException e)
         {
         }

      }
      else
      {
         // New summary rows start with notifications switched on (1).
         updateUserSql = "INSERT INTO ridersapp_chats_updates_table_local (sender_phoneno,sender_name,last_Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind," +
                 "group_name,chat_key,chat_date_time,msg_notifications,sender_profile_img)" +
                 " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,datetime('now', 'localtime'),1,?);";

         try
         {
            database.execSQL(updateUserSql, new Object[]{senderPhone, senderName, chatMessage, receiverPhone, receiverName, chatWithPhone, chatWithName,
                  String.valueOf(messageType), mediaPath, String.valueOf(groupChatInd), groupName, chatKey, senderProfileImagePath});

         }
         catch (SQLException e)
         {
         }

      }

      String insertInDetailedTable = "INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone,receiver_name,chat_with_phone,chat_with_name," +
              "message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time,sender_profile_img) VALUES " +
              "(?,?,?,?,?," +
              "?,?,?,?,?,?,?,datetime('now', 'localtime')" +
              ",?);";

      try
      {
         database.execSQL(insertInDetailedTable, new Object[]{senderPhone, senderName, chatMessage, receiverPhone, receiverName,
               chatWithPhone, chatWithName, String.valueOf(messageType), mediaPath, String.valueOf(groupChatInd), groupName, chatKey,
               senderProfileImagePath});

         // The intent reads the activity fields, not this method's parameters, so it always
         // targets the ride this screen created.
         Intent callGroupRideDetailChats = new Intent(getApplicationContext(), GroupRideDetailChats.class);

         callGroupRideDetailChats.putExtra("keyMainActivityPhone", ownerPhone);
         callGroupRideDetailChats.putExtra("keyOwnerName", ownerName);
         callGroupRideDetailChats.putExtra("keyRideChatKey", rideGroupChatKey);
         callGroupRideDetailChats.putExtra("keyOtherPhone", "");
         callGroupRideDetailChats.putExtra("keyOtherName", "");
         callGroupRideDetailChats.putExtra("keyRideGroupName", rideGroupName);
         callGroupRideDetailChats.putExtra("keyMainGroupName", mainGroupName);
         callGroupRideDetailChats.putExtra("keyMainGroupKey", mainGroupChatKey);
         callGroupRideDetailChats.putExtra("callingActivity", "CreateNewRide");

         // Cancelled here too because this path runs after onPostExecute; cancel on a dialog that
         // is not showing does nothing.
         progressDialog.cancel();
         startActivity(callGroupRideDetailChats);
         // finish removes this screen, so going back from the chat does not return here. If the
         // detailed insert throws, none of this runs and the user stays on this screen.
         finish();

      }
      catch (SQLException e)
      {
      }

   }

   /**
    * Reverses AES/CBC with PKCS5 padding for strings stored encrypted in AppConstantsClass. The
    * key is the UTF-8 bytes of one constant, the IV is a second constant decoded from Base64, and
    * the input is Base64 without line wraps. Any failure, such as a wrong key length or bad
    * padding, returns the literal "DecryptionError" instead of throwing.
    */
   private String decrypt(String passedEncStrg)
   {
      String key = AppConstantsClass.VALUE1();
      String initVector = AppConstantsClass.VALUE3();

      try
      {
         IvParameterSpec iv = new IvParameterSpec(Base64.decode(initVector, Base64.NO_WRAP));
         SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
         cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

         byte[] original = cipher.doFinal(Base64.decode(passedEncStrg, Base64.NO_WRAP));

         // Decoded with the platform default charset, which on Android is UTF-8.
         return new String(original);

      }
      catch (Exception ex)
      {
         return "DecryptionError";

      }

   }

}
