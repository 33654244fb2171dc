/*
 * Tests sharing into the app from another app: a text share and an image share through
 * ReceivedContentForShare's chat picker, then an image whose provider does not exist. Gallery is a
 * ContentProvider that serves the file in its static image field read-only. The picker is expected
 * to copy that file, and the test compares the copy byte for byte. Each step taps the picker's
 * first chat through tap, which returns the Intent it started, and then launches that Intent. Each
 * send is checked by the server's chat count and by ChatConversationTest.sent.
 */
package com.tordaren.ridersapp;

import static com.tordaren.ridersapp.ChatConversationTest.sent;
import static com.tordaren.ridersapp.ChatListTest.BOB;
import static com.tordaren.ridersapp.ChatListTest.home;
import static com.tordaren.ridersapp.ChatListTest.reopen;
import static com.tordaren.ridersapp.ChatListTest.send;
import static com.tordaren.ridersapp.ChatListTest.server;
import static com.tordaren.ridersapp.ChatListTest.startAsAlice;
import static com.tordaren.ridersapp.ChatListTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing into the app from another app (ReceivedContentForShare -> a chat, or UploadImage -> a chat). */
@RunWith(RobolectricTestRunner.class)
public class ChatShareTest {
    /** Another app's images, as its content provider hands them out. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be assigned before the provider is registered; openFile serves this file for any
         * URI.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The URI and mode are ignored, and the file is always opened read-only.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The other provider operations do nothing and return null or 0; only getType and openFile
         * are used.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void sharedTextAndImageReachTheChosenChat() throws Exception {
        startAsAlice();
        send("chat-ab", "", 0, "Hi Alice");
        // Bob's chat has to exist locally so that the picker has a row to list and tap.
        reopen();
        waitFor(home, "Hi Alice");

        // text: the picker lists the chats; the chosen chat opens with the text ready to send
        Activity picker = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ReceivedContentForShare.class)
                .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ride photos at 5"));
        assertTrue(AppHost.texts(picker).contains("Bob"));
        Intent chatIntent = tap(picker);
        assertEquals(DetailedChats.class.getName(), chatIntent.getComponent().getClassName());
        Activity chat = AppHost.launch(chatIntent);
        EditText box = chat.findViewById(R.id.detailed_chats_message_editText);
        assertEquals("Ride photos at 5", box.getText().toString());
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        // Two server chats: Bob's first message plus the shared text sent from the prefilled box.
        assertTrue(AppHost.until(() -> server.chats.size() == 2, 20000));
        // Compared in the form that ChatConversationTest.sent builds for the second server chat.
        assertEquals("0|" + BOB + "|0||Ride photos at 5", sent(server, 2));

        // image: copied from the other app, shown in UploadImage, sent to the chat as a photo
        Gallery.image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(Gallery.image)) {
            // An 8x8 PNG is enough to give the file real image bytes to copy and compare.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers Gallery under the authority used in the content URI below, so the app can
        // resolve that URI.
        Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
        picker = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ReceivedContentForShare.class)
                .setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gallery/pictures/1")));
        Intent upload = tap(picker);
        assertEquals(UploadImage.class.getName(), upload.getComponent().getClassName());
        // UploadImage must send its result back to DetailedChats for chat-ab and know that the
        // media type is png.
        assertEquals("DetailedChats|chat-ab|png", upload.getStringExtra("callNextActivity") + "|"
                + upload.getStringExtra("keychatKey") + "|" + upload.getStringExtra("keySharingMediaType"));
        File copy = new File(Uri.parse(upload.getStringExtra("keySharingContentData")).getPath());
        // The picker's local copy must match the provider's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Gallery.image.toPath()), Files.readAllBytes(copy.toPath()));
        Activity uploadImage = AppHost.launch(upload);
        uploadImage.findViewById(R.id.send_image).performClick();
        // Pressing send in UploadImage starts DetailedChats, and launching that screen is what
        // sends the photo.
        Intent back = shadowOf(uploadImage).getNextStartedActivity();
        assertEquals(DetailedChats.class.getName(), back.getComponent().getClassName());
        AppHost.launch(back);
        assertTrue(AppHost.until(() -> server.chats.size() == 3, 20000));
        assertEquals("1|" + BOB + "|0||", sent(server, 3));
        // The stored media path must end with the copy's file name, which ties the upload to the
        // copied file.
        assertEquals("https://media-host.example/Riders_app/UploadedImages/" + copy.getName(), server.chats.get(3).get("media_path"));

        // an image the other app can't hand out: a tapped chat gets nothing
        picker = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ReceivedContentForShare.class)
                .setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gone/pictures/2")));
        // No provider is registered under this authority, so tapping a chat starts no screen and
        // tap returns null.
        assertNull(tap(picker));
    }

    /** Taps the first chat of the share picker; returns the screen it starts. */
    static Intent tap(Activity picker) {
        ListView list = picker.findViewById(R.id.user_mainscreen_chats_listView);
        // Clicks position 0 with its first child view and the adapter's item id, as a real tap on
        // the first row would.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        return shadowOf(picker).getNextStartedActivity();
    }
}
