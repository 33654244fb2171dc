/*
 * Drives the contacts screen and AddContact against a StandInServer and two content providers,
 * then checks the app's SQLite tables and the screens and intents it starts. DeviceContacts is
 * installed under the contacts authority and serves phone-book rows. Gallery serves the JPEG that
 * photo() writes. Each test here calls riders() first, which starts the app host, registers ME on
 * this device and adds two riders on the server; tearDown stops the host after every test. The
 * static helpers read the database, post as other riders, hand pushes to the messaging service and
 * tap views, and GroupsTest imports them statically.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** ContactsFragment and AddContact; the helpers GroupsTest shares. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Numbers in the international form the server keys riders by. ME is this device's rider; the
     * others are riders that tests register on the server or store as contacts.
     */
    static final String ME = "+919800000001", ASHA = "+919800000002", BALA = "+919800000003", CHITRA = "+919800000004",
            DEVI = "+919800000005";

    /** The device's contacts: rows as ContactsContract's phone view gives them. */
    public static class DeviceContacts extends Provider {
        /**
         * Static, so every test that installs the provider shares it; a test clears it before
         * adding its own rows.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // This column order fixes how each Object[] in ROWS is read: id, display name, the
            // number as typed in the phone book, account name (may be null) and the has-number
            // flag.
            MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "display_name", "data1", "account_name", "has_phone_number"});
            // Projection, selection and sort are ignored, so every query sees all rows in
            // insertion order.
            ROWS.forEach(cursor::addRow);
            return cursor;
        }
    }

    /** A gallery: content://gallery/<name> is the JPEG the user picks. */
    public static class Gallery extends Provider {
        @Override public String getType(Uri uri) { return "image/jpeg"; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(photo(), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Any failure in writing or opening the photo surfaces as an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Gives every abstract ContentProvider method an empty answer, so the providers above override
     * only what they serve. onCreate returns true so Robolectric.setupContentProvider can create
     * the provider.
     */
    public abstract static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    // ---- helpers shared with GroupsTest ----

    /** ME registered on this device; Asha and Bala registered elsewhere, each with a photo name. */
    static StandInServer riders() throws Exception {
        // The returned server is the one the app under test reaches, so callers can add users and
        // groups to it directly.
        StandInServer server = AppHost.start();
        AppHost.register(ME);
        // registerUser returns the rider's record, so put() sets the photo name straight on the
        // server.
        server.registerUser(ASHA, "Asha").put("profile_image_path", "asha.jpg");
        server.registerUser(BALA, "Bala").put("profile_image_path", "bala.jpg");
        // Clears the screens that registration started, so a test's first next() sees only what
        // its own steps opened.
        drainStarted();
        return server;
    }

    /** Forgets the screens started so far (the app has one queue, newest first). */
    static void drainStarted() {
        // Each call pops one started intent; idling between pops runs what the last start queued
        // before checking again.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            AppHost.idle();
        }
    }

    /**
     * Runs SQL on the app's database and returns column 0 of each row as a string, or an empty
     * list when nothing matches. Numbers come back as text, so callers compare with "0" or
     * String.valueOf.
     */
    static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        // The same named database the app writes to, so its writes are visible at once; the cursor
        // closes with the try block.
        try (Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), 0, null)
                .rawQuery(sql, args)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** A contact row as the contacts sync or AddContact stores it. */
    static void contact(String phone, String name, int type) {
        // type goes into is_phone_contact, which tells phone-book matches from contacts the user
        // added; the photo path is stored empty.
        RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), 0, null).execSQL(
                "INSERT INTO Ridersapp_LocalOnlineUserTable (phoneno,username,is_phone_contact,profile_image_path) VALUES (?,?,?,'');",
                new Object[]{phone, name, type});
    }

    /** A query as another rider's app posts it. */
    static String post(StandInServer server, String query, String... pairs) throws Exception {
        // The body starts with the server's API key, form-encoded; URLEncoder turns the leading +
        // of a number into %2B.
        StringBuilder body = new StringBuilder("api=" + URLEncoder.encode(server.apiKey, "UTF-8"));
        // Pairs are read two at a time as key and value, and only values are encoded. Because i +
        // 1 must be in range, an odd trailing key is dropped. For example, ("passedSenderPhone",
        // ASHA) appends &passedSenderPhone= followed by ASHA's encoded number.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.address + "/" + query).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the input stream completes the request; the reply comes back as text, which
        // callers compare with answers such as "inserted".
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Hands the server's pushes for a phone to the push service, as FCM would. */
    static void deliver(StandInServer server, String phone) {
        // takePushes hands over the pushes queued for that phone; each one's string pairs are
        // copied into a Bundle and wrapped in a RemoteMessage.
        for (Map<String, String> push : server.takePushes(phone)) {
            Bundle bundle = new Bundle();
            push.forEach(bundle::putString);
            // A new service is created for each push, and the pushes are handled one after another
            // in queue order.
            Robolectric.buildService(TordaRenFirebaseMsgService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        }
    }

    static Intent next(Activity activity) {
        // Pops the activity's next started intent and fails the test when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a started screen", intent);
        return intent;
    }

    static boolean shows(Activity activity, String text) {
        // The texts are compared as whole elements, so "Bala" matches only a view whose text is
        // exactly that, not one containing it.
        return AppHost.texts(activity).contains(text);
    }

    static boolean showsAll(Activity activity, String... texts) {
        return AppHost.texts(activity).containsAll(List.of(texts));
    }

    /** Taps the list row showing the text, as a user does. */
    static void tap(Activity activity, String text) {
        // Matches the first visible TextView whose text equals the argument, searching depth first
        // from the window's root.
        View view = find(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull("shown: " + text, view);
        // A row's click listener usually sits on a parent, so this climbs to the nearest clickable
        // ancestor and clicks it, as a finger on the text would.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Runs the work the click posted before the caller checks anything.
        AppHost.idle();
    }

    static View find(View view, Predicate<View> wanted) {
        // A view that is not VISIBLE is never returned, but its children are still searched, each
        // judged by its own visibility.
        if (view.getVisibility() == View.VISIBLE && wanted.test(view)) {
            return view;
        }
        // Depth first with children in index order; the first match wins, and null means no match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static AlertDialog dialog() {
        // Only the most recent dialog is checked; it must be an AppCompat AlertDialog and still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("an open dialog", dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void answer(int button) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE; idling afterwards runs
        // what the button's handler posted.
        dialog().getButton(button).performClick();
        AppHost.idle();
    }

    static File photo() throws Exception {
        // Always the same cache file, overwritten on each call; Gallery serves it for any picked
        // image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 30 bitmap, compressed as JPEG at quality 90, gives a small valid image
            // file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Phone-book numbers the server knows become contacts under the server's name; search; a tap opens the rider. */
    @Test
    public void phoneContactsMatchedOnTheServer() throws Exception {
        StandInServer server = riders();
        server.registerUser(CHITRA, "Chitra").put("profile_image_path", "chitra.jpg");
        server.registerUser(DEVI, "Devi").put("profile_image_path", "devi.jpg");
        // A contact the user added survives the phone-book sync, while the phone-type row for a
        // number found neither on the server nor on the device is removed.
        contact(BALA, "Bala", AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED);
        contact("+919800000009", "Gone", AppConstantsClass.GeneralConstants.CONTACT_TYPE_PHONE);
        DeviceContacts.ROWS.clear();
        // Phone-book numbers come in local formats. This one resolves to ASHA, and the row is then
        // shown under the server's name "Asha", not "Asha K".
        DeviceContacts.ROWS.add(new Object[]{"1", "Asha K", "098000 00002", "asha.k@gmail.com", "1"});
        // A number the server doesn't know; it is asserted not shown.
        DeviceContacts.ROWS.add(new Object[]{"2", "Plumber", "91111-11111", "Phone", "1"});
        // Registered on the server, yet asserted not shown after the sync.
        DeviceContacts.ROWS.add(new Object[]{"3", "Chitra", "(980) 000-0004", "WhatsApp", "1"});
        // kept on the device alone: no account
        DeviceContacts.ROWS.add(new Object[]{"4", "Devi", "098000 00005", null, "1"});
        // Serves these rows under the contacts authority that the app queries.
        Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");

        Activity home = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class)
                .putExtra("callNextFragment", "ContactFragment"));
        // the sync ends with the refresh button back and the spinner gone
        View refresh = home.findViewById(R.id.refresh_contact_icon);
        // The sync is over when refresh is visible again, the matched name shows and the stale row
        // is gone.
        assertTrue(AppHost.until(() -> refresh.getVisibility() == View.VISIBLE && shows(home, "Asha") && !shows(home, "Gone"), 20000));
        assertEquals(View.GONE, home.findViewById(R.id.contacts_activity_progressBar).getVisibility());
        // "3 contacts" counts ASHA and DEVI from the phone book plus BALA, whom the user added.
        assertTrue(AppHost.texts(home).toString(), showsAll(home, "Contacts", "3 contacts", "PHONE CONTACTS", "ADDED BY YOU", "Bala", "Devi"));
        assertFalse(shows(home, "Plumber") || shows(home, "Chitra"));
        // The matched phone-book contact is stored with is_phone_contact 0.
        assertEquals(List.of("0"), column("SELECT is_phone_contact FROM Ridersapp_LocalOnlineUserTable WHERE phoneno=?", ASHA));

        home.findViewById(R.id.search_contact_icon).performClick();
        type(home, R.id.search_contact_edittext, "bal");
        // "bal" matches only Bala; the filter may lag the typing, so wait for Asha to drop out
        // first.
        AppHost.until(() -> !shows(home, "Asha"), 20000);
        assertTrue(shows(home, "Bala") && !shows(home, "Asha"));
        home.findViewById(R.id.back_button_search_contact).performClick();
        // The back button ends the search: the full list returns and ContactsFragment.isSearching
        // turns false.
        assertTrue(AppHost.until(() -> shows(home, "Asha"), 20000) && !ContactsFragment.isSearching);

        // the server can't be reached: a refresh changes no contact and can be tried again
        StandInServer.stop();
        refresh.performClick();
        assertTrue(AppHost.until(() -> refresh.getVisibility() == View.VISIBLE, 20000));
        // Still exactly ASHA and DEVI as phone-book contacts, ordered by phone.
        assertEquals(List.of(ASHA, DEVI), column("SELECT phoneno FROM Ridersapp_LocalOnlineUserTable WHERE is_phone_contact = 0 ORDER BY phoneno"));

        // Tapping a contact opens RiderDashboard for that number, with ContactFragment named as
        // the caller.
        tap(home, "Bala");
        Intent rider = next(home);
        assertEquals(RiderDashboard.class.getName(), rider.getComponent().getClassName());
        assertEquals(BALA, rider.getStringExtra("riderPhone"));
        assertEquals("ContactFragment", rider.getStringExtra("callingActivity"));
    }

    /** A number found on the server is added, with the photo the user picked, and the contacts tab opens. */
    @Test
    public void addContactWithPhoto() throws Exception {
        riders();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Activity add = AppHost.launch(AddContact.class);
        assertTrue(shows(add, "Add Contact"));

        // The image button starts a picker; receiveResult answers it with a gallery URI, as if the
        // user had picked a photo.
        add.findViewById(R.id.add_contact_image).performClick();
        shadowOf(add).receiveResult(next(add), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/ride.jpg")));
        AppHost.idle();
        // The picked photo appears in a dialog, and select_image accepts it.
        dialog().findViewById(R.id.select_image).performClick();

        // Typed without the country code, yet the server lookup still finds BALA.
        type(add, R.id.editText_get_contact_number, "9800000003");
        add.findViewById(R.id.search_add_contact_button).performClick();
        TextView button = add.findViewById(R.id.search_add_contact_button);
        // After a successful lookup the same button reads "ADD CONTACT" and the name field holds
        // the server's name; a second click stores the contact.
        assertTrue(AppHost.until(() -> "ADD CONTACT".contentEquals(button.getText()), 20000));
        assertEquals("Bala", ((EditText) add.findViewById(R.id.editText_get_contact_name)).getText().toString());
        button.performClick();

        Intent home = next(add);
        assertEquals(MainHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ContactFragment", home.getStringExtra("callNextFragment"));
        assertEquals(List.of("Bala"), column("SELECT username FROM Ridersapp_LocalOnlineUserTable WHERE phoneno=? AND is_phone_contact=?",
                BALA, String.valueOf(AppConstantsClass.GeneralConstants.CONTACT_TYPE_ADDED)));
        // The stored photo path must point at a file that exists on the device.
        String image = column("SELECT profile_image_path FROM Ridersapp_LocalOnlineUserTable WHERE phoneno=?", BALA).get(0);
        assertTrue(image, new File(image).isFile());
    }

    /** An empty number is refused; a number the server doesn't know offers the invite with the owner's referral code. */
    @Test
    public void emptyNumberRefusedUnknownNumberInvited() throws Exception {
        StandInServer server = riders();
        Activity add = AppHost.launch(AddContact.class);
        // With no number, the click stops at a field error.
        add.findViewById(R.id.search_add_contact_button).performClick();
        assertEquals("Please enter contact number", String.valueOf(((TextInputLayout) add.findViewById(R.id.input_layout_contact_number)).getError()));

        // A number not registered on the server.
        type(add, R.id.editText_get_contact_number, "9111111111");
        add.findViewById(R.id.search_add_contact_button).performClick();
        // The lookup runs in the background, so the test waits for the invite dialog to show.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts a chooser; the share intent it wraps carries the invite text.
        Intent share = next(add).getParcelableExtra(Intent.EXTRA_INTENT);
        String code;
        // The server's maps are read only while holding its lock, as everywhere in these tests.
        synchronized (server) {
            code = String.valueOf(server.users.get(ME).get("user_referral_code"));
        }
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Referral Code: " + code));
        // Inviting stores no contact.
        assertTrue(column("SELECT phoneno FROM Ridersapp_LocalOnlineUserTable").isEmpty());
    }
}
