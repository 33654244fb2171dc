/*
 * Tests the chat list and also holds the fixture and helpers shared by the other Chat*Test
 * classes. startAsAlice fills the static server and home fields. The helpers then act as the other
 * phones: they post form requests to the server, encrypt text with the server's first key, hand
 * queued pushes to the app's messaging service, and count rows in the app's local SQLite database.
 * A test calls startAsAlice first and puts chats on the server. It then calls reopen so that a new
 * ChatFragment fetches them, and polls with waitFor or AppHost.until for up to 20 seconds.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The chat list (ChatFragment). The helpers serve the other Chat*Test classes too. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    static final String ALICE = "+919800000001", BOB = "+919800000002", CAROL = "+919800000003";
    /**
     * Set by startAsAlice and imported by the other test classes, so it is only meaningful after
     * startAsAlice has run in the current test.
     */
    static StandInServer server;
    static Activity home;

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void syncedChatIsListedDeliveredAndOpens() throws Exception {
        startAsAlice();
        send("chat-ab", "", 0, "Hello Alice");
        // The chat is sent before the visit because one visit fetches whatever the server holds at
        // that moment.
        reopen();
        waitFor(home, "Bob", "Hello Alice");
        // The text "1" must appear exactly once on the screen, as the unread badge for one
        // message.
        assertEquals("one unread badge", 1, AppHost.texts(home).stream().filter("1"::equals).count());
        // the delivered receipt reaches the server and goes on to Bob
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE is_received = 1;") == 1, 20000));
        assertEquals(1, server.chats.get(1).get("is_received"));
        assertEquals("15", server.takePushes(BOB).get(0).get("notificationTypeInd"));

        // while the list shows, a new chat's push adds its row
        server.registerUser(CAROL, "Carol");
        // Carol's message is posted and its push delivered while the list is already showing, so
        // the row must come from the push and not from a new visit.
        post("insertChatsOnlineCpp", "passedJSONMsg", message(CAROL, "Carol", "chat-cb", "", 0, "Carol here"));
        deliverPushes(ALICE);
        waitFor(home, "Carol", "Carol here", "Bob", "Hello Alice");

        row(home, "Bob").performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailedChats.class.getName(), next.getComponent().getClassName());
        // The extras are joined with "|", so an empty group name shows up as a trailing "|" for a
        // personal chat.
        assertEquals("chat-ab|" + BOB + "|Bob|", next.getStringExtra("keychatKey") + "|" + next.getStringExtra("keyOtherPhone")
                + "|" + next.getStringExtra("keyOtherName") + "|" + next.getStringExtra("keyGroupName"));
        // Opening the chat must clear both its unread counters in the local updates table.
        assertEquals(0, count("SELECT * FROM ridersapp_chats_updates_table_local WHERE chat_key = 'chat-ab' AND unread_count + unread_img_count > 0;"));

        // Alice's answer that the server never took (its retries used up): the next visit sends it again, as typed
        RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null)
                .execSQL("INSERT INTO ridersapp_chats_detailed_table_local (sender_phoneno,sender_name,Chat,receiver_phone,receiver_name,"
                        + "chat_with_phone,chat_with_name,message_type,media_path,group_chat_ind,group_name,chat_key,chat_date_time,is_received,"
                        + "encrypt_key_version,sender_profile_img,replying_to_user,replying_to_msg,replying_to_ind,sender_msg_rpl_offset) "
                        + "VALUES (?,'Rider',?,?,'Bob',?,'Bob',0,'',0,'','chat-ab','2024-05-01 10:01:00.000',?,'1','','','',0,'')",
                        new Object[]{ALICE, "Yes, I'll be there", BOB, BOB, AppConstantsClass.GeneralConstants.maxRetryCount});
        reopen();
        // The server now holds three chats: Bob's, Carol's, and this resent one, which is read
        // back and decrypted to check the text arrived unchanged.
        assertTrue(AppHost.until(() -> server.chats.size() == 3, 20000));
        // Reads of the server's collections are done under its lock, as every direct access in
        // these tests is.
        synchronized (server) {
            assertEquals("Yes, I'll be there", decrypt(String.valueOf(server.chats.get(3).get("chat"))));
        }
    }

    @Test
    public void groupAndPersonalChatsSearchDeleteAndUnknownAccount() throws Exception {
        startAsAlice();
        joinChatGroup("");
        // two chats in one sync: a group message and a personal one
        send("grp-1", "Riders Club", 0, "Ride at six");
        send("chat-ab", "", 0, "Hello Alice");
        // Alice's queued pushes are taken and never delivered, so both chats reach the list only
        // through the visit's sync.
        server.takePushes(ALICE);
        reopen();
        waitFor(home, "Riders Club", "Ride at six", "Bob", "Hello Alice");
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE is_received = 1;") == 2, 20000));

        // search: the icon of the chats bar, then the typed text; back ends it
        assertEquals("Chats", AppHost.texts(home).get(0));
        home.findViewById(R.id.search_chat_icon).performClick();
        ((EditText) home.findViewById(R.id.search_chat_edittext)).setText("club");
        AppHost.idle();
        assertTrue(AppHost.texts(home).contains("Riders Club"));
        // The search for "club" must keep the group row and hide Bob's personal chat.
        assertFalse(AppHost.texts(home).contains("Hello Alice"));
        home.onBackPressed();
        waitFor(home, "Riders Club", "Bob");

        // delete: long press, tick both rows, delete; the chat group is left on the server too
        RecyclerView list = home.findViewById(R.id.user_mainscreen_chats_listView);
        View first = list.getChildAt(0);
        // A long press is built by hand: a touch down 20 px inside the first row, then the main
        // looper advanced by one second, then a touch up with event time 1000 ms at the same
        // point.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first.getLeft() + 20, first.getTop() + 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, first.getLeft() + 20, first.getTop() + 20, 0));
        AppHost.idle();
        // The selection bar appearing confirms that selection mode began.
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearLayout_nav_buttons_chat_select).getVisibility());
        row(home, "Riders Club").findViewById(R.id.checkBox_chat_select).performClick();
        row(home, "Bob").findViewById(R.id.checkBox_chat_select).performClick();
        home.findViewById(R.id.actionbar_button_delete_chats).performClick();
        // Deleting both chats empties the local updates table. Because one of them was the group,
        // the local member rows go as well, Alice is removed from the server's members, and Bob
        // gets a push of the expected type.
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_chats_updates_table_local;") == 0, 20000));
        assertEquals(0, count("SELECT * FROM ridersapp_group_members_table_local;"));
        synchronized (server) {
            assertTrue(server.groupMembers.stream().noneMatch(m -> ALICE.equals(m.get("phoneno"))));
        }
        assertTrue(server.takePushes(BOB).stream().anyMatch(p -> "10".equals(p.get("notificationTypeInd"))));
        assertTrue(AppHost.texts(home).contains("No one has shared message with you now"));

        // the account is gone from the server: the list sends the user to Registration
        synchronized (server) {
            // Once the server no longer knows Alice's phone, the next visit must send the user to
            // Registration.
            server.users.remove(ALICE);
        }
        reopen();
        // peekNextStartedActivity waits without consuming the Intent, so getNextStartedActivity
        // can still read it on the next line.
        assertTrue(AppHost.until(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
        assertEquals(Registration.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void liveLocationRowStopsWhenTheShareEnds() throws Exception {
        startAsAlice();
        // The share ends 1,800,000 ms (30 minutes) from now, so it is still active during every
        // visit below.
        String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + 1800000));
        post("insertUpdateLiveLocation", "passedJSONMsg", rows("ridersapp_livelocation_updates_table", obj("sender_phone", BOB,
                "sender_name", "Bob", "chat", encrypt("12.97|77.59"), "receiver_phone", ALICE, "receiver_name", "Rider",
                "chat_with_phone", ALICE, "chat_with_name", "Rider", "group_chat_ind", 0, "group_name", "", "chat_key", "chat-ab",
                "chat_date_time", "2024-05-01 10:00:00.000", "encrypt_key_version", "1", "sender_profile_img", "", "share_end_time", end)));
        // A message of type 4 accompanies the live-location row, and it is what the list shows as
        // the active share.
        send("chat-ab", "", 4, "12.97|77.59");
        // while Bob shares, the row stays active across visits
        for (int visit = 0; visit < 2; visit++) {
            reopen();
            waitFor(home, "Active Live Location");
            // The condition is never true, so this simply lets the app run for one second before
            // the next visit.
            AppHost.until(() -> false, 1000);
        }
        // Two visits must still leave a single type-4 row locally, with no copy added on the
        // second fetch.
        assertEquals(1, count("SELECT * FROM ridersapp_chats_detailed_table_local WHERE message_type = 4;"));
        // Bob stops sharing: the next visit learns it, the one after shows it
        post("deleteLiveLocationUpdates", "sender_phone", BOB, "chat_key", "chat-ab");
        // The first visit after the server deletion only records a type-5 update; the label
        // changes on the visit after that.
        reopen();
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_chats_updates_table_local WHERE message_type = 5;") == 1, 20000));
        reopen();
        waitFor(home, "Stopped Live Location");
    }

    // ---- helpers for the Chat*Test classes ----

    /** Alice registered, Bob known to the server, the home screen (the dashboard) once the keys are stored. The chat
     *  list is opened by the test (reopen), after the server holds its chats: one visit fetches them. */
    static void startAsAlice() throws Exception {
        // AppHost.start returns the server that every helper below talks to, and the other test
        // classes import it through this field.
        server = AppHost.start();
        AppHost.register(ALICE);
        server.registerUser(BOB, "Bob");
        synchronized (server) {
            // Alice's account is given an expiry date far in the future.
            server.users.get(ALICE).put("expiry_date", "2099-01-01 00:00:00.000");
        }
        home = AppHost.launch(MainHomeActivity.class);
        // The home screen is usable once at least one encryption key is stored locally.
        assertTrue("keys", AppHost.until(() -> count("SELECT * FROM ridersapp_encrypt_key_table;") > 0, 20000));
        // Each call removes one queued Intent. Emptying the queue means later
        // getNextStartedActivity calls only see screens started by the test.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the registration's screens, started before (one queue for all activities)
        }
    }

    /** The user taps the chats tab (a new ChatFragment). */
    static void reopen() {
        // Requires MainHomeActivity to be running, because bottomNavigation is static and is set
        // by it.
        MainHomeActivity.bottomNavigation.setSelectedItemId(R.id.imageButton_chatsOverView_chats);
    }

    static void waitFor(Activity activity, String... texts) throws Exception {
        // If the texts never all appear, the failure message lists both the expected texts and
        // those actually shown.
        boolean shown = AppHost.until(() -> AppHost.texts(activity).containsAll(List.of(texts)), 20000);
        assertTrue(List.of(texts) + " in " + AppHost.texts(activity), shown);
    }

    /** Bob makes the chat group "Riders Club" (grp-1) with Alice; its push reaches Alice's phone. */
    static void joinChatGroup(String image) throws Exception {
        JSONObject bob = obj("phoneno", BOB, "userName", "Bob", "groupOwnerInd", 1, "adminInd", 1, "msgEnabled", 1,
                "groupType", "CHAT_GROUP", "groupName", "Riders Club", "groupChatKey", "grp-1", "groupImage", image);
        // Alice's row is a copy of Bob's made through a toString round trip, so changing it leaves
        // Bob's row as the group owner.
        JSONObject alice = new JSONObject(bob.toString()).put("phoneno", ALICE).put("userName", "Rider").put("groupOwnerInd", 0);
        assertEquals("inserted", post("createNewGroupOnline", "passedJSONGroup", rows("ridersapp_groups_table", bob, alice),
                "passedSenderPhone", BOB, "passedSenderName", "Bob"));
        deliverPushes(ALICE);
        // Two local member rows, Bob and Alice, show that the group push was handled.
        assertTrue(AppHost.until(() -> count("SELECT * FROM ridersapp_group_members_table_local;") == 2, 20000));
    }

    /** The list row showing the given name. */
    static View row(Activity list, String name) {
        RecyclerView rows = list.findViewById(R.id.user_mainscreen_chats_listView);
        // Only the rows currently laid out are searched, so the named row must be on screen;
        // otherwise an AssertionError is thrown.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.chat_with_textview)).getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Hands each push kept for the phone to the push service, as FCM would. */
    static void deliverPushes(String phone) {
        for (Map<String, String> push : server.takePushes(phone)) {
            Bundle bundle = new Bundle();
            // Every push value becomes a string extra of the Bundle that RemoteMessage is built
            // from.
            push.forEach(bundle::putString);
            // A new service instance is built and created for each push.
            Robolectric.buildService(TordaRenFirebaseMsgService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        }
    }

    static int count(String sql, String... args) {
        // Opens the app's database on each call and binds args to the ? placeholders. The cursor
        // is closed by try-with-resources after its row count is read.
        try (Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                Context.MODE_PRIVATE, null).rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /** Bob's phone sends Alice a message as the app does (insertChatsOnlineCpp); with a group name, a group's message. */
    static String send(String key, String group, int type, String text) throws Exception {
        // Returns the first line of the server's reply, for example "inserted".
        return post("insertChatsOnlineCpp", "passedJSONMsg", message(BOB, "Bob", key, group, type, text));
    }

    static String message(String from, String name, String key, String group, int type, String text) throws Exception {
        // An empty group name means a personal chat: chat_with is Alice and group_chat_ind is 0.
        // Otherwise chat_with is blank and group_chat_ind is 1.
        boolean single = group.isEmpty();
        return rows("ridersapp_chats_updates_table", obj("sender_phone", from, "sender_name", name, "chat", encrypt(text), "receiver_phone", ALICE, "receiver_name", "Rider",
                "chat_with_phone", single ? ALICE : "", "chat_with_name", single ? "Rider" : "", "message_type", type,
                "media_path", "", "group_chat_ind", single ? 0 : 1, "group_name", group, "chat_key", key,
                "chat_date_time", "2024-05-01 10:00:00.000", "encrypt_key_version", "1", "sender_profile_img", "",
                "replying_to_user", "", "replying_to_msg", "", "replying_to_ind", 0, "sender_msg_rpl_offset", ""));
    }

    static JSONObject obj(Object... keysAndValues) throws Exception {
        JSONObject o = new JSONObject();
        // Arguments alternate key and value; each key must be a String, and an odd count fails on
        // the last index.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static String rows(String key, JSONObject... rows) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) {
            array.put(row);
        }
        // Gives {"<key>":[row, ...]}, the table name wrapping a list of rows, which is the shape
        // the server requests take.
        return new JSONObject().put(key, array).toString();
    }

    /** The app's chat form with the server's key: Base64(IV) + separator + Base64(AES/CBC). */
    static String encrypt(String text) throws Exception {
        // A fresh random 16-byte IV per message means the same text encrypts differently each
        // time; decrypt reads the IV back from the first part.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        return Base64.getEncoder().encodeToString(iv) + server.encryptKeys.get(0).get("iv_separator")
                + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String wire) throws Exception {
        // parts[0] is the Base64 IV and parts[1] the Base64 ciphertext, split on the server key's
        // separator.
        String[] parts = wire.split(String.valueOf(server.encryptKeys.get(0).get("iv_separator")));
        return new String(aes(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(parts[0])).doFinal(Base64.getDecoder().decode(parts[1])),
                StandardCharsets.UTF_8);
    }

    private static Cipher aes(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the UTF-8 bytes of the server's first stored key, so both directions use
        // that one key entry.
        cipher.init(mode, new SecretKeySpec(String.valueOf(server.encryptKeys.get(0).get("encrypt_key"))
                .getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** Another phone's call to the server (form POST with api). */
    static String post(String query, String... nameValues) throws Exception {
        // The api field comes first; the field names are written raw and only their values are
        // URL-encoded.
        StringBuilder body = new StringBuilder("api=" + URLEncoder.encode(server.apiKey, "UTF-8"));
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        // The cast needs the server address to be https; setDoOutput turns the request into a POST
        // carrying the form body.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.address + "/" + query).openConnection();
        connection.setDoOutput(true);
        try (OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream())) {
            out.write(body.toString());
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            // Only the first line of the response is returned.
            return in.readLine();
        }
    }
}
