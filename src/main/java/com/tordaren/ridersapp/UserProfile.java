package com.tordaren.ridersapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The signed-in user's profile: name, phone, photo, referral code and UPI code. The photo is
 * chosen in UploadImage, which comes back here with keyImagePath; it is uploaded to S3 and its
 * name sent to the server. The UPI code is saved on the server and then locally. Started by the
 * dashboard's "view profile" (no extras) and by UploadImage (callingActivity "UploadImage",
 * keyImagePath, keyImageText).
 */
public class UserProfile extends AppCompatActivity {

    private SQLiteDatabase database;
    private String userPhone, profileImagePath;
    private EditText upiCodeEditText;
    // The S3 name and local copy of a photo being set; written to the owner row once the server agrees.
    private String newImageName, newImageLocalPath;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onBackPressed() {
        // The dashboard finished its host when it opened this screen.
        startActivity(new Intent(UserProfile.this, MainHomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle("Profile");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        upiCodeEditText = findViewById(R.id.profile_upi_code_editText);
        loadProfile();

        findViewById(R.id.profile_image_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShowProfileImage only finishes on back, so this screen stays below it.
                Intent intent = new Intent(UserProfile.this, ShowProfileImage.class);
                intent.putExtra("callingActivity", "UserProfile");
                intent.putExtra("KeyProfileImagePath", profileImagePath);
                startActivity(intent);
            }
        });

        findViewById(R.id.profile_change_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UploadImage opens a new UserProfile with the chosen photo.
                Intent intent = new Intent(UserProfile.this, UploadImage.class);
                intent.putExtra("callingActivity", "UserProfile");
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.profile_save_upi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String upiCode = upiCodeEditText.getText().toString().trim();
                new ServerQueryTask("upiCode", upiCode).execute(AppConstantsClass.ServerQueries.updateUserUpiCodeQuery,
                        "passedPhone", userPhone,
                        "passedUpiCode", upiCode);
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null && "UploadImage".equalsIgnoreCase(extras.getString("callingActivity"))) {
            String imagePath = extras.getString("keyImagePath");
            if (imagePath != null && !imagePath.equalsIgnoreCase("NOT_SELECTED")) {
                uploadProfileImage(imagePath);
            }
        }
    }

    /**
     * AES/CBC with PKCS5 padding. The key is the UTF-8 bytes of VALUE1 and the IV is the
     * Base64-decoded VALUE3. Any failure returns "DecryptionError".
     */
    private String decrypt(String enc_string) {
        String v1 = AppConstantsClass.VALUE1();
        String v3 = AppConstantsClass.VALUE3();
        try {
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(v3, Base64.NO_WRAP));
            SecretKeySpec skeySpec = new SecretKeySpec(v1.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(Base64.decode(enc_string, Base64.NO_WRAP));
            return new String(original);
        } catch (Exception ex) {
        }
        return "DecryptionError";
    }

    /** Fills the screen from the owner row. */
    private void loadProfile() {
        Cursor cursor = database.rawQuery("SELECT * FROM " + AppConstantsClass.DatabaseNames.getOwnerTableName() + ";", null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            userPhone = cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerPhoneNoColumn()));
            profileImagePath = cursor.getString(cursor.getColumnIndexOrThrow("profile_image_path"));
            ((TextView) findViewById(R.id.profile_name_textView)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow(AppConstantsClass.DatabaseNames.getOwnerUsernameColumn())));
            ((TextView) findViewById(R.id.profile_phone_textView)).setText(userPhone);
            ((TextView) findViewById(R.id.profile_referral_code_textView)).setText(
                    cursor.getString(cursor.getColumnIndexOrThrow("user_referral_code")));
            upiCodeEditText.setText(cursor.getString(cursor.getColumnIndexOrThrow("user_upi_code")));
        }
        cursor.close();

        ImageView profileImageView = findViewById(R.id.profile_image_imageView);
        profileImageView.setClipToOutline(true);
        Glide.with(this)
                .load(profileImagePath == null || profileImagePath.isEmpty() ? null : new File(profileImagePath))
                .apply(new RequestOptions().circleCrop().placeholder(R.drawable.placeholder))
                .into(profileImageView);
    }

    /**
     * Copies the photo UploadImage chose into the profile images folder under a new name, uploads
     * it to S3 as "ProfileImages/<name>" (where other riders' screens download profile photos
     * from), and then sends that name to the server.
     */
    private void uploadProfileImage(String imagePath) {
        newImageName = RideImageUpload.newImageName(String.valueOf(userPhone).replace("+", ""), imagePath);
        boolean started = RideImageUpload.saveAndUpload(getApplicationContext(),
                decrypt(AppConstantsClass.GeneralConstants.awsS3ImagesBucketName),
                decrypt(AppConstantsClass.GeneralConstants.awsIdentityPoolId), imagePath, newImageName, new Runnable() {
                    @Override
                    public void run() {
                        new ServerQueryTask("photo", newImageName).execute(AppConstantsClass.ServerQueries.updateProfileImagePathQuery,
                                "passedPhone", userPhone,
                                "passedImagePath", newImageName);
                    }
                });
        if (started) {
            newImageLocalPath = RideImageUpload.localImageFile(newImageName).getPath();
        }
    }

    private void onServerReply(String action, String reply, String value) {
        if (reply.equalsIgnoreCase("update_done")) {
            // A reply may arrive after onDestroy has closed the handle.
            boolean reopened = !database.isOpen();
            if (reopened) {
                database = openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null);
            }
            try {
                if (action.equals("photo")) {
                    database.execSQL("UPDATE ridersapp_owner_table_local SET profile_image_path = ? WHERE phoneno = ?;",
                            new Object[]{newImageLocalPath, userPhone});
                } else {
                    database.execSQL("UPDATE ridersapp_owner_table_local SET user_upi_code = ? WHERE phoneno = ?;",
                            new Object[]{value, userPhone});
                }
            } catch (SQLException e) {
            }
            Toast.makeText(getBaseContext(), "Changes Saved", Toast.LENGTH_LONG).show();
            if (reopened) {
                database.close();
            } else {
                loadProfile();
            }
        } else if (reply.equalsIgnoreCase("connection_error")) {
            Toast.makeText(getBaseContext(), "Connection Error", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getBaseContext(), "Could not save the changes", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the name/value pairs after the query (plus api) form-encoded to the decrypted query
     * URL. The reply, or "connection_error" on a non-200 status or any exception, goes to
     * onServerReply with the task's action and value.
     */
    private class ServerQueryTask extends AsyncTask<String, Void, String> {
        private final String action;
        private final String value;

        private ServerQueryTask(String action, String value) {
            this.action = action;
            this.value = value;
        }

        @Override
        protected String doInBackground(String... params) {
            return FormPost.post(decrypt(params[0]), Arrays.copyOfRange(params, 1, params.length));
        }

        @Override
        protected void onPostExecute(String reply) {
            onServerReply(action, reply, value);
        }
    }
}
