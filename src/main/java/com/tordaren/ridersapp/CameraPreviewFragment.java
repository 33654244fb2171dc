package com.tordaren.ridersapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * What PhotoCaptureFragment and VideoCaptureFragment share: the camera opened, once the
 * permissions are granted, when the preview's AutoFitTextureView is ready, and closed on pause;
 * the camera's background thread; the preview turned to match the display; toasts from any thread;
 * the hand-on of the captured file to the next screen.
 */
abstract class CameraPreviewFragment extends Fragment {

    private static final int REQUEST_CAMERA_PERMISSIONS = 1;

    private final String[] cameraPermissions;
    private final String threadName;

    AutoFitTextureView textureView;
    CameraDevice cameraDevice;
    Size previewSize;
    Handler backgroundHandler;
    private HandlerThread backgroundThread;

    CameraPreviewFragment(String[] cameraPermissions, String threadName) {
        this.cameraPermissions = cameraPermissions;
        this.threadName = threadName;
    }

    /** Picks the camera and sizes and opens it with stateCallback; a camera not there is toasted. */
    abstract void openCamera(CameraManager manager, int width, int height) throws CameraAccessException;

    /** cameraDevice is set: starts the preview. */
    abstract void onCameraOpened();

    abstract void closeCamera();

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            onCameraOpened();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            // Granted: onResume runs again after the permission dialog and opens the camera.
            boolean granted = grantResults.length == cameraPermissions.length;
            for (int result : grantResults) {
                granted = granted && result == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                Toast.makeText(getActivity(), R.string.camera_permission_needed, Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private boolean hasPermissionsGranted() {
        for (String permission : cameraPermissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openCamera(int width, int height) {
        Activity activity = getActivity();
        if (activity == null || cameraDevice != null) {
            return;
        }
        if (!hasPermissionsGranted()) {
            requestPermissions(cameraPermissions, REQUEST_CAMERA_PERMISSIONS);
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            openCamera(manager, width, height);
        } catch (CameraAccessException | SecurityException e) {
            Toast.makeText(activity, R.string.camera_not_available, Toast.LENGTH_LONG).show();
        }
    }

    // The view takes the preview's shape, turned when the device is held upright.
    void setTextureAspectRatio() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread(threadName);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    // Turns the preview to match the display when the device is held sideways.
    void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        if (textureView == null || previewSize == null || activity == null) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Opens the next screen with callingActivity, the chat details from the arguments and the
     * file's path under pathKey, and finishes the host activity.
     */
    void openNextScreen(Class<?> nextActivity, String callingActivity, String pathKey, File file) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bundle arguments = getArguments();
        Intent intent = new Intent(activity, nextActivity);
        intent.putExtra("callingActivity", callingActivity);
        intent.putExtra("callNextActivity", arguments.getString("callNextActivity"));
        intent.putExtra("keychatKey", arguments.getString("keychatKey"));
        intent.putExtra("keyOtherName", arguments.getString("keyOtherName"));
        intent.putExtra("keyOtherPhone", arguments.getString("keyOtherPhone"));
        intent.putExtra("keyGroupName", arguments.getString("keyGroupName"));
        intent.putExtra(pathKey, file.getPath());
        startActivity(intent);
        activity.finish();
    }

    void showToast(final int messageId) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
