/*
 * Lets the user look up another user by phone number and add them to a local SQLite contact table,
 * with an optional photo. The entered digits become "+91" plus the trimmed text and are posted to
 * a URL made by decrypting a stored query string. A reply whose first '|' field is "USER_FOUND"
 * supplies the name, sets userFound and turns the button into an add button. Any other reply
 * offers to share an invitation text. A second press inserts phone, name, a flag and imagePath,
 * then returns to the home screen's contact list. A picked image is copied into the external cache
 * and shrunk if it exceeds 250 KB. It is then previewed in a dialog and can be cropped; the crop
 * comes back under request code 203.
 */
package com.tordaren.ridersapp;

import android.content.ContentResolver;
import android.content.DialogInterface;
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.tordaren.imagecropper.CropImage;
import com.tordaren.imagecropper.CropImageActivity;
import com.tordaren.imagecropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fields carry state between the search, image and insert steps, so their order matters:
 * contactPhone is set by validateInput before searchContact reads it, and contactName and
 * imagePath must be filled before the insert.
 */
public class AddContact extends AppCompatActivity {

    /**
     * cropPreviewView is only assigned when showImageEditDialog runs, so the crop result branch
     * relies on that dialog having been shown first.
     */
    private ImageView contactPhotoView, cropPreviewView;
    private ImageButton addContactImageButton;
    /**
     * Follows the photo through every stage: the cache copy, then the compressed copy, then the
     * cropped file; it may also hold "NOT_SELECTED", and whatever it holds when ADD is pressed is
     * stored as the contact's image path.
     */
    private String imagePath;
    private SQLiteDatabase database;
    private TextInputLayout contactNumberLayout;
    private EditText contactNameEdit, contactNumberEdit;
    /**
     * contactPhone and contactName are the values inserted on ADD; serverResponse keeps the last
     * raw reply; referralCode is filled by loadReferralCode from the owner table.
     */
    private String contactPhone, contactName, serverResponse, referralCode;
    private Button searchButton;
    /**
     * Holds the "invite?" dialog so its No button can cancel it through AddContact.this.dialog.
     */
    private AlertDialog dialog = null;
    /**
     * Decides what the main button does: false means search the server, true means insert the
     * found contact; it is reset by any edit of the number.
     */
    private boolean userFound = false;
    private int displayWidth;
    private ConstraintLayout rootLayout;


