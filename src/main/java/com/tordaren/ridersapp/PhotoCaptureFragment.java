/*
 * Runs a still-photo flow on camera2 over CameraPreviewFragment, whose fields textureView,
 * cameraDevice, previewSize, stateCallback and backgroundHandler are used here. openCamera runs
 * setUpCameraOutputs before opening the device, because the later preview session needs
 * imageReader and previewSize. The onCameraOpened hook then builds one session that feeds both the
 * preview surface and the ImageReader. A tap sends a single still request to the reader, whose
 * listener saves the JPEG on the background thread and reports back on the UI thread. closeCamera
 * releases and clears the session, device and reader.
 */
package com.tordaren.ridersapp;

import android.Manifest;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Takes a photo with the back camera (camera2) and a preview on an AutoFitTextureView. The JPEG
 * is written to the external cache, then UploadImage opens with callingActivity "CameraActivity",
 * the chat details from the arguments and keyImagePath, and the host activity finishes.
 */
public class PhotoCaptureFragment extends CameraPreviewFragment {

    /**
     * Maps a display rotation constant to a degree offset that takePicture combines with
     * sensorOrientation; the worked value is there.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private View captureButton;
    private String cameraId;
    /**
     * Set only in onConfigured. takePicture does nothing while it is null, so taps before the
     * session is ready are ignored.
     */
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Read from the chosen camera, or 90 when the camera reports none. It drives both the preview
     * size swap and the JPEG rotation.
     */
    private int sensorOrientation;
    /**
     * Set in takePicture before the request is sent, then read by the image listener on the
     * background thread.
     */
    private File imageFile;

    public PhotoCaptureFragment() {
        super(new String[]{Manifest.permission.CAMERA}, "PhotoCapture");
    }

    public static PhotoCaptureFragment newInstance() {
        return new PhotoCaptureFragment();
    }

    @Override
    void onCameraOpened() {
        createCameraPreviewSession();
    }

