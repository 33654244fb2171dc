/*
 * Drives the app's location-sharing and ride-destination screens under Robolectric against a
 * StandInServer, and checks what reaches the server and the local SQLite tables. startRegistered
 * brings up the server and a registered owner, then waits for an active encryption key, which
 * decrypt reads later. openChat and attach reach the chat's attach list. share walks LocationShare
 * through its permission prompt and routes its result back to the chat. startService runs the
 * LocationUpdateService that the chat asked to start. fix feeds GPS fixes through the shadow
 * LocationManager, moving the clock forward first so the fused client passes each one on.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import server.StandInServer;

/** A location and a live location shared into a chat, its updates and its end; a ride's destination. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * CHAT_KEY joins the two phones with underscores and ends in "_1", the same form the second
     * test builds for its other chat; MediaTest reuses all three constants.
     */
    static final String OWNER = "+919800000001", FRIEND = "+919800000002", CHAT_KEY = OWNER + "_" + FRIEND + "_1";

    @After
    public void tearDown() {
        // JUnit runs this after each test, whether it passed or failed.
        AppHost.stop();
    }

    /** A registered owner on the home screen (which syncs the encryption keys), and a friend. */
    static StandInServer startRegistered() throws Exception {
        StandInServer server = AppHost.start();
        AppHost.register(OWNER);
        server.registerUser(FRIEND, "Friend");
        AppHost.launch(MainHomeActivity.class);  // as MainActivity opens it
        // Waits up to 20000 ms. decrypt reads the row with active_key_ind = 1, so nothing may be
        // sent and decrypted before this holds.
        assertTrue("keys", AppHost.until(() -> count("SELECT * FROM ridersapp_encrypt_key_table WHERE active_key_ind = 1;") > 0, 20000));
        return server;
    }

    /** The chat as ChatFragment opens it. */
    static Activity openChat(String chatKey, String otherPhone, String otherName, String groupName) {
        // An empty groupName with a phone and a name opens a one-to-one chat; the group test
        // instead passes "GROUP_1" as the key with an empty phone and name.
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), DetailedChats.class)
                .putExtra("keyMainActivityPhone", OWNER).putExtra("keyOwnerName", "Rider").putExtra("keychatKey", chatKey)
                .putExtra("keyOtherPhone", otherPhone).putExtra("keyOtherName", otherName).putExtra("keyGroupName", groupName)
                .putExtra("callingActivity", "Chat_Fragment"));
    }

    /**
     * The OWNER–FRIEND one-to-one chat that most tests here and in MediaTest use.
     */
    static Activity openChat() {
        return openChat(CHAT_KEY, FRIEND, "Friend", "");
    }

    /** The attach button, then an item of its list (0 photo, 1 camera, 2 video, 3 record, 4 location, 5 live). */
    static void attach(Activity chat, int item) {
        chat.findViewById(R.id.detailed_chats_attach_imageButton).performClick();
        AppHost.idle();
        ListView list = null;  // the attach list (the home screen behind may show its own dialogs meanwhile)
        // Goes through every dialog shown so far and keeps the last AlertDialog that is showing
        // and has a list, so a later dialog wins over an older one.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null && dialog.isShowing()) {
                list = ((AlertDialog) dialog).getListView();
            }
        }
        // If no such dialog was found, list is still null and this throws, failing the test.
        // Clicking with the adapter's view for position item and id item acts as a tap on that
        // row; for example, item 5 picks live location.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        AppHost.idle();
    }

    /**
     * Each call opens the app's database by the name AppConstantsClass gives, so the test sees the
     * rows the app wrote.
     */
    static SQLiteDatabase db() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
    }

    /**
     * Returns the row count of the query; args bind to the ? placeholders in order, and the cursor
     * is closed before the method returns.
     */
    static int count(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /** A GPS fix; the fused client passes on no more than one per request interval (10 s for the service). */
    private static void fix(double lat, double lng) {
        // Moving 20 s, twice the 10 s interval, before every fix keeps back-to-back fixes from
        // being throttled away.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Both timestamps are taken after the clock advance, so the fix carries the current time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A chat text as its receivers decrypt it with the active key: Base64(IV), separator, Base64(AES/CBC). */
    static String decrypt(Object text) throws Exception {
        // The text must be a String; any other object makes the cast throw ClassCastException.
        String key, separator, value = (String) text;
        try (Cursor c = db().rawQuery("SELECT encrypt_key, iv_separator FROM ridersapp_encrypt_key_table WHERE active_key_ind = 1;", null)) {
            c.moveToFirst();
            key = c.getString(0);
            separator = c.getString(1);
        }
        // The IV is the part before the first separator and the ciphertext is everything after it.
        // The key string's UTF-8 bytes are the AES key, so their length must be 16, 24 or 32.
        int at = value.indexOf(separator);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(Base64.decode(value.substring(0, at), Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(value.substring(at + separator.length()), Base64.NO_WRAP)), "UTF-8");
    }

    /** The message of that type the server took, waited for. */
    static Map<String, Object> sent(StandInServer server, int messageType) throws InterruptedException {
        // A one-element array lets the lambda record the match, because a lambda may only capture
        // effectively final locals.
        final Object[] found = new Object[1];
        AppHost.until(() -> {
            // Holds the server's monitor while reading its chats, as liveLocations does.
            synchronized (server) {
                // Both sides are compared as strings, so message_type 4 matches whether it is
                // stored as an Integer or as "4"; the first match in the map's iteration order
                // wins.
                server.chats.values().stream().filter(r -> String.valueOf(messageType).equals(String.valueOf(r.get("message_type"))))
                        .findFirst().ifPresent(r -> found[0] = r);
            }
            return found[0] != null;
        }, 20000);
        // The result of until is ignored; this assert is what fails on a timeout, and it names the
        // type that was expected.
        assertNotNull("message of type " + messageType + " sent", found[0]);
        return (Map<String, Object>) found[0];
    }

    private static List<Map<String, Object>> liveLocations(StandInServer server, int size) throws InterruptedException {
        // Polls for up to 20 s until exactly size entries exist; with size 0 it waits for the
        // server to drop the entry. The server's own list is returned, not a copy.
        AppHost.until(() -> { synchronized (server) { return server.liveLocations.size() == size; } }, 20000);
        synchronized (server) {
            assertEquals(size, server.liveLocations.size());
            return server.liveLocations;
        }
    }

    /** LocationShare as the chat opens it: the user allows location when asked and shares; the chat gets the result. */
    private static void share(Activity chat, int item, String buttonText) {
        attach(chat, item);
        // The attach item starts LocationShare for a result; the request is kept so the picker's
        // answer can be routed back to it.
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(LocationShare.class.getName(), request.intent.getComponent().getClassName());
        Activity picker = AppHost.launch(request.intent);
        // The picker must request location permission, or the test fails.
        assertTrue("location permission asked", AppHost.allowPermissions(picker));
        // The button text tells the two modes apart: "SHARE LIVE LOCATION" for live and "Share
        // location" for a single fix.
        assertTrue(AppHost.texts(picker).contains(buttonText));
        picker.findViewById(R.id.share_button).performClick();
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are handed to the chat against the original request.
        shadowOf(chat).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle();
    }

    /** LocationUpdateService as the chat starts it. */
    private static ServiceController<LocationUpdateService> startService() throws InterruptedException {
        // The chat only records the start request; the service is built from that same intent and
        // started by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        Thread.sleep(200);  // its thread asks for the updates
        return service;
    }

    @Test
    public void liveLocationIsSentUpdatedAndEnded() throws Exception {
        StandInServer server = startRegistered();
        // The fix comes before the chat opens, so the picker already has a position to share.
        fix(12.9716, 77.5946);
        Activity chat = openChat();
        share(chat, 5, "SHARE LIVE LOCATION");
        // Type 4 is the message that starts a live share; its decrypted text is "lat|lng".
        assertEquals("12.9716|77.5946", decrypt(sent(server, 4).get("chat")));
        // Starting a share leaves one tracking row for this sender and chat.
        assertEquals(1, count("SELECT * FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ? AND chat_key = ?;", OWNER, CHAT_KEY));

        ServiceController<LocationUpdateService> service = startService();
        // This second fix, taken once the service is listening, produces the first server
        // live-location entry, addressed to FRIEND.
        fix(12.98, 77.6);
        Map<String, Object> live = liveLocations(server, 1).get(0);
        assertEquals(OWNER, live.get("sender_phoneno"));
        assertEquals(FRIEND, live.get("receiver_phone"));
        assertEquals("12.98|77.6", decrypt(live.get("last_lat_lng")));

        // The share's end time passes: the next fix ends it on the server and in the chat, and the service stops
        db().execSQL("UPDATE ridersapp_location_updates_table_local SET share_req_end_time = '2000-01-01 00:00:00.000';");
        // Only the next fix checks the end time.
        fix(12.99, 77.61);
        liveLocations(server, 0);
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_location_updates_table_local;") == 0, 20000));
        // A message_type 5 row is the chat's end-of-share marker.
        assertEquals(1, count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE chat_key = ? AND message_type = 5;", CHAT_KEY));
        // After the share has ended, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The dashboard asks the server about the first chat with someone else's live location; "none" ends it there, not in other chats. */
    @Test
    public void liveLocationTheServerNoLongerHasEndsOnlyInItsChat() throws Exception {
        startRegistered();
        String otherChat = "+919800000003_" + FRIEND + "_1";
        for (String key : new String[]{CHAT_KEY, otherChat}) {
            // FRIEND gets a type 4 message and a tracking row in both chats, as though FRIEND were
            // sharing live into each.
            db().execSQL("INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,chat_key,message_type) VALUES (?,?,4);", new Object[]{FRIEND, key});
            db().execSQL("INSERT INTO ridersapp_location_updates_table_local (sender_phoneno,chat_key) VALUES (?,?);", new Object[]{FRIEND, key});
        }
        // Launching the home screen again makes the dashboard ask the server, which holds no live
        // location for either chat.
        AppHost.launch(MainHomeActivity.class);
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_location_updates_table_local WHERE chat_key = ?;", CHAT_KEY) == 0, 20000));
        assertEquals(1, count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE chat_key = ? AND message_type = 5;", CHAT_KEY));
        // The other chat keeps both its tracking row and its type 4 message.
        assertEquals(1, count("SELECT * FROM ridersapp_location_updates_table_local WHERE chat_key = ?;", otherChat));
        assertEquals(1, count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE chat_key = ? AND message_type = 4;", otherChat));
    }

    @Test
    public void locationIsSentWithoutLiveUpdates() throws Exception {
        StandInServer server = startRegistered();
        fix(18.52, 73.8567);
        share(openChat(), 4, "Share location");
        // A single shared location is sent as type 3, with the same "lat|lng" text.
        assertEquals("18.52|73.8567", decrypt(sent(server, 3).get("chat")));
        // A single location creates no tracking row and starts no service.
        assertEquals(0, count("SELECT * FROM ridersapp_location_updates_table_local;"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void liveLocationInAGroupGoesToEachEnabledMemberButTheSender() throws Exception {
        StandInServer server = startRegistered();
        // The owner and FRIEND have msg_enabled "1"; the third member has "0".
        for (String[] member : new String[][]{{OWNER, "1"}, {FRIEND, "1"}, {"+919800000003", "0"}}) {
            db().execSQL("INSERT INTO ridersapp_group_members_table_local (phoneno,user_name,group_owner_ind,admin_ind,msg_enabled,group_name,"
                    + "group_chatkey,group_image) VALUES (?,'Member',0,0,?,'Riders','GROUP_1','/media/riders.jpg');", new Object[]{member[0], member[1]});
        }
        fix(12.9716, 77.5946);
        share(openChat("GROUP_1", "", "", "Riders"), 5, "SHARE LIVE LOCATION");
        startService();
        fix(12.98, 77.6);
        Map<String, Object> live = liveLocations(server, 1).get(0);
        // Waits 500 ms with a condition that never holds, so any further sends have time to
        // arrive. The recheck still finds one entry, which shows that neither the sender nor the
        // disabled member got one.
        AppHost.until(() -> false, 500);
        liveLocations(server, 1);
        assertEquals(FRIEND, live.get("receiver_phone"));
        assertEquals(1, live.get("group_chat_ind"));
        assertEquals("Riders", live.get("group_name"));
        // Only the last segment of group_image is sent: "/media/riders.jpg" becomes "riders.jpg".
        assertEquals("riders.jpg", live.get("sender_profile_img"));
    }

    @Test
    public void rideDestinationIsPickedOnTheMap() throws Exception {
        // No chat or encryption key is needed here, so startRegistered is skipped.
        AppHost.start();
        AppHost.register(OWNER);
        fix(15.4909, 73.8278);
        // GetRideDetails as GroupPartOfDetails opens it
        Activity ride = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), GetRideDetails.class)
                .putExtra("callingActivity", "GroupPartOfDetails").putExtra("keyMainActivityPhone", OWNER)
                .putExtra("keyOwnerName", "Rider").putExtra("keychatKey", "GROUP_1").putExtra("keyGroupName", "Riders"));
        ride.findViewById(R.id.get_ride_pick_destination).performClick();
        ShadowActivity.IntentForResult request = shadowOf(ride).getNextStartedActivityForResult();
        assertEquals(SearchPlacesApi.class.getName(), request.intent.getComponent().getClassName());
        Activity picker = AppHost.launch(request.intent);
        assertTrue("location permission asked", AppHost.allowPermissions(picker));
        picker.findViewById(R.id.select_button).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(ride).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Selecting without moving the map returns the fix, which is shown with five decimals.
        assertTrue(AppHost.texts(ride).contains("15.49090, 73.82780"));
    }
}
