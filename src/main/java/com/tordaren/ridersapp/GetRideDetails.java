/*
 * Collects the details of a new ride in a main group and passes them to CreateNewRide. onCreate
 * opens the local database and fills the bike spinner. It reads the owner and group from the
 * extras and, when coming back from UploadImage, refills the form from the static draft before
 * applying the picked image path. The date and time pickers write zero-padded text, which
 * submitRide compares as strings to reject a ride that ends before it starts. With an image, Next
 * first uploads it through RideImageUpload and opens CreateNewRide only when the transfer
 * completes; without one it opens CreateNewRide at once with an empty image name.
 */
package com.tordaren.ridersapp;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Collects a new ride of a main group (started by GroupPartOfDetails' "create ride" with the
 * group's extras): place, start and end, destination (SearchPlacesApi), distance, cost, bike,
 * itinerary, rules, inclusions, exclusions, more info and an optional image (UploadImage, which
 * starts this screen again with callingActivity "UploadImage"). Next uploads the image and hands
 * everything to CreateNewRide, which picks the riders and creates the ride.
 */
public class GetRideDetails extends AppCompatActivity
{
   /**
    * Request code matched in onActivityResult; only a result for this code updates rideLat and
    * rideLng.
    */
   private static final int PICK_DESTINATION_REQUEST = 101;

   /** The form while UploadImage is open: this screen is finished then and started again after it. */
   private static Bundle draft;

   /**
    * Opened in onCreate and closed in onDestroy; loadBikes reads the owner's vehicles from it.
    */
   private SQLiteDatabase database;

   /**
    * Sent on to UploadImage and CreateNewRide as keyMainActivityPhone, but read from keyOwnerPhone
    * or keyMainActivityPhone depending on which screen started this one.
    */
   private String ownerPhone;
   private String ownerName;
   /**
    * The main group's key; openCreateNewRide derives the ride's own chat key from it.
    */
   private String mainGroupChatKey;
   private String mainGroupName;

   /**
    * Local path of the chosen image, or null when none is chosen; null makes submitRide skip the
    * upload.
    */
   private String imagePath;
   /**
    * Destination coordinates from SearchPlacesApi; 0 for both means no destination has been
    * picked, which is how showDestination reads them.
    */
   private double rideLat;
   private double rideLng;

   private EditText placeView;
   private EditText startDateView;
   private EditText startTimeView;
   private EditText endDateView;
   private EditText endTimeView;
   private TextView destinationView;
   private EditText distanceView;
   private EditText costView;
   private Spinner bikeSpinner;
   private EditText itineraryView;
   private EditText rulesView;
   private EditText inclusionsView;
   private EditText exclusionsView;
   private EditText moreInfoView;
   private ImageView rideImageView;

   /**
    * Built once in initProgressDialog and shown while the image uploads.
    */
   private AlertDialog progressDialog;

   /**
    * Clears the draft so the next fresh open of this screen starts with an empty form.
    */
   @Override
   public void onBackPressed()
   {
      // GroupPartOfDetails stays open below this screen.
      draft = null;
      finish();
   }

   @Override
   protected void onDestroy()
   {
      database.close();
      super.onDestroy();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_get_ride_details);

      // Opened before loadBikes and restoreDraft, both of which depend on what this database puts
      // into the spinner.
      database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

      initProgressDialog();

      placeView = (EditText) findViewById(R.id.get_ride_place);
      startDateView = (EditText) findViewById(R.id.get_ride_start_date);
      startTimeView = (EditText) findViewById(R.id.get_ride_start_time);
      endDateView = (EditText) findViewById(R.id.get_ride_end_date);
      endTimeView = (EditText) findViewById(R.id.get_ride_end_time);
      destinationView = (TextView) findViewById(R.id.get_ride_destination);
      distanceView = (EditText) findViewById(R.id.get_ride_distance);
      costView = (EditText) findViewById(R.id.get_ride_cost);
      bikeSpinner = (Spinner) findViewById(R.id.get_ride_bike);
      itineraryView = (EditText) findViewById(R.id.get_ride_itinerary);
      rulesView = (EditText) findViewById(R.id.get_ride_rules);
      inclusionsView = (EditText) findViewById(R.id.get_ride_inclusions);
      exclusionsView = (EditText) findViewById(R.id.get_ride_exclusions);
      moreInfoView = (EditText) findViewById(R.id.get_ride_more_info);
      rideImageView = (ImageView) findViewById(R.id.get_ride_image);

      // Must run before restoreDraft below, which only selects the saved bike index when it is
      // below the spinner's item count; an empty spinner would drop the selection.
      loadBikes();

      Bundle extras = getIntent().getExtras();

      if (extras != null)
      {
         // UploadImage hands the owner's phone back as "keyOwnerPhone".
         if (String.valueOf(extras.getString("callingActivity")).equalsIgnoreCase("UploadImage"))
         {
            ownerPhone = extras.getString("keyOwnerPhone");

            // draft is a static field, so it is present only while this process still holds what
            // chooseImage stored; otherwise the form starts empty apart from the picked image.
            if (draft != null)
            {
               restoreDraft(draft);
            }

            // Runs after restoreDraft so a newly picked image overrides the path saved in the
            // draft; with no path or "NOT_SELECTED" the draft's image stays.
            String pickedPath = extras.getString("keyImagePath");

            if (pickedPath != null && !pickedPath.equalsIgnoreCase("NOT_SELECTED"))
            {
               imagePath = pickedPath;
            }

         }
         else
         {
            // A fresh start from GroupPartOfDetails passes the phone under this key instead.
            ownerPhone = extras.getString("keyMainActivityPhone");
         }

         ownerName = extras.getString("keyOwnerName");
         mainGroupChatKey = extras.getString("keychatKey");
         mainGroupName = extras.getString("keyGroupName");
      }

      // Cleared on every start so a later fresh open of this screen does not refill an old form.
      draft = null;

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
      // mainGroupName comes from keyGroupName; without that extra the title reads "New Ride in
      // null".
      getSupportActionBar().setTitle("New Ride in " + mainGroupName);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         Window window = this.getWindow();
         window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
         window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
         window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
      }

      // Both run after the draft and picked path are applied, so the image and coordinates shown
      // match the restored form.
      showImage();
      showDestination();

      setDatePicker(startDateView);
      setDatePicker(endDateView);
      setTimePicker(startTimeView);
      setTimePicker(endTimeView);

      findViewById(R.id.get_ride_choose_image).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            chooseImage();
         }
      });

      findViewById(R.id.get_ride_pick_destination).setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The answer arrives in onActivityResult with request code PICK_DESTINATION_REQUEST.
            startActivityForResult(new Intent(GetRideDetails.this, SearchPlacesApi.class), PICK_DESTINATION_REQUEST);
         }
      });

      FloatingActionButton nextButton = (FloatingActionButton) findViewById(R.id.get_ride_next);
      nextButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            submitRide();
         }
      });

   }

   /** SearchPlacesApi answers with result code 101 and the String extras LAT and LNG. */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      if (requestCode == PICK_DESTINATION_REQUEST && resultCode == 101 && data != null)
      {
         try
         {
            // Parsing stops at the first bad or missing extra: a bad LAT keeps both old values,
            // while a bad LNG leaves the new latitude with the old longitude.
            rideLat = Double.parseDouble(data.getStringExtra("LAT"));
            rideLng = Double.parseDouble(data.getStringExtra("LNG"));
         }
         catch (Exception e)
         {
         }

         // Refreshes the text; when both values are still 0 the old text stays.
         showDestination();
      }

   }

   /** The owner's vehicles, the default one first; "None" without any. */
   private void loadBikes()
   {
      List<String> bikes = new ArrayList<>();

      try
      {
         // Sorting default_vehicle descending puts the default vehicle first, so it becomes the
         // spinner's initial selection; rows with a null model are skipped.
         Cursor bikeCursor = database.rawQuery("SELECT vehicle_model FROM ridersapp_owner_vehicles_table ORDER BY default_vehicle DESC;", null);

         while (bikeCursor.moveToNext())
         {
            if (bikeCursor.getString(0) != null)
            {
               bikes.add(bikeCursor.getString(0));
            }
         }

         bikeCursor.close();

      }
      catch (SQLException e)
      {
      }

      // Also reached when the query throws, so the spinner has at least one item and
      // openCreateNewRide always has a selected bike to send.
      if (bikes.isEmpty())
      {
         bikes.add("None");
      }

      ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, bikes);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      bikeSpinner.setAdapter(adapter);
   }

   private void setDatePicker(final EditText dateView)
   {
      dateView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The dialog opens on today's date each time, not on the date already in the field.
            Calendar now = Calendar.getInstance();

            new DatePickerDialog(GetRideDetails.this, new DatePickerDialog.OnDateSetListener()
            {
               @Override
               public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
               {
                  // DatePicker months are zero-based, hence month + 1; zero padding makes
                  // yyyy-MM-dd text sort in date order, e.g. month index 2 and day 7 give
                  // "-03-07", which compares after "-03-06".
                  dateView.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
               }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
         }
      });
   }

   private void setTimePicker(final EditText timeView)
   {
      timeView.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Calendar now = Calendar.getInstance();

            new TimePickerDialog(GetRideDetails.this, new TimePickerDialog.OnTimeSetListener()
            {
               @Override
               public void onTimeSet(TimePicker view, int hourOfDay, int minute)
               {
                  // 24-hour time with two-digit fields, so "09:05" sorts before "10:00" as text,
                  // which submitRide relies on.
                  timeView.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
               }
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
         }
      });
   }

   private void showImage()
   {
      if (imagePath != null)
      {
         // The placeholder shows until Glide has loaded the file; with no image the view keeps its
         // layout default.
         Glide.with(this).load(new File(imagePath))
               .apply(new RequestOptions().centerCrop().placeholder(R.drawable.placeholder)).into(rideImageView);
      }
   }

   private void showDestination()
   {
      // Coordinates of exactly 0, 0 count as not picked and leave the text unchanged; otherwise
      // 12.345678, 76.5 shows as "12.34568, 76.50000".
      if (rideLat != 0 || rideLng != 0)
      {
         destinationView.setText(String.format(Locale.US, "%.5f, %.5f", rideLat, rideLng));
      }
   }

   /** Keeps the form and opens UploadImage, which starts this screen again with the picked image. */
   private void chooseImage()
   {
      // Everything on screen is stored, including the spinner position and the coordinates; the
      // destination text is not, because showDestination rebuilds it from lat and lng.
      Bundle form = new Bundle();
      form.putString("place", placeView.getText().toString());
      form.putString("startDate", startDateView.getText().toString());
      form.putString("startTime", startTimeView.getText().toString());
      form.putString("endDate", endDateView.getText().toString());
      form.putString("endTime", endTimeView.getText().toString());
      form.putString("distance", distanceView.getText().toString());
      form.putString("cost", costView.getText().toString());
      form.putInt("bike", bikeSpinner.getSelectedItemPosition());
      form.putString("itinerary", itineraryView.getText().toString());
      form.putString("rules", rulesView.getText().toString());
      form.putString("inclusions", inclusionsView.getText().toString());
      form.putString("exclusions", exclusionsView.getText().toString());
      form.putString("moreInfo", moreInfoView.getText().toString());
      form.putDouble("lat", rideLat);
      form.putDouble("lng", rideLng);
      form.putString("imagePath", imagePath);
      // Kept in the static field rather than in the intent, because this instance finishes below
      // and UploadImage starts a new one.
      draft = form;

      Intent intent = new Intent(getApplicationContext(), UploadImage.class);
      // Tells UploadImage which screen to start afterwards; it comes back with callingActivity
      // "UploadImage".
      intent.putExtra("callingActivity", "GetRideDetails");
      intent.putExtra("keyMainActivityPhone", ownerPhone);
      intent.putExtra("keyOwnerName", ownerName);
      intent.putExtra("keychatKey", mainGroupChatKey);
      intent.putExtra("keyGroupName", mainGroupName);
      startActivity(intent);
      // Finished rather than kept in the back stack, so the restarted instance is the only copy of
      // the form.
      finish();
   }

   /**
    * Puts back the values chooseImage stored under the same keys. It must run after loadBikes, and
    * the imagePath set here can still be replaced by a picked image in onCreate.
    */
   private void restoreDraft(Bundle form)
   {
      placeView.setText(form.getString("place"));
      startDateView.setText(form.getString("startDate"));
      startTimeView.setText(form.getString("startTime"));
      endDateView.setText(form.getString("endDate"));
      endTimeView.setText(form.getString("endTime"));
      distanceView.setText(form.getString("distance"));
      costView.setText(form.getString("cost"));

      // The saved index is skipped if the vehicle list now has fewer items.
      if (form.getInt("bike") < bikeSpinner.getCount())
      {
         bikeSpinner.setSelection(form.getInt("bike"));
      }

      itineraryView.setText(form.getString("itinerary"));
      rulesView.setText(form.getString("rules"));
      inclusionsView.setText(form.getString("inclusions"));
      exclusionsView.setText(form.getString("exclusions"));
      moreInfoView.setText(form.getString("moreInfo"));
      rideLat = form.getDouble("lat");
      rideLng = form.getDouble("lng");
      imagePath = form.getString("imagePath");
   }

   private void submitRide()
   {
      // Only the place is trimmed; the date and time fields are filled only by the pickers.
      String place = placeView.getText().toString().trim();
      String startDate = startDateView.getText().toString();
      String endDate = endDateView.getText().toString();

      if (place.isEmpty())
      {
         Toast.makeText(getBaseContext(), "Please enter where the ride goes", Toast.LENGTH_SHORT).show();
         return;
      }

      if (startDate.isEmpty() || startTimeView.getText().toString().isEmpty() || endDate.isEmpty()
            || endTimeView.getText().toString().isEmpty())
      {
         Toast.makeText(getBaseContext(), "Please set the start and the end of the ride", Toast.LENGTH_SHORT).show();
         return;
      }

      // Plain string comparison works because both fields are zero-padded: an end date of "-03-06"
      // after a start of "-03-07" is rejected, and on the same date so is an end of "08:00" after
      // a start of "09:30"; equal start and end pass.
      if (endDate.compareTo(startDate) < 0 || (endDate.equals(startDate)
            && endTimeView.getText().toString().compareTo(startTimeView.getText().toString()) < 0))
      {
         Toast.makeText(getBaseContext(), "The ride ends before it starts", Toast.LENGTH_SHORT).show();
         return;
      }

      // Without an image, CreateNewRide gets an empty image name.
      if (imagePath == null)
      {
         openCreateNewRide("");
         return;
      }

      // The name the image is uploaded under; CreateNewRide receives this same name once the
      // transfer completes.
      final String imageName = RideImageUpload.newImageName("ride", imagePath);

      // Not cancelable (see initProgressDialog), so the form cannot be used again until the
      // listener or the failure branch below closes it.
      progressDialog.show();

      boolean started = RideImageUpload.saveAndUpload(getApplicationContext(),
            decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
            decrypt(AppConstantsClass.GeneralConstants.awsIdentityPoolId), imagePath, imageName, new TransferListener()
            {
               @Override
               public void onStateChanged(int id, TransferState state)
               {
                  // Only the terminal states act; intermediate states such as in-progress leave
                  // the dialog showing.
                  if (state == TransferState.COMPLETED)
                  {
                     progressDialog.cancel();
                     openCreateNewRide(imageName);
                  }
                  else if (state == TransferState.FAILED || state == TransferState.CANCELED)
                  {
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

      // saveAndUpload reported that it could not start, so the dialog is closed here rather than
      // by the listener.
      if (!started)
      {
         progressDialog.cancel();
         Toast.makeText(getBaseContext(), "Image could not be saved", Toast.LENGTH_SHORT).show();
      }

   }

   /** The ride's days, first and last included ("1" for a one-day ride). */
   private String getDurationDays(String startDate, String endDate)
   {
      try
      {
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
         // The milliseconds between the parsed dates are divided by 86,400,000 per day, and
         // rounding absorbs a day an hour short or long from daylight saving; e.g. start day 7 and
         // end day 9 give 2.0, so "3".
         double days = (format.parse(endDate).getTime() - format.parse(startDate).getTime()) / 86400000d;
         return String.valueOf(Math.round(days) + 1);
      }
      catch (Exception e)
      {
         // Unparsable or empty dates count as a one-day ride.
         return "1";
      }

   }

   /** Hands the ride to CreateNewRide with the keys it reads for callingActivity "GetRideDetails". */
   private void openCreateNewRide(String rideImageName)
   {
      // A blank or non-numeric distance is sent as 0.
      double distanceKm = 0;

      try
      {
         distanceKm = Double.parseDouble(distanceView.getText().toString().trim());
      }
      catch (NumberFormatException e)
      {
      }

      String startDate = startDateView.getText().toString();
      String endDate = endDateView.getText().toString();

      Intent intent = new Intent(getApplicationContext(), CreateNewRide.class);
      intent.putExtra("callingActivity", "GetRideDetails");
      intent.putExtra("keyMainActivityPhone", ownerPhone);
      intent.putExtra("keyOwnerName", ownerName);
      // The ride's own chat key; a key with ">" is a ride chat everywhere in the app.
      intent.putExtra("keychatKey", mainGroupChatKey + ">" + System.currentTimeMillis());
      // The ride's group name is the place the user entered.
      intent.putExtra("keyGroupName", placeView.getText().toString().trim());
      intent.putExtra("keyMainChatKey", mainGroupChatKey);
      intent.putExtra("keyMainGroupName", mainGroupName);
      // There is always an item, because loadBikes adds "None" when the owner has no vehicles.
      intent.putExtra("keyRidingBike", String.valueOf(bikeSpinner.getSelectedItem()));
      intent.putExtra("keyStartDate", startDate);
      intent.putExtra("keyStartTime", startTimeView.getText().toString());
      intent.putExtra("keyEndDate", endDate);
      intent.putExtra("keyEndTime", endTimeView.getText().toString());
      intent.putExtra("keyDuration", getDurationDays(startDate, endDate));
      // ride_distance is kept in metres.
      intent.putExtra("keyRideDistance", distanceKm * 1000);
      // Both values are 0 when no destination was picked.
      intent.putExtra("keyRideLat", rideLat);
      intent.putExtra("keyRideLng", rideLng);
      intent.putExtra("keyCostPerPerson", costView.getText().toString());
      intent.putExtra("keyItinerary", itineraryView.getText().toString());
      intent.putExtra("keyRules", rulesView.getText().toString());
      intent.putExtra("keyInclusions", inclusionsView.getText().toString());
      intent.putExtra("keyExclusions", exclusionsView.getText().toString());
      intent.putExtra("keyMoreInfo", moreInfoView.getText().toString());
      // An empty string when the ride has no image.
      intent.putExtra("keyRideGroupImage", rideImageName);
      startActivity(intent);
      // Finished so that going back from CreateNewRide does not return to this filled form.
      finish();
   }

   private void initProgressDialog()
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(GetRideDetails.this);
      LayoutInflater inflater = this.getLayoutInflater();
      View progressDialogView = inflater.inflate(R.layout.progress_circle_general, null);
      builder.setView(progressDialogView);
      // Back presses and outside taps cannot dismiss it during an upload.
      builder.setCancelable(false);
      progressDialog = builder.create();
   }

   /** AES/CBC/PKCS5 decryption with VALUE1/VALUE3; "DecryptionError" on any failure. */
   private String decrypt(String passedEncStrg)
   {
      try
      {
         // The IV and key come from AppConstantsClass; the input is Base64 without line wraps.
         IvParameterSpec iv = new IvParameterSpec(Base64.decode(AppConstantsClass.VALUE3(), Base64.NO_WRAP));
         SecretKeySpec skeySpec = new SecretKeySpec(AppConstantsClass.VALUE1().getBytes("UTF-8"), "AES");

         Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
         cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

         byte[] original = cipher.doFinal(Base64.decode(passedEncStrg, Base64.NO_WRAP));

         // The decrypted bytes become text in the platform default charset.
         return new String(original);

      }
      catch (Exception ex)
      {
         // Any exception ends here, whether from the key, the IV, the padding or the Base64 input.
         return "DecryptionError";
      }

   }

}
