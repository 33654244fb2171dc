/*
 * Shows one group ride and its riders from the local table
 * ridersapp_group_ride_details_table_local, which holds one row per rider of a ride, keyed by
 * ride_group_chatkey and phoneno. onCreate reads the owner's phone and name. It then resolves the
 * ride chat key from the intent and fills the header with loadRide and the list with loadRiders.
 * When UploadImage has returned a picked image, it also starts changeRideImage. Each server change
 * follows one order: show the progress dialog, send a decrypted query through RideQueryTask, and
 * only on a success reply mirror the change into the local tables and refresh the views. An image
 * change first uploads the picked file.
 */
package com.tordaren.ridersapp;

import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ride group's details and riders, opened from the ride's chat (keychatKey = the ride chat
 * key) and returned to by UploadImage. Any rider renames the ride (updateGroupRideNameQuery,
 * push 14), changes its image (updateRideGroupImagePathQuery) or leaves it
 * (deleteUserFromRideGroupQuery, push 12). The ride's admin also removes a rider
 * (adminDeletedUserFromRideGroupQuery, push 19) or changes a rider's admin and messaging flags
 * (updateGroupRideMemberFlagsQuery, push 9). Back returns to the ride's chat.
 */
public class ViewGroupRideDetails extends AppCompatActivity
{
   /**
    * Opened in onCreate and closed in onDestroy; every local read and write on this screen goes
    * through it.
    */
   private SQLiteDatabase database;

   /**
    * Read from the owner table; they identify the sender in the server queries and mark the
    * owner's own row as "You".
    */
   private String ownerPhone;
   private String ownerName;

   /**
    * Every local query filters on this key and every server query sends it; String.valueOf in the
    * queries turns a null key into the text "null" instead of a null bind argument.
    */
   private String rideGroupChatKey;
   /**
    * These stay "" when loadRide finds no row, so the back intent never carries null names.
    */
   private String rideGroupName = "";
   private String mainGroupName = "";
   private String mainGroupKey = "";
   /**
    * Set by loadRide only; gates the rider options on list taps.
    */
   private boolean isAdmin;

   private TextView rideNameView;
   private ImageView rideImageView;
   private TextView ridersCountView;

   /**
    * The adapter's data and the source for tap positions; loadRiders rebuilds it from the table
    * after each change.
    */
   private final List<Rider> riders = new ArrayList<>();
   private RidersAdapter ridersAdapter;

   /**
    * One non-cancelable dialog, shown before each server call and cancelled first thing in each
    * reply.
    */
   private AlertDialog progressDialog;

