/*
 * Robolectric tests of the home screen's tabs, routing and dashboard, run against a local server
 * whose maps and lists each test fills. The static helpers are shared with
 * HomeDistanceSettingsTest. registered signs a phone up and sets its expiry, start follows the
 * launch to the settled screen, value and db read the app's database, and shows, next and text
 * inspect activities. groupAndRides seeds a group, its two members and four rides that sit in
 * different date ranges. The tests change the server's collections while holding the server's
 * monitor, then launch or reopen screens and wait with AppHost.until for the app to catch up.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The home tabs and the dashboard, from the start on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * PHONE is the registered user of every test; OTHER is the second rider, who joins the group
     * and asks to join a ride.
     */
    static final String PHONE = "+919876500001";
    static final String OTHER = "+919876500002";
    /**
     * The server's date-time format, with millisecond precision, used for expiry dates and chat
     * times.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Builds an ordered map from alternating keys and values; kv must have an even length and a
     * String at each even index, or the cast or indexing fails.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A registered phone whose account expires in the given days (30: as a SUCCESS recharge leaves it, paid). */
    static StandInServer registered(long expiryDays) throws Exception {
        StandInServer server = AppHost.start();
        AppHost.register(PHONE);
        synchronized (server) {
            // Expiry is UTC now plus expiryDays plus one hour, so a little after this call the
            // remaining time still exceeds expiryDays whole days.
            server.users.get(PHONE).put("expiry_date", LocalDateTime.now(ZoneOffset.UTC).plusDays(expiryDays).plusHours(1).format(TIME));
        }
        return server;
    }

    /** From the launcher to the screen the app settles on. */
    static Activity start() throws Exception {
        // Follows the intents started from SplashActivity, with a limit of 3000 passed to
        // AppHost.follow, and returns the activity the app settles on.
        return AppHost.follow(AppHost.launch(SplashActivity.class), 3000);
    }

    static SQLiteDatabase db() {
        // Opens the same database file the app uses, by the app's own database name, with mode 0
        // and no cursor factory.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), 0, null);
    }

    /** The first column of the first row, or null. */
    static String value(String sql, String... args) {
        // The cursor is closed by try-with-resources; a query with no rows gives null, as does a
        // NULL cell.
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static Intent next(Activity a) {
        // Takes and removes the next recorded activity intent, so repeated calls walk through the
        // started activities in order; null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    static boolean shows(Activity a, String... texts) throws InterruptedException {
        // Waits up to 20000 for every text to be shown and returns false on timeout rather than
        // failing, so callers can retry or assert.
        return AppHost.until(() -> AppHost.texts(a).containsAll(List.of(texts)), 20000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Fragment shown(Activity home) {
        // The fragment currently in frame_container, which is the tab being shown.
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The view with this id in the first row of a list. */
    private static View inList(Activity a, int list, int id) {
        // Only the list's first child row is searched, so callers rely on the item they want being
        // shown first.
        return ((ViewGroup) a.findViewById(list)).getChildAt(0).findViewById(id);
    }

    /**
     * Adds a ride under key, starting startDay days from today at 07:00 and ending the next day at
     * 18:00, plus one member row for each rider.
     */
    private static void ride(StandInServer s, String key, String name, int startDay, String... riders) {
        s.rides.put(key, map("ride_group_chatkey", key, "ride_group_name", name, "ride_start_date", LocalDate.now().plusDays(startDay).toString(),
                "ride_start_time", "07:00", "ride_end_date", LocalDate.now().plusDays(startDay + 1).toString(), "ride_end_time", "18:00",
                "ride_final_place_lat", 12.3, "ride_final_place_lng", 76.6, "ride_duration", "1", "ride_distance", 150000.0,
                "ride_cost_per_person", "500", "ride_itinerary", "", "ride_rules", "", "ride_inclusions", "", "ride_exclusions", "",
                "more_info", "", "riders_count", 1, "ride_status", "", "ride_cancel_reason", "", "main_group_name", "Hill Riders",
                "main_group_key", "grp1", "ride_group_image", "r.jpg", "main_group_image", "g.jpg"));
        for (String r : riders) {   // phone:admin:accepted
            String[] p = r.split(":");
            // For "phone:0:0", admin_ind is 0, admin_accepted is 0 and msg_enabled is 0;
            // msg_enabled is 1 only for accepted riders.
            int accepted = Integer.parseInt(p[2]);
            s.rideMembers.add(map("ride_group_chatkey", key, "phoneno", p[0], "user_name", PHONE.equals(p[0]) ? "Rider" : "Bala",
                    "admin_ind", Integer.parseInt(p[1]), "msg_enabled", accepted == 1 ? 1 : 0, "admin_accepted", accepted,
                    "riding_bike", "Bike", "date_time", "2024-01-01 00:00:00.000"));
        }
    }

    /** Group "Hill Riders" (owned) with Bala; an ongoing, an upcoming (Bala asks to join), a past and someone else's new ride. */
    static void groupAndRides(StandInServer s) {
        // The group and the four rides are added under one lock, so the server never shows a group
        // without its members or rides.
        synchronized (s) {
            s.registerUser(OTHER, "Bala");
            s.groups.put("grp1", map("group_chatkey", "grp1", "group_name", "Hill Riders", "created_date", "2024-01-01 00:00:00.000",
                    "address", "", "group_location_name", "", "address_latitude", 12.0, "address_longitude", 76.0, "group_email", "",
                    "group_contact_name", "", "group_contact_no", "", "public_ind", 1, "group_description", "",
                    "group_type", AppConstantsClass.GeneralConstants.registeredGroupType, "group_image", "g.jpg"));
            // PHONE is added first, as owner and admin; OTHER second, as a plain member.
            for (String phone : new String[]{PHONE, OTHER}) {
                int owner = PHONE.equals(phone) ? 1 : 0;
                s.groupMembers.add(map("group_chatkey", "grp1", "phoneno", phone, "user_name", owner == 1 ? "Rider" : "Bala",
                        "group_owner_ind", owner, "admin_ind", owner, "msg_enabled", 1, "date_time", "2024-01-01 00:00:00.000"));
            }
            // Start offsets 0, 5, -10 and 7 days make ongoing, upcoming, past and new rides; only
            // r4 is administered by OTHER alone.
            ride(s, "grp1>r1", "Ongoing Ride", 0, PHONE + ":1:1");
            ride(s, "grp1>r2", "Upcoming Ride", 5, PHONE + ":1:1", OTHER + ":0:0");
            ride(s, "grp1>r3", "Past Ride", -10, PHONE + ":1:1");
            ride(s, "grp1>r4", "New Ride", 7, OTHER + ":1:1");
        }
    }

    /** The dashboard after the start and opened once more (a tab and back), when the rides it administers are known locally. */
    private static Activity dashboard() throws Exception {
        Activity home = start();
        assertTrue(shows(home, "Past Ride"));
        // Waits until OTHER's request row for the upcoming ride reaches the local ride table,
        // before the request list is checked.
        assertTrue(AppHost.until(() -> value("SELECT admin_accepted FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?", OTHER) != null, 20000));
        // Switching to More and back reopens the dashboard, up to three times, until the request
        // appears; the loop's own waits are not asserted.
        for (int i = 0; i < 3 && !AppHost.texts(home).contains("Request from Bala"); i++) {
            home.findViewById(R.id.imageButton_more).performClick();
            home.findViewById(R.id.imageButton_chatsOverView_home).performClick();
            shows(home, "Request from Bala", "Past Ride");
        }
        assertTrue(shows(home, "Request from Bala", "Past Ride"));
        return home;
    }

    private static Map<String, Object> requester(StandInServer s) {
        // Finds OTHER's membership row for the upcoming ride; get() throws if the row has been
        // removed.
        synchronized (s) {
            return s.rideMembers.stream().filter(m -> "grp1>r2".equals(m.get("ride_group_chatkey")) && OTHER.equals(m.get("phoneno")))
                    .findFirst().get();
        }
    }

    /** The start lands on the dashboard tab; each bottom tab and each callNextFragment shows its screen; back; the token. */
    @Test
    public void homeTabsAndRouting() throws Exception {
        // The Class objects compared below only match when the start lands on the home activity
        // with the dashboard fragment.
        StandInServer server = registered(30);
        Activity home = start();
        assertEquals(MainHomeActivity.class, home.getClass());
        assertEquals(RideDashboardFragment.class, shown(home).getClass());
        // items and screens are parallel: clicking items[i] must show screens[i], and the loop
        // ends back on the dashboard.
        int[] items = {R.id.imageButton_chatsOverView_chats, R.id.imageButton_chatsOverView_contacts,
                R.id.imageButton_chatsOverView_garage, R.id.imageButton_more, R.id.imageButton_chatsOverView_home};
        Class<?>[] screens = {ChatFragment.class, ContactsFragment.class, OwnerGarageFragment.class, MoreOptionsFragment.class,
                RideDashboardFragment.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            AppHost.idle();
            assertEquals(screens[i], shown(home).getClass());
        }
        // back from a tab goes to the dashboard, back on the dashboard leaves
        home.findViewById(R.id.imageButton_more).performClick();
        AppHost.idle();
        home.onBackPressed();
        AppHost.idle();
        assertEquals(RideDashboardFragment.class, shown(home).getClass());
        BottomNavigationView navigation = home.findViewById(R.id.main_home_bottom_navigation);
        assertEquals(R.id.imageButton_chatsOverView_home, navigation.getSelectedItemId());
        home.onBackPressed();
        // Back on the dashboard finishes the activity instead of changing fragments.
        assertTrue(home.isFinishing());

        // Each route string matches the first four screens and navigation items by index, so
        // routes[i] must show screens[i] and select items[i].
        String[] routes = {"ChatFragment", "ContactFragment", "OwnerGarageFragment", "MoreFragment"};
        for (int i = 0; i < routes.length; i++) {
            Activity routed = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class)
                    .putExtra("callNextFragment", routes[i]));
            assertEquals(routes[i], screens[i], shown(routed).getClass());
            assertEquals(items[i], ((BottomNavigationView) routed.findViewById(R.id.main_home_bottom_navigation)).getSelectedItemId());
        }
        // the push token stored at the start reached the server (saveToken)
        AppHost.until(() -> server.tokens.containsKey(PHONE), 20000);
        assertEquals(value("SELECT ridersapp_registration_token FROM ridersapp_local_registration_table"), server.tokens.get(PHONE));
    }

    /** Profile, group and ride pictures (from S3), the four ride lists and an admin's ride request, accepted. */
    @Test
    public void dashboardShowsRidesAndAcceptsRequest() throws Exception {
        StandInServer server = registered(30);
        groupAndRides(server);
        for (String image : new String[]{"g.jpg", "r.jpg"}) {
            // Writes a three-byte object under ProfileImages in the bucket directory that
            // RIDERSAPP_S3_BUCKET names, for each picture name the group and ride rows use.
            Path object = Paths.get(System.getenv("RIDERSAPP_S3_BUCKET"), "ProfileImages", image);
            Files.createDirectories(object.getParent());
            Files.write(object, new byte[]{1, 2, 3});
        }
        Activity home = dashboard();
        assertTrue(shows(home, "Rider", "Hill Riders", "Ongoing Ride", "Upcoming Ride", "New Ride", "Ride to Upcoming Ride"));
        assertEquals("1", text(home, R.id.total_rides_textView));
        // the pictures are downloaded to the paths the group and ride rows keep
        for (String path : new String[]{value("SELECT group_image FROM ridersapp_group_members_table_local WHERE phoneno = ?", PHONE),
                value("SELECT ride_group_image FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?", PHONE)}) {
            // The path is passed as the failure message, so a failing wait names the file that
            // never appeared.
            assertTrue(path, AppHost.until(() -> new File(path).exists(), 20000));
        }

        // Called once before the click and its result ignored, so the push read after accepting is
        // the one the acceptance sent.
        server.takePushes(OTHER);
        inList(home, R.id.ride_requests_recyclerView, R.id.button_rideRequests_listview_accept).performClick();
        assertTrue(AppHost.until(() -> !AppHost.texts(home).contains("Request from Bala"), 20000));
        // Accepting sets the server's admin_accepted for OTHER's request to 1, and the local row
        // follows.
        assertEquals(1, requester(server).get("admin_accepted"));
        assertEquals("7", server.takePushes(OTHER).get(0).get("notificationTypeInd"));
        assertEquals("1", value("SELECT admin_accepted FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?", OTHER));
    }

    /** The dashboard's rules: a request the server no longer has; the expiry reminder (1-7 days) and the blocking dialog when due. */
    @Test
    public void dashboardRequestErrorAndExpiryRules() throws Exception {
        StandInServer server = registered(3);
        groupAndRides(server);
        Activity home = dashboard();
        synchronized (server) {
            // Removing OTHER's request from the server makes the accept fail, and the local row
            // must stay at "0".
            server.rideMembers.remove(requester(server));
        }
        inList(home, R.id.ride_requests_recyclerView, R.id.button_rideRequests_listview_accept).performClick();
        // The error arrives as a toast after the request fails, so the test waits for it rather
        // than reading it at once.
        assertTrue(AppHost.until(() -> "Update error, try again after some time".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals("0", value("SELECT admin_accepted FROM ridersapp_group_ride_details_table_local WHERE phoneno = ?", OTHER));
        // 3 days left: an unread in-app reminder (counted on the bell at the next open), no dialog
        assertEquals("Your account will expire in 3 days. Please recharge.",
                value("SELECT notification_desc FROM ridersapp_in_app_notifications_table WHERE notification_read_status = 'UNREAD'"));
        // With 3 days left only the unread reminder is written; either no dialog exists or the
        // latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        // due now: the blocking Recharge / Close App / Help dialog; Recharge opens PrePaymentDetails
        synchronized (server) {
            // An expiry one minute in the past makes the account due at the next open.
            server.users.get(PHONE).put("expiry_date", LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1).format(TIME));
        }
        Activity again = AppHost.launch(MainHomeActivity.class);
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The bell counts the one unread reminder stored while 3 days were left.
        assertEquals("1", text(again, R.id.notification_bell_count_textView));
        assertEquals("Account has expired, please recharge to activate.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(PrePaymentDetails.class.getName(), next(again).getComponent().getClassName());
    }

    /** The dashboard's links: each "see all", new group, distance, profile, bell, a group row and a ride row of each list, with extras. */
    @Test
    public void dashboardLinks() throws Exception {
        groupAndRides(registered(30));
        Activity home = start();
        assertTrue(shows(home, "Past Ride"));
        // links and opened are parallel arrays of dashboard views and the activity each click must
        // start.
        int[] links = {R.id.see_all_chats_textView, R.id.see_all_groups_textView, R.id.see_all_rides_textView,
                R.id.see_all_upcoming_rides_textView, R.id.see_all_new_rides_textView, R.id.see_all_past_rides_textView,
                R.id.all_ride_requests_textView, R.id.new_group, R.id.distance_travelled_linear, R.id.view_profile_textView,
                R.id.notification_bell_imageView};
        Class<?>[] opened = {MainHomeActivity.class, AllGroupsActivity.class, AllRidesActivity.class, AllRidesActivity.class,
                AllRidesActivity.class, AllRidesActivity.class, RideRequestsAll.class, GetNewGroupDetails.class,
                DistanceRideLevelList.class, UserProfile.class, InAppNotificationsActivity.class};
        for (int i = 0; i < links.length; i++) {
            home.findViewById(links[i]).performClick();
            Intent intent = next(home);
            assertEquals(opened[i].getName(), intent.getComponent().getClassName());
            // Indices 2 to 5 are the four AllRidesActivity links; each passes its page index i -
            // 2, so 0 to 3, with "All" as the group key.
            if (i >= 2 && i <= 5) {
                assertEquals(String.valueOf(i - 2), intent.getStringExtra("keyViewPage"));
                assertEquals("All", intent.getStringExtra("keyMainGroupKey"));
            }
        }
        // The link clicks have finished the home activity, but its views still start intents,
        // which the next checks rely on.
        assertTrue(home.isFinishing());
        home.findViewById(R.id.see_all_chats_textView).performClick();
        assertEquals("ChatFragment", next(home).getStringExtra("callNextFragment"));
        home.findViewById(R.id.new_group).performClick();
        assertEquals(AppConstantsClass.GeneralConstants.registeredGroupType, next(home).getStringExtra("keyGroupType"));

        ((ViewGroup) home.findViewById(R.id.user_groups_recyclerView)).getChildAt(0).performClick();
        Intent group = next(home);
        assertEquals(GroupOwnedDetails.class.getName(), group.getComponent().getClassName());
        assertEquals("grp1", group.getStringExtra("keychatKey"));
        int[] lists = {R.id.ongoing_rides_recyclerView, R.id.upcoming_rides_recyclerView, R.id.past_rides_recyclerView, R.id.new_rides_recyclerView};
        for (int i = 0; i < lists.length; i++) {
            ((ViewGroup) home.findViewById(lists[i])).getChildAt(0).performClick();
            Intent ride = next(home);
            assertEquals(GroupRideRSVP.class.getName(), ride.getComponent().getClassName());
            assertEquals("UserDashboardFragment", ride.getStringExtra("callingActivity"));
            assertEquals("grp1>r" + (i + 1), ride.getStringExtra("rideGroupChatKey"));
            assertEquals("grp1", ride.getStringExtra("keychatKey"));
            assertEquals("Hill Riders", ride.getStringExtra("keyGroupName"));
            // PHONE administers r1 to r3, so the indicator is 1; r4 belongs only to OTHER, so it
            // is 0.
            assertEquals(i < 3 ? 1 : 0, ride.getIntExtra("mainGroupAdminIndicator", -1));
        }
    }

    /** A transaction left unsent (no network at payment) is uploaded at the next start and marked synced. */
    @Test
    public void dashboardSyncsTransactions() throws Exception {
        StandInServer server = registered(30);
        start();
        // as PayuMoneyPaymentActivity leaves a transaction whose upload failed
        db().execSQL("INSERT INTO ridersapp_transaction_table (phone_no,tordaren_ref,transaction_amount,transaction_status,"
                + "transaction_date_time,sync_status) VALUES (?,'TR1',99.0,'USER_CANCELLED','2024-01-01 00:00:00.000',0)", new Object[]{PHONE});
        AppHost.launch(MainHomeActivity.class);
        assertTrue(AppHost.until(() -> "1".equals(value("SELECT sync_status FROM ridersapp_transaction_table WHERE tordaren_ref = 'TR1'")), 20000));
        assertEquals("USER_CANCELLED", server.transactions.get("TR1").get("transaction_status"));
    }

    private static Cipher aes(int mode, String key, byte[] iv) throws Exception {
        // AES in CBC mode with PKCS5 padding, the format the app's chat text uses.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key string's UTF-8 bytes become the AES key, so their count must be a valid AES key
        // length.
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** A group message arrives (synced by the chats tab) and is answered inline from the dashboard; then messaging is disabled. */
    @Test
    public void dashboardInlineReply() throws Exception {
        StandInServer server = registered(30);
        groupAndRides(server);
        String key;
        synchronized (server) {
            // The group message is encrypted with the first key the server keeps, the same key
            // later used to read the reply.
            key = (String) server.encryptKeys.get(0).get("encrypt_key");
            // Chat text is the Base64 IV, a ">", then the Base64 ciphertext; here the IV is 16
            // zero bytes.
            String chat = Base64.getEncoder().encodeToString(new byte[16]) + ">"
                    + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, new byte[16]).doFinal("Ride at 7?".getBytes("UTF-8")));
            Map<String, Object> row = map("chat_id", 900, "sender_phone", OTHER, "sender_name", "Bala", "chat", chat, "receiver_phone", PHONE,
                    "receiver_name", "Rider", "chat_with_phone", OTHER, "chat_with_name", "Hill Riders", "message_type", 0, "group_chat_ind", 1,
                    "group_name", "Hill Riders", "chat_key", "grp1", "chat_date_time", LocalDateTime.now(ZoneOffset.UTC).format(TIME),
                    "encrypt_key_version", "1", "replying_to_ind", 0, "is_received", 0);
            // The remaining chat columns are set to empty strings so the row has every column the
            // app reads.
            for (String empty : new String[]{"media_path", "sender_profile_img", "replying_to_user", "replying_to_msg",
                    "sender_msg_rpl_offset", "chat_delivered_date_time", "chat_read_date_time"}) {
                row.put(empty, "");
            }
            server.chats.put(900, row);
        }
        Activity home = start();
        assertTrue(shows(home, "Past Ride"));
        home.findViewById(R.id.imageButton_chatsOverView_chats).performClick();
        assertTrue(shows(home, "Ride at 7?"));
        home.findViewById(R.id.imageButton_chatsOverView_home).performClick();
        // The chat list's sync may still be storing the message when the dashboard reads it, so
        // the tab is opened once more.
        if (!shows(home, "Ride at 7?")) {
            // the list's sync was still storing the chat when the dashboard read it: the user opens the tab again
            home.findViewById(R.id.imageButton_more).performClick();
            home.findViewById(R.id.imageButton_chatsOverView_home).performClick();
        }
        assertTrue(shows(home, "Ride at 7?"));

        // The reply button opens an inline editor in the first chat row.
        inList(home, R.id.top_three_chats_recyclerView, R.id.replyMsg_imageButton).performClick();
        EditText edit = (EditText) inList(home, R.id.top_three_chats_recyclerView, R.id.msg);
        inList(home, R.id.top_three_chats_recyclerView, R.id.send).performClick();
        // An empty send sets an error on the field and does not send.
        assertEquals("Type Message", String.valueOf(edit.getError()));
        edit.setText("Yes, I'll fill up there");
        inList(home, R.id.top_three_chats_recyclerView, R.id.send).performClick();
        assertTrue(AppHost.until(() -> server.chats.size() > 1, 20000));
        Map<String, Object> sent;
        synchronized (server) {
            // The reply is the one chat whose sender is PHONE.
            sent = server.chats.values().stream().filter(c -> PHONE.equals(c.get("sender_phone"))).findFirst().get();
        }
        assertEquals(OTHER, sent.get("receiver_phone"));
        assertEquals("grp1", sent.get("chat_key"));
        assertEquals(1, sent.get("group_chat_ind"));
        // The sent chat is split at ">" into IV and ciphertext, then decrypted with the same key
        // to check the text.
        String[] parts = String.valueOf(sent.get("chat")).split(">");
        assertEquals("Yes, I'll fill up there", new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(parts[0]))
                .doFinal(Base64.getDecoder().decode(parts[1])), "UTF-8"));

        // the group admin disabled my messages: the next open learns it, the rides still show (the ongoing one too), a reply is refused
        synchronized (server) {
            // Row 0 is PHONE's membership, added first by groupAndRides; setting msg_enabled to 0
            // disables their messages.
            server.groupMembers.get(0).put("msg_enabled", 0);
        }
        Activity again = AppHost.launch(MainHomeActivity.class);
        assertTrue(shows(again, "Yes, I'll fill up there", "Past Ride", "Ongoing Ride"));
        // The next open copies msg_enabled 0 into the local members table, which then blocks the
        // reply.
        assertEquals("0", value("SELECT msg_enabled FROM ridersapp_group_members_table_local WHERE phoneno = ?", PHONE));
        inList(again, R.id.top_three_chats_recyclerView, R.id.replyMsg_imageButton).performClick();
        ((EditText) inList(again, R.id.top_three_chats_recyclerView, R.id.msg)).setText("Again");
        inList(again, R.id.top_three_chats_recyclerView, R.id.send).performClick();
        assertEquals("Admin has disabled you from messaging temporarily", ShadowToast.getTextOfLatestToast());
    }

    /** The dashboard's error paths: no network rebuilds the lists from the local tables; a phone the server does not know goes to Registration. */
    @Test
    public void dashboardOfflineAndUnknownPhone() throws Exception {
        groupAndRides(registered(30));
        assertTrue(shows(start(), "Past Ride"));
        // With the server stopped, the dashboard must fall back to its local tables and show both
        // connection toasts.
        StandInServer.stop();
        try {
            Activity offline = AppHost.launch(MainHomeActivity.class);
            assertTrue(AppHost.until(() -> ShadowToast.showedToast("Check connection") && ShadowToast.showedToast("Connection Error"), 20000));
            assertTrue(shows(offline, "Hill Riders", "Ongoing Ride", "Past Ride"));
        } finally {
            // AppHost.start runs in finally, so a failing offline check still leaves a host that
            // tearDown can stop.
            AppHost.start();
        }
        // the restarted server is empty: not_registered
        Activity unknown = AppHost.launch(MainHomeActivity.class);
        // peekNextStartedActivity waits without taking the intent, so next below can still read
        // it.
        assertTrue(AppHost.until(() -> shadowOf(unknown).peekNextStartedActivity() != null, 20000));
        assertEquals(Registration.class.getName(), next(unknown).getComponent().getClassName());
        assertTrue(unknown.isFinishing());
    }
}
