/*
 * Records video from the first camera that is not front-facing, with a live preview on the base
 * fragment's texture view. openCamera picks the camera, the video and preview sizes and creates
 * the MediaRecorder, and onCameraOpened then starts a preview-only capture session. A tap on the
 * button replaces that session with one that feeds both the preview surface and the recorder's
 * surface, and the recorder starts once that session is configured. The next tap closes the
 * session, stops the recorder and passes the file on, or deletes it and returns to the preview.
 * previewSession, previewBuilder, mediaRecorder and isRecordingVideo are shared between these
 * steps, the callbacks on backgroundHandler and the UI thread, and closeCamera, which tears them
 * down.
 */
package com.tordaren.ridersapp;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records a video with the back camera (camera2 + MediaRecorder) and a preview on an
 * AutoFitTextureView. The button starts and stops the recording; the MP4 in the external cache
 * then goes to VideoTrimmerMainActivity with callingActivity "Camera2VideoFragment", the chat
 * details from the arguments and keyVideoPath, and the host activity finishes.
 */
public class VideoCaptureFragment extends CameraPreviewFragment {

    /**
     * Handed to the base constructor: recording uses the camera, and the microphone as its audio
     * source.
     */
    private static final String[] VIDEO_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Orientation hint in degrees for each display rotation, used when the sensor orientation is
     * not 270; a sensor at 90 with the display at ROTATION_0 tags the file 90.
     */
    private static final SparseIntArray DEFAULT_ORIENTATIONS = new SparseIntArray();
    /**
     * Used when the sensor orientation is 270: each entry is the DEFAULT value plus 180, mod 360,
     * so ROTATION_0 gives 270 and ROTATION_270 gives 0.
     */
    private static final SparseIntArray INVERSE_ORIENTATIONS = new SparseIntArray();