   @Override
   public void onBackPressed()
   {
      // The ride's chat stays open below this screen; only without it is the chat started again.
      if (!isTaskRoot())
      {
         finish();
         return;
      }

      // Started fresh when nothing is below this screen, the chat gets the ride key and the names
      // loaded by loadRide, with empty other-party extras.
      Intent intent = new Intent(getApplicationContext(), GroupRideDetailChats.class);
      intent.putExtra("keyMainActivityPhone", ownerPhone);
      intent.putExtra("keyOwnerName", ownerName);
      intent.putExtra("keyRideChatKey", rideGroupChatKey);
      intent.putExtra("keyOtherPhone", "");
      intent.putExtra("keyOtherName", "");
      intent.putExtra("keyRideGroupName", rideGroupName);
      intent.putExtra("keyMainGroupName", mainGroupName);
      intent.putExtra("keyMainGroupKey", mainGroupKey);
      intent.putExtra("callingActivity", "ViewGroupRideDetails");
      startActivity(intent);
      finish();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (database != null)
      {
         database.close();
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_view_group_ride_details);

      // The same database file is opened by name; the owner and ride tables below are read from
      // it.
      database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

      // Only the first owner row is used; with an empty table ownerPhone and ownerName stay null.
      Cursor ownerInfo = database.rawQuery("SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";", null);

      if (ownerInfo.moveToFirst())
      {
         ownerPhone = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
         ownerName = ownerInfo.getString(ownerInfo.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
      }

      ownerInfo.close();

      // Built before loadRide and before changeRideImage, which may show it.
      initProgressDialog();

      // Stays null unless UploadImage started this screen, so a normal open never starts an
      // upload.
      String pickedImagePath = null;
      Bundle extras = getIntent().getExtras();

      if (extras != null)
      {
         rideGroupChatKey = extras.getString("keychatKey");

         // The chat screens name the ride key "keyRideChatKey".
         if (rideGroupChatKey == null)
         {
            rideGroupChatKey = extras.getString("keyRideChatKey");
         }

         // String.valueOf makes a missing callingActivity the text "null", so the comparison
         // cannot throw.
         if (String.valueOf(extras.getString("callingActivity")).equalsIgnoreCase("UploadImage"))
         {
            pickedImagePath = extras.getString("keyImagePath");
         }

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

      // getColor(int) on Context exists from Marshmallow; older versions get a fixed white title.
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
      getSupportActionBar().setTitle("Ride info");

      // The status bar colour can only be set from Lollipop on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         Window window = this.getWindow();
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
      }

      rideNameView = (TextView) findViewById(R.id.view_ride_name);
      rideImageView = (ImageView) findViewById(R.id.view_ride_image);
      ridersCountView = (TextView) findViewById(R.id.view_ride_riders_count);

      ListView ridersListView = (ListView) findViewById(R.id.view_ride_riders_list);
      ridersAdapter = new RidersAdapter();
      ridersListView.setAdapter(ridersAdapter);

      // Both need the views found above; loadRide also sets isAdmin and the names that the click
      // handlers and the back intent read later.
      loadRide();
      loadRiders();

      ridersListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The position indexes riders directly, because the adapter shows that list in the
            // same order.
            Rider rider = riders.get(position);

            // Only an admin gets options, and never for their own row; other taps do nothing.
            if (isAdmin && !rider.phone.equals(ownerPhone))
            {
               showRiderOptions(rider);
            }

         }
      });

