package com.tordaren.imagecropper;

import android.app.Activity;
import android.content.Intent;

import com.tordaren.ridersapp.R;

/**
 * Entry points of the cropper: the image picker and the decoding of CropImageActivity's result.
 */
public final class CropImage {

    /** Request code of the picker. Callers handle every code other than 203 as its result. */
    static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;

    private CropImage() {
    }

    /**
     * Opens a chooser of the apps that provide images. The picked image's content Uri comes back
     * to the activity's onActivityResult as the result's getData().
     */
    public static void startPickImageActivity(Activity activity) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(pickIntent,
                activity.getString(R.string.crop_image_pick_chooser_title)), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /**
     * Reads the result CropImageActivity returned. Null when there is none, as after a cancel,
     * where the result intent is null.
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null || data.getData() == null) {
            return null;
        }
        return new CropImageView.CropResult(data.getData());
    }
}
