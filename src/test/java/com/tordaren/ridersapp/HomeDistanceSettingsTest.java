/*
 * Robolectric tests that drive the app through daily-commute distance recording, the More tab,
 * AppSettings and the daily commute alarm, and check the results in the app's SQLite tables, its
 * notifications and the intents it starts. They borrow HomeTest's helpers: registered and start
 * set up a signed-in user and reach the home screen, value reads a single cell from the database,
 * and next takes the next activity intent an activity started. GPS movement comes from fix, which
 * hands locations to the shadowed LocationManager. The location service only gets them after it
 * has registered a listener. Each test starts its own host, and tearDown stops it.
 */
package com.tordaren.ridersapp;

import static com.tordaren.ridersapp.HomeTest.PHONE;
import static com.tordaren.ridersapp.HomeTest.next;
import static com.tordaren.ridersapp.HomeTest.registered;
import static com.tordaren.ridersapp.HomeTest.shows;
import static com.tordaren.ridersapp.HomeTest.start;
import static com.tordaren.ridersapp.HomeTest.text;
import static com.tordaren.ridersapp.HomeTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The distance, the More tab, the settings and the daily commute alarms. */
@RunWith(RobolectricTestRunner.class)
public class HomeDistanceSettingsTest {
    /**
     * The ride_group_chat_key under which the daily commute's distance rows are stored; number
     * binds it as the single query argument.
     */
    private static final String DAILY = AppConstantsClass.GeneralConstants.dailyCommuteType;
    /**
     * Counts fixes across every test in this class and is never reset, so the timestamps of later
     * fixes keep increasing and never repeat an earlier one.
     */
    private static int fixes;