      findViewById(R.id.view_ride_rename).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showRenameDialog();
         }
      });

      rideImageView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // UploadImage starts this screen again with the picked image.
            Intent intent = new Intent(getApplicationContext(), UploadImage.class);
            intent.putExtra("callingActivity", "ViewGroupRideDetails");
            intent.putExtra("keyMainActivityPhone", ownerPhone);
            intent.putExtra("keyOwnerName", ownerName);
            intent.putExtra("keychatKey", rideGroupChatKey);
            intent.putExtra("keyGroupName", rideGroupName);
            startActivity(intent);
            // This instance ends; the new one started by UploadImage reloads the ride and riders
            // in onCreate.
            finish();
         }
      });

      findViewById(R.id.view_ride_leave).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            confirmLeaveRide();
         }
      });

      // "NOT_SELECTED" marks a return from UploadImage without a picture, so no upload starts.
      if (pickedImagePath != null && !pickedImagePath.equalsIgnoreCase("NOT_SELECTED"))
      {
         changeRideImage(pickedImagePath);
      }

   }

   /** The ride's fields from any of its rows, and whether the owner is its admin. */
   private void loadRide()
   {
      // Each rider of the ride has a row here. The ride's own fields come from the first row,
      // while the admin check below scans them all.
      Cursor rideCursor = database.rawQuery("SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;",
            new String[]{String.valueOf(rideGroupChatKey)});

      // Reset first, so a key with no rows leaves the owner without admin rights.
      isAdmin = false;

      if (rideCursor.moveToFirst())
      {
         rideGroupName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_group_name"));
         mainGroupName = rideCursor.getString(rideCursor.getColumnIndexOrThrow("main_group_name"));
         mainGroupKey = rideCursor.getString(rideCursor.getColumnIndexOrThrow("main_group_key"));
         String rideImage = rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_group_image"));
         String rideStatus = rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_status"));

         ((TextView) findViewById(R.id.view_ride_main_group)).setText("With " + mainGroupName);
         ((TextView) findViewById(R.id.view_ride_dates)).setText("From "
               + rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_start_date")) + " "
               + rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_start_time")) + "\nTo "
               + rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_end_date")) + " "
               + rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_end_time")));

         // Only a cancelled ride shows the status line with its reason; otherwise the view keeps
         // its layout visibility.
         if (AppConstantsClass.GeneralConstants.cancelledStatus.equalsIgnoreCase(rideStatus))
         {
            TextView statusView = (TextView) findViewById(R.id.view_ride_status);
            statusView.setText("Ride cancelled\nReason: "
                  + rideCursor.getString(rideCursor.getColumnIndexOrThrow("ride_cancel_reason")));
            statusView.setVisibility(View.VISIBLE);
         }

         showRideImage(rideImage);

         // moveToFirst already placed the cursor on row one, so do-while checks it before moving
         // on. Example: rows (A, admin 1) and (owner, admin 0) leave isAdmin false.
         do
         {
            // String.valueOf makes a null ownerPhone compare as "null" instead of throwing.
            if (String.valueOf(ownerPhone).equals(rideCursor.getString(rideCursor.getColumnIndexOrThrow("phoneno")))
                  && rideCursor.getInt(rideCursor.getColumnIndexOrThrow("admin_ind")) == 1)
            {
               isAdmin = true;
            }
         }
         while (rideCursor.moveToNext());

      }

      rideCursor.close();

      // Set outside the row check, so a ride with no rows shows an empty name.
      rideNameView.setText(rideGroupName);
   }

   private void showRideImage(String rideImage)
   {
      // A null or empty path keeps the layout's image. Otherwise the path is loaded as a local
      // file, as stored by updateRideImagePath, with a placeholder while Glide loads.
      if (rideImage != null && !rideImage.isEmpty())
      {
         Glide.with(this).load(new File(rideImage))
               .apply(new RequestOptions().centerCrop().placeholder(R.drawable.placeholder)).into(rideImageView);
      }
   }

   /** The ride's accepted riders by name. */
   private void loadRiders()
   {
      // Cleared first, so the reloads after each change do not duplicate riders.
      riders.clear();

      // Only rows with admin_accepted = 1 are listed. The column order here is what the indexes 0
      // to 3 below rely on.
      Cursor ridersCursor = database.rawQuery("SELECT phoneno, user_name, admin_ind, msg_enabled FROM ridersapp_group_ride_details_table_local " +
            "WHERE ride_group_chatkey = ? AND admin_accepted = 1 ORDER BY user_name ASC;", new String[]{String.valueOf(rideGroupChatKey)});

      while (ridersCursor.moveToNext())
      {
         riders.add(new Rider(ridersCursor.getString(0), ridersCursor.getString(1), ridersCursor.getInt(2), ridersCursor.getInt(3)));
      }

      ridersCursor.close();

      // The count has no singular form: one rider shows "1 Riders".
      ridersCountView.setText(riders.size() + " Riders");
      ridersAdapter.notifyDataSetChanged();
   }

   private void showRenameDialog()
   {
      final EditText nameView = new EditText(this);
      nameView.setText(rideGroupName);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Ride name");
      builder.setView(nameView);
      builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // The name is trimmed, so "  Coast Run " is saved as "Coast Run".
            String newName = nameView.getText().toString().trim();

            // An empty or unchanged name sends nothing to the server.
            if (!newName.isEmpty() && !newName.equals(rideGroupName))
            {
               renameRide(newName);
            }

         }
      });
      builder.setNegativeButton("Cancel", null);
      builder.create().show();
   }

   private void renameRide(final String newName)
   {
      progressDialog.show();

      // decrypt yields the server query text. The execute arguments pair each passed name with its
      // value.
      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.updateGroupRideNameQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            // Cancelled before the branches, so every reply, including errors, closes the dialog.
            progressDialog.cancel();

            // "update_done" is success and "update_error" a server refusal; any other reply is
            // treated as a connection failure.
            if (reply.equalsIgnoreCase("update_done"))
            {
               // The same rows TordaRenFirebaseMsgService changes on the other riders' devices (push 14).
               try
               {
                  // Both the ride's rows and the chat-list entry carry the name, so both are
                  // rewritten.
                  database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET ride_group_name = ? WHERE ride_group_chatkey = ?;",
                        new Object[]{newName, rideGroupChatKey});
                  database.execSQL("UPDATE ridersapp_chats_updates_table_local SET group_name = ? WHERE chat_key = ?;",
                        new Object[]{newName, rideGroupChatKey});
               }
               catch (SQLException e)
               {
               }

               // The field changes only after success, so a failed rename keeps the back intent
               // and the leave dialog on the old name.
               rideGroupName = newName;
               rideNameView.setText(rideGroupName);
               Toast.makeText(getBaseContext(), "Ride name updated", Toast.LENGTH_SHORT).show();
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
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedRideGroupName", newName,
            "passedSenderPhone", ownerPhone, "passedSenderName", ownerName);
   }

   /** Saves and uploads the picked image, then records its name on the server. */
   private void changeRideImage(String pickedImagePath)
   {
      // The name is derived from the "ride" prefix and the picked path. It is kept final for the
      // listener, which passes it on once the upload completes.
      final String imageName = RideImageUpload.newImageName("ride", pickedImagePath);

      progressDialog.show();

      // Returns false when the upload could not be started; otherwise the listener below drives
      // the rest and owns closing the dialog.
      boolean started = RideImageUpload.saveAndUpload(getApplicationContext(),
            decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
            decrypt(AppConstantsClass.GeneralConstants.awsIdentityPoolId), pickedImagePath, imageName, new TransferListener()
            {
               @Override
               public void onStateChanged(int id, TransferState state)
               {
                  // On completion the dialog stays open; updateRideImagePath cancels it when the
                  // server replies.
                  if (state == TransferState.COMPLETED)
                  {
                     updateRideImagePath(imageName);
                  }
                  else if (state == TransferState.FAILED || state == TransferState.CANCELED)
                  {
                     // A failed or cancelled transfer ends the flow without any server call or
                     // local change.
                     progressDialog.cancel();
                     Toast.makeText(getBaseContext(), "Image upload failed", Toast.LENGTH_SHORT).show();
                  }
               }

               @Override
               public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
               {
               }

               @Override
               public void onError(int id, Exception ex)
               {
               }
            });

      // No transfer was started, so no listener call will close the dialog; it is closed here.
      if (!started)
      {
         progressDialog.cancel();
         Toast.makeText(getBaseContext(), "Image could not be saved", Toast.LENGTH_SHORT).show();
      }

   }

   private void updateRideImagePath(final String imageName)
   {
      // The server is sent only the image name, while the local tables get the absolute path of
      // the saved copy.
      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.updateRideGroupImagePathQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            progressDialog.cancel();

            if (reply.equalsIgnoreCase("update_done"))
            {
               // localImageFile maps the name to the on-device copy that saveAndUpload wrote,
               // which showRideImage can load as a file.
               String localPath = RideImageUpload.localImageFile(imageName).getAbsolutePath();

               try
               {
                  database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET ride_group_image = ? WHERE ride_group_chatkey = ?;",
                        new Object[]{localPath, rideGroupChatKey});
                  // The chat list row of this ride shows the same image, so it is updated with the
                  // same path.
                  database.execSQL("UPDATE ridersapp_chats_updates_table_local SET sender_profile_img = ? WHERE chat_key = ?;",
                        new Object[]{localPath, rideGroupChatKey});
               }
               catch (SQLException e)
               {
               }

               // Shown from the new path right away, without reloading the ride.
               showRideImage(localPath);
               Toast.makeText(getBaseContext(), "Ride image updated", Toast.LENGTH_SHORT).show();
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
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedImagePath", imageName,
            "passedSenderPhone", ownerPhone, "passedSenderName", ownerName);
   }

   private void confirmLeaveRide()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Leave " + rideGroupName + "?");
      builder.setPositiveButton("Leave", new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            leaveRide();
         }
      });
      builder.setNegativeButton("Cancel", null);
      builder.create().show();
   }

   private void leaveRide()
   {
      progressDialog.show();

      // Leaving sends only the ride key and the owner's phone.
      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.deleteUserFromRideGroupQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            progressDialog.cancel();

            // "deleted" is success, "not_deleted" a server refusal, and anything else a connection
            // failure.
            if (reply.equalsIgnoreCase("deleted"))
            {
               // The owner's own ride row and formation place go, so this ride no longer lists
               // them locally.
               removeRiderLocally(ownerPhone);
               Toast.makeText(getBaseContext(), "You left the ride", Toast.LENGTH_SHORT).show();

               // The ride's chat below this screen is closed too.
               Intent intent = new Intent(getApplicationContext(), MainHomeActivity.class);
               intent.putExtra("callNextFragment", "ChatFragment");
               // Clearing the task removes this screen and the ride chat below it, so back cannot
               // return to a ride the owner left.
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               startActivity(intent);
               finish();
            }
            else if (reply.equalsIgnoreCase("not_deleted"))
            {
               Toast.makeText(getBaseContext(), "Not deleted", Toast.LENGTH_SHORT).show();
            }
            else
            {
               Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }

         }
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedPhone", ownerPhone);
   }

   private void showRiderOptions(final Rider rider)
   {
      // The labels follow the rider's current flags. Their order fixes the indexes 0, 1 and 2 used
      // in the click handler.
      final String[] options = new String[]{
            rider.adminInd == 1 ? "Dismiss as admin" : "Make admin",
            rider.msgEnabled == 1 ? "Stop messaging" : "Allow messaging",
            "Remove from ride"};

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(rider.name);
      builder.setItems(options, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            // Each option changes one flag and resends the other unchanged. Example: a rider with
            // adminInd 1 and msgEnabled 0 sends (0, 0) for option 0 and (1, 1) for option 1.
            if (which == 0)
            {
               updateRiderFlags(rider, rider.adminInd == 1 ? 0 : 1, rider.msgEnabled);
            }
            else if (which == 1)
            {
               updateRiderFlags(rider, rider.adminInd, rider.msgEnabled == 1 ? 0 : 1);
            }
            else
            {
               removeRider(rider);
            }

         }
      });
      builder.create().show();
   }

   private void updateRiderFlags(final Rider rider, final int adminInd, final int msgEnabled)
   {
      progressDialog.show();

      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.updateGroupRideMemberFlagsQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            progressDialog.cancel();

            if (reply.equalsIgnoreCase("update_done"))
            {
               try
               {
                  // Only the row of this rider in this ride changes. Rider objects are immutable,
                  // so loadRiders then rebuilds the list from the table.
                  database.execSQL("UPDATE ridersapp_group_ride_details_table_local SET admin_ind = ?, msg_enabled = ? WHERE phoneno = ? AND ride_group_chatkey = ?;",
                        new Object[]{adminInd, msgEnabled, rider.phone, rideGroupChatKey});
               }
               catch (SQLException e)
               {
               }

               loadRiders();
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
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedMemberPhone", rider.phone,
            "passedAdminInd", String.valueOf(adminInd), "passedMsgEnabled", String.valueOf(msgEnabled),
            "passedSenderPhone", ownerPhone, "passedSenderName", ownerName);
   }

   private void removeRider(final Rider rider)
   {
      progressDialog.show();

      new RideQueryTask(decrypt(AppConstantsClass.ServerQueries.adminDeletedUserFromRideGroupQuery), new RideQueryTask.ReplyListener()
      {
         @Override
         public void onReply(String reply)
         {
            progressDialog.cancel();

            if (reply.equalsIgnoreCase("deleted"))
            {
               // The rows are removed before the reload, so loadRiders no longer lists the rider.
               removeRiderLocally(rider.phone);
               loadRiders();
               Toast.makeText(getBaseContext(), "You removed " + rider.name, Toast.LENGTH_SHORT).show();
            }
            else if (reply.equalsIgnoreCase("not_deleted"))
            {
               Toast.makeText(getBaseContext(), "Not deleted", Toast.LENGTH_SHORT).show();
            }
            else
            {
               Toast.makeText(getBaseContext(), "Connection error", Toast.LENGTH_LONG).show();
            }

         }
      }).execute("passedRideGroupChatKey", rideGroupChatKey, "passedDeletedUserPhone", rider.phone,
            "passedSenderPhone", ownerPhone, "passedSenderName", ownerName);
   }

   /** The rider's row of this ride and formation place, as pushes 12 and 19 remove them elsewhere. */
   private void removeRiderLocally(String phone)
   {
      // Both deletes share one try, so a failure in the first skips the formation delete.
      try
      {
         database.execSQL("DELETE FROM ridersapp_group_ride_details_table_local WHERE phoneno = ? AND ride_group_chatkey = ?;",
               new Object[]{phone, rideGroupChatKey});
         database.execSQL("DELETE FROM ridersapp_ride_formation_table WHERE member_phone = ? AND ride_chat_key = ?;",
               new Object[]{phone, rideGroupChatKey});
      }
      catch (SQLException e)
      {
      }

   }

   private void initProgressDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(ViewGroupRideDetails.this);
      LayoutInflater inflater = this.getLayoutInflater();
      View progressDialogView = inflater.inflate(R.layout.progress_circle_general, null);
      builder.setView(progressDialogView);
      // Not cancelable, so the user cannot dismiss it while waiting; only the reply handlers close
      // it.
      builder.setCancelable(false);
      progressDialog = builder.create();
   }

   /** AES/CBC/PKCS5 decryption with VALUE1/VALUE3; "DecryptionError" on any failure. */
   private String decrypt(String passedEncStrg)
   {
      try
      {
         // The IV must decode to 16 bytes, and VALUE1's UTF-8 bytes must be 16, 24 or 32 long to
         // form an AES key.
         IvParameterSpec iv = new IvParameterSpec(Base64.decode(AppConstantsClass.VALUE3(), Base64.NO_WRAP));
         SecretKeySpec skeySpec = new SecretKeySpec(AppConstantsClass.VALUE1().getBytes("UTF-8"), "AES");

         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
         cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

         byte[] original = cipher.doFinal(Base64.decode(passedEncStrg, Base64.NO_WRAP));

         // Bytes are turned into text with the platform default charset.
         return new String(original);

      }
      catch (Exception ex)
      {
         return "DecryptionError";
      }

   }

   /**
    * An immutable snapshot of one list row; adminInd and msgEnabled are the table's 0/1 values.
    */
   private static class Rider
   {
      final String phone;
      final String name;
      final int adminInd;
      final int msgEnabled;

      Rider(String phone, String name, int adminInd, int msgEnabled)
      {
         this.phone = phone;
         this.name = name;
         this.adminInd = adminInd;
         this.msgEnabled = msgEnabled;
      }
   }

   /**
    * Reads the shared riders list directly, so each notifyDataSetChanged after loadRiders redraws
    * from the rebuilt list.
    */
   private class RidersAdapter extends BaseAdapter
   {
      @Override
      public int getCount()
      {
         return riders.size();
      }

      @Override
      public Object getItem(int position)
      {
         return riders.get(position);
      }

      @Override
      public long getItemId(int position)
      {
         // The position serves as the id, since riders have no numeric key.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View view = convertView;

         if (view == null)
         {
            // Rows are inflated only when there is no recycled view to reuse.
            view = getLayoutInflater().inflate(R.layout.view_ride_rider_list_layout, parent, false);
         }

         Rider rider = riders.get(position);

         ((TextView) view.findViewById(R.id.view_ride_rider_name)).setText(rider.phone.equals(ownerPhone) ? "You" : rider.name);
         ((TextView) view.findViewById(R.id.view_ride_rider_phone)).setText(rider.phone);

         // Example: an admin with messaging off shows "Admin\nMessaging off"; a plain rider with
         // messaging on gets no text and the view is hidden.
         String flags = "";

         if (rider.adminInd == 1)
         {
            flags = "Admin";
         }

         if (rider.msgEnabled != 1)
         {
            flags = flags.isEmpty() ? "Messaging off" : flags + "\nMessaging off";
         }

         TextView flagsView = (TextView) view.findViewById(R.id.view_ride_rider_flags);
         flagsView.setText(flags);
         flagsView.setVisibility(flags.isEmpty() ? View.GONE : View.VISIBLE);

         return view;
      }
   }

}
