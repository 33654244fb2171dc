/*
 * Collects a vehicle's make, model, engine capacity, model year, purchase date and an optional
 * photo, then saves them as a row in a local SQLite vehicles table and returns to the home screen.
 * The picked image path moves through `imagePath`: it is copied into the cache, shrunk if large,
 * previewed in an edit dialog, optionally cropped, and on Next copied into external storage, whose
 * path becomes `mediaPath`. `validateInputs` must run before the insert, because it copies the
 * field texts into the members that the insert binds. The insert runs on a worker thread.
 */
package com.tordaren.ridersapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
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
import com.tordaren.imagecropper.CropImage;
import com.tordaren.imagecropper.CropImageActivity;
import com.tordaren.imagecropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AddVehicleDetails extends AppCompatActivity {

    private EditText vehicleMakeInput, vehicleModelInput, vehicleCcInput,modelYearInput, purchaseDateInput;
    private CheckBox defaultVehicleCheckBox;
    private SQLiteDatabase database;

    private ImageView vehiclePhotoView, dialogImageView;

    /**
     * `imagePath` is empty until an image is picked and becomes "NOT_SELECTED" after a pick is
     * cancelled. `mediaPath` stays empty unless `copyImageToStorage` copies a file, so the saved
     * row's first photo column can be an empty string.
     */
    private String vehicleMake, vehicleModel = "", imagePath = "",modelYear;
    private String capacityCc = "", mediaPath = "", purchaseDate, userName;

    /**
     * The background save thread writes `defaultVehicleFlag` just before building the insert. The
     * three picker fields hold the date last chosen in `showDatePicker`.
     */
    private int defaultVehicleFlag = 0, pickerYear, pickerMonth, pickerDay, screenWidth;

    private String invalidCharacters = "'~#^|$%&*!";
    /**
     * Drops an edit when the whole inserted text is a substring of `invalidCharacters`. Typing "$"
     * or pasting "$%" inserts nothing, while pasting "a$" is kept because "a$" does not occur in
     * that string. Returning null accepts the edit unchanged.
     */
    private InputFilter invalidCharacterFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend){
            if(source != null && invalidCharacters.contains(""+source)){
                return "";
            }
            return null;
        }};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 203 is the one `showImageEditDialog` uses to start the crop screen. Any
        // other code is handled as the result of the initial image pick.
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                imagePath = result.getUri().getPath();

                File file = new File(imagePath);
                // Size is in whole kilobytes. A 300,000-byte file gives 292 and is resized, while
                // 250 KB or less is kept as is.
                long fileSize = file.length() / 1024;

                int indexName = imagePath.lastIndexOf(".");
                String ext = imagePath.substring(indexName + 1);

                long fileSizeAfter = 0;
                // GIFs are never resized, so animation survives. Any other file over 250 KB is
                // rewritten as a 990x1024-bounded JPEG at quality 90, and `imagePath` then points
                // at that new cache file.
                if (ext.equalsIgnoreCase("gif")) {
                } else {
                    if (fileSize > 250) {
                        imagePath = resizeAndRotateImage(imagePath, 90);
                    }
                }
                File fileAfter = new File(imagePath);
                fileSizeAfter = fileAfter.length() / 1024;
                ExifInterface exif = null;

                // After a crop the result goes straight into the main photo view without reopening
                // the edit dialog. Exceptions from reading EXIF or loading are swallowed, so a bad
                // file just leaves the view unchanged.
                if (imagePath != null && !imagePath.equals("")) {
                    try {
                        exif = new ExifInterface(imagePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        RequestOptions options = new RequestOptions()
                                .fitCenter()
                                .placeholder(R.drawable.placeholder);

                        Glide.with(this)
                                .load(new File(imagePath))
                                .apply(options)
                                .into(vehiclePhotoView);

                        Glide.with(this)
                                .load(new File(imagePath))
                                .apply(options)
                                .into(vehiclePhotoView);
                    } catch (Exception e) {

                    }

                }

            }

        } else {
            // A missing intent or a non-OK result counts as a cancelled pick.
            if (resultCode == Activity.RESULT_OK && data != null) {

                Uri resultUri = data.getData();

                // Only a URI with an authority (for example a content URI) is copied. Otherwise
                // `imagePath` keeps whatever value it had before this pick.
                if (resultUri.getAuthority() != null) {
                    try {
                        ContentResolver cR = getContentResolver();
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // The MIME type is turned into a file extension. `createTempImageFile`
                        // only distinguishes "gif", so every other type is written under a .jpg
                        // name with its bytes unchanged.
                        String type = mime.getExtensionFromMimeType(cR.getType(resultUri));
                        InputStream in = getContentResolver().openInputStream(resultUri);
                        // The picked stream is copied into the app's external cache, so later
                        // steps work with a plain file path instead of the content URI.
                        File targetFile = saveStreamToFile(in, type);
                        imagePath = targetFile.getPath();

                        File file = new File(imagePath);
                        long fileSize = file.length() / 1024;

                        int indexName = imagePath.lastIndexOf(".");
                        String ext = imagePath.substring(indexName + 1);

                        long fileSizeAfter = 0;
                        if (ext.equalsIgnoreCase("gif")) {
                        } else {
                            if (fileSize > 250) {
                                imagePath = resizeAndRotateImage(imagePath, 90);
                            }
                        }
                        File fileAfter = new File(imagePath);
                        fileSizeAfter = fileAfter.length() / 1024;

                    } catch (Exception e) {

                    }
                }

                ExifInterface exif = null;

                if (imagePath != null && !imagePath.equals("")) {
                    try {
                        exif = new ExifInterface(imagePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // The edit dialog opens only after the EXIF read succeeds. If the
                        // constructor throws, the dialog is skipped and the exception is
                        // discarded.
                        showImageEditDialog();

                    } catch (Exception e) {
                        e.toString();
                    }
                }
            } else {
                // This marker makes the Next handler skip the external storage copy.
                Toast.makeText(getApplicationContext(), "Not selected", Toast.LENGTH_LONG).show();
                //NOT_SELECTED - image not selected
                imagePath = "NOT_SELECTED";
            }
        }

    }

    /**
     * Back always launches the home activity explicitly with a slide animation and finishes this
     * one, rather than relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getBaseContext(), MainHomeActivity.class));
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_details);

        // The same handle is used later by the worker thread for the vehicle query and insert.
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        String sql_FetchData = "SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";";
        // Only the first owner row is read. `userName` takes the phone-number column and later
        // prefixes the stored photo name. With no rows it stays null, so `copyImageToStorage`
        // throws and the Next handler's catch swallows it.
        Cursor cursor_FetchData = database.rawQuery(sql_FetchData, null);
        if (cursor_FetchData.getCount() > 0) {
            cursor_FetchData.moveToFirst();
            userName = cursor_FetchData.getString(cursor_FetchData.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            String ownerUserName = cursor_FetchData.getString(cursor_FetchData.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn()));
            cursor_FetchData.close();
        } else {
            cursor_FetchData.close();
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // `getColor(int)` only exists from API 23, so older devices get a literal white instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        //init custom action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = getLayoutInflater();

        View mCustomView = mInflater.inflate(R.layout.action_bar_layout_general, null);
        TextView mTitleTextView = mCustomView.findViewById(R.id.chat_activity_actionbar_appName);
        TextView mSubTitleTextView = mCustomView.findViewById(R.id.chat_activity_actionbar_subtitle);
        mSubTitleTextView.setVisibility(View.GONE);
        mTitleTextView.setText("Add Vehicle");

        getSupportActionBar().setCustomView(mCustomView);

        // `getDrawable(int)` on Context requires API 21, hence the parsed-colour fallback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        //apply dark color to system status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        vehiclePhotoView = findViewById(R.id.imageView_vehicle_photo_one);
        // Shows the placeholder until a photo is chosen. Skipping the memory cache avoids reusing
        // an earlier bitmap for this view.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder);

        Glide.with(this)
                .load(R.drawable.placeholder)
                .apply(options)
                .into(vehiclePhotoView);

        ImageButton ibEditVehicleImgOne = findViewById(R.id.button_get_ride_details_img_edit);
        ibEditVehicleImgOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the library's picker, whose result arrives in `onActivityResult`'s
                // non-203 branch.
                CropImage.startPickImageActivity(AddVehicleDetails.this);
            }
        });

        vehicleMakeInput = findViewById(R.id.editText_vehicle_make);
        // Only the make field gets the character filter. `setFilters` replaces any filters
        // declared in the layout.
        vehicleMakeInput.setFilters(new InputFilter[] { invalidCharacterFilter });
        vehicleModelInput = findViewById(R.id.editText_vehicle_model);
        vehicleCcInput = findViewById(R.id.editText_vehicle_cc);
        modelYearInput = findViewById(R.id.editText_model_year);

        defaultVehicleCheckBox = findViewById(R.id.checkbox_default_vehicle);

        // Both the year and the date fields are filled through dialogs on tap rather than by
        // typing.
        modelYearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYearPicker();
            }
        });

        purchaseDateInput = findViewById(R.id.editText_purchase_date);
        purchaseDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(purchaseDateInput);
            }
        });

        FloatingActionButton buttonNext = findViewById(R.id.button_Next_get_ride_details);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order on Next: validate and capture the fields, check connectivity, copy the
                // photo to external storage, then insert on a worker thread. A failed check shows
                // a toast and saves nothing.
                if (validateInputs()) {

                    ConnectionChecker connectionChecker = new ConnectionChecker(getApplicationContext());
                    Boolean isConnected = connectionChecker.isConnected();
                    if (isConnected) {
                        // A previously cancelled pick skips the copy. An empty `imagePath` still
                        // reaches `copyImageToStorage`, which finds no file and leaves `mediaPath`
                        // empty.
                        if (!imagePath.equalsIgnoreCase("NOT_SELECTED")) {
                            //VEHICLE PHOTO COPY TO RODEO ONE FOLDER IN EXTERNAL STORAGE
                            try {
                                // The extension is everything after the last dot, e.g. "jpg" for a
                                // resized cache file. The copy keeps that extension.
                                int indexName = imagePath.lastIndexOf(".");
                                String ext = imagePath.substring(indexName + 1);
                                copyImageToStorage(imagePath, ext);
                            } catch (Exception e) {
                                String err = e.toString();
                            }
                        }

                        // The query and insert run off the UI thread. On success the same thread
                        // starts the home activity and finishes this one.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String sql_VehicleCheck = "SELECT * FROM ridersapp_owner_vehicles_table;";
                                Cursor cursor_VehicleCheck = null;
                                try {
                                    cursor_VehicleCheck = database.rawQuery(sql_VehicleCheck, null);
                                } catch (SQLException e) {
                                    e.toString();
                                }

                                // The first vehicle stored becomes the default regardless of the
                                // checkbox. Ticking the box for a later vehicle clears every
                                // existing default first, so one row stays default. If the query
                                // failed, the cursor is null and the checkbox decides.
                                if (cursor_VehicleCheck != null && cursor_VehicleCheck.getCount() <= 0) {
                                    defaultVehicleFlag = 1;
                                } else if (defaultVehicleCheckBox.isChecked()) {
                                    database.execSQL("UPDATE ridersapp_owner_vehicles_table SET default_vehicle = 0;");
                                    defaultVehicleFlag = 1;
                                } else {
                                    defaultVehicleFlag = 0;
                                }
                                // The flag is an int concatenated into the SQL. The six
                                // user-derived values are bound as parameters in column order, and
                                // the three remaining photo columns are stored as empty strings.
                                String sql = "INSERT INTO ridersapp_owner_vehicles_table (vehicle_make,vehicle_model,default_vehicle," +
                                        "capacity_cc,model_year,purchase_date,model_photo_one,model_photo_two,model_photo_three,model_photo_four) " +
                                        "VALUES (?,?," + defaultVehicleFlag + ",?,?,?,?,'','','');";
                                try {
                                    database.execSQL(sql, new Object[] { vehicleMake, vehicleModel, capacityCc, modelYear,
                                            purchaseDate, mediaPath });
                                    Intent intent = new Intent(getBaseContext(), MainHomeActivity.class);
                                    // The extra tells the home activity which fragment to show,
                                    // here the garage list.
                                    intent.putExtra("callNextFragment", "OwnerGarageFragment");
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                                    finish();
                                } catch (SQLException e) {
                                    e.toString();
                                }
                            }
                        });
                        thread.start();

                    } else {
                        Toast.makeText(getBaseContext(), "Please check connection",
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getApplication(), "Please enter required fields",
                            Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Shows a scrollable year wheel from 50 years before to 50 years after the current year,
     * starting on the current year. Wrapping is off so it stops at the ends, and Select writes the
     * chosen year into the model-year field.
     */
    private void showYearPicker() {
        final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialog = getLayoutInflater().inflate(R.layout.year_dialog, null);
        builder.setView(dialog);
        builder.setCancelable(false);
        final AlertDialog yearDialog = builder.create();
        yearDialog.show();
        // The window size is fixed at 1000x1200 pixels and is applied once the dialog is showing.
        yearDialog.getWindow().setLayout(1000, 1200);
        Button selectButton = dialog.findViewById(R.id.button1);
        Button cancelButton = dialog.findViewById(R.id.button2);
        TextView mSubTitleTextView = dialog.findViewById(R.id.year_text);
        final NumberPicker yearPicker = dialog.findViewById(R.id.numberPicker1);
        yearPicker.setMaxValue(CURRENT_YEAR + 50);
        yearPicker.setMinValue(CURRENT_YEAR - 50);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(CURRENT_YEAR);
        // Blocking descendant focus stops the picker's inner text box from taking focus, so the
        // year can only be changed by scrolling.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selectedYear = String.valueOf(yearPicker.getValue());
                modelYearInput.setText(selectedYear);
                yearDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearDialog.dismiss();
            }
        });
    }

    /**
     * Checks the five fields in order and stops at the first empty one, marking only that field
     * with an error. Each non-empty text is copied into its member as it passes, so a partial
     * failure can leave earlier members updated. Only emptiness is checked, so whitespace passes.
     */
    private boolean validateInputs() {
        if (vehicleMakeInput.getText().toString().isEmpty()) {
            vehicleMakeInput.setError("Please enter place/event name");
            return false;
        } else {
            vehicleMake = vehicleMakeInput.getText().toString();
        }

        if (vehicleModelInput.getText().toString().isEmpty()) {
            vehicleModelInput.setError("Please select Start Date");
            return false;
        } else {
            vehicleModel = vehicleModelInput.getText().toString();
        }

        if (vehicleCcInput.getText().toString().isEmpty()) {
            vehicleCcInput.setError("Please select Start Time");
            return false;
        } else {
            capacityCc = vehicleCcInput.getText().toString();
        }

        if (modelYearInput.getText().toString().isEmpty()) {
            modelYearInput.setError("Please select year");
            return false;
        } else {
            modelYear = modelYearInput.getText().toString();
        }

        if (purchaseDateInput.getText().toString().isEmpty()) {
            purchaseDateInput.setError("Please select End Time");
            return false;
        } else {
            purchaseDate = purchaseDateInput.getText().toString();
        }

        return true;
    }

    /**
     * Previews the current `imagePath` in a non-cancellable dialog with three exits. Crop restarts
     * the flow through code 203, Select copies the preview into the main photo view, and Cancel
     * only closes. Cancel does not reset `imagePath`, so Next still copies the picked file.
     */
    private void showImageEditDialog() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        int screenHeight = size.y;
        // The preview is at least 80% of the screen width in both directions. On a 1080 px wide
        // screen that is (80 * 1080) / 100 = 864 px.
        int cropFrameWidth = (80 * screenWidth) / 100;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialog = getLayoutInflater().inflate(R.layout.edit_selected_image, null);
        builder.setView(dialog);
        builder.setCancelable(false);
        final AlertDialog imageDialog = builder.create();
        imageDialog.show();

        Button selectButton = dialog.findViewById(R.id.select_image);
        Button cancelButton = dialog.findViewById(R.id.cancel_image);
        ImageButton imageCrop = dialog.findViewById(R.id.imageButton_crop_image);
        dialogImageView = dialog.findViewById(R.id.uploadImageView);
        dialogImageView.setMinimumWidth(cropFrameWidth);
        dialogImageView.setMinimumHeight(cropFrameWidth);

        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.placeholder);

        Glide.with(this)
                .load(new File(imagePath))
                .apply(options)
                .into(dialogImageView);

        imageCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the image as a file URI string plus a crop flag in the extras. The result
                // returns to `onActivityResult` under code 203.
                Intent intent = new Intent(getApplicationContext(), CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("imagePath", Uri.fromFile(new File(imagePath)).toString());
                bundle.putString("cropRequested", "yes");
                intent.putExtras(bundle);
                startActivityForResult(intent, 203);
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestOptions options = new RequestOptions()
                        .fitCenter()
                        .placeholder(R.drawable.placeholder);

                Glide.with(AddVehicleDetails.this)
                        .load(new File(imagePath))
                        .apply(options)
                        .into(vehiclePhotoView);

                imageDialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "No Button", Toast.LENGTH_LONG).show();
                imageDialog.cancel();
            }
        });
    }

    /**
     * Builds a name from the current milliseconds, so two calls in the same millisecond get the
     * same file. GIF keeps its extension and every other type becomes .jpg. The file lives in the
     * external cache directory and is not created here.
     */
    private File createTempImageFile(String imageType) {
        String fileName;
        if (imageType.equalsIgnoreCase("gif")) {
            fileName = "rider_" + System.currentTimeMillis() + ".gif";
        } else {
            fileName = "rider_" + System.currentTimeMillis() + ".jpg";
        }

        return new File(getExternalCacheDir(), fileName);
    }

    /**
     * Copies the stream to a new cache file in 8 KB chunks until `read` returns -1. It returns
     * null without creating anything when the stream is null. The input stream is left open.
     */
    private File saveStreamToFile(InputStream inputStream, String fileType) throws IOException {
        if (inputStream != null) {
            byte[] buffer = new byte[8192];
            final File targetFile = createTempImageFile(fileType);
            OutputStream outputStream = new FileOutputStream(targetFile);
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            // A failure while closing is ignored, so the returned file may still be used after a
            // close error.
            try {
                outputStream.close();
            } catch (IOException e) {
                // intentionally left blank
            }
            return targetFile;
        }
        return null;
    }

    /**
     * Copies the image into a fixed folder under external storage and records the copy's path in
     * `mediaPath`. Any exception, including a null `userName` or a missing permission, is
     * swallowed, and `mediaPath` keeps its previous value.
     */
    private void copyImageToStorage(String fromPath, String extension) {

        // Plus signs and all whitespace are removed. An owner value of "+12 345" gives "12345_"
        // followed by the current milliseconds.
        String imageName = (userName.replaceAll("\\+", "") + "_" + System.currentTimeMillis()).replaceAll("\\s+", "");
        File externalStorageDir = Environment.getExternalStorageDirectory();
        File destDir = new File(externalStorageDir.getAbsoluteFile(), "/TordaRen/Media/TordaRenImages/TordaRenVehicles");
        // Creates every missing parent folder. The result is ignored, so a failure only shows up
        // when the output stream is opened.
        destDir.mkdirs();
        File destFile = new File(destDir.getAbsoluteFile(), imageName + "." + extension);


        File fromFile = new File(fromPath);
        FileChannel src;
        FileChannel dst;
        FileInputStream inStream;
        FileOutputStream outStream;

        try {
            if (fromFile.exists()) {
                inStream = new FileInputStream(fromFile);
                src = inStream.getChannel();
                outStream = new FileOutputStream(destFile);
                dst = outStream.getChannel();
                // Copies the whole source in one channel transfer starting at offset 0.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                // Set only after the transfer completes, so the inserted row points at an existing
                // copy.
                mediaPath = destDir.getAbsoluteFile() + "/" + imageName + "." + extension;
            }
        } catch (Exception e) {
            String s = e.toString();
        }


    }

    /**
     * Scales a decoded image to fit 990 px wide by 1024 px high, keeping the aspect ratio. It then
     * turns the result upright from its EXIF orientation and writes it as a new JPEG in the cache
     * at the given quality. It returns the new path and leaves the source file in place.
     */
    private String resizeAndRotateImage(String jpgPath, int quality) {
        //Create Output Temp File object
        FileOutputStream fos = null;
        File fileTemp = null;

        //Transform the image - rotate and resize in UI thread
        Bitmap srcBitmap = null;
        Bitmap destBitmap = null;
        float heightScale, widthScale;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the dimensions into `options` and returns no pixels.
        options.inJustDecodeBounds = true;
        srcBitmap = BitmapFactory.decodeFile(jpgPath, options);

        int newHeight = 0, newWidth = 0;
        int oldHeight = options.outHeight;
        int oldWidth = options.outWidth;
        // Both sizes are ints, so a 3000x4000 portrait gives 0 and takes the portrait branch:
        // height 1024, width 1024/4000*3000 = 768. A 4000x3000 landscape gives 1: width 990,
        // height 990/4000*3000 = 742. The constant 0.9667969 equals 990 divided by 1024. Images
        // within 990x1024 keep their size.
        float imageRatio = oldWidth / oldHeight;

        // fixed height (1024px), variable width
        if (oldHeight > 1024 || oldWidth > 990) {
            if (imageRatio < 0.9667969f) {//portrait image
                newHeight = 1024;
                newWidth = (int) (newHeight / (float) oldHeight * oldWidth);
            } else if (imageRatio > 0.9667969f) {//landscape
                newWidth = 990;
                newHeight = (int) (newWidth / (float) oldWidth * oldHeight);
            } else {
                newHeight = 1024;
                newWidth = 990;
            }

        } else {
            newHeight = oldHeight;
            newWidth = oldWidth;
        }

        // Subsampling while decoding keeps the full-size bitmap out of memory. For the 3000x4000
        // example the factor is 4, giving about 750x1000 pixels.
        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
        options.inJustDecodeBounds = false; // now read it

        try {
            srcBitmap = BitmapFactory.decodeFile(jpgPath, options);
        } catch (OutOfMemoryError eOut) {

        }

        destBitmap = null;
        try {
            destBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {

        }

        // After a real decode, `outWidth` and `outHeight` hold the subsampled size, so the scales
        // bridge the remaining gap. In the example that is 768/750 and 1024/1000, both 1.024.
        widthScale = (float) newWidth / options.outWidth;
        heightScale = (float) newHeight / options.outHeight;
        float centerX = newWidth / 2f, centerY = newHeight / 2f;

        Matrix transformation = new Matrix();
        transformation.setScale(widthScale, heightScale, centerX, centerY);

        //Draw the scaled image
        Canvas canvas = new Canvas(destBitmap);
        canvas.setMatrix(transformation);
        // The source is drawn centred on the target centre and scaled about that same point. A
        // 750x1000 source is placed at (9, 12) and stretched to fill 768x1024.
        canvas.drawBitmap(srcBitmap, centerX - srcBitmap.getWidth() / 2, centerY - srcBitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        ExifInterface exif;
        try {
            exif = new ExifInterface(jpgPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix mat = new Matrix();
            // EXIF orientations 6, 3 and 8 are the standard 90, 180 and 270 degree rotations. Any
            // other value leaves the matrix as identity, and the bitmap is copied unrotated.
            if (orientation == 6) {
                mat.postRotate(90);
            } else if (orientation == 3) {
                mat.postRotate(180);
            } else if (orientation == 8) {
                mat.postRotate(270);
            }
            destBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), mat, true); // rotating bitmap
        } catch (IOException e) {
            e.toString();
        }

        try {
            // The resized image always gets a .jpg name and is compressed as JPEG, even if the
            // source was another format.
            fileTemp =  createTempImageFile("jpg");
            fos = new FileOutputStream(fileTemp);
            destBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        } catch (FileNotFoundException exception) {
        }

        return fileTemp.getPath();
    }

    /**
     * Picks a decode subsample factor from the raw size in `options` and a target size. The
     * starting factor is the smaller of the two rounded ratios. It is then increased until the
     * sampled pixel count is at most twice the target's.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int desiredWidth, int desiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > desiredHeight || width > desiredWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) desiredHeight);
            final int widthRatio = Math.round((float) width / (float) desiredWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we need to
        // surpass the desiredWidth by a factor of 2, and find the
        // corresponding aspect ratio. The values calculated earlier for
        // inSampleSize might work better but you will need to tune this
        // on a case-by-case basis.

        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down further
        final float totalReqPixelsCap = desiredWidth * desiredHeight * 2;

        // For 3000x4000 against 768x1024 the start is 4. The sampled count is 12,000,000 / 16 =
        // 750,000, under the 1,572,864 cap, so the loop does not run. A very wide panorama keeps
        // stepping up until the cap holds.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;

    }

    /**
     * Opens a date dialog on today's date and writes the chosen day into `dateField`, formatted as
     * two-digit day, abbreviated month name in the default locale, and four-digit year.
     */
    private void showDatePicker(final EditText dateField) {
        // To show current date in the datepicker
        final Calendar cal = Calendar.getInstance();
        // These fields are reset to today before each dialog, so the dialog opens on the current
        // date, not the last choice.
        pickerYear = cal.get(Calendar.YEAR);
        pickerMonth = cal.get(Calendar.MONTH);
        pickerDay = cal.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                Calendar newDate = Calendar.getInstance();
                // `selectedMonth` is zero-based, matching `Calendar.MONTH`, so it is set without
                // adjustment.
                newDate.set(Calendar.YEAR, selectedYear);
                newDate.set(Calendar.MONTH, selectedMonth);
                newDate.set(Calendar.DAY_OF_MONTH, selectedDay);
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy",
                        Locale.getDefault());
                dateField.setText(sdf.format(newDate.getTime()));
                pickerDay = selectedDay;
                pickerMonth = selectedMonth;
                pickerYear = selectedYear;
            }

        }, pickerYear, pickerMonth, pickerDay);

        datePickerDialog.show();
    }

}
