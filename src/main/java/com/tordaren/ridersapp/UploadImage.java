/*
 * Lets a user pick, crop or receive an image, shrinks large non-GIF images into a JPEG in the
 * app's external cache, previews the result with Glide, and returns the file path and a caption to
 * the screen that opened it. onCreate reads the "callingActivity" extra and copies that caller's
 * keys into fields. It then either opens the picker or processes a path it was given. Picker and
 * crop results come back through onActivityResult. Both paths check the file size and call
 * compressImage, which relies on calculateInSampleSize. navigateToCaller later reads the same
 * fields, plus imagePath and imageText, to build the return intent, so they must be set before the
 * send button, the back key or a cancelled pick reaches it.
 */
package com.tordaren.ridersapp;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tordaren.imagecropper.CropImage;
import com.tordaren.imagecropper.CropImageActivity;
import com.tordaren.imagecropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadImage extends AppCompatActivity {
    /**
     * Caller name, stored by onCreate in its canonical spelling; navigateToCaller compares it
     * case-insensitively to choose the screen to return to.
     */
    private String callingActivity;
    /**
     * Set only for the ReceivedContentForShare and CameraActivity callers, where it picks which of
     * the two chat screens receives the image.
     */
    private String callNextActivity;
    private String ownerPhone;
    private String ownerName;
    private String chatKey;
    private String otherName;
    private String groupName;
    private String otherPhone;

    private  EditText messageView;
    Uri imageUri;
    /**
     * Path of the current image file. It stays null until an image is chosen, and in that state
     * navigateToCaller shows a toast instead of leaving. Back or cancel set it to "NOT_SELECTED"
     * so the caller still gets a reply.
     */
    String imagePath;
    /**
     * Caption sent with the image; it stays empty unless the send button copies it from
     * messageView.
     */
    private String imageText="";

    private ImageView imageView;
    /**
     * Builds, without creating it on disk, a cache file named "rider_" plus the current time in
     * milliseconds. Only a "gif" extension (any case) keeps .gif; every other value, such as
     * "png", gets .jpg. The file appears on disk when saveStreamToFile opens a FileOutputStream on
     * it. A null imageExt throws here, and the picker branch of onActivityResult catches it.
     */
    private File createImageFile(String imageExt) {
        // Create an image file name
        String imageFileNameTemp;
        if(imageExt.equalsIgnoreCase("gif")){
            imageFileNameTemp = "rider_" + System.currentTimeMillis() + ".gif";
        }
        else{
            imageFileNameTemp = "rider_" + System.currentTimeMillis() + ".jpg";
        }
        File storageDir =getExternalCacheDir();
        File image = new File(storageDir, imageFileNameTemp);
        return image;
    }



    //Method to navigate to Caller Activity
    private void navigateToCaller(){

        // Any non-null path passes, including "NOT_SELECTED", so back and cancel still return to
        // the caller carrying that marker.
        if (imagePath != null )
        {

            // The checks below are separate ifs, but callingActivity holds one name, so at most
            // one top-level branch matches. The chat screens get the other person's name and
            // phone. The group and ride detail screens further down get the owner's name and phone
            // instead.
            if(callingActivity.equalsIgnoreCase("DetailedChats")){
                Intent intent = new Intent(getApplicationContext(),DetailedChats.class);
                intent.putExtra("callingActivity", "UploadImage");

                intent.putExtra("keychatKey",chatKey);
                intent.putExtra("keyOtherName",otherName);
                intent.putExtra("keyOtherPhone",otherPhone);

                intent.putExtra("keyGroupName",groupName);
                intent.putExtra("keyImagePath",imagePath);
                intent.putExtra("keyImageText",imageText);
                startActivity(intent);
                finish();
            }

            if (callingActivity.equalsIgnoreCase("GroupRideDetailChats")){
                Intent intent = new Intent(getApplicationContext(),GroupRideDetailChats.class);
                intent.putExtra("callingActivity", "UploadImage");

                intent.putExtra("keychatKey",chatKey);
                intent.putExtra("keyOtherName",otherName);
                intent.putExtra("keyOtherPhone",otherPhone);

                intent.putExtra("keyGroupName",groupName);
                intent.putExtra("keyImagePath",imagePath);
                intent.putExtra("keyImageText",imageText);
                startActivity(intent);
                finish();
            }

            if (callingActivity.equalsIgnoreCase("UserProfile")){
                Intent intent = new Intent(getApplicationContext(),UserProfile.class);
                intent.putExtra("callingActivity", "UploadImage");
                intent.putExtra("keyImagePath",imagePath);
                intent.putExtra("keyImageText",imageText);
                startActivity(intent);
                finish();
            }
            if (callingActivity.equalsIgnoreCase("ViewGroupDetails")){
                Intent intent = new Intent(getApplicationContext(),ViewGroupDetails.class);
                intent.putExtra("callingActivity", "UploadImage");
                intent.putExtra("keyImagePath",imagePath);
                intent.putExtra("keyImageText",imageText);
                intent.putExtra("keychatKey",chatKey);
                intent.putExtra("keyOwnerName",ownerName);
                intent.putExtra("keyOwnerPhone",ownerPhone);
                intent.putExtra("keyGroupName",groupName);
                startActivity(intent);
                finish();
            }
            if (callingActivity.equalsIgnoreCase("ViewGroupRideDetails")){
                Intent intent = new Intent(getApplicationContext(),ViewGroupRideDetails.class);
                intent.putExtra("callingActivity", "UploadImage");
                intent.putExtra("keyImagePath",imagePath);
                intent.putExtra("keyImageText",imageText);
                intent.putExtra("keychatKey",chatKey);
                intent.putExtra("keyOwnerName",ownerName);
                intent.putExtra("keyOwnerPhone",ownerPhone);
                intent.putExtra("keyGroupName",groupName);
                startActivity(intent);
                finish();
            }
            if (callingActivity.equalsIgnoreCase("GetRideDetails")){
                Intent intent = new Intent(getApplicationContext(),GetRideDetails.class);
                intent.putExtra("callingActivity", "UploadImage");
                intent.putExtra("keyImagePath",imagePath);
                intent.putExtra("keyImageText",imageText);
                intent.putExtra("keychatKey",chatKey);
                intent.putExtra("keyOwnerName",ownerName);
                intent.putExtra("keyOwnerPhone",ownerPhone);
                intent.putExtra("keyGroupName",groupName);
                startActivity(intent);
                finish();
            }
                // Shared content and camera captures do not return to the screen that started
                // them; callNextActivity names which of the two chat screens receives the image.
                if (callingActivity.equalsIgnoreCase("ReceivedContentForShare")){
                    if(callNextActivity.equalsIgnoreCase("DetailedChats")){
                        Intent intent = new Intent(getApplicationContext(),DetailedChats.class);
                        intent.putExtra("callingActivity", "UploadImage");

                        intent.putExtra("keychatKey",chatKey);
                        intent.putExtra("keyOtherName",otherName);
                        intent.putExtra("keyOtherPhone",otherPhone);

                        intent.putExtra("keyGroupName",groupName);
                        intent.putExtra("keyImagePath",imagePath);
                        intent.putExtra("keyImageText",imageText);
                        startActivity(intent);
                        finish();
                    }

                    if (callNextActivity.equalsIgnoreCase("GroupRideDetailChats")){
                        Intent intent = new Intent(getApplicationContext(),GroupRideDetailChats.class);
                        intent.putExtra("callingActivity", "UploadImage");

                        intent.putExtra("keychatKey",chatKey);
                        intent.putExtra("keyOtherName",otherName);
                        intent.putExtra("keyOtherPhone",otherPhone);

                        intent.putExtra("keyGroupName",groupName);
                        intent.putExtra("keyImagePath",imagePath);
                        intent.putExtra("keyImageText",imageText);
                        startActivity(intent);
                        finish();
                    }
                }
            if (callingActivity.equalsIgnoreCase("CameraActivity")){


                if(callNextActivity.equalsIgnoreCase("DetailedChats")){
                    Intent intent = new Intent(getApplicationContext(),DetailedChats.class);
                    intent.putExtra("callingActivity", "UploadImage");

                    intent.putExtra("keychatKey",chatKey);
                    intent.putExtra("keyOtherName",otherName);
                    intent.putExtra("keyOtherPhone",otherPhone);

                    intent.putExtra("keyGroupName",groupName);
                    intent.putExtra("keyImagePath",imagePath);
                    intent.putExtra("keyImageText",imageText);
                    startActivity(intent);
                    finish();
                }

                if (callNextActivity.equalsIgnoreCase("GroupRideDetailChats")){
                    Intent intent = new Intent(getApplicationContext(),GroupRideDetailChats.class);
                    intent.putExtra("callingActivity", "UploadImage");

                    intent.putExtra("keychatKey",chatKey);
                    intent.putExtra("keyOtherName",otherName);
                    intent.putExtra("keyOtherPhone",otherPhone);

                    intent.putExtra("keyGroupName",groupName);
                    intent.putExtra("keyImagePath",imagePath);
                    intent.putExtra("keyImageText",imageText);
                    startActivity(intent);
                    finish();
                }
            }

        }
        else {
            Toast.makeText(this, "Please choose a File First", Toast.LENGTH_SHORT).show();
        }
    }

    private void startImageCrop(){
        CropImage.startPickImageActivity(UploadImage.this);// Opens the image picker of the cropper library; the result arrives in onActivityResult.
    }

    //OnActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 203 is the request code the crop button passes to startActivityForResult in onCreate, so
        // this branch handles a cropped image. Every other request code is treated as a plain pick
        // from the cropper library's picker.
        if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                imageUri = result.getUri();
                imagePath=imageUri.getPath();
                // Size in whole kilobytes by integer division. A 300,000-byte file gives 292,
                // which is above the 250 limit, so it is compressed. A 250,000-byte file gives 244
                // and is kept as is.
                long fileSize = new File(imagePath).length() / 1024;
                boolean isGIFLocal;
                // The extension is the text after the last dot. With no dot, lastIndexOf returns
                // -1, so the whole path becomes the "extension" and the file is treated as not
                // GIF.
                int index= imagePath.lastIndexOf(".");
                String ext = imagePath.substring(index + 1);
                if(ext.equalsIgnoreCase("gif")){
                    isGIFLocal = true;
                }
                else{
                    isGIFLocal = false;
                }
                // GIFs are skipped because compressImage always re-encodes to JPEG, which would
                // replace the GIF with a still JPEG.
                if (!isGIFLocal && fileSize > 250) {
                    imagePath = compressImage(imagePath, 90);
                }
                long fileCompressedSize = new File(imagePath).length() / 1024;


                String imgUri = imagePath;
                if (imgUri != null && !imgUri.equals("")) {

                    try {
                        // The orientation read here is not used; only the Glide call affects the
                        // preview, and any failure in this block leaves the image view as it was.
                        ExifInterface ei = new ExifInterface(imagePath);
                        ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        final RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.placeholder);
                        Glide.with(this).load(new File(imagePath)).apply(options).into(imageView);
                    } catch (Exception e) {

                    }
                }
            }
        } else {
            // The picker returns a content URI, so its bytes are copied into a cache file. That
            // gives a real path for the size check, compression and the return extra.
            if (resultCode == RESULT_OK && intent != null) {
                imageUri = intent.getData();
                if(imageUri!=null && imageUri.getAuthority()!=null) {
                    try {
                        ContentResolver cr = getContentResolver();
                        //here retrieve file from intent
                        String imageExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(imageUri));
                        InputStream imageStream = getContentResolver().openInputStream(imageUri);
                        File imageTemp;
                        try {
                            imageTemp = saveStreamToFile(imageStream,imageExt);
                        } finally {
                            if (imageStream != null) {
                                imageStream.close();
                            }
                        }
                        imagePath = imageTemp.getPath();
                        long fileSize = new File(imagePath).length() / 1024;
                        boolean isGIFLocal;
                        int index= imagePath.lastIndexOf(".");
                        String ext = imagePath.substring(index + 1);
                        if(ext.equalsIgnoreCase("gif")){
                            isGIFLocal = true;
                        }
                        else{
                            isGIFLocal = false;
                        }
                        if (!isGIFLocal && fileSize > 250) {
                            imagePath = compressImage(imagePath, 90);
                        }
                        long fileCompressedSize = new File(imagePath).length() / 1024;

                    } catch (Exception e) {
                    }
                }

                // This preview runs even if the copy failed; in that case imagePath still holds
                // whatever earlier value it had.
                String imgUri = imagePath;
                if (imgUri != null && !imgUri.equals("")) {

                    try {
                        RequestOptions options = new RequestOptions()
                                .fitCenter()
                                .placeholder(R.drawable.placeholder);
                        Glide.with(this).load(new File(imagePath)).apply(options).into(imageView);
                    } catch (Exception e) {
                    }
                }

            } else {
                // Nothing was picked, so the "NOT_SELECTED" marker is sent straight back to the
                // caller.
                Toast.makeText(getApplicationContext(), "Not selected", Toast.LENGTH_LONG).show();
                imagePath = "NOT_SELECTED";
                navigateToCaller();
            }
        }
    }
    //OnBackPressed
    @Override
    public void onBackPressed() {
        // The marker tells the caller that no image was chosen. navigateToCaller finishes only
        // when a caller branch matches; the finish below closes the screen in every case.
        imagePath = "NOT_SELECTED";
        navigateToCaller();
        finish();
    }
    //OnCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);
        imageView = findViewById(R.id.uploadImageView);

        ImageButton sendImageButton = (ImageButton) findViewById(R.id.send_image);
        // Clicking send copies the caption and returns with the current imagePath. messageView is
        // looked up a few lines later, but clicks can only arrive after onCreate ends, and the
        // null check covers any earlier case.
        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(messageView != null){
                    imageText = messageView.getText().toString();
                }
                navigateToCaller();
            }
        });
        // Opens the app's database in private mode, creating the file if it does not exist, and
        // closes it at once.
        openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), MODE_PRIVATE, null).close();
        messageView =  findViewById(R.id.media_msg_editview);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Context.getColor(int) needs API 23, so older devices get a fixed white title instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            mToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        View actionbar_for_chatsview = getLayoutInflater().inflate(R.layout.chat_action_bar_layout, null);
        ImageView userImage = (ImageView) actionbar_for_chatsview.findViewById(R.id.chat_activity_actionbar_image1);
        TextView riderNameTextView = (TextView) actionbar_for_chatsview.findViewById(R.id.chat_activity_actionbar_appName);
        // setStatusBarColor needs API 21 and the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag; the
        // translucent flag is cleared so the colour shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorBlueTheme4Dark));
        }

        // The extras and their "callingActivity" entry are required here. Each check is a separate
        // if, and the caller's name decides which keys are copied into fields. It also decides
        // whether the picker opens or a supplied image is used.
        Bundle callingBundle = getIntent().getExtras();
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("DetailedChats")){
            callingActivity = "DetailedChats";
            chatKey =callingBundle. getString("keychatKey");
            otherName =callingBundle. getString("keyOtherName");
            otherPhone =callingBundle. getString("keyOtherPhone");
            groupName =callingBundle. getString("keyGroupName");
            startImageCrop();


        }
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("GroupRideDetailChats")){
            callingActivity = "GroupRideDetailChats";
            chatKey =callingBundle. getString("keychatKey");
            otherName =callingBundle. getString("keyOtherName");
            otherPhone =callingBundle. getString("keyOtherPhone");
            groupName =callingBundle. getString("keyGroupName");
            startImageCrop();
        }
        // A profile picture needs no chat keys, so only the caller name is kept.
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("UserProfile")){
            callingActivity = "UserProfile";

            startImageCrop();
        }

        if(callingBundle.getString("callingActivity").equalsIgnoreCase("ViewGroupDetails")){
            callingActivity = "ViewGroupDetails";
            // Group and ride detail callers send the owner's phone under "keyMainActivityPhone";
            // navigateToCaller returns it under "keyOwnerPhone".
            ownerPhone =callingBundle. getString("keyMainActivityPhone");
            ownerName =callingBundle. getString("keyOwnerName");
            chatKey =callingBundle. getString("keychatKey");

            groupName =callingBundle. getString("keyGroupName");
            startImageCrop();
        }
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("ViewGroupRideDetails")){
            callingActivity = "ViewGroupRideDetails";
            ownerPhone =callingBundle. getString("keyMainActivityPhone");
            ownerName =callingBundle. getString("keyOwnerName");
            chatKey =callingBundle. getString("keychatKey");

            groupName =callingBundle. getString("keyGroupName");
            startImageCrop();
        }
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("GetRideDetails")){
            callingActivity = "GetRideDetails";
            ownerPhone =callingBundle. getString("keyMainActivityPhone");
            ownerName =callingBundle. getString("keyOwnerName");
            chatKey =callingBundle. getString("keychatKey");

            groupName =callingBundle. getString("keyGroupName");
            startImageCrop();
        }
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("ReceivedContentForShare")){
            callingActivity = "ReceivedContentForShare";
            ownerPhone =callingBundle. getString("keyMainActivityPhone");
            callNextActivity =callingBundle. getString("callNextActivity");
            ownerName =callingBundle. getString("keyOwnerName");
            chatKey =callingBundle. getString("keychatKey");
            otherName =callingBundle. getString("keyOtherName");
            otherPhone =callingBundle. getString("keyOtherPhone");
            groupName =callingBundle. getString("keyGroupName");
            String sharingContentType = callingBundle.getString("keySharingContentType");
            String sharingContentData = callingBundle.getString("keySharingContentData");
            String sharingMediaType = callingBundle.getString("keySharingMediaType");


            // Shared content arrives as a URI string. Its path part is used directly as a file
            // path, without copying through a ContentResolver.
            imageUri=Uri.parse(sharingContentData);
            imagePath=imageUri.getPath();
            long fileSize = new File(imagePath).length() / 1024;
            boolean isGIFLocal;
            // Here the GIF check uses the sender's media type extra rather than the path's
            // extension.
            if(sharingMediaType.equalsIgnoreCase("gif")){
                isGIFLocal = true;
            }
            else{
                isGIFLocal = false;
            }
            if (!isGIFLocal && fileSize > 250) {
                imagePath = compressImage(imagePath, 90);
            }
            long fileCompressedSize = new File(imagePath).length() / 1024;


            String imgUri = imagePath;
            if (imgUri != null && !imgUri.equals("")) {

                try {
                    ExifInterface ei = new ExifInterface(imagePath);
                    ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    final RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.placeholder);
                    Glide.with(this).load(new File(imagePath)).apply(options).into(imageView);
                } catch (Exception e) {

                }
            }

        }
        if(callingBundle.getString("callingActivity").equalsIgnoreCase("CameraActivity")){
            callingActivity = "CameraActivity";
            callNextActivity =callingBundle. getString("callNextActivity");
            chatKey =callingBundle. getString("keychatKey");
            otherName =callingBundle. getString("keyOtherName");
            otherPhone =callingBundle. getString("keyOtherPhone");

            groupName =callingBundle. getString("keyGroupName");

            // The camera passes a file path. A missing file skips compression and preview, but
            // imagePath stays set, so send still returns it.
            imagePath = callingBundle.getString("keyImagePath");
            imageUri = Uri.fromFile(new File(imagePath));
            long fileStartSize = 0;
            long fileCompressedSize = 0;
            if(new File(imagePath).exists()) {
                fileStartSize = new File(imagePath).length() / 1024;
                // Camera files get no GIF check: any file over 250 KB is recompressed into a new
                // JPEG.
                if (new File(imagePath).length() / 1024 > 250) {
                    imagePath = compressImage(imagePath, 90);
                    fileStartSize = new File(imagePath).length() / 1024;

                }

                try {

                    RequestOptions options = new RequestOptions()
                            .fitCenter()
                            .placeholder(R.drawable.placeholder);
                    Glide.with(this).load(imagePath).apply(options).into(imageView);
                }  catch (Exception e) {
                }
            }



        }
        getSupportActionBar().setTitle("Image Upload");


        ImageButton btnCrop= findViewById(R.id.imageButton_crop_image);

        btnCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), CropImageActivity.class);
                // imageUri may be a picker content URI, a parsed shared URI, a camera file URI or
                // an earlier crop result; String.valueOf turns null into "null". The cropped image
                // comes back under request code 203.
                i.putExtra("imagePath", String.valueOf(imageUri));
                i.putExtra("cropRequested", "yes");
                startActivityForResult(i, 203);

            }
        });

    }


    //Save Stream to File
    private File saveStreamToFile(InputStream inputStream, String imageExt) throws IOException {
        // A null stream yields a null file. The picker branch then calls getPath on it, which
        // throws, and that branch swallows the exception.
        if (inputStream == null) {
            return null;
        }

        File resultFile = null;
        int read = 0;
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        byte[] bytes = new byte[8 * 1024];


        resultFile = createImageFile(imageExt);
        OutputStream out = new FileOutputStream(resultFile);

        while ((read = inputStream.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
        out.flush();
        try {
            out.close();
        } catch (IOException ignore) {
        }

        return resultFile;
    }
    //Compress Image
    private String compressImage(String imageUri,int compressQuality) {
        // Resizes the image to fit within 990 wide by 1024 high, keeping its aspect ratio, and
        // applies its EXIF rotation. It then writes a new JPEG at compressQuality (callers pass
        // 90) into a fresh cache file and returns that path. The source file is left in place, and
        // images already inside the bounds are still re-encoded.
        String filePath = imageUri;
        Bitmap scaledBitmap = null;
        String imageNameTemp;
        BitmapFactory.Options options = new BitmapFactory.Options();


        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight without
        // allocating pixels, so bmp is null at this point.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        float imgRatio = (float) actualWidth / actualHeight;


        float maxHeight = 1024.0f;
        float maxWidth = 990.0f;

        // Example: a 3000x4000 (width x height) photo has ratio 0.75, below 990/1024 ≈ 0.967, so
        // height is the limit. Width becomes (1024/4000)*3000 = 768 and height becomes 1024. A
        // 4000x3000 photo has ratio 1.33, so width is the limit and it becomes 990x742.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxWidth / maxHeight) {
                actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
                actualHeight = (int) maxHeight;
            } else if (imgRatio > maxWidth / maxHeight) {
                actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
                actualWidth = (int) maxWidth;
            } else {
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;

            }
        }

        // For the 3000x4000 example this returns 4, so the decode below produces about 750x1000
        // pixels instead of 12 million.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        options.inJustDecodeBounds = false;

        try {
            // Decoding with inJustDecodeBounds off also overwrites outWidth and outHeight with the
            // sampled size, e.g. 750x1000. The scale ratios below rely on those values.
            bmp = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {

        }
        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError exception) {

        }

        // Scales from the sampled bitmap to the target size: 768/750 and 1024/1000 both give 1.024
        // in the example. Scaling about the centre, with the bitmap drawn centred there, makes it
        // fill the target exactly. For example, the left edge at 384 - 375 = 9 maps to 384 + (9 -
        // 384) * 1.024 = 0.
        float ratioX = actualWidth / (float) options.outWidth;
        float ratioY = actualHeight / (float) options.outHeight;
        float middleX = actualWidth / 2.0f;
        float middleY = actualHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));


        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);

            // A missing orientation reads as 0 and leaves the matrix as identity. Values 6, 3 and
            // 8 rotate by 90, 180 and 270 degrees. createBitmap with that matrix returns a rotated
            // copy, with width and height swapped for 90 and 270.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
        }

        FileOutputStream out = null;
        File file = null;
        try {
            // Each call builds a fresh name from the current time, so the output never overwrites
            // the input path.
            imageNameTemp = "rider_"+ + System.currentTimeMillis() + ".jpg";
            File storageDir =getExternalCacheDir();
            file = new File(storageDir, imageNameTemp);

            out = new FileOutputStream(file);


            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out);


        } catch (FileNotFoundException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }

        return file.getPath();
    }

    /**
     * Picks the decode sample factor. It starts with the smaller of the rounded height and width
     * ratios, then raises it until the sampled pixel count is at most twice the target area.
     * Example: 3000x4000 against 768x1024 gives round(3.906) = 4 for both ratios, and 12,000,000 /
     * 16 = 750,000 is under the cap of 1,572,864, so 4 is kept. An image already within the target
     * returns 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            Integer heightRatio = Math.round((float) height / (float) reqHeight);
            Integer widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        final float totalPixels = width * height;
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // The loop tests the square of the factor because sampling by n divides both width and
        // height by n. BitmapFactory itself may round the factor down to a power of two.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }
}
