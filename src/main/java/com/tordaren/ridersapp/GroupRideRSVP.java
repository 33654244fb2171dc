/*
 * Shows one ride from the fields passed as extras and offers join, chat or cancel depending on the
 * owner's own row in ridersapp_group_ride_details_table_local and on the ride's state. onCreate
 * opens the database, loads the owner, reads the extras, fills the views, then calls showRide and
 * showMemberState. Asking to join and cancelling send a decrypted server query through
 * RideQueryTask while a blocking progress dialog shows. Only a success reply writes the local
 * table, after which showMemberState runs again so the buttons follow the new state. The one
 * database handle is shared by all these steps and stays open while a reply is pending.
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One ride, opened from every ride row with the ride's fields as extras. A member who is not in
 * the ride asks to join it (createNewRideRequestQuery; the admin then sees the request in
 * RideRequests / RideRequestsAll). A rider of the ride opens its chat. The ride's admin
 * (mainGroupAdminIndicator 1) cancels it with a reason (updateRideStatusQuery, push 20 to the
 * riders). Back returns to the screen named by callingActivity.
 */
public class GroupRideRSVP extends AppCompatActivity
{
   /**
    * Opened in onCreate before anything reads the owner or the ride rows; onDestroy leaves it open
    * while a request's reply is still pending.
    */
   private SQLiteDatabase database;

   /**
    * Filled from the owner table by loadOwnerDetails; if that table is empty both stay null, and
    * showMemberState's String.valueOf then queries for the text "null", so the owner looks like a
    * non-member.
    */
   private String ownerPhone;
   private String ownerName;

   /**
    * Starts as "" so onBackPressed never compares against null; when the extra is missing,
    * String.valueOf at onCreate stores the text "null", which matches none of the branches.
    */
   private String callingActivity = "";
   /**
    * The main group's key from keychatKey; onBackPressed passes it back to GroupPartOfDetails and
    * openRideChat falls back to it when no ride row gives main_group_key.
    */
   private String chatKey;
   private String mainGroupName;
   private String rideToPlace;
   private String rideStartDate;
   private String rideStartTime;
   private String rideEndDate;
   private String rideEndTime;
   private String rideDuration;
   private double rideDistance;
   private String rideCostPerPerson;
   private String rideItinerary;
   private String rideRules;
   private String rideInclusions;
   private String rideExclusions;
   private String moreInfo;
   private int rideNoOfRiders;
   private String rideStatus;
   private String rideCancelReason;
   private String rideGroupName;
   /**
    * Identifies this ride's rows in the local table and is the key each server request sends as
    * passedRideGroupChatKey.
    */
   private String rideGroupChatKey;
   private String rideGroupImage;
   /**
    * From mainGroupAdminIndicator; only 1 shows the cancel button, and a missing extra reads as 0.
    */
   private int adminIndicator;

   private TextView statusView;
   private TextView memberStateView;
   private Button joinButton;
   private Button chatButton;
   private Button cancelRideButton;

   /**
    * Non-cancelable dialog shown for the length of a request; whether it is showing is how
    * onDestroy tells that a reply is still due.
    */
   private AlertDialog progressDialog;

   @Override
   public void onBackPressed()
   {
      // The dashboard and GroupPartOfDetails finish when they open this screen, so they are
      // started again. The ride lists ("GroupRidesOverview") stay open below it.
      if (callingActivity.equalsIgnoreCase("UserDashboardFragment"))
      {
         startActivity(new Intent(this, MainHomeActivity.class));
      }
      else if (callingActivity.equalsIgnoreCase("GroupPartOfDetails"))
      {
         Intent intent = new Intent(this, GroupPartOfDetails.class);
         intent.putExtra("keychatKey", chatKey);
         startActivity(intent);
      }
      else if (isTaskRoot())
      {
         startActivity(new Intent(this, MainHomeActivity.class));
      }

      // Runs on every branch, so this screen never stays under the one just started.
      finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_group_ride_rsvp);

      // Must come first: loadOwnerDetails and every later lookup use this handle.
      database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

      loadOwnerDetails();
      initProgressDialog();

      Bundle extras = getIntent().getExtras();

