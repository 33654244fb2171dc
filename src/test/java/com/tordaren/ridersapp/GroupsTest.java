package com.tordaren.ridersapp;

import static com.tordaren.ridersapp.ContactsTest.ASHA;
import static com.tordaren.ridersapp.ContactsTest.BALA;
import static com.tordaren.ridersapp.ContactsTest.CHITRA;
import static com.tordaren.ridersapp.ContactsTest.ME;
import static com.tordaren.ridersapp.ContactsTest.answer;
import static com.tordaren.ridersapp.ContactsTest.column;
import static com.tordaren.ridersapp.ContactsTest.contact;
import static com.tordaren.ridersapp.ContactsTest.next;
import static com.tordaren.ridersapp.ContactsTest.post;
import static com.tordaren.ridersapp.ContactsTest.riders;
import static com.tordaren.ridersapp.ContactsTest.shows;
import static com.tordaren.ridersapp.ContactsTest.showsAll;
import static com.tordaren.ridersapp.ContactsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Groups, their members, a rider's dashboard, my profile. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Chat keys for ASHA's group and its ride, as the server and the local tables store them.
     */
    static final String GROUP = "919800000002_100", RIDE = "919800000002_200";

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * One row of the group JSON that createNewGroupOnline takes: the member's phone, name, and
     * owner and admin flags (1 or 0), plus the group's details repeated in every row.
     */
    private static JSONObject member(String phone, String name, int owner, int admin) throws Exception {
        return new JSONObject().put("phoneno", phone).put("userName", name).put("groupOwnerInd", owner).put("adminInd", admin)
                .put("msgEnabled", 1).put("createdDate", "2024-01-05").put("address", "Madikeri").put("groupLocationName", "Coorg")
                .put("groupContactName", "Asha").put("groupContactNo", ASHA).put("groupPublicInd", 1)
                .put("groupDescription", "Weekend rides in the hills").put("groupType", AppConstantsClass.GeneralConstants.registeredGroupType)
                .put("groupName", "Coorg Cruisers").put("groupChatKey", GROUP).put("groupImage", "coorg.jpg");
    }

    /** Asha's app makes "Coorg Cruisers" with me (admin or not) and Bala, and a ride in it; its pushes reach this device. */
    private static void joinedGroup(StandInServer server, int myAdminInd) throws Exception {
        // Both are stored as contacts before the pushes arrive.
        contact(ASHA, "Asha", 0);
        contact(BALA, "Bala", 0);
        // ASHA owns and administers the group, ME is an admin only when myAdminInd is 1, and BALA
        // is a plain member.
        JSONArray members = new JSONArray().put(member(ASHA, "Asha", 1, 1)).put(member(ME, "Rider", 0, myAdminInd))
                .put(member(BALA, "Bala", 0, 0));
        // The server answers "inserted" when it takes the group; ASHA is named as the sender.
        assertEquals("inserted", post(server, "createNewGroupOnline", "passedJSONGroup",
                new JSONObject().put("ridersapp_groups_table", members).toString(), "passedSenderPhone", ASHA));
        // The ride runs from ten days ahead to the next day, 06:00 to 18:00, so it lies in the
        // future. Its rideDistance of 120000.0 later shows as 120 KM on ASHA's dashboard, and its
        // duration "2" as 2 days.
        JSONObject ride = new JSONObject().put("phoneno", ASHA).put("name", "Asha").put("adminInd", 1).put("msgEnabled", 1)
                .put("adminAccepted", 1).put("startDate", LocalDate.now().plusDays(10).toString()).put("startTime", "06:00")
                .put("endDate", LocalDate.now().plusDays(11).toString()).put("endTime", "18:00").put("duration", "2")
                .put("rideDistance", 120000.0).put("ridersCount", 1).put("mainGroupName", "Coorg Cruisers").put("mainGroupKey", GROUP)
                .put("rideGroupName", "Coorg Weekend").put("rideGroupChatKey", RIDE).put("rideGroupImage", "weekend.jpg")
                .put("mainGroupImage", "coorg.jpg");
        // createNewRideGroupOnline answers "insert_done" for a ride owned by ASHA.
        assertEquals("insert_done", post(server, "createNewRideGroupOnline", "passedJSONGroup",
                new JSONObject().put("ride_group_members", new JSONArray().put(ride)).toString(), "passedOwnerPhone", ASHA));
        // Handing ME's queued pushes to the messaging service is what gets the group and the ride
        // into this device's tables.
        ContactsTest.deliver(server, ME);
        // Waits until all three members and the ride are stored locally.
        assertTrue("group and ride synced", AppHost.until(() ->
                column("SELECT phoneno FROM ridersapp_group_members_table_local WHERE group_chatkey=?", GROUP).size() == 3
                        && !column("SELECT phoneno FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey=?", RIDE).isEmpty(), 20000));
        // Forgets the screens the pushes opened, so a test's next() sees only its own.
        ContactsTest.drainStarted();
    }

    /** GetNewGroupDetails as the dashboard's new-group button opens it: name, place, the picked contacts, then the fab. */
    private static Activity newGroup(String name, String... picks) throws Exception {
        // keyGroupType is set the way the dashboard's new-group button sets it.
        Activity a = AppHost.launch(intent(GetNewGroupDetails.class)
                .putExtra("keyGroupType", AppConstantsClass.GeneralConstants.registeredGroupType));
        ((EditText) a.findViewById(R.id.new_group_name_editText)).setText(name);
        ((EditText) a.findViewById(R.id.new_group_description_editText)).setText("Weekend rides");
        ((EditText) a.findViewById(R.id.new_group_place_editText)).setText("Bengaluru");
        // Each pick ticks a contact row by name; with no picks, the group would hold only ME.
        for (String pick : picks) {
            pickRow(a, R.id.new_group_contacts_listView, pick);
        }
        // The fab submits; callers then wait for the screen to finish or for a toast.
        a.findViewById(R.id.fab).performClick();
        return a;
    }

    /** My group "Hill Riders" with the picked contacts, made through GetNewGroupDetails; its owner's screen open. */
    private static Activity myGroup(String... picks) throws Exception {
        Activity create = newGroup("Hill Riders", picks);
        // On success the screen finishes and starts the owner's group screen, which is launched
        // and returned.
        assertTrue(AppHost.until(create::isFinishing, 20000));
        return AppHost.launch(next(create));
    }

    /** Taps the row of a multiple-choice list that shows the name. */
    private static void pickRow(Activity a, int listId, String name) throws Exception {
        ListView list = a.findViewById(listId);
        // Rows load in the background, so this waits for a first child. The wait's result isn't
        // checked, so an empty list ends in the AssertionError below.
        AppHost.until(() -> list.getChildCount() > 0, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ContactsTest.find(list.getChildAt(i), v -> v instanceof TextView && name.contentEquals(((TextView) v).getText())) != null) {
                // Child index plus the first visible position gives the adapter position that
                // performItemClick needs, along with the item's id.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String keyOf(String name) {
        // DISTINCT because every member row repeats the key; get(0) throws when no group has that
        // name.
        return column("SELECT DISTINCT group_chatkey FROM ridersapp_group_members_table_local WHERE group_name=?", name).get(0);
    }

    private static String membersOf(String key) {
        // Sorted by phone and rendered as a list string, for comparison with
        // List.of(...).toString(). ME, ASHA and BALA sort in that order, since their numbers end
        // in 1, 2 and 3.
        return column("SELECT phoneno FROM ridersapp_group_members_table_local WHERE group_chatkey=? ORDER BY phoneno", key).toString();
    }

    @Test
    public void createGroup() throws Exception {
        StandInServer server = riders();
        // Both are stored as contacts, but only ASHA is picked.
        contact(ASHA, "Asha", 0);
        contact(BALA, "Bala", 0);
        Activity a = newGroup("Hill Riders", "Asha");
        assertTrue(AppHost.until(a::isFinishing, 20000));
        Intent owned = next(a);
        assertEquals(GroupOwnedDetails.class.getName(), owned.getComponent().getClassName());
        // The new group's key reaches GroupOwnedDetails as keychatKey, and the server holds the
        // group under it.
        String key = owned.getStringExtra("keychatKey");
        synchronized (server) {
            assertEquals("Hill Riders", server.groups.get(key).get("group_name"));
            assertEquals(AppConstantsClass.GeneralConstants.registeredGroupType, server.groups.get(key).get("group_type"));
        }
        // Locally the members are ME and the picked ASHA, and only ME is both owner and admin.
        assertEquals(List.of(ME, ASHA).toString(), membersOf(key));
        assertEquals(List.of(ME), column("SELECT phoneno FROM ridersapp_group_members_table_local WHERE group_owner_ind=1 AND admin_ind=1"));
        // The chat list gets the creation line for the group's key.
        assertEquals(List.of("Group Hill Riders created"), column("SELECT last_Chat FROM ridersapp_chats_updates_table_local WHERE chat_key=?", key));
        // ASHA gets a push of type "2", while BALA, who was not picked, gets none.
        assertEquals("2", server.takePushes(ASHA).get(0).get("notificationTypeInd"));
        assertTrue(server.takePushes(BALA).isEmpty());
    }

    /** No name: refused before the server; a name in use (any case): refused by the name check. */
    @Test
    public void groupNameRules() throws Exception {
        StandInServer server = riders();
        contact(ASHA, "Asha", 0);
        // An empty name is refused with a toast; the screen stays open for the retry below.
        Activity a = newGroup("");
        assertEquals("Please enter group name", ShadowToast.getTextOfLatestToast());

        // ASHA's app takes "Hill Riders" on the server first.
        post(server, "createNewGroupOnline", "passedJSONGroup", new JSONObject().put("ridersapp_groups_table",
                new JSONArray().put(member(ASHA, "Asha", 1, 1).put("groupName", "Hill Riders"))).toString(), "passedSenderPhone", ASHA);
        ((EditText) a.findViewById(R.id.new_group_name_editText)).setText("hill riders");
        // The same name in lower case must still be refused by the name check.
        a.findViewById(R.id.fab).performClick();
        assertTrue(AppHost.until(() -> "Group name already in use, please choose another".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // Refused: the screen stays, nothing is stored here and the server keeps only ASHA's
        // group.
        assertFalse(a.isFinishing());
        assertTrue(column("SELECT phoneno FROM ridersapp_group_members_table_local").isEmpty());
        synchronized (server) {
            assertEquals(1, server.groups.size());
        }
    }

    @Test
    public void allGroupsTabs() throws Exception {
        // ME is a plain member of Coorg Cruisers and then owns Hill Riders with ASHA and BALA.
        joinedGroup(riders(), 0);
        Activity create = newGroup("Hill Riders", "Asha", "Bala");
        assertTrue(AppHost.until(create::isFinishing, 20000));

        Activity all = AppHost.launch(AllGroupsActivity.class);
        assertTrue(AppHost.until(() -> shows(all, "Hill Riders"), 20000));
        assertTrue(AppHost.texts(all).toString(), showsAll(all, "All Groups", "Owned Groups", "Member of", "Recommended", "3"));
        // The "Member of" tab lists the joined group; tapping it opens GroupPartOfDetails for its
        // key.
        tap(all, "Member of");
        assertTrue(AppHost.until(() -> shows(all, "Coorg Cruisers"), 20000));
        tap(all, "Coorg Cruisers");
        Intent details = next(all);
        assertEquals(GroupPartOfDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(GROUP, details.getStringExtra("keychatKey"));
    }

    /** The group's header and rides, its chat, adding a rider (I'm an admin), more info, and leaving it. */
    @Test
    public void aGroupImIn() throws Exception {
        StandInServer server = riders();
        // CHITRA is registered and a contact but not in the group, so CHITRA is the one the add
        // list can offer.
        server.registerUser(CHITRA, "Chitra").put("profile_image_path", "chitra.jpg");
        // myAdminInd 1 lets ME reach the add-rider row below.
        joinedGroup(server, 1);
        contact(CHITRA, "Chitra", 0);
        // The same intent is launched afresh for each path, because each tap leaves the screen by
        // starting another.
        Intent open = intent(GroupPartOfDetails.class).putExtra("keychatKey", GROUP);

        Activity g = AppHost.launch(open);
        // Rides load after the header, so the test waits for the ride's name.
        assertTrue(AppHost.until(() -> shows(g, "Coorg Weekend"), 20000));
        assertTrue(AppHost.texts(g).toString(), showsAll(g, "Coorg Cruisers", "Asha"));
        // Tapping a ride opens GroupRideRSVP with the ride's key.
        tap(g, "Coorg Weekend");
        Intent rsvp = next(g);
        assertEquals(GroupRideRSVP.class.getName(), rsvp.getComponent().getClassName());
        assertEquals(RIDE, rsvp.getStringExtra("rideGroupChatKey"));

        Activity g2 = AppHost.launch(open);
        g2.findViewById(R.id.go_to_chats_textView).performClick();
        Intent chat = next(g2);
        assertEquals(DetailedChats.class.getName(), chat.getComponent().getClassName());
        assertEquals(GROUP, chat.getStringExtra("keychatKey"));

        Activity g3 = AppHost.launch(open);
        // The fab reveals the add-rider row.
        g3.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, g3.findViewById(R.id.add_rider_linear).getVisibility());
        g3.findViewById(R.id.add_rider).performClick();
        Activity edit = AppHost.launch(next(g3));
        // The add list offers contacts not yet in the group: CHITRA, not BALA.
        assertTrue(AppHost.until(() -> shows(edit, "Chitra"), 20000));
        assertFalse(shows(edit, "Bala"));
        g3.findViewById(R.id.more_grp_info).performClick();
        Activity info = AppHost.launch(next(g3));
        // "3 Members" counts ASHA, ME and BALA from joinedGroup.
        assertTrue(AppHost.texts(info).toString(), showsAll(info, "Coorg Cruisers", "3 Members", "Weekend rides in the hills"));
        // Exit asks for confirmation. After yes, the screen finishes into MainHomeActivity, every
        // local member row of the group is gone and the server holds no member row for ME.
        info.findViewById(R.id.view_group_exit_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.until(info::isFinishing, 20000));
        assertEquals(MainHomeActivity.class.getName(), next(info).getComponent().getClassName());
        assertEquals("[]", membersOf(GROUP));
        synchronized (server) {
            assertTrue(server.groupMembers.stream().noneMatch(m -> ME.equals(m.get("phoneno"))));
        }
    }

    /** My own group: renamed from the menu, on the server and here. */
    @Test
    public void myOwnGroupRenamed() throws Exception {
        StandInServer server = riders();
        contact(ASHA, "Asha", 0);
        Activity owned = myGroup("Asha");
        assertTrue(AppHost.texts(owned).toString(), shows(owned, "Hill Riders"));
        // Drops the creation push, so the next push read is the rename's.
        server.takePushes(ASHA);

        // The rename item opens a dialog; its first EditText takes the new name.
        shadowOf(owned).clickMenuItem(R.id.rename_group_menu);
        ((EditText) ContactsTest.find(ContactsTest.dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Hill Riders Club");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The header shows the new name once it is accepted, and keyOf then finds the group by
        // that name locally.
        assertTrue(AppHost.until(() -> shows(owned, "Hill Riders Club"), 20000));
        synchronized (server) {
            assertEquals("Hill Riders Club", server.groups.get(keyOf("Hill Riders Club")).get("group_name"));
        }
        // ASHA, a member, gets a push of type "13".
        assertEquals("13", server.takePushes(ASHA).get(0).get("notificationTypeInd"));
    }

    /** Add rider in my own group lists the contacts not in it; the picked one joins on the server and here, and the chat opens. */
    @Test
    public void addMembersToMyGroup() throws Exception {
        StandInServer server = riders();
        contact(ASHA, "Asha", 0);
        contact(BALA, "Bala", 0);
        // ASHA is already in the group, so the add list must leave ASHA out.
        Activity owned = myGroup("Asha");
        owned.findViewById(R.id.add_rider).performClick();
        Activity edit = AppHost.launch(next(owned));
        assertTrue(AppHost.until(() -> shows(edit, "Bala"), 20000));
        assertFalse(shows(edit, "Asha"));
        pickRow(edit, R.id.editChatGroup_Listview, "Bala");
        // Submitting adds BALA on the server and locally, then opens the group's chat.
        edit.findViewById(R.id.fab).performClick();
        assertTrue(AppHost.until(edit::isFinishing, 20000));

        Intent chat = next(edit);
        assertEquals(DetailedChats.class.getName(), chat.getComponent().getClassName());
        String key = keyOf("Hill Riders");
        assertEquals(key, chat.getStringExtra("keychatKey"));
        assertEquals(List.of(ME, ASHA, BALA).toString(), membersOf(key));
        // The chat's last line names the added members, one per line.
        assertEquals(List.of("Added new members to group:\nBala\n"), column("SELECT last_Chat FROM ridersapp_chats_updates_table_local WHERE chat_key=?", key));
        synchronized (server) {
            assertTrue(server.groupMembers.stream().anyMatch(m -> key.equals(m.get("group_chatkey")) && BALA.equals(m.get("phoneno"))));
        }
        // BALA gets a push of type "3".
        assertEquals("3", server.takePushes(BALA).get(0).get("notificationTypeInd"));
    }

    @Test
    public void membersListToRiderDashboard() throws Exception {
        joinedGroup(riders(), 0);
        Activity g = AppHost.launch(intent(GroupPartOfDetails.class).putExtra("keychatKey", GROUP));
        // The see-all link opens GroupMembersList for the group.
        g.findViewById(R.id.see_all_members_textView).performClick();
        Activity members = AppHost.launch(next(g));
        assertTrue(AppHost.until(() -> shows(members, "Bala"), 20000));
        assertTrue(AppHost.texts(members).toString(), showsAll(members, "Coorg Cruisers members", "Asha"));
        // The list leaves out ME, who is named "Rider" in the group rows.
        assertFalse(shows(members, "Rider"));

        tap(members, "Asha");
        Intent open = next(members);
        assertEquals(ASHA, open.getStringExtra("riderPhone"));
        Activity rider = AppHost.launch(open);
        TextView rides = rider.findViewById(R.id.total_rides_textView);
        // The dashboard's totals become visible once its loading ends.
        assertTrue(AppHost.until(rides::isShown, 20000));
        // one accepted ride of 2 days and 120 km; Asha owns Coorg Cruisers
        assertTrue(AppHost.texts(rider).toString(), showsAll(rider, "Profile -Asha", "Asha", "Coorg Cruisers", "120", "KM", "2", "Days"));
        // One ride is counted.
        assertEquals("1", rides.getText().toString());

        // Back from the dashboard starts GroupMembersList again, with the group's key as
        // keyMainGroupKey.
        rider.onBackPressed();
        Intent back = next(rider);
        assertEquals(GroupMembersList.class.getName(), back.getComponent().getClassName());
        assertEquals(GROUP, back.getStringExtra("keyMainGroupKey"));

        // Bala is in no ride: the dashboard's loading ends all the same, with none counted
        tap(members, "Bala");
        TextView none = AppHost.launch(next(members)).findViewById(R.id.total_rides_textView);
        assertTrue(AppHost.until(none::isShown, 20000));
        assertEquals("0", none.getText().toString());
    }

    /** My name, phone and referral code; the UPI code saved; the photo chosen in UploadImage uploaded and its name sent. */
    @Test
    public void myProfile() throws Exception {
        StandInServer server = riders();
        // The profile shows ME's name "Rider", the number and the referral code as the server
        // holds it.
        Activity profile = AppHost.launch(UserProfile.class);
        String code;
        synchronized (server) {
            code = String.valueOf(server.users.get(ME).get("user_referral_code"));
        }
        assertTrue(AppHost.texts(profile).toString(), showsAll(profile, "Rider", ME, code));
        ((EditText) profile.findViewById(R.id.profile_upi_code_editText)).setText("rider@okbank");
        // Saving the UPI code updates the server and the local owner table, then toasts "Changes
        // Saved".
        profile.findViewById(R.id.profile_save_upi_button).performClick();
        assertTrue(AppHost.until(() -> "Changes Saved".equals(ShadowToast.getTextOfLatestToast()), 20000));
        synchronized (server) {
            assertEquals("rider@okbank", server.users.get(ME).get("user_upi_code"));
        }
        assertEquals(List.of("rider@okbank"), column("SELECT user_upi_code FROM ridersapp_owner_table_local"));

        // Opened with callingActivity "UploadImage" and the path of the file photo() writes, the
        // screen uploads that photo.
        AppHost.launch(intent(UserProfile.class).putExtra("callingActivity", "UploadImage")
                .putExtra("keyImagePath", ContactsTest.photo().getPath()).putExtra("keyImageText", ""));
        // Waits until the local owner row's photo path ends in .jpg.
        assertTrue(AppHost.until(() -> !column("SELECT profile_image_path FROM ridersapp_owner_table_local WHERE profile_image_path LIKE '%.jpg'").isEmpty(), 20000));
        String name;
        synchronized (server) {
            name = String.valueOf(server.users.get(ME).get("profile_image_path"));
        }
        // The server stores only a file name; the uploaded file lies under ProfileImages/ in the
        // directory named by RIDERSAPP_S3_BUCKET.
        assertTrue(new File(System.getenv("RIDERSAPP_S3_BUCKET"), "ProfileImages/" + name).isFile());
        // The local path ends in that same file name.
        assertEquals(name, new File(column("SELECT profile_image_path FROM ridersapp_owner_table_local").get(0)).getName());
    }
}
