/*
 * Exercises the chat's media paths under Robolectric: gallery photos through crop and resize, the
 * camera, and videos through the trimmer. It checks the uploaded files and the messages the server
 * records. Gallery is a ContentProvider under the "test.gallery" authority that serves the files
 * galleryPhoto and galleryVideo write into the app's files directory. Results between screens are
 * routed by hand with answer, crop and receiveResult, while next launches whatever a screen
 * started. Setup, chats and server checks come from LocationTest, so an active key exists before
 * decrypt runs.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.*;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Size;
import android.view.*;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.Container;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.TextTrackImpl;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import server.StandInServer;

/** A photo picked, cropped, shrunk and captioned into a chat; the camera; a video trimmed into a chat and played. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /** The gallery app: the files a test puts in it, under content: Uris. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test helpers share one map;
         * nothing here clears it.
         */
        static final Map<Uri, File> FILES = new HashMap<>();

        static Uri add(File file) {
            // The URI is just the authority plus the file name, so a second file with the same
            // name replaces the first file's entry.
            Uri uri = Uri.parse("content://test.gallery/" + file.getName());
            FILES.put(uri, file);
            return uri;
        }

        static void install() {
            // Registers the provider so content resolvers in the app resolve the "test.gallery"
            // authority to it.
            Robolectric.setupContentProvider(Gallery.class, "test.gallery");
            // Adds the jpg and mp4 extension mappings to the shadow MimeTypeMap, which otherwise
            // has no such mappings.
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the path suffix alone: anything not ending in ".mp4" is reported
            // as JPEG.
            return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Always opens read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(FILES.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only getType and openFile serve data; the remaining overrides return nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static StandInServer start() throws Exception {
        // The owner is registered and the keys synced before the gallery is installed.
        StandInServer server = LocationTest.startRegistered();
        Gallery.install();
        return server;
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share the down time t. The five moves step evenly, so a drag from x 0 to 1000
        // moves through 200, 400, 600, 800 and 1000 before the up event.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 6, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** A w x h photo of noise (a large JPEG) in the gallery. */
    static Uri galleryPhoto(int w, int h) throws Exception {
        // The fixed seed 7 gives the same noise every run; each pixel is forced opaque. Noise
        // compresses poorly, so the JPEG stays large.
        int[] pixels = new int[w * h];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        // The size is part of the name, for example IMG_2000x1020.jpg.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_" + w + "x" + h + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Gallery.add(file);
    }

    /** A 20 s MP4 in the gallery: a text track, one sample a second ("s0".."s19"), key frames at 0, 5, 10, 15 s. */
    static Uri galleryVideo() throws Exception {
        // Sync sample numbers start at 1, so 1, 6, 11 and 16 are the samples that start at 0, 5,
        // 10 and 15 s.
        TextTrackImpl track = new TextTrackImpl() {
            @Override
            public long[] getSyncSamples() {
                return new long[]{1, 6, 11, 16};
            }
        };
        for (int i = 0; i < 20; i++) {
            // Line i runs from i to i + 1 seconds and holds the text "s" + i.
            track.getSubs().add(new TextTrackImpl.Line(i * 1000L, (i + 1) * 1000L, "s" + i));
        }
        Movie movie = new Movie();
        movie.addTrack(track);
        Container container = new DefaultMp4Builder().build(movie);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VID_ride.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            container.writeContainer(out.getChannel());
        }
        return Gallery.add(file);
    }

    static String text(Sample sample) {
        ByteBuffer buffer = sample.asByteBuffer();
        // A text sample starts with a 16-bit length followed by that many bytes of text; the bytes
        // are decoded with the platform charset.
        byte[] text = new byte[buffer.getShort()];
        buffer.get(text);
        return new String(text);
    }

    /** The file the chat uploaded to the S3 stand-in's folder. */
    static File uploaded(String folder, Object mediaPath) {
        // Resolves under the directory named by the RIDERSAPP_S3_BUCKET variable, keeping only the
        // last segment of media_path; for example ".../a/IMG.jpg" becomes folder/IMG.jpg.
        return new File(System.getenv("RIDERSAPP_S3_BUCKET"), folder + "/" + Uri.parse((String) mediaPath).getLastPathSegment());
    }

    /** The screen the app starts next from this one, shown. */
    static Activity next(Activity from, Class<?> expected) {
        // Takes the oldest started intent not yet read, so calls must follow the order in which
        // screens were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppHost.launch(intent);
    }

    /** Answers the screen's pending request for a result with the given answer. */
    static void answer(Activity activity, int resultCode, Intent data) {
        // Takes the pending for-result request off the queue and delivers the given code and data
        // to it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** Crops in CropImageActivity, started by the screen for a result, by dragging an edge (image pixels), and hands the result back. */
    static void crop(Activity from, int w, int h, float x0, float y0, float x1, float y1) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Activity cropper = AppHost.launch(request.intent);
        View view = cropper.findViewById(R.id.crop_image_view);
        // The image is fitted inside the view keeping its aspect ratio and centred. For example,
        // 2000 x 1020 in a 400 x 600 view gives a scale of 0.2, left 0 and top (600 − 204) / 2 =
        // 198.
        float scale = Math.min(view.getWidth() / (float) w, view.getHeight() / (float) h);
        float left = (view.getWidth() - w * scale) / 2, top = (view.getHeight() - h * scale) / 2;
        drag(view, left + x0 * scale, top + y0 * scale, left + x1 * scale, top + y1 * scale);
        cropper.findViewById(R.id.crop_image_done_button).performClick();
        // The done button must finish the cropper with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(from).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded: outWidth and outHeight are filled without allocating pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        return bounds;
    }

    @Test
    public void photoIsPickedCroppedShrunkCaptionedAndSent() throws Exception {
        StandInServer server = start();
        Activity chat = LocationTest.openChat();
        LocationTest.attach(chat, 0);
        Activity upload = next(chat, UploadImage.class);
        // peek leaves the chooser request pending, so answer can still take it.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(upload).peekNextStartedActivityForResult().intent.getAction());
        answer(upload, Activity.RESULT_OK, new Intent().setData(galleryPhoto(2000, 1020)));
        // the left edge dragged to the middle: the right half, 1000 x 1020
        upload.findViewById(R.id.imageButton_crop_image).performClick();
        // Image-pixel drag from (0, 510) to (1000, 510), the left edge's midpoint.
        crop(upload, 2000, 1020, 0, 510, 1000, 510);
        ((EditText) upload.findViewById(R.id.media_msg_editview)).setText("Top of the pass");
        upload.findViewById(R.id.send_image).performClick();
        Activity back = next(upload, DetailedChats.class);

        // A captioned photo is sent under textMessageType, with the caption encrypted as its chat
        // text.
        Map<String, Object> sent = LocationTest.sent(server, AppConstantsClass.GeneralConstants.textMessageType);
        assertEquals(LocationTest.FRIEND, sent.get("receiver_phone"));
        assertEquals("Top of the pass", LocationTest.decrypt(sent.get("chat")));
        // cropped, then shrunk to fit 990 x 1024: the width is the bound
        BitmapFactory.Options photo = bounds(uploaded("UploadedImages", sent.get("media_path")));
        // 1000 x 1020 scaled by 990 / 1000 = 0.99 gives 990 x about 1010; the tolerance of 8
        // absorbs rounding at the crop edge.
        assertEquals(990, photo.outWidth);
        assertEquals(1010, photo.outHeight, 8);
        assertTrue(AppHost.texts(back).contains("Top of the pass"));
    }

    @Test
    public void videoIsPickedTrimmedToTheChosenRangeSentAndPlayed() throws Exception {
        StandInServer server = start();
        Activity chat = LocationTest.openChat();
        LocationTest.attach(chat, 2);
        Activity upload = next(chat, UploadVideoActivity.class);
        assertEquals("video/*", shadowOf(upload).peekNextStartedActivityForResult().intent.getType());
        answer(upload, Activity.RESULT_OK, new Intent().setData(galleryVideo()));
        // UploadVideoActivity hands the video to VideoTrimmerMainActivity, which starts the
        // trimmer for a result.
        Activity relay = next(upload, VideoTrimmerMainActivity.class);
        ShadowActivity.IntentForResult trim = shadowOf(relay).getNextStartedActivityForResult();
        Activity trimmer = AppHost.launch(trim.intent);
        // The untouched range covers the whole 20 s.
        assertTrue(AppHost.texts(trimmer).contains("00:00 - 00:20"));
        // the range bar's thumbs dragged to 7 s and 12 s
        View bar = trimmer.findViewById(R.id.timeLineBar);
        // thumb is 16 dp in pixels, length is the track between the two thumbs, and y is the bar's
        // vertical middle.
        float thumb = 16 * bar.getResources().getDisplayMetrics().density, length = bar.getWidth() - 2 * thumb, y = bar.getHeight() / 2f;
        // 0.35 × 20 s = 7 s and 0.6 × 20 s = 12 s. Each end point is offset by half a thumb to the
        // outer side of its thumb, matching where each drag starts.
        drag(bar, thumb / 2, y, thumb + 0.35f * length - thumb / 2, y);
        drag(bar, bar.getWidth() - thumb / 2, y, thumb + 0.6f * length + thumb / 2, y);
        assertTrue(AppHost.texts(trimmer).contains("00:07 - 00:12"));
        trimmer.findViewById(R.id.trimmer_save_button).performClick();
        // Trimming finishes asynchronously; the test waits up to 20 s for the trimmer to close.
        assertTrue("trimmed", AppHost.until(trimmer::isFinishing, 20000));
        shadowOf(relay).receiveResult(trim.intent, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        Activity back = next(relay, DetailedChats.class);

        // The video's message is found by its message type and its media_path is mapped to the
        // uploaded file.
        File video = uploaded("UploadedVideos", LocationTest.sent(server, AppConstantsClass.GeneralConstants.locationMessageType).get("media_path"));
        try (IsoFile iso = new IsoFile(video.getPath())) {
            MovieHeaderBox header = iso.getMovieBox().getMovieHeaderBox();
            // 7 s, not 5: samples s5 through s11, one second each.
            assertEquals(7.0, (double) header.getDuration() / header.getTimescale(), 0.01);
        }
        // 7 s to 12 s, the start moved back to the key frame at 5 s
        List<Sample> samples = MovieCreator.build(video.getPath()).getTracks().get(0).getSamples();
        assertEquals("s5", text(samples.get(0)));
        assertEquals("s11", text(samples.get(samples.size() - 1)));

        // Tapping the message bubble opens VideoPlayActivity, which shows the other person's name.
        back.findViewById(R.id.detailed_chats_message_bubble_layout).performClick();
        assertTrue(AppHost.texts(next(back, VideoPlayActivity.class)).contains("Friend"));
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** CameraActivity's fragment, its preview given a surface by the display; with session, once the camera session is open. */
    private static Fragment cameraFragment(Activity camera, int textureId, String session) throws Exception {
        Fragment fragment = ((AppCompatActivity) camera).getSupportFragmentManager().findFragmentById(R.id.container);
        TextureView texture = fragment.getView().findViewById(textureId);
        SurfaceTexture surface = new SurfaceTexture(false);
        texture.setSurfaceTexture(surface);
        // The listener is called by hand with a 320 x 470 surface, as a display would do on a
        // device.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 470);
        // With session null nothing is awaited. Otherwise the named field is polled for up to 20
        // s, and any reflection failure counts as not yet set.
        assertTrue(session == null || AppHost.until(() -> { try { return field(fragment, session) != null; } catch (Exception e) { return false; } }, 20000));
        return fragment;
    }

    @Test
    public void cameraPhotoGoesToTheChatAndVideoToTheTrimmer() throws Exception {
        StandInServer server = start();
        // the device's back camera
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* JPEG */, new Size(640, 480)).addOutputSize(new Size(640, 480)).build());
        ((ShadowCameraManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))).addCamera("0", characteristics);
        // Granted ahead of time for the video recording later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        Activity chat = LocationTest.openChat();
        LocationTest.attach(chat, 1);
        Activity camera = next(chat, CameraActivity.class);
        Fragment photo = cameraFragment(camera, R.id.photo_capture_texture, "captureSession");
        View shutter = photo.getView().findViewById(R.id.photo_capture_button);
        shutter.performClick();
        // A disabled shutter shows that the click requested a still capture.
        assertFalse("still capture requested", shutter.isEnabled());
        // Robolectric's camera delivers no frame to the ImageReader: the step after it, the JPEG written and handed on
        File jpeg = (File) field(photo, "imageFile");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Method handOn = PhotoCaptureFragment.class.getDeclaredMethod("openUploadImage");
        handOn.setAccessible(true);
        // openUploadImage is private, so it is invoked through reflection.
        handOn.invoke(photo);
        assertTrue(camera.isFinishing());
        Activity upload = next(camera, UploadImage.class);
        upload.findViewById(R.id.send_image).performClick();
        Activity back = next(upload, DetailedChats.class);
        Object sentPath = LocationTest.sent(server, AppConstantsClass.GeneralConstants.textMessageType).get("media_path");
        assertEquals(jpeg.getName(), uploaded("UploadedImages", sentPath).getName());
        // The upload keeps the file's name and its 640 width, which already lies within the 990 x
        // 1024 bound.
        assertEquals(640, bounds(uploaded("UploadedImages", sentPath)).outWidth);

        // a recorded video goes to the trimmer, for the same chat
        LocationTest.attach(back, 3);
        camera = next(back, CameraActivity.class);
        Button record = cameraFragment(camera, R.id.video_capture_texture, "previewSession").getView().findViewById(R.id.video_capture_button);
        record.performClick();
        // Recording starts asynchronously; the button reads "Stop" once it is running.
        assertTrue("recording", AppHost.until(() -> record.getText().toString().equals("Stop"), 20000));
        record.performClick();
        Intent trimmer = shadowOf(camera).getNextStartedActivity();
        assertEquals(VideoTrimmerMainActivity.class.getName(), trimmer.getComponent().getClassName());
        // The extras carry where the video came from, the screen to return to, the chat and the
        // recorded file.
        assertEquals("Camera2VideoFragment", trimmer.getStringExtra("callingActivity"));
        assertEquals("DetailedChats", trimmer.getStringExtra("callNextActivity"));
        assertEquals(LocationTest.CHAT_KEY, trimmer.getStringExtra("keychatKey"));
        assertTrue(trimmer.getStringExtra("keyVideoPath").endsWith(".mp4"));
    }

    @Test
    public void cancelledOrDeniedMediaReturnsToTheChatWithNothingSent() throws Exception {
        start();
        Activity chat = LocationTest.openChat();
        // the photo picker cancelled
        LocationTest.attach(chat, 0);
        Activity upload = next(chat, UploadImage.class);
        // A cancel arrives with no data at all.
        answer(upload, Activity.RESULT_CANCELED, null);
        // "NOT_SELECTED" in keyImagePath marks the returning intent as carrying no photo.
        assertEquals("NOT_SELECTED", shadowOf(upload).peekNextStartedActivity().getStringExtra("keyImagePath"));
        chat = next(upload, DetailedChats.class);
        // a video picked, then the trimmer cancelled
        LocationTest.attach(chat, 2);
        upload = next(chat, UploadVideoActivity.class);
        answer(upload, Activity.RESULT_OK, new Intent().setData(galleryVideo()));
        Activity relay = next(upload, VideoTrimmerMainActivity.class);
        ShadowActivity.IntentForResult trim = shadowOf(relay).getNextStartedActivityForResult();
        Activity trimmer = AppHost.launch(trim.intent);
        trimmer.findViewById(R.id.trimmer_cancel_button).performClick();
        assertTrue(trimmer.isFinishing());
        shadowOf(relay).receiveResult(trim.intent, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        // The trimmer's cancel likewise returns "NOT_SELECTED" in keyVideoPath.
        assertEquals("NOT_SELECTED", shadowOf(relay).peekNextStartedActivity().getStringExtra("keyVideoPath"));
        chat = next(relay, DetailedChats.class);
        // the camera permission denied (also at the start): back to the home screen
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        LocationTest.attach(chat, 1);
        Activity camera = next(chat, CameraActivity.class);
        cameraFragment(camera, R.id.photo_capture_texture, null);
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        // The denial is delivered by hand against the camera's last permission request.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppHost.idle();
        assertEquals("Camera permission is needed", ShadowToast.getTextOfLatestToast());
        next(camera, MainHomeActivity.class);
        // After all three paths the chat table has no rows, so nothing was stored locally.
        assertEquals(0, LocationTest.count("SELECT * FROM ridersapp_chats_detailed_table_local;"));
    }
}