      // Without extras every ride field stays null or 0, so the screen shows text such as "Ride to
      // null" and hides the cancel button.
      if (extras != null)
      {
         callingActivity = String.valueOf(extras.getString("callingActivity"));
         chatKey = extras.getString("keychatKey");
         mainGroupName = extras.getString("keyGroupName");
         rideToPlace = extras.getString("rideToPlace");
         rideStartDate = extras.getString("rideStartDate");
         rideStartTime = extras.getString("rideStartTime");
         rideEndDate = extras.getString("rideEndDate");
         rideEndTime = extras.getString("rideEndTime");
         rideDuration = extras.getString("rideDuration");
         // getDouble and getInt give 0 for a missing key, so a ride without these extras shows 0.0
         // KM and 0 riders.
         rideDistance = extras.getDouble("rideDistance");
         rideCostPerPerson = extras.getString("rideCostPerPerson");
         rideItinerary = extras.getString("rideItinerary");
         rideRules = extras.getString("rideRules");
         rideInclusions = extras.getString("rideInclusions");
         rideExclusions = extras.getString("rideExclusions");
         moreInfo = extras.getString("moreInfo");
         rideNoOfRiders = extras.getInt("rideNoOfRiders");
         rideStatus = extras.getString("rideStatus");
         rideCancelReason = extras.getString("rideCancelReason");
         rideGroupName = extras.getString("rideGroupName");
         rideGroupChatKey = extras.getString("rideGroupChatKey");
         rideGroupImage = extras.getString("rideGroupImage");
         adminIndicator = extras.getInt("mainGroupAdminIndicator");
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

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
      }
      else
      {
         toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
      }

      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(rideGroupName);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         Window window = this.getWindow();
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
      }

      // These views must be found before showMemberState runs, since it sets their visibility.
      statusView = (TextView) findViewById(R.id.rsvp_ride_status);
      memberStateView = (TextView) findViewById(R.id.rsvp_member_state);
      joinButton = (Button) findViewById(R.id.rsvp_join_button);
      chatButton = (Button) findViewById(R.id.rsvp_chat_button);
      cancelRideButton = (Button) findViewById(R.id.rsvp_cancel_ride_button);

      // showRide only fills text; showMemberState then decides which buttons appear using
      // ownerPhone and rideGroupChatKey.
      showRide();
      showMemberState();

      joinButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            askToJoin();
         }
      });

      chatButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            openRideChat();
         }
      });

      cancelRideButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            confirmCancelRide();
         }
      });

   }

   @Override
   protected void onDestroy()
   {
      // A request still waiting for its reply saves into the database when it arrives.
      if (database != null && (progressDialog == null || !progressDialog.isShowing()))
      {
         database.close();
      }

      super.onDestroy();
   }

   private void loadOwnerDetails()
   {
      // Only the first row of the owner table is read; the owner is taken to be a single row.
      Cursor ownerInfo = database.rawQuery("SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";", null);

      if (ownerInfo.moveToFirst())
      {
         ownerPhone = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
         ownerName = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
      }

      ownerInfo.close();
   }

   private void showRide()
   {
      ((TextView) findViewById(R.id.rsvp_ride_name)).setText("Ride to " + rideToPlace);
      ((TextView) findViewById(R.id.rsvp_main_group_name)).setText("With " + mainGroupName);
      ((TextView) findViewById(R.id.rsvp_ride_dates)).setText("From " + rideStartDate + " " + rideStartTime
            + "\nTo " + rideEndDate + " " + rideEndTime);
      ((TextView) findViewById(R.id.rsvp_ride_duration)).setText(rideDuration + " Days");
      // ride_distance is kept in metres.
      ((TextView) findViewById(R.id.rsvp_ride_distance)).setText(String.format(Locale.US, "%.1f KM", rideDistance / 1000));
      ((TextView) findViewById(R.id.rsvp_ride_cost)).setText("Cost per person: " + rideCostPerPerson);
      ((TextView) findViewById(R.id.rsvp_ride_riders)).setText("Riders: " + rideNoOfRiders);
      ((TextView) findViewById(R.id.rsvp_ride_itinerary)).setText(rideItinerary);
      ((TextView) findViewById(R.id.rsvp_ride_rules)).setText(rideRules);
      ((TextView) findViewById(R.id.rsvp_ride_inclusions)).setText(rideInclusions);
      ((TextView) findViewById(R.id.rsvp_ride_exclusions)).setText(rideExclusions);
      ((TextView) findViewById(R.id.rsvp_ride_more_info)).setText(moreInfo);

      ImageView rideImage = (ImageView) findViewById(R.id.rsvp_ride_image);

      // With no path the layout's own image stays; otherwise the string is loaded as a local file
      // path, centre-cropped, with a placeholder while it loads.
      if (rideGroupImage != null && !rideGroupImage.isEmpty())
      {
         Glide.with(this).load(new File(rideGroupImage))
               .apply(new RequestOptions().centerCrop().placeholder(R.drawable.placeholder)).into(rideImage);
      }

   }

   private boolean isCancelled()
   {
      // The constant is the receiver, so a null rideStatus simply counts as not cancelled.
      return AppConstantsClass.GeneralConstants.cancelledStatus.equalsIgnoreCase(rideStatus);
   }

   private boolean isPast()
   {
      // yyyy-MM-dd strings sort in date order, so a plain string comparison works, as long as
      // rideEndDate uses the same pattern; a ride ending today compares equal and is not past, and
      // a null end date is never past.
      String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
      return rideEndDate != null && rideEndDate.compareTo(today) < 0;
   }

   /**
    * The owner's own row of this ride decides what is offered: accepted (1) opens the chat,
    * pending (0) waits for the admin, no row or declined (2) may ask to join an open ride.
    */
   private void showMemberState()
   {
      // -1 stands for "no row of mine in this ride"; 0, 1 and 2 come from admin_accepted.
      int accepted = -1;

      Cursor memberCursor = database.rawQuery("SELECT admin_accepted FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;",
            new String[]{String.valueOf(ownerPhone), String.valueOf(rideGroupChatKey)});

      if (memberCursor.moveToFirst())
      {
         accepted = memberCursor.getInt(0);
      }

      memberCursor.close();

      if (isCancelled())
      {
         statusView.setText("Ride cancelled\nReason: " + rideCancelReason);
         statusView.setVisibility(View.VISIBLE);
      }

      boolean open = !isCancelled() && !isPast();

      // The chat depends only on being accepted, so an accepted rider can still open it after the
      // ride is cancelled or over.
      chatButton.setVisibility(accepted == 1 ? View.VISIBLE : View.GONE);
      // Join shows for no row (-1), declined (2) or any other value, but only while the ride is
      // open; pending (0) and accepted (1) never see it.
      joinButton.setVisibility(open && accepted != 1 && accepted != 0 ? View.VISIBLE : View.GONE);
      // Cancelling depends on the admin flag and the ride being open, not on the owner's own row.
      cancelRideButton.setVisibility(open && adminIndicator == 1 ? View.VISIBLE : View.GONE);

      if (accepted == 0)
      {
         memberStateView.setText("Your request is waiting for the admin");
         memberStateView.setVisibility(View.VISIBLE);
      }
      else if (accepted == 2)
      {
         memberStateView.setText("Your request was declined");
         memberStateView.setVisibility(View.VISIBLE);
      }
      else
      {
         memberStateView.setVisibility(View.GONE);
      }

   }

   /** The owner's default vehicle, as CreateNewRide sends the owner's bike; "None" without one. */
   private String getRidingBike()
   {
      String bike = "None";

      try
      {
         // Sorting default_vehicle descending puts the vehicle marked as default first; with none
         // marked, the first row SQLite returns is used.
         Cursor bikeCursor = database.rawQuery("SELECT vehicle_model FROM ridersapp_owner_vehicles_table ORDER BY default_vehicle DESC;", null);

         if (bikeCursor.moveToFirst() && bikeCursor.getString(0) != null)
         {
            bike = bikeCursor.getString(0);
         }

         bikeCursor.close();

      }
      catch (SQLException e)
      {
      }

      return bike;
   }

   private void askToJoin()
   {
      // Read once so the same bike is sent to the server and stored in the local row on success.
      final String ridingBike = getRidingBike();

      // Every reply branch cancels this dialog before acting, so it shows for exactly one request.
      progressDialog.show();

      // execute takes alternating parameter names and values; the query text is decrypted at call
      // time, and decrypt returns "DecryptionError" when that fails.
      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.createNewRideRequestQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            progressDialog.cancel();

            // Only insert_done writes anything locally; already_member and insert_error just
            // report, and any other reply is treated as a connection problem.
            if (reply.equalsIgnoreCase("insert_done"))
            {
               saveJoinRequest(ridingBike);
               Toast.makeText(getBaseContext(), "Request sent to the ride admin", Toast.LENGTH_SHORT).show();
            }
            else if (reply.equalsIgnoreCase("already_member"))
            {
               Toast.makeText(getBaseContext(), "You are already in this ride", Toast.LENGTH_SHORT).show();
            }
            else if (reply.equalsIgnoreCase("insert_error"))
            {
               Toast.makeText(getBaseContext(), "Request not sent", Toast.LENGTH_SHORT).show();
            }
            else
            {
               Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }

         }
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedPhone", ownerPhone, "passedUserName", ownerName,
            "passedRidingBike", ridingBike);
   }

   /**
    * Keeps the request as the owner's own pending row (admin_accepted 0, messaging off), copied
    * from a row of the same ride; push 7 later brings the admin's answer into it.
    */
   private void saveJoinRequest(String ridingBike)
   {
      try
      {
         // A row can already exist, for example one left declined (2) after an earlier request, so
         // it is reset instead of duplicated.
         Cursor memberCursor = database.rawQuery("SELECT _id FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;",
               new String[]{ownerPhone, rideGroupChatKey});
         boolean hasRow = memberCursor.getCount() > 0;
         memberCursor.close();

         if (hasRow)
         {
            // Resetting to admin_accepted 0 makes showMemberState hide Join and show the waiting
            // text.
            database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET admin_accepted = 0, msg_enabled = 0, riding_bike = ? WHERE phoneno = ? AND ride_group_chatkey = ?;",
                  new Object[]{ridingBike, ownerPhone, rideGroupChatKey});
         }
         else
         {
            // INSERT ... SELECT copies the ride's fields from any one existing row of this ride
            // (LIMIT 1) and sets the owner's phone, name, bike and admin_ind, msg_enabled,
            // admin_accepted to 0; if the local table holds no row of this ride, nothing is
            // inserted and the owner still reads as having no row.
            database.execSQL("INSERT INTO ridersapp_group_ride_details_table_local (phoneno,user_name,admin_ind,msg_enabled,admin_accepted,riding_bike," +
                  "ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance," +
                  "ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason," +
                  "main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image) " +
                  "SELECT ?,?,0,0,0,?," +
                  "ride_start_date,ride_start_time,ride_end_date,ride_end_time,ride_final_place_lat,ride_final_place_lng,ride_duration,ride_distance," +
                  "ride_cost_per_person,ride_itinerary,ride_rules,ride_inclusions,ride_exclusions,more_info,riders_count,ride_status,ride_cancel_reason," +
                  "main_group_name,main_group_key,ride_group_name,ride_group_chatkey,ride_group_image,main_group_image " +
                  "FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? LIMIT 1;",
                  new Object[]{ownerPhone, ownerName, ridingBike, rideGroupChatKey});
         }

      }
      catch (SQLException e)
      {
      }

      // Runs even when the write failed, so the buttons always reflect what the table now holds.
      showMemberState();
   }

   private void confirmCancelRide()
   {
      final EditText reasonView = new EditText(this);
      reasonView.setHint("Reason");

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Cancel this ride?");
      builder.setView(reasonView);
      builder.setPositiveButton("Cancel ride", new android.content.DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(android.content.DialogInterface dialog, int which)
         {
            String reason = reasonView.getText().toString().trim();

            // The positive button closes the dialog either way, so an empty or all-space reason
            // sends nothing and the admin has to open it again.
            if (reason.isEmpty())
            {
               Toast.makeText(getBaseContext(), "Please give a reason", Toast.LENGTH_SHORT).show();
            }
            else
            {
               cancelRide(reason);
            }

         }
      });
      // A null listener just dismisses the dialog.
      builder.setNegativeButton("Back", null);
      builder.create().show();
   }

   private void cancelRide(final String reason)
   {
      progressDialog.show();

      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.updateRideStatusQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            progressDialog.cancel();

            // The fields are set before showMemberState so it shows the cancelled status with the
            // reason and hides Join and Cancel at once.
            if (reply.equalsIgnoreCase("update_done"))
            {
               rideStatus = AppConstantsClass.GeneralConstants.cancelledStatus;
               rideCancelReason = reason;

               try
               {
                  // Updates every local row of the ride, one per rider, so any screen reading any
                  // of them sees it cancelled.
                  database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET ride_status = ?, ride_cancel_reason = ? WHERE ride_group_chatkey = ?;",
                        new Object[]{rideStatus, rideCancelReason, rideGroupChatKey});
               }
               catch (SQLException e)
               {
               }

               showMemberState();
               Toast.makeText(getBaseContext(), "Ride cancelled", Toast.LENGTH_SHORT).show();
            }
            else if (reply.equalsIgnoreCase("update_error"))
            {
               Toast.makeText(getBaseContext(), "Update error", Toast.LENGTH_SHORT).show();
            }
            else
            {
               Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }

         }
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedRideStatus", AppConstantsClass.GeneralConstants.cancelledStatus,
            "passedCancelReason", reason, "passedSenderPhone", ownerPhone, "passedSenderName", ownerName);
   }

   /** Opens the ride's chat with the extras its other starters (CreateNewRide, EditRideGroup) pass. */
   private void openRideChat()
   {
      // chatKey is used only when no local row of the ride gives its main group key.
      String mainGroupKey = chatKey;

      Cursor rideCursor = database.rawQuery("SELECT main_group_key FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ? LIMIT 1;",
            new String[]{String.valueOf(rideGroupChatKey)});

      if (rideCursor.moveToFirst())
      {
         mainGroupKey = rideCursor.getString(0);
      }

      rideCursor.close();

      // GroupRideDetailChats takes keyRideChatKey and keyRideGroupName as its chat key and name;
      // the empty other-party extras fit its group chat.
      Intent intent = new Intent(getApplicationContext(), GroupRideDetailChats.class);
      intent.putExtra("keyMainActivityPhone", ownerPhone);
      intent.putExtra("keyOwnerName", ownerName);
      intent.putExtra("keyRideChatKey", rideGroupChatKey);
      intent.putExtra("keyOtherPhone", "");
      intent.putExtra("keyOtherName", "");
      intent.putExtra("keyRideGroupName", rideGroupName);
      intent.putExtra("keyMainGroupName", mainGroupName);
      intent.putExtra("keyMainGroupKey", mainGroupKey);
      intent.putExtra("callingActivity", "GroupRideRSVP");
      startActivity(intent);
      // Finishing here means Back from the chat does not return to this screen.
      finish();
   }

   private void initProgressDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(GroupRideRSVP.this);
      LayoutInflater inflater = this.getLayoutInflater();
      View progressDialogView = inflater.inflate(R.layout.progress_circle_general, null);
      builder.setView(progressDialogView);
      // Not cancelable, so the user cannot dismiss it and act again while a request is running.
      builder.setCancelable(false);
      progressDialog = builder.create();
   }

   /** AES/CBC/PKCS5 decryption with VALUE1/VALUE3; "DecryptionError" on any failure. */
   private String decrypt(String passedEncStrg)
   {
      try
      {
         // The IV is Base64-decoded and the key is the UTF-8 bytes of the string, used as an AES
         // key directly.
         IvParameterSpec iv = new IvParameterSpec(Base64.decode(AppConstantsClass.VALUE3(), Base64.NO_WRAP));
         SecretKeySpec skeySpec = new SecretKeySpec(AppConstantsClass.VALUE1().getBytes("UTF-8"), "AES");

         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
         cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

         // The input must be Base64 without line wrapping; doFinal also removes the padding, and a
         // wrong key or bad padding throws into the catch.
         byte[] original = cipher.doFinal(Base64.decode(passedEncStrg, Base64.NO_WRAP));

         // Decoded with the platform's default charset.
         return new String(original);

      }
      catch (Exception ex)
      {
         // Callers get this text instead of an exception, so it is passed on as the query.
         return "DecryptionError";
      }

   }

}
