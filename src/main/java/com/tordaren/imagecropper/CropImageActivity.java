package com.tordaren.imagecropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.tordaren.ridersapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the image named by the "imagePath" extra (a Uri string, file: or content:). Every caller
 * also passes "cropRequested" = "yes"; this screen only crops. On "Crop" the cut is written as a
 * JPEG into the cache and returned with RESULT_OK, its file: Uri as the result's data (read with
 * CropImage.getActivityResult). Cancel, back or an image that can't be read return
 * RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    // Larger images are decoded at a halved size until both sides fit.
    private static final int MAX_IMAGE_SIZE = 2048;

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        cropImageView = findViewById(R.id.crop_image_view);

        String imagePath = getIntent().getStringExtra("imagePath");
        Bitmap bitmap = null;
        if (imagePath != null) {
            bitmap = loadBitmap(Uri.parse(imagePath));
        }
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_image_load_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        cropImageView.setImageBitmap(bitmap);

        findViewById(R.id.crop_image_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.crop_image_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCroppedImage();
            }
        });
    }

    private void saveCroppedImage() {
        Bitmap cropped = cropImageView.getCroppedImage();
        File croppedFile = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(croppedFile)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.crop_image_save_failed, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.setData(Uri.fromFile(croppedFile));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Decodes the image upright (EXIF orientation applied, as the callers' previews show it).
     * Null if it can't be read.
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > MAX_IMAGE_SIZE
                    || bounds.outHeight / options.inSampleSize > MAX_IMAGE_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            in = getContentResolver().openInputStream(uri);
            int orientation;
            try {
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } finally {
                in.close();
            }
            int degrees = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