    static {
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_0, 90);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_90, 0);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_180, 270);
        DEFAULT_ORIENTATIONS.append(Surface.ROTATION_270, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_0, 270);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_90, 180);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_180, 90);
        INVERSE_ORIENTATIONS.append(Surface.ROTATION_270, 0);
    }

    private Button recordButton;
    private CameraCaptureSession previewSession;
    private CaptureRequest.Builder previewBuilder;
    /**
     * Recorder frame size from chooseVideoSize; it is also passed into the preview size choice.
     */
    private Size videoSize;
    /**
     * Created in openCamera and released and nulled in closeCamera; between recordings reset()
     * returns it to idle so setUpMediaRecorder can configure it again.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Set true only after mediaRecorder.start() on the UI thread; it decides what the button does
     * and whether closeCamera must stop a recording.
     */
    private boolean isRecordingVideo;
    /**
     * Degrees from the chosen camera's characteristics, 90 if absent; setUpMediaRecorder reads it
     * to pick the orientation table.
     */
    private int sensorOrientation;
    /**
     * A new file for each recording, deleted when the take fails and handed on when it succeeds.
     */
    private File videoFile;

    public VideoCaptureFragment() {
        super(VIDEO_PERMISSIONS, "VideoCapture");
    }

    public static VideoCaptureFragment newInstance() {
        return new VideoCaptureFragment();
    }

    /**
     * Base-class hook: starts the preview session and reapplies the texture transform with the
     * view's current size.
     */
    @Override
    void onCameraOpened() {
        startPreview();
        if (textureView != null) {
            configureTransform(textureView.getWidth(), textureView.getHeight());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_capture, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // textureView is the base class's field; startPreview and startRecordingVideo take its
        // SurfaceTexture.
        textureView = view.findViewById(R.id.video_capture_texture);
        recordButton = view.findViewById(R.id.video_capture_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRecordingVideo turns true only in the session callback, so a tap during setup
                // is blocked by the disabled button rather than by this flag.
                if (isRecordingVideo) {
                    stopRecordingVideo();
                } else {
                    startRecordingVideo();
                }
            }
        });
    }

    /**
     * Takes the first camera in getCameraIdList order that is not front-facing and has a stream
     * map; a camera with no LENS_FACING value is accepted.
     */
    @Override
    void openCamera(CameraManager manager, int width, int height) throws CameraAccessException {
        String cameraId = null;
        StreamConfigurationMap map = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // map is overwritten on every pass; the break right after a match keeps the chosen
            // camera's map for the size choices below.
            if ((facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) || map == null) {
                continue;
            }
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            cameraId = id;
            break;
        }
        // With no usable camera, the device is not opened and no recorder is created.
        if (cameraId == null) {
            Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // The video size is chosen first because videoSize is passed into the preview size choice.
        videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
        previewSize = PhotoCaptureFragment.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, videoSize);
        setTextureAspectRatio();
        configureTransform(width, height);
        // Created before the device opens; closeCamera releases and nulls it, so every openCamera
        // makes a fresh one.
        mediaRecorder = new MediaRecorder();
        // stateCallback comes from the base class; with a null handler, camera2 runs its callbacks
        // on the calling thread's looper.
        manager.openCamera(cameraId, stateCallback, null);
    }

    // A 4:3 size no wider than 1080, else the last one offered.
    private static Size chooseVideoSize(Size[] choices) {
        if (choices == null || choices.length == 0) {
            return new Size(640, 480);
        }
        for (Size size : choices) {
            // Integer arithmetic: 960x720 passes because 720*4/3 is 960, 1440x1080 fails on width,
            // and 1920x1080 fails because 1080*4/3 is 1440; the first match in array order wins.
            if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
                return size;
            }
        }
        return choices[choices.length - 1];
    }

    /**
     * Builds a preview-only session on the texture's surface; it returns quietly until the device,
     * the texture and previewSize are all ready, and it runs again after a failed take or a failed
     * recording setup.
     */
    private void startPreview() {
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            // Any earlier session, including a recording one, is closed before the new one is
            // made.
            closePreviewSession();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer size is set before the texture is wrapped in a Surface, so the camera
            // streams frames at previewSize.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface previewSurface = new Surface(texture);
            previewBuilder.addTarget(previewSurface);
            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            previewSession = session;
                            // Runs on backgroundHandler's thread once the camera has accepted the
                            // session.
                            updatePreview();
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

    /**
     * Sets CONTROL_MODE_AUTO on whichever builder the latest session was made from and submits it
     * as a repeating request, so it serves both the preview session and the recording session.
     */
    private void updatePreview() {
        if (cameraDevice == null) {
            return;
        }
        try {
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            previewSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            showToast(R.string.camera_not_available);
        }
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then file, encoding settings
     * and encoders, then prepare; with a SURFACE video source, getSurface is valid only after
     * prepare.
     */
    private void setUpMediaRecorder() throws IOException {
        Activity activity = getActivity();
        // The current time in milliseconds in the name gives each recording a new file in the
        // external cache.
        videoFile = new File(activity.getExternalCacheDir(), "rider_video_" + System.currentTimeMillis() + ".mp4");
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
        // 10,000,000 bits per second, i.e. 10 Mbit/s, at 30 frames per second.
        mediaRecorder.setVideoEncodingBitRate(10000000);
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Example: a sensor at 90 with the display at ROTATION_90 gives hint 0; a sensor at 270
        // with the same rotation gives 180.
        if (sensorOrientation == 270) {
            mediaRecorder.setOrientationHint(INVERSE_ORIENTATIONS.get(rotation));
        } else {
            mediaRecorder.setOrientationHint(DEFAULT_ORIENTATIONS.get(rotation));
        }
        mediaRecorder.prepare();
    }

    private void startRecordingVideo() {
        if (cameraDevice == null || !textureView.isAvailable() || previewSize == null) {
            return;
        }
        try {
            // The preview session is closed and the recorder prepared before its surface is
            // requested below.
            closePreviewSession();
            setUpMediaRecorder();
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            Surface previewSurface = new Surface(texture);
            surfaces.add(previewSurface);
            previewBuilder.addTarget(previewSurface);
            // Valid here only because setUpMediaRecorder has already called prepare().
            Surface recorderSurface = mediaRecorder.getSurface();
            surfaces.add(recorderSurface);
            previewBuilder.addTarget(recorderSurface);
            // Stays disabled until a session callback runs, so a second tap cannot start another
            // setup.
            recordButton.setEnabled(false);
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    previewSession = cameraCaptureSession;
                    updatePreview();
                    // The callback runs on backgroundHandler's thread, so the button change and
                    // the recorder start are moved to the UI thread, and skipped if the fragment
                    // has no activity.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordButton.setText(R.string.video_capture_stop);
                            recordButton.setEnabled(true);
                            isRecordingVideo = true;
                            // start() comes after the repeating request that targets the
                            // recorder's surface has been submitted.
                            mediaRecorder.start();
                        }
                    });
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
                    showToast(R.string.camera_not_available);
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recordButton.setEnabled(true);
                            if (mediaRecorder != null) {
                                // reset() drops the prepared configuration so the next attempt can
                                // set the recorder up again; the unused file is removed and the
                                // plain preview restored.
                                mediaRecorder.reset();
                            }
                            videoFile.delete();
                            startPreview();
                        }
                    });
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IOException e) {
            // No session was requested, so the button is re-enabled here instead of in a callback.
            recordButton.setEnabled(true);
            showToast(R.string.camera_capture_failed);
        }
    }

    private void stopRecordingVideo() {
        isRecordingVideo = false;
        recordButton.setText(R.string.video_capture_record);
        // Closing the session ends the frames to the recorder.
        closePreviewSession();
        boolean recorded = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any frame was written: no usable file.
            recorded = false;
        }
        // Reset in both outcomes so the recorder can be configured for the next take.
        mediaRecorder.reset();
        if (recorded) {
            openVideoTrimmer();
        } else {
            // A failed take: its file is removed and the preview restarted so the user can try
            // again.
            videoFile.delete();
            showToast(R.string.camera_capture_failed);
            startPreview();
        }
    }

    private void openVideoTrimmer() {
        // openNextScreen is in the base class; it gets the next screen's class, the caller tag,
        // the extra key and the recorded file.
        openNextScreen(VideoTrimmerMainActivity.class, "Camera2VideoFragment", "keyVideoPath", videoFile);
    }

    /**
     * A second call does nothing, because the field is nulled after the close.
     */
    private void closePreviewSession() {
        if (previewSession != null) {
            previewSession.close();
            previewSession = null;
        }
    }

    /**
     * Also ends a running recording: the recorder is stopped and reset before the session and
     * device close, and then released, so openCamera must create a new one.
     */
    @Override
    void closeCamera() {
        if (isRecordingVideo) {
            // Leaving while recording drops the recording.
            isRecordingVideo = false;
            recordButton.setText(R.string.video_capture_record);
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Nothing usable was recorded.
            }
            mediaRecorder.reset();
        }
        closePreviewSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
