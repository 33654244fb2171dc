/*
 * Drives the ride screens under Robolectric through helpers shared with RideJobsTest and checks
 * their refusals and state changes: toasts for bad ride input, a refused insert that leaves no
 * local row, RSVP texts for cancelled and declined rides, accepting a request, and the all-rides
 * tabs. Each test seeds the server first, then launches or opens screens. Because the effects
 * arrive asynchronously, each test polls with AppHost.until before asserting. tearDown calls
 * AppHost.stop after every test.
 */
package com.tordaren.ridersapp;

import static com.tordaren.ridersapp.RideJobsTest.A;
import static com.tordaren.ridersapp.RideJobsTest.B;
import static com.tordaren.ridersapp.RideJobsTest.count;
import static com.tordaren.ridersapp.RideJobsTest.day;
import static com.tordaren.ridersapp.RideJobsTest.decor;
import static com.tordaren.ridersapp.RideJobsTest.fill;
import static com.tordaren.ridersapp.RideJobsTest.find;
import static com.tordaren.ridersapp.RideJobsTest.inRow;
import static com.tordaren.ridersapp.RideJobsTest.member;
import static com.tordaren.ridersapp.RideJobsTest.groupChat;
import static com.tordaren.ridersapp.RideJobsTest.menu;
import static com.tordaren.ridersapp.RideJobsTest.newRide;
import static com.tordaren.ridersapp.RideJobsTest.num;
import static com.tordaren.ridersapp.RideJobsTest.open;
import static com.tordaren.ridersapp.RideJobsTest.post;
import static com.tordaren.ridersapp.RideJobsTest.push;
import static com.tordaren.ridersapp.RideJobsTest.ride;
import static com.tordaren.ridersapp.RideJobsTest.setUp;
import static com.tordaren.ridersapp.RideJobsTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the ride jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {
    @After
    public void tearDown() {
        // Runs after every test, passed or failed, because of @After.
        AppHost.stop();
    }

    /** GetRideDetails refuses a ride without a place, without its times, or ending before it starts. */
    @Test
    public void rideFormRefusals() throws Exception {
        setUp(A);
        // The form is launched directly with the group extras, not reached through a group chat's
        // menu.
        Activity get = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), GetRideDetails.class).putExtra("callingActivity",
                "GroupPartOfDetails").putExtra("keychatKey", "G1").putExtra("keyGroupName", "Riders Club")
                .putExtra("keyMainActivityPhone", A).putExtra("keyOwnerName", "Rider"));
        // With every field empty, the place check is the first to fire.
        get.findViewById(R.id.get_ride_next).performClick();
        assertEquals("Please enter where the ride goes", ShadowToast.getTextOfLatestToast());
        // The place and start are set but the end time is left out, and the end date day(1) is
        // before the start day(3). The click must therefore stop at the missing-time check before
        // any date comparison.
        fill(get, R.id.get_ride_place, "Goa", R.id.get_ride_start_date, day(3), R.id.get_ride_start_time, "06:00", R.id.get_ride_end_date, day(1));
        get.findViewById(R.id.get_ride_next).performClick();
        assertEquals("Please set the start and the end of the ride", ShadowToast.getTextOfLatestToast());
        // The form is now complete, with an end of day(1) 18:00 before a start of day(3) 06:00, so
        // the order check fires.
        fill(get, R.id.get_ride_end_time, "18:00");
        get.findViewById(R.id.get_ride_next).performClick();
        assertEquals("The ride ends before it starts", ShadowToast.getTextOfLatestToast());
        // The same day, from 18:00 to 06:00: the comparison must take in the time of day, not just
        // the date.
        fill(get, R.id.get_ride_start_date, day(1), R.id.get_ride_start_time, "18:00", R.id.get_ride_end_time, "06:00");
        // Resetting keeps the assert from passing on the identical toast left by the previous
        // click.
        ShadowToast.reset();
        get.findViewById(R.id.get_ride_next).performClick();
        assertEquals("on the same day", "The ride ends before it starts", ShadowToast.getTextOfLatestToast());
        // The looper is idled so a deferred launch would be recorded, and then no refused click
        // may have started a screen.
        AppHost.idle();
        assertNull(shadowOf(get.getApplication()).getNextStartedActivity());
    }

    /** CreateNewRide when the server refuses the ride (its key taken meanwhile): told so, nothing kept, the screen usable again. */
    @Test
    public void createRideRefused() throws Exception {
        setUp(A);
        Activity create = newRide();
        // The key the screen is about to insert, read from its own intent.
        String key = create.getIntent().getStringExtra("keychatKey");
        // A ride is put under that same key first, so the screen's insert meets a key already
        // taken.
        ride(key, "Goa", day(2), day(4), "", B, 1, 1);
        create.findViewById(R.id.fab).performClick();
        // The insert is asynchronous, so the test polls up to 20000 ms for the error toast instead
        // of asserting right after the click.
        assertTrue(AppHost.until(() -> "Insert error".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // The error path must dismiss its dialog, keep no local row under the key and stay on this
        // screen.
        assertFalse("progress dialog left up", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, count("SELECT * FROM ridersapp_group_ride_details_table_local WHERE ride_group_chatkey = ?", key));
        assertNull(shadowOf(create.getApplication()).getNextStartedActivity());
    }

    /** GroupRideRSVP from a group's rides: a cancelled ride shows why and takes no requests; a declined rider may ask again. */
    @Test
    public void rsvpStates() throws Exception {
        setUp(B);
        // Two rides in group G1: Goa, which the RSVP screen later reports as declined for this
        // rider, and Hampi, marked CANCELLED.
        ride("G1>1", "Goa", day(2), day(4), "", A, 1, 1, B, 0, 2);
        ride("G1>2", "Hampi", day(3), day(4), "CANCELLED", A, 1, 1);
        Activity overview = open(menu(groupChat(), 2), GroupRidesOverview.class);
        ListView list = overview.findViewById(R.id.listView_group_rides_overview);
        // Both rides must be laid out as list rows before tapText can find them.
        assertTrue("group rides", AppHost.until(() -> list.getAdapter() != null && list.getChildCount() == 2, 20000));
        Activity cancelled = open(tapText(overview, "Hampi"), GroupRideRSVP.class);
        // The status and its reason are joined by a newline, and the join button is gone rather
        // than disabled.
        assertEquals("Ride cancelled\nReason: Rain", ((TextView) cancelled.findViewById(R.id.rsvp_ride_status)).getText().toString());
        assertEquals(View.GONE, cancelled.findViewById(R.id.rsvp_join_button).getVisibility());
        Activity declined = open(tapText(overview, "Goa"), GroupRideRSVP.class);
        TextView state = declined.findViewById(R.id.rsvp_member_state);
        assertEquals("Your request was declined", state.getText().toString());
        declined.findViewById(R.id.rsvp_join_button).performClick();
        // Asking again must set admin_accepted back to 0 on the server.
        assertTrue(AppHost.until(() -> num(member("G1>1", B), "admin_accepted") == 0, 20000));
        // This poll's result is not asserted; the equality below carries the check and shows the
        // actual text if it differs.
        AppHost.until(() -> state.getText().toString().contains("waiting"), 20000);
        assertEquals("Your request is waiting for the admin", state.getText().toString());
    }

    /** RideRequests (a group chat's "ride requests"): a new request listed, the screen not blocked; accepted, it is off the list. */
    @Test
    public void groupRideRequests() throws Exception {
        setUp(A);
        ride("G1>1", "Goa", day(2), day(4), "", A, 1, 1);
        // Gives the ride a picture name, so the request screen has a picture to fetch.
        RideJobsTest.server.rides.get("G1>1").put("ride_group_image", "ride_1.jpg");
        Activity chat = groupChat();
        // B asks after A's dashboard synced the ride; the push has not come yet
        post("createNewRideRequestOnline", "passedRideGroupChatKey", "G1>1", "passedPhone", B, "passedUserName", "Bee",
                "passedRidingBike", "None");
        // Its length is the reference the downloaded copy is measured against.
        File picture = RideJobsTest.bucketImage("ride_1.jpg");
        Activity requests = open(menu(chat, 3), RideRequests.class);
        // The request was posted straight to the server with no push, so the listing must come
        // from the screen's own fetch.
        assertTrue("requests", AppHost.until(() -> find(decor(requests), "Bee") != null, 20000));
        // the ride's picture, fetched from S3
        File copy = new File(Environment.getExternalStorageDirectory(), "TordaRen/Media/TordaRenImages/TordaRenProfile/ride_1.jpg");
        // Equal lengths show the download finished, not just that the file was created.
        assertTrue("picture", AppHost.until(() -> copy.length() == picture.length(), 20000));
        // The condition never holds, so this only lets pending work run for 500 ms, including any
        // dialog dismissal.
        AppHost.until(() -> false, 500);
        assertFalse("progress dialog left up", ShadowDialog.getLatestDialog().isShowing());
        // Accept is clicked in the row showing Bee.
        inRow(requests, "Bee", R.id.button_rideRequests_listview_accept).performClick();
        assertTrue("accepted", AppHost.until(() -> num(member("G1>1", B), "admin_accepted") == 1, 20000));
        AppHost.until(() -> find(decor(requests), "Bee") == null, 20000);
        assertNull("request still listed", find(decor(requests), "Bee"));
        // Accepting must also add exactly one formation row for the rider.
        assertEquals(1, count("SELECT * FROM ridersapp_ride_formation_table WHERE ride_chat_key = 'G1>1' AND member_phone = ?", B));
        // The requester's push must carry notificationTypeInd "7".
        assertEquals("7", push(B).get("notificationTypeInd"));
    }

    /** The dashboard's "see all" rides for a rider in no group: the (empty) tabs, not an endless progress dialog. */
    @Test
    public void allRidesWithoutGroups() throws Exception {
        setUp(A);
        // Every membership row whose phoneno equals A is removed, under the server's monitor.
        synchronized (RideJobsTest.server) {
            RideJobsTest.server.groupMembers.removeIf(m -> A.equals(m.get("phoneno")));
        }
        // Follows the app from the splash screen to the screen it routes to, allowing up to 2000
        // ms.
        Activity home = AppHost.follow(AppHost.launch(SplashActivity.class), 2000);
        home.findViewById(R.id.see_all_rides_textView).performClick();
        Activity all = open(home, AllRidesActivity.class);
        ViewPager pager = all.findViewById(R.id.all_rides_view_pager);
        // An adapter on the pager means the empty tabs were built, and the dialog must already be
        // down by then.
        assertTrue("tabs", AppHost.until(() -> pager.getAdapter() != null, 20000));
        assertFalse("progress dialog left up", ShadowDialog.getLatestDialog().isShowing());
    }
}
