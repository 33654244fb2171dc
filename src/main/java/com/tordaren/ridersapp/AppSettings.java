/*
 * Shows and saves the app settings kept in row _id = 1 of ridersapp_settings_table: image settings
 * for mobile and Wi-Fi networks, read receipts and the distance unit. onCreate opens the local
 * database and styles the toolbar and status bar. It then reads that row once to set the two image
 * checkboxes and the two switches and to seed the saved fields. The image checkboxes only change
 * fields and reveal the save button, while the read-receipts and distance switches write their
 * column at once. Back navigation starts MainHomeActivity with a callNextFragment extra of
 * "MoreFragment".
 */
package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AppSettings extends AppCompatActivity {
    /**
     * Opened in onCreate; every save method queries and writes through it.
     */
    private SQLiteDatabase database;
    private CheckBox imageMobileCheckBox;
    private CheckBox imageWifiCheckBox;
    private FloatingActionButton saveChangesButton;
    private TextView distUnitText;
    /**
     * Each of these fields holds 0 or 1, matching the checked state. They start at 0 and stay 0 if
     * the settings row is missing, and the save button writes the two image values together.
     */
    private int savedMobileImageSetting = 0;
    private int savedWifiImageSetting = 0;
    private int savedReadReceiptsSetting = 0;
    private Switch distUnitSwitch;
    private Switch readReceiptsSwitch;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(),MainHomeActivity.class);
        // The callNextFragment extra carries "MoreFragment" to MainHomeActivity; this screen is
        // left by starting that activity anew and finishing, not by popping the back stack.
        intent.putExtra("callNextFragment","MoreFragment");
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        database = this.openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                MODE_PRIVATE,null);

        imageMobileCheckBox = findViewById(R.id.image_checkbox_mobile);
        CheckBox fileMobileCheckBox = findViewById(R.id.file_checkbox_mobile);
        imageWifiCheckBox = findViewById(R.id.image_checkbox_wifi);
        CheckBox fileWifiCheckBox = findViewById(R.id.file_checkbox_wifi);
        saveChangesButton = findViewById(R.id.fab_save_changes);
        // Hidden until an image checkbox is clicked, so the button only appears when there is
        // something to save; saveNetworkImageSettings hides it again.
        saveChangesButton.setVisibility(View.GONE);
        //km or miles settings
        distUnitText = findViewById(R.id.current_dist_unit_textView);
        distUnitSwitch = findViewById(R.id.km_miles_switch);
        readReceiptsSwitch = findViewById(R.id.switch_read_receipts);

        //set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Context.getColor(int) needs API 23, hence the literal fallback.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("App Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //set toolbar color
        if (Build.VERSION.SDK_INT >= 21) {
            // Context.getDrawable(int) needs API 21, hence the ColorDrawable fallback.
            getSupportActionBar().setBackgroundDrawable(this.getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar()
                    .setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // Changing the color of status bar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            // The status-bar colour only shows once the translucent flag is cleared and system bar
            // backgrounds are drawn, so the flags change first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,
                    R.color.colorBlueTheme4Dark));
        }

        // Only row _id = 1 is read; when it is absent, the widgets keep their layout defaults and
        // the saved fields stay 0.
        Cursor retrieveSettings = database.rawQuery("SELECT * FROM " +
                "ridersapp_settings_table WHERE _id = 1;",null);
        if (retrieveSettings.getCount()>0){
            retrieveSettings.moveToFirst();
            int imageMobile = retrieveSettings.getInt(retrieveSettings
                    .getColumnIndexOrThrow("image_mobile_net"));
            int imageWifi = retrieveSettings.getInt(retrieveSettings
                    .getColumnIndexOrThrow("image_wifi_net"));
            int readReceipts = retrieveSettings.getInt(retrieveSettings
                    .getColumnIndexOrThrow("read_receipts"));
            int distanceIsInMiles = retrieveSettings.getInt(retrieveSettings
                    .getColumnIndexOrThrow("distance_miles"));
            // Any stored value other than 1 is treated as off; for example, image_mobile_net = 2
            // leaves the box unchecked and savedMobileImageSetting at 0.
            if (imageMobile==1){
                imageMobileCheckBox.setChecked(true);
                savedMobileImageSetting = 1;
            } else {
                imageMobileCheckBox.setChecked(false);
                savedMobileImageSetting = 0;
            }
            if (imageWifi==1){
                imageWifiCheckBox.setChecked(true);
                savedWifiImageSetting = 1;

            } else {
                imageWifiCheckBox.setChecked(false);
                savedWifiImageSetting = 0;
            }
            if (readReceipts==1){
                readReceiptsSwitch.setChecked(true);
                savedReadReceiptsSetting = 1;
            } else {
                readReceiptsSwitch.setChecked(false);
                savedReadReceiptsSetting = 0;
            }
            if (distanceIsInMiles==1){
                distUnitSwitch.setChecked(true);
                distUnitText.setText("Currently set to Miles");
            } else {
                distUnitSwitch.setChecked(false);
                distUnitText.setText("Currently set to KM");
            }
        }
        retrieveSettings.close();
        // A click listener rather than a change listener, so only user taps mark the settings as
        // changed; isChecked() already reflects the toggled state when onClick runs.
        imageMobileCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChangesButton.setVisibility(View.VISIBLE);
                if (imageMobileCheckBox.isChecked()){
                    savedMobileImageSetting = 1;
                } else {
                    savedMobileImageSetting = 0;
                }
            }
        });
        imageWifiCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveChangesButton.setVisibility(View.VISIBLE);
                if (imageWifiCheckBox.isChecked()){
                    savedWifiImageSetting = 1;
                } else {
                    savedWifiImageSetting = 0;
                }
            }
        });
        // Writes the two image values held in the fields at tap time, which can equal the stored
        // ones if the user clicked a box twice.
        saveChangesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveNetworkImageSettings(savedMobileImageSetting,savedWifiImageSetting);
            }
        });
        // Saved on each tap, without the save button.
        readReceiptsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (readReceiptsSwitch.isChecked()){
                    savedReadReceiptsSetting = 1;
                    saveReadReceipts(savedReadReceiptsSetting);
                } else {
                    savedReadReceiptsSetting = 0;
                    saveReadReceipts(savedReadReceiptsSetting);
                }
            }
        });
        // A change listener fires on any change of checked state, not only on taps; it is attached
        // after the initial setChecked above, so loading the row does not write it back.
        distUnitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    saveDistanceUnit(1);
                    distUnitText.setText("Currently set to Miles");
                } else {
                    saveDistanceUnit(0);
                    distUnitText.setText("Currently set to KM");
                }
            }
        });
    }

    /**
     * Updates only the read_receipts column of row 1. If that row does not exist, nothing is
     * written, unlike saveNetworkImageSettings, which inserts a row.
     */
    private void saveReadReceipts(int readReceipts){
        Cursor checkRecord = database.rawQuery("SELECT * FROM " +
                "ridersapp_settings_table WHERE _id = 1;",null);
        if (checkRecord.getCount()>0){
            checkRecord.moveToFirst();
            String update = "UPDATE ridersapp_settings_table SET read_receipts = "+
                    readReceipts + " WHERE _id = 1;";
            database.execSQL(update);
        }
        checkRecord.close();
    }

    /**
     * Updates both image columns of row 1. When no row with _id 1 exists, it inserts a row holding
     * just those two columns, leaving the other columns at their table defaults and the id to
     * whatever the table assigns. It then hides the save button and shows a confirmation toast.
     */
    private void saveNetworkImageSettings(int savedMobileImage,int savedWifiImage){
        Cursor checkRecord = database.rawQuery("SELECT * FROM " +
                "ridersapp_settings_table WHERE _id = 1;",null);
        if (checkRecord.getCount()>0){
            checkRecord.moveToFirst();
            // With savedMobileImage 1 and savedWifiImage 0, this builds SET image_mobile_net =
            // 1,image_wifi_net = 0 WHERE _id = 1.
            String update = "UPDATE ridersapp_settings_table SET image_mobile_net = "+savedMobileImage +
                    ",image_wifi_net = "+savedWifiImage +" WHERE _id = 1;";
            database.execSQL(update);
        } else {
            String insert = "INSERT INTO ridersapp_settings_table (image_mobile_net,image_wifi_net) VALUES ("
                    + savedMobileImage + "," + savedWifiImage + ");";
            database.execSQL(insert);
        }
        checkRecord.close();
        // Hidden after every save, whether it updated or inserted, since no unsaved change is
        // left.
        saveChangesButton.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(),"Changes Saved",Toast.LENGTH_LONG).show();

    }

    /**
     * Writes 1 for miles or 0 for km into distance_miles of row 1. Like saveReadReceipts, it
     * writes nothing when that row is missing, although the listener still changes the label text.
     */
    private void saveDistanceUnit(int distInMiles){
        Cursor checkRecord = database.rawQuery("SELECT * FROM " +
                "ridersapp_settings_table WHERE _id = 1;",null);
        if (checkRecord.getCount()>0){
            checkRecord.moveToFirst();
            String update = "UPDATE ridersapp_settings_table SET distance_miles = "+
                    distInMiles + " WHERE _id = 1;";
            database.execSQL(update);
        }
        checkRecord.close();
    }
}
