/*
 * Runs the conversation and ride-group chat screens under Robolectric against StandInServer,
 * starting as ALICE through ChatListTest's helpers. Messages are sent by clicking the send button.
 * Each result is checked in three places: on the server, by decrypting the stored chat; in the
 * local SQLite tables; and by the status icon drawn beside each message. Replies and receipts from
 * the other side are made by posting to the server's endpoints and delivering the pushes to ALICE.
 * The package-level helpers at the end are also static so that other tests can reuse them.
 */
package com.tordaren.ridersapp;

import static com.tordaren.ridersapp.ChatListTest.ALICE;
import static com.tordaren.ridersapp.ChatListTest.BOB;
import static com.tordaren.ridersapp.ChatListTest.count;
import static com.tordaren.ridersapp.ChatListTest.decrypt;
import static com.tordaren.ridersapp.ChatListTest.deliverPushes;
import static com.tordaren.ridersapp.ChatListTest.home;
import static com.tordaren.ridersapp.ChatListTest.obj;
import static com.tordaren.ridersapp.ChatListTest.post;
import static com.tordaren.ridersapp.ChatListTest.reopen;
import static com.tordaren.ridersapp.ChatListTest.row;
import static com.tordaren.ridersapp.ChatListTest.rows;
import static com.tordaren.ridersapp.ChatListTest.send;
import static com.tordaren.ridersapp.ChatListTest.server;
import static com.tordaren.ridersapp.ChatListTest.startAsAlice;
import static com.tordaren.ridersapp.ChatListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** A conversation (DetailedChats) and a ride group's chat (GroupRideDetailChats). */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {
    /**
     * Clears Firebase's static instances after each test so the next test gets its own
     * Application.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** From a chat row of ChatFragment, a message is sent and read back on the server. */
    @Test
    public void messageFromChatRowIsSentReadBackAndReceipted() throws Exception {
        startAsAlice();
        send("chat-ab", "", 0, "Hi Alice");
        reopen();
        waitFor(home, "Hi Alice");
        row(home, "Bob").performClick();
        // The start from clicking the row is kept and launched twice below, once under each
        // read-receipt setting.
        Intent open = shadowOf(home).getNextStartedActivity();
        // read receipts off (AppSettings): shown, but only delivered
        execSql("UPDATE ridersapp_settings_table SET read_receipts = 0;");
        waitFor(AppHost.launch(open), "Hi Alice");
        // The condition never holds, so this just runs the looper for a second before the server
        // is checked.
        AppHost.until(() -> false, 1000);
        // Chat 1 is the message shown; with read receipts off, showing it only moves is_received
        // to 1, while reading it moves it to 2 as checked below.
        assertEquals(1, server.chats.get(1).get("is_received"));
        // read receipts on: shown = read, the receipt reaches the server and Bob
        execSql("UPDATE ridersapp_settings_table SET read_receipts = 1;");
        Activity chat = AppHost.launch(open);
        assertTrue(AppHost.until(() -> server.chats.get(1).get("is_received").equals(2), 20000));
        // The read receipt reaches BOB as a push whose notificationTypeInd is 16.
        assertTrue(server.takePushes(BOB).stream().anyMatch(p -> "16".equals(p.get("notificationTypeInd"))));

        EditText box = chat.findViewById(R.id.detailed_chats_message_editText);
        // Sending an empty box sets an error and sends nothing.
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        assertEquals("Type Message", String.valueOf(box.getError()));
        box.setText("Hello Bob");
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        // The new local row keeps is_received 0 until a receipt arrives, and the box is cleared
        // once the message is saved.
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE Chat = 'Hello Bob' AND is_received = 0;") == 1, 20000));
        assertEquals("", box.getText().toString());
        // Bob's phone reads it back
        JSONArray forBob = new JSONObject(post("userMainScreenChats", "passedPhone", BOB)).getJSONArray("key_chats");
        assertEquals(1, forBob.length());
        assertEquals(ALICE, forBob.getJSONObject(0).getString("sender_phone"));
        assertEquals("Hello Bob", decrypt(forBob.getJSONObject(0).getString("chat")));
        assertTrue(shows(status(chat, "Hello Bob"), R.drawable.sent_icon));

        // Bob's phone marks it delivered: the receipt push updates the open chat and the list
        post("updateChatsStatus", "passedChatIDs", "(" + forBob.getJSONObject(0).getInt("chat_id") + ")",
                "passedDateTime", "2024-05-01 10:01:00.000");
        deliverPushes(ALICE);
        assertTrue(AppHost.until(() -> shows(status(chat, "Hello Bob"), R.drawable.delivered_icon), 20000));
        // Back does not just finish the screen: it starts the home screen with callNextFragment
        // set, and the chat list there must show the delivered icon too.
        chat.onBackPressed();
        Intent back = shadowOf(chat).getNextStartedActivity();
        assertEquals("ChatFragment", back.getStringExtra("callNextFragment"));
        Activity list = AppHost.launch(back);
        waitFor(list, "Hello Bob");
        assertTrue(shows(row(list, "Bob").findViewById(R.id.chatOverView_msg_status), R.drawable.delivered_icon));
    }

    @Test
    public void rideGroupChatSendsToRidersOpensRideScreensAndObeysTheMuteSwitch() throws Exception {
        startAsAlice();
        String ride = "grp-1>goa";
        // BOB is the ride's admin. The ride key starts with the main group key, which the menu's
        // intents below pass on as keychatKey.
        JSONObject bob = obj("phoneno", BOB, "name", "Bob", "adminInd", 1, "msgEnabled", 1, "adminAccepted", 1,
                "startDate", "2099-01-01", "endDate", "2099-01-02", "mainGroupName", "Riders Club", "mainGroupKey", "grp-1",
                "rideGroupName", "Goa Trip", "rideGroupChatKey", ride, "rideGroupImage", "goa.jpg", "mainGroupImage", "club.jpg");
        // The JSON is copied through its text, so ALICE's changes to phone, name and admin flag
        // leave BOB's object as it was.
        JSONObject alice = new JSONObject(bob.toString()).put("phoneno", ALICE).put("name", "Rider").put("adminInd", 0);
        assertEquals("insert_done", post("createNewRideGroupOnline", "passedJSONGroup", rows("ride_group_members", bob, alice),
                "passedOwnerPhone", BOB, "passedOwnerName", "Bob"));
        deliverPushes(ALICE);
        // Both riders' member rows must reach the local table before a message for the ride is
        // sent.
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?;", ride) == 2, 20000));
        send(ride, "Goa Trip", 0, "Ready?");
        server.takePushes(ALICE);
        reopen();
        waitFor(home, "Ride to Goa Trip", "Ready?");
        row(home, "Ride to Goa Trip").performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(GroupRideDetailChats.class.getName(), open.getComponent().getClassName());
        assertEquals(ride, open.getStringExtra("keyRideChatKey"));
        Activity chat = AppHost.launch(open);
        waitFor(chat, "Ride to Goa Trip", "Ready?");

        EditText box = chat.findViewById(R.id.detailed_chats_message_editText);
        box.setText("On my way");
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        assertTrue(AppHost.until(() -> server.chats.size() == 2, 20000));
        // Type 0 is a text message; group_chat_ind is 1, and the group name is set because the
        // chat belongs to a ride.
        assertEquals("0|" + BOB + "|1|Goa Trip|On my way", sent(server, 2));

        // the ride's screens from the menu
        Intent formation = menu(chat, "Ride formation");
        assertEquals(RideFormation.class.getName(), formation.getComponent().getClassName());
        // Ride formation is passed the calling screen, the ride's chat key and the main group key.
        assertEquals("GroupRideDetailChats|" + ride + "|grp-1", formation.getStringExtra("callingActivity") + "|"
                + formation.getStringExtra("keyRideGroupChatKey") + "|" + formation.getStringExtra("keychatKey"));
        Intent info = menu(chat, "Ride info");
        assertEquals(ViewGroupRideDetails.class.getName(), info.getComponent().getClassName());
        assertEquals(ride, info.getStringExtra("keychatKey"));

        // the ride's admin stops Alice's messages: nothing more is sent
        assertEquals("update_done", post("updateGroupRideMemberFlagsOnline", "passedRideGroupChatKey", ride,
                "passedMemberPhone", ALICE, "passedMsgEnabled", "0", "passedSenderPhone", BOB, "passedSenderName", "Bob"));
        deliverPushes(ALICE);
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_group_ride_details_table_local WHERE msg_enabled = 0;") == 1, 20000));
        box.setText("Wait for me");
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        // A fixed half-second wait, because the check below is that nothing happens.
        AppHost.until(() -> false, 500);
        assertEquals("Admin has disabled you from messaging temporarily", ShadowToast.getTextOfLatestToast());
        // The chat count stays at 2, so the refused message never reached the server.
        assertEquals(2, server.chats.size());
    }

    @Test
    public void attachmentsAreSentWithTheirTypes() throws Exception {
        startAsAlice();
        Activity chat = AppHost.launch(chatWithBob("Chat_Fragment"));
        // location and live location through LocationShare's answer (101, LAT, LNG)
        for (int option : new int[]{4, 5}) {
            attach(chat, option);
            ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
            assertEquals(LocationShare.class.getName(), picker.intent.getComponent().getClassName());
            assertEquals(option == 5 ? "LIVE" : "LOCATION", picker.intent.getStringExtra("keyLocationShareType"));
            // LocationShare answers with result code 101, carrying the coordinates as strings in
            // LAT and LNG.
            shadowOf(chat).receiveResult(picker.intent, 101, new Intent().putExtra("LAT", "12.97").putExtra("LNG", "77.59"));
            int id = option - 3;
            assertTrue(AppHost.until(() -> server.chats.size() == id, 20000));
            assertEquals((option == 5 ? 4 : 3) + "|" + BOB + "|0||12.97|77.59", sent(server, id));
        }
        // After both shares, exactly one location-update row exists for ALICE, and a
        // LocationUpdateService start is queued.
        assertEquals(1, count("SELECT * FROM ridersapp_location_updates_table_local WHERE sender_phoneno = ?;", ALICE));
        assertEquals(LocationUpdateService.class.getName(),
                shadowOf(chat.getApplication()).getNextStartedService().getComponent().getClassName());

        // a photo: the attach item opens UploadImage, which starts the chat anew with the picked file
        attach(chat, 0);
        Intent upload = shadowOf(chat).getNextStartedActivity();
        assertEquals(UploadImage.class.getName(), upload.getComponent().getClassName());
        assertEquals("DetailedChats|chat-ab", upload.getStringExtra("callingActivity") + "|" + upload.getStringExtra("keychatKey"));
        File photo = file("photo_1.jpg");
        AppHost.launch(chatWithBob("UploadImage").putExtra("keyImagePath", photo.getPath()).putExtra("keyImageText", "View"));
        assertTrue(AppHost.until(() -> server.chats.size() == 3, 20000));
        // Type 1 is a photo, with its text as the chat; the stored media path ends in the uploaded
        // file's name under UploadedImages.
        assertEquals("1|" + BOB + "|0||View", sent(server, 3));
        assertEquals("https://media-host.example/Riders_app/UploadedImages/photo_1.jpg", server.chats.get(3).get("media_path"));
        // a video as the camera's trimmer hands it back
        AppHost.launch(chatWithBob("Camera2VideoFragment").putExtra("keyVideoPath", file("video_1.mp4").getPath()));
        assertTrue(AppHost.until(() -> server.chats.size() == 4, 20000));
        assertEquals(6, server.chats.get(4).get("message_type"));
        assertEquals("https://media-host.example/Riders_app/UploadedVideos/video_1.mp4", server.chats.get(4).get("media_path"));
    }

    /** A text typed while the server can't be reached waits (clock) and goes out when the chat list next opens. */
    @Test
    public void textUnsentOfflineIsSentFromTheChatList() throws Exception {
        startAsAlice();
        Activity chat = AppHost.launch(chatWithBob("Chat_Fragment"));
        // With the server stopped, the send cannot reach it, and the message is shown with the
        // clock icon.
        StandInServer.stop();
        ((EditText) chat.findViewById(R.id.detailed_chats_message_editText)).setText("Are you there?");
        chat.findViewById(R.id.detailed_chats_send_imageButton).performClick();
        AppHost.until(() -> false, 2000);
        assertTrue(shows(status(chat, "Are you there?"), R.drawable.clock_icon));
        // the server is back, with the same users and key
        StandInServer again = StandInServer.start();
        synchronized (again) {
            again.encryptKeys.clear();
            again.encryptKeys.addAll(server.encryptKeys);
            again.registerUser(ALICE, "Rider").put("expiry_date", "2099-01-01 00:00:00.000");
            again.registerUser(BOB, "Bob");
        }
        chat.onBackPressed();
        // Going back starts the home screen on the chat list, and opening that list is what sends
        // the waiting message.
        Activity list = AppHost.launch(shadowOf(chat).getNextStartedActivity());
        // ">= 1": MainHomeActivity makes two ChatFragments for callNextFragment (its tab listener and its own
        // showFragment), and each re-sends (reported)
        assertTrue(AppHost.until(() -> again.chats.size() >= 1, 20000));
        assertEquals("0|" + BOB + "|0||Are you there?", sent(again, 1));
        // Once sent, the local row's status is 0, the same as any message sent but not yet
        // delivered.
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE is_received = 0;") == 1, 20000));
        waitFor(list, "Are you there?");
    }

    /** type|receiver|group_chat_ind|group|text of a chat on the server. */
    static String sent(StandInServer on, int id) throws Exception {
        // Looks up the server's chat map by id, reads its fields in the order of the format above,
        // and decrypts the chat text last.
        Map<String, Object> c = on.chats.get(id);
        return c.get("message_type") + "|" + c.get("receiver_phone") + "|" + c.get("group_chat_ind") + "|" + c.get("group_name") + "|"
                + decrypt((String) c.get("chat"));
    }

    /** DetailedChats as a caller opens it for the 1-1 chat with Bob. */
    static Intent chatWithBob(String caller) {
        // The same 1-1 chat key and both phones are used in every test; the caller changes only
        // what the screen does when it opens.
        return new Intent(RuntimeEnvironment.getApplication(), DetailedChats.class).putExtra("callingActivity", caller)
                .putExtra("keyMainActivityPhone", ALICE).putExtra("keyOwnerName", "Rider").putExtra("keychatKey", "chat-ab")
                .putExtra("keyOtherPhone", BOB).putExtra("keyOtherName", "Bob").putExtra("keyGroupName", "");
    }

    static File file(String name) throws Exception {
        // Writes three bytes to a file in the external cache directory, so the path names a real,
        // non-empty file.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /** The attach button, then an item of its list. */
    static void attach(Activity chat, int item) {
        // The button opens a list dialog; the click picks the item at that position, with the same
        // number as its id, then idles the looper so its start is queued.
        chat.findViewById(R.id.detailed_chats_attach_imageButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        AppHost.idle();
    }

    /** Picks the toolbar menu item with this title; returns the screen it starts. */
    static Intent menu(Activity chat, String title) {
        // Searches the toolbar menu by visible title. It runs the first item that matches and
        // returns the start it queued, or fails when no item has that title.
        Menu menu = ((Toolbar) chat.findViewById(R.id.detailed_chats_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return shadowOf(chat).getNextStartedActivity();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static void execSql(String sql) {
        RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                Context.MODE_PRIVATE, null).execSQL(sql);
    }

    /**
     * True only when the view is visible and its drawable matches the given resource's constant
     * state. The view must be an ImageView, or the cast fails.
     */
    static boolean shows(View view, int drawable) {
        ImageView image = (ImageView) view;
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                && image.getDrawable().getConstantState().equals(image.getContext().getDrawable(drawable).getConstantState());
    }

    /** The status icon of the conversation's message with this text. */
    static View status(Activity chat, String text) {
        // Only the RecyclerView's current children are searched, so the message must be laid out
        // on screen; the icon comes from the same row as the matched text.
        RecyclerView list = chat.findViewById(R.id.detailed_chats_messages_recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.detailed_chats_message_text_textView)).getText().toString().equals(text)) {
                return list.getChildAt(i).findViewById(R.id.detailed_chats_message_status_imageView);
            }
        }
        throw new AssertionError("no message " + text);
    }
}