    @After
    public void tearDown() {
        // Each test starts the host through registered or AppHost.start, so stopping it here keeps
        // one test's app and server out of the next.
        AppHost.stop();
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at this latitude, 10 s after the previous one. */
    private static void fix(double lat, float speed, float accuracy) {
        // Only the latitude changes between fixes; the longitude stays fixed, so each step is pure
        // north-south movement.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(77.5946);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        // Pre-incrementing puts each fix 10 s after the previous one: the first call stamps now +
        // 10000 ms, the second now + 20000 ms.
        l.setTime(System.currentTimeMillis() + 10000L * ++fixes);
        // Elapsed-realtime nanoseconds use the same 10 s steps, converted from milliseconds by
        // multiplying by 1,000,000, so both clocks agree on the gap between fixes.
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + 10000L * fixes) * 1000000L);
        // The shadow only delivers to listeners already registered, so callers must wait for the
        // service's listener before sending fixes.
        shadowOf(locations()).simulateLocation(l);
    }

    private static double number(String sql) {
        // Reads one numeric cell for the daily commute key; value returns null when no row
        // matches, and parsing null throws.
        return Double.parseDouble(value(sql, DAILY));
    }

    private static double distance() {
        return number("SELECT distance_travelled FROM ridersapp_distance_travelled_table WHERE ride_group_chat_key = ?");
    }

    /**
     * The dashboard's daily-commute switch: switch on and save starts DistanceTravelledService; its fixes add distance and
     * top speed (only at 8 km/h and more, accuracy 50 m or better) to the commute, the day and the default bike; the dashboard
     * and DistanceRideLevelList show them; switched off, the next fix stops the service.
     */
    @Test
    public void dailyCommuteRecordsDistance() throws Exception {
        // 30 days of validity leaves the account active, so no expiry dialog blocks the dashboard.
        registered(30);
        Activity home = start();
        // the default bike in the garage, as AddVehicleDetails keeps it
        HomeTest.db().execSQL("INSERT INTO ridersapp_owner_vehicles_table (vehicle_make,vehicle_model,default_vehicle,distance_ridden) VALUES ('KTM','Duke',1,1000.0)");
        // The switch reveals the ride options block, which the next assertion checks, before the
        // recording switch inside it can be used.
        home.findViewById(R.id.daily_commute_switch).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ride_options_linear_block).getVisibility());
        home.findViewById(R.id.enable_disable_distance_travelled_switch).performClick();
        home.findViewById(R.id.save_ride_options).performClick();
        // Saving writes a control row that links the owner's phone to the daily commute key.
        assertEquals(DAILY, value("SELECT ride_group_chat_key FROM ridersapp_distance_travelled_ctrl_table WHERE owner_phone = ?", PHONE));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DistanceTravelledService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the start request, so the service is built from that intent and
        // driven by hand: create, then startCommand with flags 0 and start id 1.
        DistanceTravelledService service = Robolectric.buildService(DistanceTravelledService.class, started).create().startCommand(0, 1).get();
        assertEquals("Recording Distance | Daily Commute", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Fixes sent before the service asks for location updates would reach no listener and be
        // lost.
        assertTrue(AppHost.until(() -> !shadowOf(locations()).getLocationUpdateListeners().isEmpty(), 20000));
        fix(12.9716, 10f, 5f);
        fix(12.9726, 10f, 5f);   // about 110.6 m north at 36 km/h
        // 0.001° of latitude here is about 110.6 m, and 10 m/s is 36 km/h, so the first pair of
        // fixes passes the 8 km/h and 50 m accuracy limits and is recorded.
        assertTrue(AppHost.until(() -> distance() > 100, 20000));
        fix(12.9736, 2f, 5f);    // 7.2 km/h: not recorded
        fix(12.9746, 10f, 80f);  // 80 m accuracy: not recorded
        // The condition never holds, so until runs its full 500 limit, giving the two rejected
        // fixes time to be handled before the totals are checked.
        AppHost.until(() -> false, 500);
        assertEquals(110.6, distance(), 0.5);
        // Top speed is kept as the fix's 10 m/s; the dashboard and notification show it as 36.
        assertEquals(10.0, number("SELECT top_speed FROM ridersapp_distance_travelled_table WHERE ride_group_chat_key = ?"), 0.01);
        assertEquals(110.6, number("SELECT SUM(distance_travelled) FROM ridersapp_distance_travelled_day_level_table WHERE ride_group_chat_key = ?"), 0.5);
        // The default bike's 1000.0 plus the 110.6 recorded gives 1110.6.
        assertEquals(1110.6, Double.parseDouble(value("SELECT distance_ridden FROM ridersapp_owner_vehicles_table")), 0.5);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // 110.6 m is shown as 0.11 KM, rounded to two decimals, and 10 m/s as 36 kmph.
        assertEquals("Total Distance - 0.11 KM | Speed - 36 kmph",
                shadowOf(nm).getNotification(12345679).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the dashboard's stats and the list by ride
        Activity again = AppHost.launch(MainHomeActivity.class);
        assertEquals("0.11", text(again, R.id.total_distance_travelled_textView));
        assertEquals("36", text(again, R.id.top_speed_textView));
        again.findViewById(R.id.distance_travelled_linear).performClick();
        // next(again) is the intent the distance block started; launching it shows the list
        // grouped by ride.
        assertTrue(AppHost.texts(AppHost.launch(next(again))).containsAll(List.of("Daily Commute", "0.11 KM", "36 KM/Hr")));

        // switched off on the dashboard: the control row goes and the next fix stops the service
        again.findViewById(R.id.daily_commute_switch).performClick();
        // A null cell means the control row was deleted when the switch was turned off.
        assertNull(value("SELECT owner_phone FROM ridersapp_distance_travelled_ctrl_table"));
        fix(12.9756, 10f, 5f);
        // The service notices the deleted control row only when the next fix arrives, and then
        // stops itself.
        assertTrue(AppHost.until(() -> shadowOf(service).isStoppedBySelf(), 20000));
        // The fix that stopped the service adds nothing, so the total stays at 110.6.
        assertEquals(110.6, distance(), 0.5);
    }

    /** The RideStatistics screen opens (nothing in the app starts it). */
    @Test
    public void rideStatisticsOpens() {
        AppHost.start();
        // The screen is launched directly and only its title text is checked.
        assertTrue(AppHost.texts(AppHost.launch(RideStatistics.class)).contains("Ride statistics"));
    }

    /** The More tab: referral code, refer, how it works, help, privacy and terms, daily commute, transactions, recharge, settings. */
    @Test
    public void moreOptions() throws Exception {
        // The server is kept for its address, which prefixes the privacy and terms links.
        StandInServer server = registered(30);
        Activity home = start();
        home.findViewById(R.id.imageButton_more).performClick();
        // The referral code is read from the local owner table, so the More tab and the share text
        // are checked against what the app stored.
        String code = value("SELECT user_referral_code FROM ridersapp_owner_table_local");
        assertTrue(shows(home, "Your Referral Code: " + code, AppConstantsClass.GeneralConstants.appVersion));

        home.findViewById(R.id.refer_app_linear_block).performClick();
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is wrapped inside the chooser's EXTRA_INTENT.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("and use Referral Code: " + code));

        home.findViewById(R.id.how_refer_works_imageButton).performClick();
        // Idling the main looper lets the dialog show before it is checked.
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button_information_alert).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        home.findViewById(R.id.help_support_linear_block).performClick();
        Intent mail = next(home);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(AppConstantsClass.GeneralConstants.supportEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("TrailMate Issue-"));
        home.findViewById(R.id.privacy_statement_textView).performClick();
        // Both legal links open the server's own address with a fixed path.
        assertEquals(server.address + "/privacyPolicy", next(home).getDataString());
        home.findViewById(R.id.terms_conditions_textView).performClick();
        assertEquals(server.address + "/termsAndConditions", next(home).getDataString());

        // blocks and opened are parallel arrays; the click on blocks[i] must start the activity at
        // opened[i].
        int[] blocks = {R.id.daily_commute_settings_linear_block, R.id.transactions_linear_block, R.id.account_recharge_linear_block,
                R.id.settings_linear_block};
        Class<?>[] opened = {DailyCommuteSettings.class, Transactions.class, ChargesActivity.class, AppSettings.class};
        for (int i = 0; i < blocks.length; i++) {
            home.findViewById(blocks[i]).performClick();
            assertEquals(opened[i].getName(), next(home).getComponent().getClassName());
        }
        // After the blocks' clicks the home activity is finishing, yet next still reads the
        // intents it started.
        assertTrue(home.isFinishing());
    }

    /** AppSettings from More: km/miles (then shown on the dashboard), read receipts, image auto-download saved; back to More. */
    @Test
    public void appSettings() throws Exception {
        registered(30);
        Activity home = start();
        home.findViewById(R.id.imageButton_more).performClick();
        AppHost.idle();
        home.findViewById(R.id.settings_linear_block).performClick();
        Activity settings = AppHost.launch(next(home));
        // A template for one column of the single settings row with _id 1; %s takes the column
        // name.
        String row = "SELECT %s FROM ridersapp_settings_table WHERE _id = 1";

        settings.findViewById(R.id.km_miles_switch).performClick();
        assertEquals("Currently set to Miles", text(settings, R.id.current_dist_unit_textView));
        assertEquals("1", value(String.format(row, "distance_miles")));
        // The starting value is read first, so the flip is checked whether it began at "0" or "1".
        String receipts = value(String.format(row, "read_receipts"));
        settings.findViewById(R.id.switch_read_receipts).performClick();
        assertEquals("1".equals(receipts) ? "0" : "1", value(String.format(row, "read_receipts")));
        String mobile = value(String.format(row, "image_mobile_net"));
        View save = settings.findViewById(R.id.fab_save_changes);
        // The save button stays hidden until a checkbox changes.
        assertEquals(View.GONE, save.getVisibility());
        settings.findViewById(R.id.image_checkbox_mobile).performClick();
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("1".equals(mobile) ? "0" : "1", value(String.format(row, "image_mobile_net")));

        settings.onBackPressed();
        // Back from settings starts the home activity with callNextFragment set to MoreFragment,
        // returning to the More tab.
        assertEquals("MoreFragment", next(settings).getStringExtra("callNextFragment"));
        Activity dashboard = AppHost.launch(MainHomeActivity.class);
        // The dashboard picks its units from the saved distance_miles flag: Miles and mph once it
        // is 1.
        assertEquals("Miles", text(dashboard, R.id.distance_unit_textView));
        assertEquals("mph", text(dashboard, R.id.speed_unit_textView));
    }

    /** DailyCommuteSettings sets a daily alarm at the picked time; "cancel second" leaves it, cancel removes it. */
    @Test
    public void dailyCommuteAlarm() {
        AppHost.start();
        Activity screen = AppHost.launch(DailyCommuteSettings.class);
        TimePicker picker = screen.findViewById(R.id.timePicker);
        // The picker is set to 07:30, which the scheduled alarm's trigger time must match.
        picker.setHour(7);
        picker.setMinute(30);
        screen.findViewById(R.id.buttonAlarm).performClick();
        assertEquals("Alarm is set", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The alarm repeats every INTERVAL_DAY on the RTC wall clock, so it fires at 07:30 each
        // day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC, alarm.getType());

        screen.findViewById(R.id.cancelAlarm2).performClick();
        // The second cancel button leaves the single alarm in place; only cancelAlarm removes it.
        assertEquals(1, alarms.getScheduledAlarms().size());
        screen.findViewById(R.id.cancelAlarm).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