    // Runs on the background thread: writes the JPEG, then hands the file to UploadImage.
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The reader was created with room for two images. Each acquired image is closed in
            // the finally below, so captures keep getting free slots.
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }
            boolean saved = false;
            try {
                // A JPEG image holds the whole compressed file in its single plane, so these bytes
                // are written out unchanged.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                // Opening the file can itself throw an IOException, which is caught like a failed
                // write. saved becomes true only after write returns.
                FileOutputStream output = new FileOutputStream(imageFile);
                try {
                    output.write(bytes);
                    saved = true;
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                saved = false;
            } finally {
                image.close();
            }
            final boolean imageSaved = saved;
            final Activity activity = getActivity();
            if (activity != null) {
                // The toast and the button must be touched on the UI thread, while this listener
                // runs on backgroundHandler.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageSaved) {
                            openUploadImage();
                        } else {
                            Toast.makeText(activity, R.string.camera_capture_failed, Toast.LENGTH_SHORT).show();
                            // Re-enables the button that takePicture disabled, so the user can try
                            // again. After a successful save it stays disabled.
                            captureButton.setEnabled(true);
                        }
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_capture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        textureView = view.findViewById(R.id.photo_capture_texture);
        captureButton = view.findViewById(R.id.photo_capture_button);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    void openCamera(CameraManager manager, int width, int height) throws CameraAccessException {
        // Returns without opening anything when no camera other than a front one offers JPEG
        // output.
        if (!setUpCameraOutputs(manager, width, height)) {
            Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        configureTransform(width, height);
        manager.openCamera(cameraId, stateCallback, backgroundHandler);
    }

    // Picks the first camera that doesn't face the user, the largest JPEG size and a preview size
    // of the same shape that fits the view.
    private boolean setUpCameraOutputs(CameraManager manager, int width, int height) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // Only front cameras are skipped: a camera with no LENS_FACING value, or an external
            // one, is accepted.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null || map.getOutputSizes(ImageFormat.JPEG) == null) {
                continue;
            }
            // The largest JPEG size by pixel count, e.g. 4032x3024 (12.2M) beats 3840x2160 (8.3M).
            // Its shape then sets the preview aspect.
            Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());
            imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            // The listener runs on backgroundHandler, which keeps the file write off the UI
            // thread.
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            boolean swappedDimensions = false;
            // Output sizes are given in sensor orientation. Example: upright display (ROTATION_0)
            // with sensor 90 sets the swap, so a 1080x1920 view asks for a 1920x1080 preview.
            // ROTATION_90 with sensor 90 keeps the view's own order.
            if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
                swappedDimensions = sensorOrientation == 90 || sensorOrientation == 270;
            } else {
                swappedDimensions = sensorOrientation == 0 || sensorOrientation == 180;
            }
            int previewWidth = swappedDimensions ? height : width;
            int previewHeight = swappedDimensions ? width : height;
            // createCameraPreviewSession later sizes the texture buffer from this field.
            previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), previewWidth, previewHeight, largest);

            setTextureAspectRatio();
            cameraId = id;
            // Stops at the first usable camera; later ids are not examined.
            return true;
        }
        return false;
    }

    /**
     * The smallest size at least as large as the view with the aspect ratio of aspectRatio, or the
     * largest smaller one, or the first offered.
     */
    static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        // With nothing to choose from, the JPEG size itself is returned.
        if (choices == null || choices.length == 0) {
            return aspectRatio;
        }
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            // The shape must match exactly in integer arithmetic. With aspectRatio 4032x2268,
            // 1920x1080 passes because 1920*2268/4032 is 1080. 640x480 fails because the same sum
            // gives 360.
            if (option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        // Example: for a 1000x700 view, where 1920x1080 and 1280x720 are both big enough, the
        // smaller 1280x720 wins. For a 2000x1200 view neither fits, so the larger too-small size,
        // 1920x1080, is used.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        }
        // No size has the right shape, so the first offered is used whatever its aspect.
        return choices[0];
    }

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            // Both surfaces must be declared now, because a capture request may only target
            // surfaces of its own session. takePicture's still request relies on the reader
            // surface being here.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // closeCamera may have run before configuration finished; the session
                            // is then not kept, and takePicture stays disabled.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                // Repeats the preview request until the session closes. No
                                // per-frame callback is passed.
                                captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
                            } catch (CameraAccessException e) {
                                showToast(R.string.camera_not_available);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            showToast(R.string.camera_not_available);
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            showToast(R.string.camera_not_available);
        }
    }

    private void takePicture() {
        Activity activity = getActivity();
        if (activity == null || cameraDevice == null || captureSession == null) {
            return;
        }
        try {
            // A new timestamped name for each tap, so successive captures do not overwrite each
            // other.
            imageFile = new File(activity.getExternalCacheDir(), "rider_" + System.currentTimeMillis() + ".jpg");
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Worked value: an upright display (ROTATION_0 maps to 90) with sensorOrientation 90
            // gives (90+90+270)%360 = 90. ROTATION_90 maps to 0, which gives 360%360 = 0.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, (ORIENTATIONS.get(rotation) + sensorOrientation + 270) % 360);
            // Disabled before sending so a second tap cannot start another capture. The catch
            // below or the listener's failure branch turns it back on.
            captureButton.setEnabled(false);
            // No capture callback is passed; the outcome is seen only through the ImageReader
            // listener.
            captureSession.capture(captureBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            captureButton.setEnabled(true);
            showToast(R.string.camera_capture_failed);
        }
    }

    private void openUploadImage() {
        // Reached only from the listener's UI-thread branch, after the file was written.
        openNextScreen(UploadImage.class, "CameraActivity", "keyImagePath", imageFile);
    }

    @Override
    void closeCamera() {
        // Each resource is nulled after closing, so takePicture's guards return early and a
        // repeated call does nothing.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The areas are computed as long so large sizes cannot overflow int before
            // subtracting, and signum gives -1, 0 or 1. E.g. 1280x720 against 640x480 gives 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