    /**
     * Handles two kinds of result: request code 203 is the crop screen launched from
     * showImageEditDialog, and every other code is treated as the image picker started by
     * CropImage.startPickImageActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For a crop, the result URI already names a local file, so its path is used directly and
        // both the header photo and the dialog preview are refreshed.
        if(requestCode == 203){
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                imagePath = resultUri.getPath();

                // ACCESS IMAGE
                File imageFile = new File(imagePath);
                // Sizes are in kilobytes by integer division, so a 256,000-byte file gives 250 and
                // is not compressed, while 257,024 bytes gives 251 and is.
                long origSize = imageFile.length() / 1024;
                // The extension is whatever follows the last '.'; with no dot lastIndexOf gives -1
                // and substring(0) yields the whole path, which then does not match "gif".
                int imgLength = imagePath.lastIndexOf(".");
                String ext = imagePath.substring(imgLength + 1);

                // COMPRESS IMAGE
                if (!ext.equalsIgnoreCase("gif") && origSize > 250) {
                    // compressImage writes a new file, so imagePath moves to that copy and the
                    // picked or cropped file is left in place.
                    String compressedFilePath = compressImage(imagePath, 90);
                    imagePath = compressedFilePath;
                }
                File compressedFile = new File(imagePath);
                long finalSize = compressedFile.length() / 1024;
                if (imagePath != null && !imagePath.equals("")) {
                    try {
                        ExifInterface ei = new ExifInterface(imagePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        // fitCenter keeps the whole cropped image visible in each view, unlike the
                        // centerCrop used for the initial placeholder.
                        RequestOptions thumbnailOptions = new RequestOptions().fitCenter().placeholder(R.drawable.placeholder);
                        Glide.with(this).load(imagePath).apply(thumbnailOptions)
                                .into(contactPhotoView);
                        Glide.with(this).load(imagePath).apply(thumbnailOptions)
                                .into(cropPreviewView);
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
        }
        else{
            // A picked image is copied to a file first because the picker returns a content URI,
            // which BitmapFactory.decodeFile and ExifInterface cannot open by path.
            if(resultCode == RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                // A URI with no authority is skipped, so imagePath keeps any earlier value and the
                // dialog below may show that older file.
                if(selectedImage != null && selectedImage.getAuthority() != null){
                    try {
                        ContentResolver cR = getContentResolver();
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        // The extension comes from the content's MIME type, e.g. "image/png" maps
                        // to "png", and only decides between a .gif and a .jpg file name in
                        // createImageFile.
                        String ext = mime.getExtensionFromMimeType(cR.getType(selectedImage));
                        InputStream pickedStream = getContentResolver().openInputStream(selectedImage);
                        try {
                            // The copy is written before the stream closes in finally, so the
                            // stream is released whether or not copying throws.
                            imagePath = copyStreamToFile(pickedStream, ext).getPath();
                        } finally {
                            if (pickedStream != null) {
                                pickedStream.close();
                            }
                        }
                        // ACCESS IMAGE
                        File imageFile = new File(imagePath);
                        // Same size check as the crop branch, but it reads the extension from the
                        // new cache file name, which is always .gif or .jpg.
                        long origSize = imageFile.length() / 1024;
                        int imgLength = imagePath.lastIndexOf(".");
                        ext = imagePath.substring(imgLength + 1);
                        // COMPRESS IMAGE
                        if (!ext.equalsIgnoreCase("gif") && origSize > 250) {
                            // Any exception in copying or compressing is swallowed, leaving
                            // imagePath at its last assigned value.
                            String compressedFilePath = compressImage(imagePath, 90);
                            imagePath = compressedFilePath;
                        }
                        File compressedFile = new File(imagePath);
                        long finalSize = compressedFile.length() / 1024;
                    } catch (Exception e) {
                    }
                }
                // The edit dialog only opens when ExifInterface can open the file; if that throws,
                // nothing is shown and no message appears.
                if (imagePath != null && !imagePath.equals("")) {
                    try {
                        ExifInterface ei = new ExifInterface(imagePath);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        showImageEditDialog();
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            }
            else {
                // Reached when the picker is cancelled or returns no data.
                Toast toast = Toast.makeText(getApplicationContext(), "Not selected", Toast.LENGTH_LONG);
                toast.show();
                // An earlier selection is kept; only a first cancellation stores the marker
                // "NOT_SELECTED", which the insert would then save as the image path.
                if (imagePath == null) {
                    imagePath = "NOT_SELECTED";
                }
            }
        }
    }

    /**
     * Instead of popping back, starts the home activity and asks it through the "callNextFragment"
     * extra to show the contact list, then finishes this screen with a slide animation.
     */
    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent(getBaseContext(), MainHomeActivity.class);
        backIntent.putExtra("callNextFragment", "ContactFragment");
        startActivity(backIntent);
        overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
        finish();
    }

    /**
     * Closes the database opened in onCreate; the insert and loadReferralCode both need it open
     * until this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    /**
     * Opens the local database, sets up the toolbar and custom title view, shows the placeholder
     * photo and wires the image button, the number watcher and the two-stage search/add button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        // Load Local Database
        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        // Get UI components
        contactPhotoView = (ImageView)findViewById(R.id.contact_photo_image_view);
        addContactImageButton = (ImageButton)findViewById(R.id.add_contact_image);
        TextInputLayout contactNameLayout = (TextInputLayout)findViewById(R.id.input_layout_contact_name);
        contactNumberLayout = (TextInputLayout)findViewById(R.id.input_layout_contact_number);
        contactNameEdit = (EditText)findViewById(R.id.editText_get_contact_name);
        contactNumberEdit = (EditText)findViewById(R.id.editText_get_contact_number);
        searchButton = (Button)findViewById(R.id.search_add_contact_button);
        rootLayout = (ConstraintLayout)findViewById(R.id.constraintLayout);

        // Setup Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's up arrow goes through onBackPressed, so it also lands on the contact list.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // getColor(int) on Context exists only from API 23, so older devices get a fixed white
        // title.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        }
        else{
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // getDrawable(int) on Context needs API 21; older devices get an equivalent ColorDrawable
        // built from a hex value.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }
        else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2B64A2")));
        }

        // Coloring the status bar needs API 21, and clearing FLAG_TRANSLUCENT_STATUS plus setting
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to take effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        // CUSTOM ACTION BAR
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.action_bar_layout_general, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.chat_activity_actionbar_appName);
        // Disable Online Status on Chat Activity Action Bar
        TextView mTitleSubTitle = (TextView) mCustomView.findViewById(R.id.chat_activity_actionbar_subtitle);
        mTitleSubTitle.setVisibility(View.GONE);
        // The layout is shared with a chat screen, so its subtitle is hidden and the title text is
        // set here.
        mTitleTextView.setText("Add Contact");
        mTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        // MATCH_PARENT in both directions lets the custom view fill the action bar, since the
        // default title is turned off.
        Toolbar.LayoutParams params =new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setCustomView(mCustomView, params);


        // Set Circular Contact Photo
        RequestOptions imagePlaceholderOptions = new RequestOptions()
                .centerCrop()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder);
        // Clipping to the outline makes the photo take the shape of the view's background outline
        // rather than a plain rectangle.
        contactPhotoView.setClipToOutline(true);
        Glide
                .with(this)
                .load(R.drawable.placeholder)
                .apply(imagePlaceholderOptions)
                .into(contactPhotoView);

        // Set OnClickListeners
        addContactImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker result arrives in onActivityResult under the library's own request
                // code, which takes the non-203 branch.
                CropImage.startPickImageActivity(AddContact.this);
            }
        });

        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
        contactNumberEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Editing the number after a match undoes it, so a name found for an old number
                // can never be inserted with a new number; clearing the name edit does not
                // re-trigger this watcher because it watches only the number field.
                userFound = false;
                searchButton.setText("SEARCH CONTACT");
                contactNameEdit.setText("");
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput also sets contactPhone, so it must run before either the search or
                // the insert.
                if (validateInput()) {
                    if(!userFound) {
                        // The request URL is not stored in plain form; decrypt turns the stored
                        // constant into it, and on failure searchContact receives
                        // "DecryptionError" as the URL, which ends in the error listener.
                        String queryString = decrypt(AppConstantsClass.ServerQueries.checkPhoneNoMatchQuery);
                        searchContact(queryString);
                    }
                    else {
                        // Add this contact to local database
                        String addLocalContactQuery = "INSERT INTO Ridersapp_LocalOnlineUserTable " +
                                "(phoneno," +
                                "username," +
                                "is_phone_contact," +
                                "profile_image_path) " +
                                "VALUES (?,?,?,?);";
                        try {
                            // Bound parameters keep the name and phone from being read as SQL;
                            // String.valueOf turns a null imagePath into the text "null".
                            database.execSQL(addLocalContactQuery, new Object[]{contactPhone, contactName,
                                    AppConstantsClass.GeneralConstants.oneValue, String.valueOf(imagePath)});
                            Intent backIntent = new Intent(getBaseContext(), MainHomeActivity.class);
                            backIntent.putExtra("callNextFragment", "ContactFragment");
                            startActivity(backIntent);
                            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                            finish();
                        } catch (SQLException ex) {
                            // A failed insert, for example a constraint violation on a duplicate
                            // phone, takes the same route back to the contact list without any
                            // message.
                            Intent backIntent = new Intent(getBaseContext(), MainHomeActivity.class);
                            backIntent.putExtra("callNextFragment", "ContactFragment");
                            startActivity(backIntent);
                            overridePendingTransition(R.anim.left_to_right,R.anim.right_to_left);
                            finish();
                        }
                    }
                }
            }
        });


    }

    /**
     * Only a completely empty field fails; a field of spaces alone passes and gives contactPhone
     * "+91". The error shown on the layout is not cleared on later success.
     */
    private boolean validateInput() {
        if (contactNumberEdit.getText().toString().isEmpty()) {
            contactNumberLayout.setError("Please enter contact number");
            return false;
        }
        else{
            // Every number is given the "+91" prefix, so "9876543210" is searched and stored as
            // "+919876543210".
            contactPhone = "+91" + contactNumberEdit.getText().toString().trim();
        }
        return true;
    }

    /**
     * Reverses AES/CBC/PKCS5 encryption: the key is the UTF-8 bytes of VALUE1 and the IV is the
     * base64-decoded VALUE3, both from AppConstantsClass; the input is base64 ciphertext and the
     * output is the decoded plaintext string.
     */
    private String decrypt(String queryString) {
        String password = AppConstantsClass.VALUE1();
        String encIvKey = AppConstantsClass.VALUE3();
        String plainText;
        try {

            // NO_WRAP matches how the constants were encoded, with no line breaks; the decoded IV
            // must be 16 bytes, the AES block size, or init throws.
            byte[] encIvKeyByteArray = Base64.decode(encIvKey, Base64.NO_WRAP);

            IvParameterSpec iv = new IvParameterSpec(encIvKeyByteArray);
            // The key length is the UTF-8 byte count of VALUE1 and must be 16, 24 or 32 bytes for
            // AES.
            SecretKeySpec skeyspec = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE,skeyspec,iv);

            // A bad key, IV or padding makes doFinal throw, and every exception maps to the marker
            // string below.
            byte[] encrypted = Base64.decode(queryString,Base64.NO_WRAP);
            byte[] original = cipher.doFinal(encrypted);
            return new String(original);
        }
        catch(Exception ex){
            // Callers receive this marker instead of an exception, so they must treat it as a URL
            // that will fail.
            return "DecryptionError";
        }
    }

    /**
     * Shows the picked image in a modal dialog with crop, select and cancel buttons; the dialog
     * stays open while cropping so the 203 result can refresh its preview.
     */
    private void showImageEditDialog() {
        // GET SCREEN DIMENSIONS
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        int displayHeight = size.y;
        // The preview is at least 80% of the screen width in both directions, e.g. 1080 px wide
        // gives an 864 x 864 minimum.
        int imageViewWidth = (displayWidth * 80) / 100;
        // CREATE CUSTOM DIALOG
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.edit_selected_image, null);
        builder.setView(dialogLayout);
        // Not cancellable, so it only closes through the select or cancel button.
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Get UI components
        Button selectButton = (Button) dialogLayout.findViewById(R.id.select_image);
        Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancel_image);
        ImageButton cropImageButton = (ImageButton)dialogLayout.findViewById(R.id.imageButton_crop_image);
        // Stored in a field because onActivityResult's crop branch loads the cropped image into
        // this same view.
        cropPreviewView = (ImageView) dialogLayout.findViewById(R.id.uploadImageView);
        cropPreviewView.setMinimumWidth(imageViewWidth);
        cropPreviewView.setMinimumHeight(imageViewWidth);
        RequestOptions imagePlaceholderOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.placeholder);
        Glide
                .with(this)
                .load(new File(imagePath))
                .apply(imagePlaceholderOptions)
                .into(cropPreviewView);
        cropImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gotoCropImageActivity = new Intent(getApplicationContext(), CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("imagePath", Uri.fromFile(new File(imagePath)).toString());
                bundle.putString("cropRequested","yes");
                gotoCropImageActivity.putExtras(bundle);
                startActivityForResult(gotoCropImageActivity, 203);
            }
        });
        // Select copies the current image, cropped or not, into the header photo and closes the
        // dialog; imagePath already points at it, so nothing else changes.
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RequestOptions imagePlaceholderOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.placeholder);
                Glide
                        .with(AddContact.this)
                        .load(new File(imagePath))
                        .apply(imagePlaceholderOptions)
                        .into(contactPhotoView);
                alertDialog.cancel(); // dismissing the popup
            }
        });
        // Cancel only closes the dialog; imagePath keeps the picked file, so it is still the path
        // saved on add.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel(); // dismissing the popup
            }
        });

    }

    /**
     * Builds a private Volley queue for this one request, posts the phone number and handles the
     * reply on the main thread; each call creates and starts a new queue, and both listeners stop
     * it.
     */
    private void searchContact(String queryString) {
        // Snapshot of the number at send time, compared on reply so that a response for an edited
        // number is dropped.
        final String requestedPhone = contactPhone;

        // The disk cache lives in the app's internal cache directory and is capped at 20 MB.
        Cache cache = new DiskBasedCache(getCacheDir(), 20*1024*1024); // 20MB cap
        Network network = new BasicNetwork(new HurlStack());
        // A queue built by hand must be started before it dispatches anything, which happens after
        // the request is configured.
        final RequestQueue queue = new RequestQueue(cache, network);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, queryString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        // Stopping here ends this queue's threads, since the queue is used for a
                        // single request.
                        queue.stop();
                        // A reply for a number that has since been edited is ignored.
                        if (!requestedPhone.equals("+91" + contactNumberEdit.getText().toString().trim())) {
                            return;
                        }
                        try {
                            serverResponse = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }

                        // The reply is '|' separated; "USER_FOUND|Name" sets the name, while any
                        // other first field, including an empty reply, is treated as not
                        // registered.
                        if(serverResponse.split("\\|")[0].equalsIgnoreCase("USER_FOUND")){
                            // Retrieve username
                            contactName = serverResponse.split("\\|")[1];
                            // Filling the name field does not reset userFound, because the
                            // TextWatcher is attached only to the number field.
                            contactNameEdit.setText(contactName);
                            userFound = true;
                            searchButton.setText("ADD CONTACT");
                        }
                        else{
                            // Prompt whether to invite the contact
                            userFound = false;
                            // The button label is reset so the next press searches again rather
                            // than inserting.
                            searchButton.setText("SEARCH CONTACT");
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddContact.this);
                            builder.setCancelable(false);
                            builder.setTitle("Entered phone number is not in registered in RideMate, do you want to invite?");
                            // Yes builds a share intent with the invitation text, adding the
                            // owner's referral code only when one was found in the local owner
                            // table.
                            builder.setPositiveButton("Yes, Invite", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // Loaded at tap time so a code stored after this screen opened
                                    // is still used; if the owner table is empty, referralCode
                                    // keeps its earlier value, null at first, and the message
                                    // without a code is sent.
                                    loadReferralCode();
                                    String invitationMessageNoCode = "Checkout RideMate, app for riders and tracking. Click here to download for Android phone: https://play.google.com/store/apps/details?id=com.tordaren.ridersapp";
                                    String invitationMessageWithReferralCode = "Checkout RideMate, app for riders and tracking. Click here to download for Android phone: https://play.google.com/store/apps/details?id=com.tordaren.ridersapp and use Referral Code: " + referralCode;

                                    // Generate sharing intent
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    // Both null and empty count as no code, so the text never ends
                                    // with a dangling "Referral Code: ".
                                    if (referralCode == null || referralCode.isEmpty()) {
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, invitationMessageNoCode);
                                    }
                                    else{
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, invitationMessageWithReferralCode);
                                    }
                                    sendIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sendIntent, "Share with..."));
                                }
                            });
                            // No closes the dialog through the field assigned just below, which is
                            // set before any button can be tapped.
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    AddContact.this.dialog.cancel();
                                }
                            });
                            // Kept in a field so the No handler can reach it; a later no-match
                            // reply replaces it.
                            dialog = builder.create();
                            dialog.show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including timeouts after all retries and the
                // "DecryptionError" URL, is shown as a no-network snackbar.
                queue.stop();
                String errMessage = "No network connection";
                showSnackbar(errMessage,"no_network");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> queryParams = new HashMap<String, String>();
                queryParams.put("user_added_phone", contactPhone);
                queryParams.put("api", com.tordaren.ridersapp.AppConstantsClass.GeneralConstants.api1Url);
                return queryParams;
            }
        };
        // Add the request to the RequestQueue.
        stringRequest.setShouldCache(true);

        // With Volley's DefaultRetryPolicy this allows up to three attempts, the timeout growing
        // by the 1.0 multiplier after each retry: 5 s, then 10 s, then 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1.0f));

        // The queue is started before the request is added; both orders work for a RequestQueue,
        // and the listeners stop it afterwards.
        queue.start();
        queue.add(stringRequest);


    }


    /**
     * Names files "rider_" plus the current milliseconds in the external cache directory; two
     * calls in the same millisecond would give the same name.
     */
    private File createImageFile(String ext) {
        String extVar = ext;
        String imageFileName;
        // Only "gif" keeps its own extension; every other type, png included, is named .jpg, and
        // onActivityResult later reads the extension from this name.
        if (extVar.equalsIgnoreCase("gif")) {
            imageFileName = "rider_" + System.currentTimeMillis() + ".gif";
        } else {
            imageFileName = "rider_" + System.currentTimeMillis() + ".jpg";
        }
        // getExternalCacheDir can return null when external storage is unavailable, in which case
        // new File(null, name) resolves the name as a relative path.
        File storageDir = getExternalCacheDir();
        File imageFile = new File(storageDir, imageFileName);
        return imageFile;
    }

    /**
     * Copies all bytes of the stream into a new cache file and returns it; a null stream returns
     * null without creating a file.
     */
    private File copyStreamToFile(InputStream inputStream, String ext) throws IOException {
        // Copy the stream to the temporary file
        if(inputStream != null) {
            // Try the stream
            int read = 0;
            // 8 KB chunks keep memory flat regardless of image size; read returns -1 at end of
            // stream.
            byte[] buffer = new byte[8192];

            // Write out the stream to the file
            File tempFile = createImageFile(ext);
            // If read or write throws, the exception reaches the caller before close runs below.
            OutputStream output = new FileOutputStream(tempFile);
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();

            // Clean up
            try {
                output.close();
            } catch (IOException ex) {
                // Ignore
            }
            // The caller closes the input stream; this method only closes its own output.
            return tempFile;
        }
        // Inputstream == null, return null
        return null;
    }

    /**
     * Reads the referral code from the first row of the local owner table; with no rows,
     * referralCode is left unchanged.
     */
    private void loadReferralCode() {
        // Load the owner's referral code
        String ownerFetchQueryString = "SELECT * FROM ridersapp_owner_table_local;";
        Cursor contactLocalDatabaseCursor = database.rawQuery(ownerFetchQueryString, null);
        // moveToNext from the initial position lands on the first row, which must happen before
        // any getString.
        if(contactLocalDatabaseCursor.getCount() > 0){
            contactLocalDatabaseCursor.moveToNext();
            // getColumnIndexOrThrow throws if the table has no "user_referral_code" column.
            referralCode = contactLocalDatabaseCursor.getString(contactLocalDatabaseCursor.getColumnIndexOrThrow("user_referral_code"));
        }
        contactLocalDatabaseCursor.close();
    }

    /**
     * Decodes the file at a reduced sample size, draws it into a bitmap no larger than 990 x 1024
     * keeping its aspect ratio, applies the EXIF rotation and writes a new JPEG at the given
     * quality to the external cache, returning its path, or null if writing fails.
     */
    private String compressImage(String imageUri, int quality) {

        String filePath = imageUri;
        Bitmap scaledBitmap = null;
        // COMPACT bounds only bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated, so bmp is null at this point.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        // max Height and width values of the compressed image is taken as 1024x990
        float maxHeight = 1024.0f;
        float maxWidth = 990.0f;
        // Width over height, compared with 990/1024 = 0.967 to choose which side limits the size;
        // a 4000 x 3000 landscape gives 1.333.
        float imgRatio = (float) actualWidth / actualHeight;

        float maxRatio = maxWidth / maxHeight;

        // width and height values are set maintaining the aspect ratio of the image
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // Taller than the box ratio, so height is the limit: a 3000 x 4000 portrait scales by
            // 1024/4000 = 0.256, giving 768 x 1024.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxRatio) {
                // Wider than the box ratio, so width is the limit: 4000 x 3000 scales by 990/4000
                // = 0.2475, giving 990 x 742 after truncation.
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                // An exact ratio match takes the full box, 990 x 1024.
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        // setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        // inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        try {
            // An OutOfMemoryError here is swallowed and bmp stays null.
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            // suppress error
        }
        try {
            // The target bitmap has the final dimensions; the decoded image is drawn into it
            // below.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {
            // suppress error
        }

        // After the full decode, outWidth and outHeight hold the sampled size, so these ratios
        // scale whatever the decoder actually produced; for the 4000 x 3000 case sampled by 4 to
        // 1000 x 750, ratioX is 990/1000 = 0.99 and ratioY is 742/750 = 0.989.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the center, with the bitmap drawn centered on that point, makes the scaled
        // image fill the target exactly, e.g. drawn at (495-500, 371-375) = (-5, -4) before
        // scaling.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG smooths the image while it is scaled.
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        // check the rotation of the image and display it properly
        ExifInterface exif;
        try {
            // The orientation is read from the original file, because the new bitmap carries no
            // EXIF data.
            exif = new ExifInterface(filePath);

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            // EXIF orientation codes 6, 3 and 8 mean the image must turn 90, 180 and 270 degrees
            // clockwise to display upright; any other code leaves the matrix as identity.
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            // With an identity matrix this yields a same-size bitmap; with 90 or 270 degrees width
            // and height swap, e.g. 990 x 742 becomes 742 x 990.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);
        } catch (IOException e) {
            // Do nothing
        }
        FileOutputStream out = null;
        String outFilePath = null;

        // Write file
        try {
            // Always a .jpg, since the bitmap is written as JPEG whatever the input format was.
            String imageFileName = "rider_" + System.currentTimeMillis() + ".jpg";
            File storageDir = getExternalCacheDir();
            File imageFile = new File(storageDir, imageFileName);
            outFilePath = imageFile.getPath();
            out = new FileOutputStream(imageFile);

            // write the compressed bitmap at the destination specified by filename.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // The path was recorded before writing, so an IOException after the stream opens still
            // returns the path of a partly written file.
            out.close();

        } catch (IOException e) {
        }
        // The caller replaces imagePath with this value.
        return outFilePath;
    }

    /**
     * Only the "no_network" flag shows anything; other flags are ignored.
     */
    private void showSnackbar(String message, String flag) {
        if(flag.equalsIgnoreCase("no_network")){
            Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Picks a whole-number downsampling factor for BitmapFactory so the decoded image is close to,
     * and not much larger than, the requested size.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size start at 1, though the pixel check below can
        // still raise it.
        if (height > reqHeight || width > reqWidth) {
            // Rounded ratios, e.g. 3000/742 = 4.04 and 4000/990 = 4.04, both round to 4; the
            // smaller one is kept.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);


            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we need to
        // surround the choice of the sample size with a "while" loop.
        final float totalPixels = width * height;

        // Anything more than 2x the requested pixels we'll sample down further
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Raises the factor until the decoded pixel count is at most twice the requested area:
        // 4000 x 3000 = 12,000,000 over 16 is 750,000, below the 990 x 742 x 2 = 1,469,160 cap, so
        // 4 stands.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        // Always at least 1, since the starting value is 1 and the loop only increments.
        return inSampleSize;
    }
}
