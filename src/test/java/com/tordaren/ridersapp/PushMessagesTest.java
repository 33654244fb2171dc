/*
 * Runs the rider app under Robolectric as one registered user (ME) and checks how it handles
 * server pushes. Other riders act by posting form-encoded HTTPS queries to the test server, built
 * by `bob`, `post`, `sendChat` and the JSON builders. The server queues a push per event for each
 * recipient, and `deliver` drains ME's queue into a fresh TordaRenFirebaseMsgService one push at a
 * time. Each test then checks the app's SQLite rows, the summary notification, recorded
 * broadcasts, started services and the receipts the server queued for Bob. `setUp` must finish
 * first, because the builders look up usernames of users it registers.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Push messages. This device's user ("Rider", ME) is registered on a fresh install that never opened the chat
 * list (chatsAndReceipts opens it half-way); other riders act on the stand-in server as their apps do (HTTPS
 * queries); the pushes the server keeps for ME are handed to
 * TordaRenFirebaseMsgService as FCM would, and the test checks what ME gets: local rows, chat lines, notifications,
 * receipts and broadcasts. Every notificationTypeInd 0-21 is sent by some test.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Phone numbers double as user ids on the server and as `phoneno` or `sender_phoneno` values
     * in the local tables; `BOB` is the one phone the `group` and `ride` builders mark as owner or
     * admin.
     */
    private static final String ME = "+919811100001", BOB = "+919811100002", CAROL = "+919811100003", DAVE = "+919811100004";
    /**
     * `RIDE` is the group key plus `>ride_1`; `rideRequests` builds a second ride key the same way
     * (`GROUP + ">ride_2"`).
     */
    private static final String GROUP = "grp_hill_riders_1", RIDE = "grp_hill_riders_1>ride_1";
    /**
     * Local table names the assertions query directly; they must match the tables the app creates
     * in its database.
     */
    private static final String CHATS = "ridersapp_chats_detailed_table_local", LIST = "ridersapp_chats_updates_table_local",
            MEMBERS = "ridersapp_group_members_table_local", RIDES = "ridersapp_group_ride_details_table_local";
    /**
     * Holds the server's encryption keys, users, chats and push queues; tests lock on it when
     * reading or changing `encryptKeys` or `chats`.
     */
    private StandInServer server;
    /**
     * Opened on the app's own database file so assertions read the rows the app writes.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The server must be running before ME registers, because registration goes through it.
        server = AppHost.start();
        AppHost.register(ME);
        // `openOrCreateDatabase` gives the test a second handle on the same file the app uses; it
        // is closed in `tearDown`.
        db = RuntimeEnvironment.getApplication().openOrCreateDatabase("Ridersapp_database", Context.MODE_PRIVATE, null);
        // Follows the splash screen for up to 5000 ms and expects it to end on the home screen,
        // which shows that registration was accepted.
        Activity home = AppHost.follow(AppHost.launch(SplashActivity.class), 5000);
        assertTrue(home instanceof MainHomeActivity);
        // Waits up to 20 s for the key table to fill; without a key the app could not decrypt any
        // chat the tests send.
        assertTrue("keys", AppHost.until(() -> count("SELECT * FROM ridersapp_encrypt_key_table") > 0, 20000));
        // Bob, Carol and Dave are registered only after ME's start-up, so every later builder call
        // can find their usernames.
        server.registerUser(BOB, "Bob");
        server.registerUser(CAROL, "Carol");
        server.registerUser(DAVE, "Dave");
    }

    @After
    public void tearDown() {
        // Guarded because `setUp` may fail before `db` is assigned.
        if (db != null) {
            db.close();
        }
        // The database is closed before the host stops, so the handle is not left open on a
        // shut-down app.
        AppHost.stop();
    }

    /** Types 0 and 1 (chats to ME), 15 and 16 (delivered / read receipts of ME's own message). */
    @Test
    public void chatsAndReceipts() throws Exception {
        // `group` marks Bob as owner, so this creation queues a type 2 push for ME ahead of the
        // first chat.
        assertEquals("inserted", bob("createNewGroupOnline", "passedJSONGroup", group("ridersapp_groups_table", BOB, ME)));
        // A type 2 message to the one-to-one key `bob_me_1` with group flag 0; `deliver` then
        // returns `["2","0"]`, the group push first because it was queued first.
        sendChat(BOB, ME, "bob_me_1", "Hello Rider", 2, 0);
        assertEquals(List.of("2", "0"), deliver());
        // the chat list was never opened: the chat is delivered all the same (15 to Bob)
        assertTrue(AppHost.until(() -> count("SELECT * FROM " + CHATS + " WHERE is_received = 1") == 1, 20000));
        // Taking Bob's pushes also empties his queue, so the check after the chat list opens sees
        // only receipts queued after this point.
        assertTrue(types(server.takePushes(BOB)).contains("15"));
        // Switching to the chats tab writes `USERMAINSCREEN` into the control table, and the next
        // wait relies on that row.
        MainHomeActivity.bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_chats);
        assertTrue("chat list", AppHost.until(() -> count("SELECT * FROM ridersapp_control_table"
                + " WHERE curr_active_chat_key = 'USERMAINSCREEN'") > 0, 20000));
        // The chat key is `GROUP` and the group flag is 1, so `sendChat` fills `group_name` with
        // "Hill Riders", which appears in the notification line checked below.
        sendChat(BOB, ME, GROUP, "Ride at six", 2, 1);
        assertEquals(List.of("1"), deliver());
        assertTrue(AppHost.until(() -> count("SELECT * FROM " + CHATS + " WHERE is_received = 1") == 2, 20000));
        assertEquals("Hello Rider", text("SELECT Chat FROM " + CHATS + " WHERE chat_key = 'bob_me_1'"));
        // Only one chat has come in on `bob_me_1`, so its unread count is 1.
        assertEquals("1", text("SELECT unread_count FROM " + LIST + " WHERE chat_key = 'bob_me_1'"));
        assertEquals("Bob", text("SELECT chat_with_name FROM " + LIST + " WHERE chat_key = 'bob_me_1'"));
        assertTrue(notified("Bob: Hello Rider"));
        assertTrue(notified("Bob: Ride at six in group Hill Riders"));
        // delivered receipts: the server marked both chats and told Bob (15)
        assertTrue(types(server.takePushes(BOB)).contains("15"));
        assertTrue(broadcast("com.tordaren.ridersapp.ChatFragment", "USERMAINSCREEN"));

        // ME answers in the conversation; Bob's app reports it delivered, then read
        Activity chat = openChat();
        ((EditText) chat.findViewById(R.id.detailed_chats_message_editText)).setText("See you there");
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        // The app's only outgoing row has ME as sender, so this query returns that row's server
        // id.
        String mine = "SELECT online_chat_id FROM " + CHATS + " WHERE sender_phoneno = '" + ME + "'";
        // `text` returns "" while no row exists and "0" before the server id is written;
        // `matches("0?")` covers both, so the wait ends once a real id such as "57" is stored.
        assertTrue(AppHost.until(() -> !text(mine).matches("0?"), 20000));
        String id = text(mine);
        // Bob's app reports the delivery using the SQL-style list form `(57)` for one id; the
        // server then queues type 15 for ME.
        assertEquals("delivered_status_updated", post("updateChatsStatus", "passedChatIDs", "(" + id + ")",
                "passedDateTime", "2030-01-01 10:00:00.000"));
        assertEquals(List.of("15"), deliver());
        String status = "SELECT message_status FROM ridersapp_delivery_status_table WHERE online_chat_id = " + id;
        // The status row moves to DELIVERED and then, after the read report, to READ.
        assertTrue(AppHost.until(() -> text(status).equals("DELIVERED"), 20000));
        assertEquals("1", text("SELECT is_received FROM " + CHATS + " WHERE online_chat_id = " + id));
        // The broadcast's message joins `msg_update-,` with the chat id, so an open conversation
        // can refresh that one line.
        assertTrue(broadcast("com.tordaren.ridersapp.DetailedChats", "msg_update-," + id));
        post("updateChatsAsReadCpp", "passedChatIDs", "(" + id + ")", "passedDateTime", "2030-01-01 10:05:00.000",
                "passedDataType", "chat_ids");
        assertEquals(List.of("16"), deliver());
        assertTrue(AppHost.until(() -> text(status).equals("READ"), 20000));
        // The read time stored on the row equals the time Bob's app passed, not the device's
        // clock.
        assertEquals("2030-01-01 10:05:00.000",
                text("SELECT chat_read_date_time FROM " + CHATS + " WHERE online_chat_id = " + id));
    }

    /** Types 2, 3, 4, 13, 10 and 18: a group ME is in, as its owner Bob changes it. */
    @Test
    public void groupMembership() throws Exception {
        // Three members with Bob as owner; ME gets one type 2 push and the group opens with the
        // welcome line.
        assertEquals("inserted", bob("createNewGroupOnline", "passedJSONGroup", group("ridersapp_groups_table", BOB, ME, CAROL)));
        assertEquals(List.of("2"), deliver());
        assertTrue(AppHost.until(() -> lines(GROUP).contains("Welcome to Rider group"), 20000));
        // One member row each for Bob, ME and Carol.
        assertEquals(3, count("SELECT * FROM " + MEMBERS + " WHERE group_chatkey = ?", GROUP));

        // Dave is added from the updated-members table, which produces type 3; the next two calls
        // produce 4 and 13, in the order posted.
        bob("updateGroupOnline", "passedJSONGroup", group("ridersapp_updated_members_table", DAVE));
        bob("updateGroupMemberFlagsOnline", "passedGroupChatKey", GROUP, "passedMemberPhone", ME, "passedAdminInd", "1");
        bob("updateGroupNameOnline", "passedGroupChatKey", GROUP, "passedGroupName", "Hill Kings");
        assertEquals(List.of("3", "4", "13"), deliver());
        assertTrue(AppHost.until(() -> lines(GROUP).contains("Admin updated group message flags"), 20000));
        assertTrue(lines(GROUP).containsAll(List.of("Bob added Dave(" + DAVE + ")", "Group name updated")));
        assertEquals("1", text("SELECT admin_ind FROM " + MEMBERS + " WHERE phoneno = ?", ME));
        // Four rows now carry the new name: Bob, ME, Carol and the added Dave.
        assertEquals(4, count("SELECT * FROM " + MEMBERS + " WHERE group_name = 'Hill Kings'"));
        assertEquals("Hill Kings", text("SELECT group_name FROM " + LIST + " WHERE chat_key = ?", GROUP));

        // Carol leaves on her own (sent with her phone, not through `bob`), giving type 10; the
        // two admin removals each give type 18.
        assertEquals("deleted", post("deleteUserFromOnlineGroups", "passedPhone", CAROL, "passedGroupChatKey", GROUP));
        assertEquals("deleted", bob("adminDeletedUserFromOnlineGroups", "passedGroupChatKey", GROUP, "passedDeletedUserPhone", DAVE));
        assertEquals("deleted", bob("adminDeletedUserFromOnlineGroups", "passedGroupChatKey", GROUP, "passedDeletedUserPhone", ME));
        assertEquals(List.of("10", "18", "18"), deliver());
        assertTrue(lines(GROUP).containsAll(List.of("Carol left group", "Bob removed " + DAVE, "Bob removed you")));
        // Carol, Dave and ME are gone, so one member row is left for the group.
        assertEquals(1, count("SELECT * FROM " + MEMBERS + " WHERE group_chatkey = ?", GROUP));
        // Removing ME is the only one of the three changes that shows in the summary notification
        // checked here.
        assertTrue(notified("Bob: Bob removed you in group Hill Kings"));
    }

    /** Types 5, 9, 11, 14, 17, 12, 19 and 20: a ride of the group, as its admin Bob changes it. */
    @Test
    public void rideGroup() throws Exception {
        bob("createNewGroupOnline", "passedJSONGroup", group("ridersapp_groups_table", BOB, ME, CAROL));
        // `admin` is Bob here, so ME and Carol join as plain riders; the server answers
        // `insert_done` and queues 5 after the group's 2.
        assertEquals("insert_done", post("createNewRideGroupOnline", "passedJSONGroup",
                ride("ride_group_members", BOB, BOB, ME, CAROL),
                "passedOwnerPhone", BOB));
        assertEquals(List.of("2", "5"), deliver());
        assertTrue(AppHost.until(() -> lines(RIDE).contains("Welcome to Rider group"), 20000));
        assertTrue(lines(GROUP).contains("New ride available"));
        // The welcome line must appear exactly once in the ride chat, even though both the group
        // and ride pushes arrived.
        assertEquals(1, Collections.frequency(lines(RIDE), "Welcome to Rider group"));
        assertEquals(3, count("SELECT * FROM " + RIDES + " WHERE ride_group_chatkey = ?", RIDE));
        // Each of the three riders gets a formation row when the ride is created.
        assertEquals(3, count("SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = ?", RIDE));

        // These four calls (ME made admin, Dave added, rename, formation update) queue types 9,
        // 11, 14 and 17 in that order.
        bob("updateGroupRideMemberFlagsOnline", "passedRideGroupChatKey", RIDE, "passedMemberPhone", ME, "passedAdminInd", "1");
        bob("addNewMemberRideGroupOnline", "passedJSONGroup", ride("add_new_ride_group_members", BOB, DAVE));
        bob("updateGroupRideNameOnline", "passedRideGroupChatKey", RIDE, "passedRideGroupName", "Coast Run");
        // The formation update names only Bob, as lead at position 1, yet still produces a chat
        // line for the ride.
        post("insertUpdateRideFormation", "passedFormationDetails", new JSONObject().put("ride_formation_update", new JSONArray()
                .put(new JSONObject().put("member_phone", BOB).put("member_name", "Bob").put("member_role", "Lead")
                        .put("rider_position", 1).put("ride_chat_key", RIDE))).toString(), "passed_sender_phone", BOB);
        assertEquals(List.of("9", "11", "14", "17"), deliver());
        assertTrue(AppHost.until(() -> lines(RIDE).contains("Admin updated group message flags"), 20000));
        assertEquals("1", text("SELECT admin_ind FROM " + RIDES + " WHERE phoneno = ?", ME));
        assertTrue(lines(RIDE).containsAll(List.of("Bob added Dave(" + DAVE + ")", "Group ride name updated",
                "Bob updated ride formation")));
        // the flags refresh brought every rider's row, Dave's too
        assertEquals(4, count("SELECT * FROM " + RIDES + " WHERE ride_group_name = 'Coast Run'"));

        // Carol leaving gives 12, Dave's removal 19, and the cancellation 20.
        post("deleteUserFromOnlineRideGroup", "passedPhone", CAROL, "passedRideGroupChatKey", RIDE);
        bob("adminDeletedUserFromOnlineRideGroup", "passedRideGroupChatKey", RIDE, "passedDeletedUserPhone", DAVE);
        bob("updateRideStatus", "passedRideGroupChatKey", RIDE, "passedRideStatus", "CANCELLED", "passedCancelReason", "Heavy rain");
        assertEquals(List.of("12", "19", "20"), deliver());
        // The cancel line puts the reason after a newline, and the notification below reuses it,
        // followed by the ride name.
        assertTrue(AppHost.until(() -> lines(RIDE).contains("Bob cancelled the ride \nReason: Heavy rain"), 20000));
        assertTrue(lines(RIDE).containsAll(List.of("Carol left ride group", "Bob removed " + DAVE)));
        // After Carol and Dave are gone, two rider rows remain, and both are marked CANCELLED.
        assertEquals(2, count("SELECT * FROM " + RIDES + " WHERE ride_status = 'CANCELLED'"));
        assertTrue(notified("Bob: Bob cancelled the ride \nReason: Heavy rain in group Coast Run"));
    }

    /** Types 6 (a request to a ride ME administers), 8 (Bob accepts it), 7 (ME's own request answered). */
    @Test
    public void rideRequests() throws Exception {
        bob("createNewGroupOnline", "passedJSONGroup", group("ridersapp_groups_table", BOB, ME, CAROL));
        // The admin argument is ME, so ME is an admin of this ride and is the one told when Carol
        // asks to join (type 6).
        post("createNewRideGroupOnline", "passedJSONGroup", ride("ride_group_members", ME, BOB, ME), "passedOwnerPhone", BOB);
        assertEquals(List.of("2", "5"), deliver());
        assertEquals("insert_done", post("createNewRideRequestOnline", "passedPhone", CAROL, "passedUserName", "Carol",
                "passedRideGroupChatKey", RIDE, "passedRidingBike", "Duke"));
        assertEquals(List.of("6"), deliver());
        String carol = "SELECT admin_accepted FROM " + RIDES + " WHERE phoneno = '" + CAROL + "'";
        // Carol's request is stored as a pending row with `admin_accepted` 0; accepting it sets
        // the value to 1.
        assertTrue(AppHost.until(() -> text(carol).equals("0"), 20000));
        assertTrue(notified("Carol: Carol wants to be in Sunday Ride ride in group Sunday Ride"));

        // `answer(..., 1)` is an acceptance; because ME administers the ride, it arrives as type 8
        // rather than 7.
        assertEquals("update_done", post("acceptRejectNewRideRequestOnline", "passedJSONRideRequestUpdate", answer(CAROL, RIDE, 1)));
        assertEquals(List.of("8"), deliver());
        assertTrue(AppHost.until(() -> text(carol).equals("1"), 20000));
        assertTrue(lines(RIDE).contains("Bob added new rider"));

        // ME asks to join Bob's second ride; Bob declines, ME asks again, Bob accepts
        String second = GROUP + ">ride_2";
        // Reuses the ride builder by text replacement, swapping the key for `ride_2` and the name
        // for "Night Ride"; only Bob is on it, so ME gets type 5 only.
        post("createNewRideGroupOnline", "passedJSONGroup", ride("ride_group_members", BOB, BOB).replace(RIDE, second)
                .replace("Sunday Ride", "Night Ride"), "passedOwnerPhone", BOB);
        assertEquals(List.of("5"), deliver());
        // ME's own request produces no push to ME; only Bob's answer that follows does (type 7).
        post("createNewRideRequestOnline", "passedPhone", ME, "passedUserName", "Rider", "passedRideGroupChatKey", second);
        post("acceptRejectNewRideRequestOnline", "passedJSONRideRequestUpdate", answer(ME, second, 2));
        assertEquals(List.of("7"), deliver());
        String mine = "SELECT admin_accepted FROM " + RIDES + " WHERE phoneno = '" + ME
                + "' AND ride_group_chatkey = '" + second + "'";
        // A decline stores 2 on ME's row for the second ride and adds no welcome line.
        assertTrue(AppHost.until(() -> text(mine).equals("2"), 20000));
        assertTrue(!lines(second).contains("Welcome to Rider group"));
        post("createNewRideRequestOnline", "passedPhone", ME, "passedUserName", "Rider", "passedRideGroupChatKey", second);
        // The second request on the same ride is accepted, which adds the welcome line and one
        // formation row for ME.
        post("acceptRejectNewRideRequestOnline", "passedJSONRideRequestUpdate", answer(ME, second, 1));
        assertEquals(List.of("7"), deliver());
        assertTrue(AppHost.until(() -> text(mine).equals("1"), 20000));
        assertTrue(lines(second).contains("Welcome to Rider group"));
        assertEquals(1, count("SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = ? AND member_phone = ?",
                second, ME));
        assertTrue(notified("Bob: Welcome to Rider group in group Night Ride"));
        // kept for the chat's notification; it shows with the next one (the service posts before recording it)
        assertEquals(1, count("SELECT * FROM ridersapp_notification_table WHERE message = 'You are accepted to Night Ride ride'"));
    }

    /** Photos to ME (type 1) are kept on the device, each under its own message: a GIF first of all (its folder not made
     *  yet), two in one sync reply, and one whose bytes are no image keeps its URL. */
    @Test
    public void receivedPhotosAreSavedUnderTheirOwnMessages() throws Exception {
        // A real 40 by 30 JPEG at quality 90, so the app's decoding succeeds for `one.jpg` and
        // `two.jpg`.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Byte bodies the server returns under the profile-image path, keyed by file name.
        server.images.put("first.gif", "GIF89a-frames".getBytes(StandardCharsets.UTF_8));
        server.images.put("one.jpg", jpeg.toByteArray());
        server.images.put("two.jpg", jpeg.toByteArray());
        // Bytes that do not decode as an image, used to check the fallback.
        server.images.put("broken.jpg", "no image".getBytes(StandardCharsets.UTF_8));
        // The media URL each photo chat carries; `photo` reads the stored path back by chat text.
        String url = server.address + "/onlineProfileImagePath/", photo = "SELECT media_path FROM " + CHATS + " WHERE Chat = ?";
        // The folder where received photos are saved; the first photo arrives before this folder
        // exists.
        File received = new File(Environment.getExternalStorageDirectory(), "TordaRen/Media/TordaRenImages/TordaRenReceived");

        // The seventh argument fills `media_path`; type 1 marks a photo.
        sendChat(BOB, ME, "bob_me_1", "A gif", 1, 0, url + "first.gif");
        deliver();
        assertTrue(AppHost.until(() -> count("SELECT * FROM " + CHATS + " WHERE message_type = 1") == 1, 20000));
        assertEquals(new File(received, "first.gif").getPath(), text(photo, "A gif"));
        sendChat(BOB, ME, "bob_me_1", "Photo one", 1, 0, url + "one.jpg");
        // Two photos queued before one `deliver`, so they arrive in the same sync reply, and each
        // must land under its own message.
        sendChat(BOB, ME, "bob_me_1", "Photo two", 1, 0, url + "two.jpg");
        deliver();
        assertTrue(AppHost.until(() -> count("SELECT * FROM " + CHATS + " WHERE message_type = 1") == 3, 20000));
        assertEquals(new File(received, "one.jpg").getPath(), text(photo, "Photo one"));
        assertEquals(new File(received, "two.jpg").getPath(), text(photo, "Photo two"));
        assertTrue(new File(received, "one.jpg").length() > 0 && new File(received, "first.gif").length() > 0);
        sendChat(BOB, ME, "bob_me_1", "Not a photo", 1, 0, url + "broken.jpg");
        deliver();
        assertTrue(AppHost.until(() -> count("SELECT * FROM " + CHATS + " WHERE message_type = 1") == 4, 20000));
        // When the bytes are not an image, the row keeps the original URL as its media path.
        assertEquals(url + "broken.jpg", text(photo, "Not a photo"));
    }

    /** Type 21 (a rider asks for ME's live location: the location service starts) and a live location in a chat. */
    @Test
    public void liveLocation() throws Exception {
        // Type 4 carries "lat|lng" as the encrypted text; it still arrives as push type 0 and
        // updates Bob's last location row.
        sendChat(BOB, ME, "bob_me_1", "12.9716|77.5946", 4, 0);
        assertEquals(List.of("0"), deliver());
        String latLng = "SELECT last_lat_lng FROM ridersapp_location_updates_table_local WHERE sender_phoneno = '" + BOB + "'";
        assertTrue(AppHost.until(() -> text(latLng).equals("12.9716|77.5946"), 20000));
        assertTrue(notified("Bob: Live Location"));

        // ME's location service shares with Bob; Bob's app opens the chat and asks for it
        JSONObject share = new JSONObject().put("sender_phone", ME).put("sender_name", "Rider").put("chat", encrypt("12.1|77.1"))
                .put("receiver_phone", BOB).put("receiver_name", "Bob").put("chat_with_phone", BOB).put("chat_with_name", "Bob")
                .put("chat_key", "bob_me_1").put("encrypt_key_version", "1").put("share_end_time", "2099-01-01 10:00:00.000");
        assertEquals("1", post("insertUpdateLiveLocation", "passedJSONMsg",
                new JSONObject().put("ridersapp_livelocation_updates_table", new JSONArray().put(share)).toString()));
        // Bob's request makes the server push type 21 to ME, and the service then starts the
        // location service.
        post("selectLiveLocationWithPush", "passedPhone", BOB, "passedChatKey", "bob_me_1");
        assertEquals(List.of("21"), deliver());
        // Robolectric records started services in order; the next one is the location service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
    }

    /** Rules of chat pushes: the open chat gets a read receipt and no notification; a muted chat no notification;
     *  a chat under a key version the device lacks is skipped and stays undelivered. */
    @Test
    public void openMutedAndUnknownKeyChats() throws Exception {
        // Two chats from different senders each leave one row in the notification table.
        sendChat(BOB, ME, "bob_me_1", "Hello Rider", 2, 0);
        assertEquals(List.of("0"), deliver());
        sendChat(CAROL, ME, "carol_me_1", "Hi from Carol", 2, 0);
        assertEquals(List.of("0"), deliver());
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_notification_table") == 2, 20000));
        // ME mutes Carol's chat and opens Bob's
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ChatUserInformation.class)
                .putExtra("callingActivity", "DetailedChats")
                .putExtra("keyMainActivityPhone", ME).putExtra("keyOtherName", "Carol").putExtra("keychatKey", "carol_me_1")
                .putExtra("keyOtherPhone", CAROL)).findViewById(R.id.notifications_switch).performClick();
        openChat();
        // Drains Bob's queue so the read-receipt check below sees only receipts for the next chat.
        types(server.takePushes(BOB)); // the receipts so far

        sendChat(BOB, ME, "bob_me_1", "Are you coming?", 2, 0);
        assertEquals(List.of("0"), deliver());
        String read = "SELECT is_received FROM " + CHATS + " WHERE Chat = 'Are you coming?'";
        // With Bob's chat open, the new line is stored as read (2), Bob gets type 16, the unread
        // count stays 0, and no notification row is added.
        assertTrue(AppHost.until(() -> text(read).equals("2"), 20000));
        assertTrue(types(server.takePushes(BOB)).contains("16"));
        assertTrue(broadcast("com.tordaren.ridersapp.DetailedChats", "msg_insert"));
        assertEquals("0", text("SELECT unread_count FROM " + LIST + " WHERE chat_key = 'bob_me_1'"));
        assertEquals(0, count("SELECT * FROM ridersapp_notification_table WHERE chat_key = 'bob_me_1'"));

        sendChat(CAROL, ME, "carol_me_1", "Still there?", 2, 0);
        assertEquals(List.of("0"), deliver());
        // The muted chat still counts as unread (2 with the earlier line) but adds no second
        // notification row.
        assertTrue(AppHost.until(() -> text("SELECT unread_count FROM " + LIST + " WHERE chat_key = 'carol_me_1'")
                .equals("2"), 20000));
        assertEquals(1, count("SELECT * FROM ridersapp_notification_table WHERE chat_key = 'carol_me_1'"));

        // the server has a newer key, which Carol's app uses and ME's has not fetched
        synchronized (server) {
            // Index 0 is what `key` reads, so the next `sendChat` encrypts with this version 2
            // key, which ME's device has not fetched.
            server.encryptKeys.add(0, new java.util.HashMap<>(Map.of("encrypt_key", "NewerKey16Chars!", "encrypt_key_version", "2",
                    "active_key_ind", 1, "iv_separator", ">")));
        }
        sendChat(CAROL, ME, "carol_me_1", "New key", 2, 0);
        assertEquals(List.of("0"), deliver());
        // The condition never becomes true, so the call only pauses for one second to give the
        // service time to run.
        AppHost.until(() -> false, 1000);
        // The version 2 chat is not stored locally.
        assertEquals(0, count("SELECT * FROM " + CHATS + " WHERE encrypt_key_version = '2'"));
        synchronized (server) {
            // The last chat on the server stays undelivered (`is_received` 0), so no delivery
            // receipt was sent for it.
            assertEquals(0, server.chats.get(server.chats.size()).get("is_received"));
        }
    }

    /** Types 3 and 11 when ME is the one added: the group and the ride are fetched and ME is told. */
    @Test
    public void addedToGroupAndRideByOthers() throws Exception {
        // ME is in neither the group nor the ride, so neither creation queues a push for ME.
        bob("createNewGroupOnline", "passedJSONGroup", group("ridersapp_groups_table", BOB, CAROL));
        post("createNewRideGroupOnline", "passedJSONGroup", ride("ride_group_members", BOB, BOB, CAROL), "passedOwnerPhone", BOB);
        assertEquals(List.of(), deliver());
        // Adding ME to the existing group gives type 3, and the app fetches the whole group: three
        // member rows.
        assertEquals("inserted", bob("updateGroupOnline", "passedJSONGroup", group("ridersapp_updated_members_table", ME)));
        assertEquals(List.of("3"), deliver());
        assertTrue(AppHost.until(() -> lines(GROUP).contains("Bob added you"), 20000));
        assertEquals(3, count("SELECT * FROM " + MEMBERS + " WHERE group_chatkey = ?", GROUP));
        // Adding ME to the ride gives type 11; the "added you" line must appear only once, and all
        // three rider rows are fetched.
        assertEquals("insert_done", bob("addNewMemberRideGroupOnline", "passedJSONGroup",
                ride("add_new_ride_group_members", BOB, ME)));
        assertEquals(List.of("11"), deliver());
        assertTrue(AppHost.until(() -> lines(RIDE).contains("Bob added you"), 20000));
        assertEquals(1, Collections.frequency(lines(RIDE), "Bob added you"));
        assertEquals(3, count("SELECT * FROM " + RIDES + " WHERE ride_group_chatkey = ?", RIDE));
        assertTrue(notified("Bob: Bob added you in group Sunday Ride"));
    }

    /** ME's conversation with Bob, opened as RiderDashboard opens it. */
    private Activity openChat() {
        // The extras name ME, Bob and the chat key `bob_me_1`; the app records this key as the
        // active chat, which suppresses notifications for it.
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), DetailedChats.class)
                .putExtra("keyMainActivityPhone", ME).putExtra("keyOwnerName", "Rider").putExtra("keyOtherPhone", BOB)
                .putExtra("keyOtherName", "Bob").putExtra("keychatKey", "bob_me_1").putExtra("callingActivity", "Contact_Fragment"));
    }

    // ---- the other riders' apps ----

    /** A query of Bob's app (passedSenderPhone = Bob). */
    private String bob(String query, String... params) throws Exception {
        // Copies the pairs and appends `passedSenderPhone` last, so callers never pass it
        // themselves.
        List<String> all = new ArrayList<>(List.of(params));
        all.addAll(List.of("passedSenderPhone", BOB));
        return post(query, all.toArray(new String[0]));
    }

    /**
     * Posts `api` plus name and value pairs as a form body to `server.address/query` and returns
     * the response body as text. Parameters must come in pairs; an odd count fails on `params[i +
     * 1]`.
     */
    private String post(String query, String... params) throws Exception {
        // Only the values are URL-encoded, so parameter names must already be safe in a URL.
        StringBuilder body = new StringBuilder("api=" + URLEncoder.encode(server.apiKey, "UTF-8"));
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.address + "/" + query).openConnection();
        connection.setDoOutput(true);
        // Writing the body before reading the response sends the POST; try-with-resources closes
        // the stream.
        try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
            out.write(body.toString());
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A chat as DetailedChats sends it (insertChatsQuery), encrypted with the server's key. */
    private void sendChat(String from, String to, String chatKey, String text, int type, int group) throws Exception {
        sendChat(from, to, chatKey, text, type, group, "");
    }

    /**
     * Builds one chat row in the shape of the app's insert and posts it in the
     * `ridersapp_chats_updates_table` array. Every recipient's name fields are "Rider", which is
     * right only when ME is the recipient, as in every call here.
     */
    private void sendChat(String from, String to, String chatKey, String text, int type, int group, String media) throws Exception {
        JSONObject chat = new JSONObject().put("sender_phone", from).put("sender_name", server.users.get(from).get("username"))
                .put("chat", encrypt(text)).put("receiver_phone", to).put("receiver_name", "Rider").put("chat_with_phone", to)
                .put("chat_with_name", "Rider").put("message_type", type).put("group_chat_ind", group)
                .put("group_name", group == 1 ? "Hill Riders" : "").put("chat_key", chatKey)
                .put("chat_date_time", "2030-01-01 09:00:00.00" + type).put("encrypt_key_version", key("encrypt_key_version"))
                .put("sender_profile_img", "bob.jpg").put("media_path", media);
        post("insertChatsOnlineCpp", "passedJSONMsg",
                new JSONObject().put("ridersapp_chats_updates_table", new JSONArray().put(chat)).toString());
    }

    /** The server's newest encryption key (the one the other riders' apps use). */
    private String key(String column) {
        // Index 0 holds the newest key; locking keeps the read consistent with
        // `openMutedAndUnknownKeyChats`, which inserts at index 0 under the same lock.
        synchronized (server) {
            return String.valueOf(server.encryptKeys.get(0).get(column));
        }
    }

    /**
     * Returns Base64 of a random 16-byte IV, then `>`, then Base64 of the AES/CBC/PKCS5
     * ciphertext; the key string's UTF-8 bytes must be 16, 24 or 32 long for AES.
     */
    private String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key("encrypt_key").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        // `>` separates IV from ciphertext, the same separator as the `iv_separator` on the added
        // key.
        return Base64.getEncoder().encodeToString(iv) + ">"
                + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Group members as GetNewGroupDetails / EditChatGroup send them; the first is the owner. */
    private String group(String table, String... phones) throws Exception {
        // Whatever the order of `phones`, owner and admin flags are 1 only for Bob; every member
        // is message-enabled in group "Hill Riders".
        JSONArray members = new JSONArray();
        for (String phone : phones) {
            int owner = phone.equals(BOB) ? 1 : 0;
            members.put(new JSONObject().put("phoneno", phone).put("userName", server.users.get(phone).get("username"))
                    .put("groupOwnerInd", owner).put("adminInd", owner).put("msgEnabled", 1).put("groupType", "CHAT_GROUP")
                    .put("groupName", "Hill Riders").put("groupChatKey", GROUP).put("groupImage", "hill.jpg"));
        }
        // The table name becomes the JSON key, so one builder serves both new groups and added
        // members.
        return new JSONObject().put(table, members).toString();
    }

    /** Riders as CreateNewRide / EditRideGroup send them; Bob and `admin` are admins. */
    private String ride(String table, String admin, String... phones) throws Exception {
        // Every rider is already accepted and carries the same ride data, name "Sunday Ride" and
        // key `RIDE`; callers change the key and name afterwards by text replacement.
        JSONArray riders = new JSONArray();
        for (String phone : phones) {
            riders.put(new JSONObject().put("phoneno", phone).put("name", server.users.get(phone).get("username"))
                    .put("adminInd", phone.equals(BOB) || phone.equals(admin) ? 1 : 0).put("msgEnabled", 1).put("adminAccepted", 1)
                    .put("ridingBike", "Bullet").put("startDate", "2030-01-05").put("startTime", "06:00").put("rideLat", 12.9)
                    .put("rideLng", 77.6).put("duration", "1").put("rideDistance", 120.5).put("mainGroupName", "Hill Riders")
                    .put("mainGroupKey", GROUP).put("rideGroupName", "Sunday Ride").put("rideGroupChatKey", RIDE)
                    .put("rideGroupImage", "ride.jpg").put("mainGroupImage", "hill.jpg"));
        }
        return new JSONObject().put(table, riders).toString();
    }

    /** Bob's answer to a join request, as RideRequests sends it (1 accept, 2 decline). */
    private String answer(String phone, String rideKey, int accepted) throws Exception {
        // Always sent as Bob's answer; `accepted` 1 accepts and 2 declines, and the tests check it
        // against the stored `admin_accepted`.
        return new JSONObject().put("ride_request_accept_state", new JSONArray().put(new JSONObject().put("fromPhoneno", BOB)
                .put("fromName", "Bob").put("phoneno", phone).put("name", server.users.get(phone).get("username"))
                .put("adminInd", 0).put("msgEnabled", 1).put("adminAccepted", accepted).put("rideGroupChatKey", rideKey))).toString();
    }

    // ---- FCM and what ME gets ----

    /** Hands ME's pushes to the service as FCM does, one service start each; returns their types. */
    private List<String> deliver() throws InterruptedException {
        // Taking the pushes empties ME's queue, so each `deliver` returns only pushes queued since
        // the last one, or an empty list.
        List<Map<String, String>> pushes = server.takePushes(ME);
        for (Map<String, String> push : pushes) {
            Bundle data = new Bundle();
            push.forEach(data::putString);
            // A fresh service per push, fed a RemoteMessage whose data bundle holds every push
            // field as a string, matching one delivery from FCM.
            Robolectric.buildService(TordaRenFirebaseMsgService.class).create().get().onMessageReceived(new RemoteMessage(data));
            // A 300 ms pause after each push, so pushes are handled one after another in queue
            // order.
            AppHost.until(() -> false, 300);
        }
        return types(pushes);
    }

    /**
     * Push types in queue order, which the tests compare against exact lists.
     */
    private List<String> types(List<Map<String, String>> pushes) {
        return pushes.stream().map(push -> push.get("notificationTypeInd")).collect(Collectors.toList());
    }

    /** The chats' summary notification (id 0) lists the line. (Each chat's own notification comes from one builder
     *  whose build() gives one object; a device copies it at notify, Robolectric keeps it, so only the summary is read.) */
    private boolean notified(String line) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the summary at id 0 and its inbox text lines; false when there is no summary or no
        // lines.
        Notification summary = shadowOf(manager).getNotification(0);
        CharSequence[] lines = summary == null ? null : summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        return lines != null && Arrays.stream(lines).map(String::valueOf).anyMatch(line::equals);
    }

    /**
     * Searches every broadcast the application has sent since start, so an earlier matching
     * broadcast also counts.
     */
    private boolean broadcast(String action, String message) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && message.equals(intent.getStringExtra("message"))) {
                return true;
            }
        }
        return false;
    }

    /** The lines of a chat, oldest first. */
    private List<String> lines(String chatKey) {
        // Ordering by `_id` gives insertion order, so the oldest line comes first.
        return values("SELECT Chat FROM " + CHATS + " WHERE chat_key = ? ORDER BY _id", chatKey);
    }

    /**
     * Reads column 0 of each row; a SQL NULL becomes the string "null" through `String.valueOf`.
     */
    private List<String> values(String sql, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                values.add(String.valueOf(c.getString(0)));
            }
        }
        return values;
    }

    /**
     * Counts rows by reading them, so `SELECT *` queries work only for their first column, which
     * is harmless here.
     */
    private int count(String sql, String... args) {
        return values(sql, args).size();
    }

    /**
     * The first row's first column, or "" when no row matches; waits like the one on `mine` depend
     * on that empty result.
     */
    private String text(String sql, String... args) {
        List<String> values = values(sql, args);
        return values.isEmpty() ? "" : values.get(0);
    }
}
