/*
 * Robolectric tests that drive the app's account-expiry, recharge, transaction and in-app
 * notification screens through AppHost and a local server object whose clock is fixed. Each test
 * starts the app, usually registers the phone, then clicks views and pops started intents with
 * next() to follow the screen flow. Results are checked in two places: the server's users and
 * transactions maps, read under the server's monitor, and the app's SQLite database, read through
 * one(). tearDown must run after each test to put back the default time zone and stop the host.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.sdkui.ui.utils.PayUTestHook;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The account expiry, the recharge through PayU, the transactions and in-app notifications. */
@RunWith(RobolectricTestRunner.class)
public class AccountPaymentTest {
    /**
     * This phone is registered by registered() and keys the server's users map; it is also the
     * phone the payment screens and inserted rows use.
     */
    private static final String PHONE = "+919876543210";
    private static final String EXPIRED = "Account has expired, please recharge to activate.";
    /**
     * Captured when the class loads, so tearDown can undo the time zone that
     * rechargePaidExtendsExpiry sets.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        AppHost.stop();
    }

    /** A registered phone, due (no paid time), on a server whose time is 2030-01-10 08:00 UTC. */
    private static StandInServer registered() throws Exception {
        StandInServer server = AppHost.start();
        // A fixed server clock makes every expiry and reminder calculation below deterministic.
        server.setClock(Clock.fixed(Instant.parse("2030-01-10T08:00:00Z"), ZoneOffset.UTC));
        AppHost.register(PHONE);
        // Draining the started-activity queue means later next() calls only see intents caused by
        // the test's own clicks.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // UserName's start of MainActivity
        }
        return server;
    }

    /** A due account gets the blocking Recharge / Close App / Help dialog on the dashboard; Recharge pays. */
    @Test
    public void dueAccountBlockedOnDashboard() throws Exception {
        registered();
        Activity home = home(null);
        // The dialog appears only after the app checks the account, so this waits up to 5 s for it
        // to show.
        AlertDialog dialog = dialog(5000);
        assertEquals(EXPIRED, message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Recharge|Close App|Help", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "|"
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "|" + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        // Recharge must both start the pre-payment screen and finish the dashboard, so the blocked
        // screen cannot be returned to.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("PrePaymentDetails", name(next(home, 1000)));
        assertTrue(home.isFinishing());
    }

    /** The expiry's other ways: the chat list blocks too (Help); 1-7 days left -> one reminder, no dialog; paid time -> neither. */
    @Test
    public void expiryReminderAndChatList() throws Exception {
        StandInServer server = registered();
        Activity home = home("ChatFragment");
        AlertDialog dialog = dialog(5000);
        assertEquals(EXPIRED, message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The Help button leads on to an activity whose callNextFragment extra is MoreFragment.
        assertEquals("MoreFragment", next(home, 1000).getStringExtra("callNextFragment"));

        // The expiry is now three days and two hours after the server clock, so the app stores one
        // "3 days" reminder, still UNREAD, and shows no dialog.
        expiry(server, "2030-01-13 10:00:00.000");
        home(null);
        assertTrue(AppHost.until(() -> "Your account will expire in 3 days. Please recharge.|UNREAD".equals(
                one("SELECT group_concat(notification_desc || '|' || notification_read_status) FROM ridersapp_in_app_notifications_table"
                        + " WHERE notification_type = 'TORDAREN_RECHARGE'")), 20000));
        // home() reset the dialog shadow, so null means this launch showed no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());

        expiry(server, "2030-02-10 08:00:00.000");
        home(null);
        // Waiting for the local expiry to match proves the app fetched the new date before the
        // dialog check below.
        assertTrue(AppHost.until(() -> "2030-02-10 08:00:00.000".equals(one("SELECT expiry_date FROM ridersapp_owner_table_local")), 20000));
        // until is expected to time out here: no dialog may appear within 1.5 s while paid time
        // remains.
        assertFalse(AppHost.until(() -> ShadowDialog.getLatestDialog() != null, 1500));
        // With a month left no new reminder is added, so only the one from the earlier launch
        // remains.
        assertEquals("1", one("SELECT count(*) FROM ridersapp_in_app_notifications_table"));
    }

    /** Charges -> PrePaymentDetails -> PayU with the server's hash -> unpaid -> USER_CANCELLED uploaded, no paid time. */
    @Test
    public void rechargeUnpaidIsRecorded() throws Exception {
        StandInServer server = registered();
        Activity charges = AppHost.launch(ChargesActivity.class);
        assertEquals("99.0 INR", ((TextView) charges.findViewById(R.id.recharge_amount_textView)).getText().toString());
        charges.findViewById(R.id.recharge_now_button).performClick();
        Activity pre = AppHost.launch(next(charges, 1000));
        assertEquals(PHONE, ((TextView) pre.findViewById(R.id.phone_number_value_textView)).getText().toString());
        pre.findViewById(R.id.proceed_recharge_button).performClick();
        // Proceeding before a payment method is chosen only raises this toast.
        assertEquals("Please select Payment mode", ShadowToast.getTextOfLatestToast());
        pre.findViewById(R.id.payu_payment_method_radioButton).performClick();
        pre.findViewById(R.id.proceed_recharge_button).performClick();
        Intent payment = next(pre, 1000);
        Bundle b = payment.getExtras();
        // The email part is empty because the registered phone has no email.
        assertEquals(PHONE + "|Rider||99.0|Trailmark", b.getString("keyUserPhone") + "|" + b.getString("keyUserName") + "|"
                + b.getString("keyUserEmail") + "|" + b.getString("keyAmount") + "|" + b.getString("keyProductName"));

        Activity pay = AppHost.launch(payment);
        // The payment flow is unpaid by default and ends by starting MainHomeActivity.
        assertEquals("MainHomeActivity", name(next(pay, 5000)));
        // The private paymentParams field is read by reflection to get exactly what was handed to
        // the payment SDK.
        Field field = PayuMoneyPaymentActivity.class.getDeclaredField("paymentParams");
        field.setAccessible(true);
        Map<String, String> p = ((PayUmoneySdkInitializer.PaymentParam) field.get(pay)).getParams();
        // The expected hash is the lowercase hex SHA-512 of key, txnid, amount, productInfo,
        // firstName and email, then ten empty fields and the salt, all joined by '|'.
        assertEquals(sha512(p.get("key") + "|" + p.get("txnid") + "|" + p.get("amount") + "|" + p.get("productInfo") + "|"
                + p.get("firstName") + "|" + p.get("email") + "|||||||||||" + salt()), p.get("hash"));
        // The server maps are read under the server's monitor, the same lock expiry() takes when
        // writing.
        synchronized (server) {
            assertEquals(1, server.transactions.size());
            Map<String, Object> row = server.transactions.get(p.get("txnid"));
            assertEquals("USER_CANCELLED|support@company.example|TORDAREN_RECHARGE", row.get("transaction_status") + "|"
                    + row.get("user_email_id") + "|" + row.get("transaction_type"));
            assertEquals(99.0, ((Number) row.get("transaction_amount")).doubleValue(), 0);
            // A cancelled payment leaves the server expiry at the clock's time, with no time
            // added.
            assertEquals("2030-01-10 08:00:00.000", server.users.get(PHONE).get("expiry_date"));
        }
        // sync_status 1 on the local row goes with the upload already seen on the server.
        assertEquals("USER_CANCELLED|1", one("SELECT transaction_status || '|' || sync_status FROM ridersapp_transaction_table"));
        assertEquals(null, one("SELECT expiry_date FROM ridersapp_owner_table_local"));
    }

    /** Paid (tests only; a phone in India): SUCCESS -> expiry +1 month on the server and here; FAILED -> no time. */
    @Test
    public void rechargePaidExtendsExpiry() throws Exception {
        // Set before registration so the app runs in the India zone; tearDown restores the saved
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        StandInServer server = registered();
        // Seeds the local expiry equal to the server's, so a month is added on both sides from the
        // same base.
        db().execSQL("UPDATE ridersapp_owner_table_local SET expiry_date = ?", new Object[]{"2030-01-10 08:00:00.000"});
        PayUTestHook.nextFlowPaid();
        Activity pay = AppHost.launch(payment());
        assertEquals("MainHomeActivity", name(next(pay, 5000)));
        synchronized (server) {
            // The map holds only this flow's transaction, so its first value is the one to check.
            Map<String, Object> row = server.transactions.values().iterator().next();
            assertEquals("SUCCESS|rider@example.com", row.get("transaction_status") + "|" + row.get("user_email_id"));
            assertFalse(String.valueOf(row.get("transaction_no")).isEmpty());
            assertEquals("2030-02-10 08:00:00.000", server.users.get(PHONE).get("expiry_date"));
        }
        // Both tables have one row here, so the cross join yields a single row that joins
        // transaction status, sync flag and local expiry.
        assertEquals("SUCCESS|1|2030-02-10 08:00:00.000", one("SELECT transaction_status || '|' || sync_status || '|' || expiry_date"
                + " FROM ridersapp_transaction_table, ridersapp_owner_table_local"));

        PayUTestHook.nextFlowFailed();
        next(AppHost.launch(payment()), 5000);
        synchronized (server) {
            // The failed flow adds a second transaction marked FAILURE and leaves the month gained
            // earlier unchanged.
            assertEquals(2, server.transactions.size());
            assertTrue(server.transactions.values().stream().anyMatch(r -> "FAILURE".equals(r.get("transaction_status"))));
            assertEquals("2030-02-10 08:00:00.000", server.users.get(PHONE).get("expiry_date"));
        }
    }

    /** The transactions list (newest first, failed marked) and the reminders with mark-read and Recharge. */
    @Test
    public void transactionsAndNotifications() throws Exception {
        AppHost.start();
        // This test skips registration: the splash is followed for 2 s and rows are then written
        // straight into the app database.
        AppHost.follow(AppHost.launch(SplashActivity.class), 2000);
        String insert = "INSERT INTO ridersapp_transaction_table (phone_no, tordaren_ref, transaction_amount, transaction_type,"
                + " transaction_status, transaction_date_time, sync_status) VALUES (?, ?, 99.0, 'TORDAREN_RECHARGE', ?, ?, 1)";
        db().execSQL(insert, new Object[]{PHONE, "ro1", "SUCCESS", "2030-01-10 08:00:00.000"});
        db().execSQL(insert, new Object[]{PHONE, "ro2", "USER_CANCELLED", "2030-01-11 09:30:00.000"});
        RecyclerView list = AppHost.launch(Transactions.class).findViewById(R.id.transactions_recyclerView);
        assertEquals(2, list.getChildCount());
        // Stored times are UTC, but the list shows them in the default zone as "dd-MMM-yyyy hh:mm
        // a", so the expected text is derived the same way.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String shown = new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(utc.parse("2030-01-11 09:30:00.000"));
        // Newest first, so the cancelled row from the later time is child 0.
        View first = list.getChildAt(0);
        assertEquals("Account Recharge|" + shown + "|99.0 INR", text(first, R.id.transaction_type_textView) + "|"
                + text(first, R.id.transaction_date_time_textView) + "|" + text(first, R.id.amount_textView));
        // The status icon shows on the cancelled row and is gone on the successful one.
        assertEquals(View.VISIBLE, first.findViewById(R.id.trans_status_imageView).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.trans_status_imageView).getVisibility());

        insert = "INSERT INTO ridersapp_in_app_notifications_table (notification_desc, notification_type, notification_read_status,"
                + " notification_date, notification_date_time) VALUES (?, 'TORDAREN_RECHARGE', 'UNREAD', ?, ?)";
        db().execSQL(insert, new Object[]{"Your account will expire in 3 days. Please recharge.", "2030-01-10", "2030-01-10 08:00:00.000"});
        db().execSQL(insert, new Object[]{"Your account will expire in 2 days. Please recharge.", "2030-01-11", "2030-01-11 08:00:00.000"});
        Activity notifications = AppHost.launch(InAppNotificationsActivity.class);
        list = notifications.findViewById(R.id.in_app_notification_recycler);
        assertEquals(2, list.getChildCount());
        first = list.getChildAt(0);
        // Notifications are also newest first, and type TORDAREN_RECHARGE is shown as "Account
        // recharge required".
        assertEquals("Account recharge required|Your account will expire in 2 days. Please recharge.",
                text(first, R.id.notification_type_textView) + "|" + text(first, R.id.notification_desc_textView));
        first.findViewById(R.id.mark_read_textView).performClick();
        // Idling lets the mark-read update and the list refresh finish before the checks.
        AppHost.idle();
        assertEquals("READ", one("SELECT notification_read_status FROM ridersapp_in_app_notifications_table WHERE notification_date = '2030-01-11'"));
        // A notification marked read leaves the list, so one remains.
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.recharge_floating_button).getVisibility());
        list.getChildAt(0).findViewById(R.id.recharge_floating_button).performClick();
        assertEquals("PrePaymentDetails", name(next(notifications, 1000)));

        notifications = AppHost.launch(InAppNotificationsActivity.class);
        ((RecyclerView) notifications.findViewById(R.id.in_app_notification_recycler)).getChildAt(0).findViewById(R.id.mark_read_textView).performClick();
        // Marking the last unread notification read leaves the screen, starting MainHomeActivity
        // and finishing this one.
        assertEquals("MainHomeActivity", name(next(notifications, 1000)));
        assertTrue(notifications.isFinishing());
    }

    /** MainHomeActivity as MainActivity (no extras) or a notification ("ChatFragment") starts it; no dialog yet. */
    private static Activity home(String fragment) {
        // Clearing the shadow's dialogs makes dialog() and the null checks see only dialogs from
        // this launch.
        ShadowDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class);
        return AppHost.launch(fragment == null ? intent : intent.putExtra("callNextFragment", fragment));
    }

    /** PayuMoneyPaymentActivity with the extras PrePaymentDetails passes. */
    private static Intent payment() {
        return new Intent(RuntimeEnvironment.getApplication(), PayuMoneyPaymentActivity.class).putExtra("keyUserPhone", PHONE)
                .putExtra("keyUserName", "Rider").putExtra("keyUserEmail", "rider@example.com").putExtra("keyAmount", "99.0")
                .putExtra("keyProductName", "Trailmark");
    }

    private static void expiry(StandInServer server, String expiry) {
        synchronized (server) {
            server.users.get(PHONE).put("expiry_date", expiry);
        }
    }

    private static AlertDialog dialog(long waitMillis) throws InterruptedException {
        // If the wait times out this returns null, or a dialog that is not showing.
        AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), waitMillis);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // An AlertDialog's message text is the android.R.id.message view in its window.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The next activity started within the wait (the app's starts are one queue). */
    private static Intent next(Activity activity, long waitMillis) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. Each poll pops one intent
        // off the app's queue, and the null check stops further pops once one is found.
        AppHost.until(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null, waitMillis);
        return next[0];
    }

    private static String name(Intent intent) {
        // getShortClassName gives ".Name" for classes in the app's package, and substring(1) drops
        // the dot.
        return intent.getComponent().getShortClassName().substring(1);
    }

    private static String salt() {
        String salt = System.getenv("RIDERSAPP_MERCHANT_SALT");
        // Reads RIDERSAPP_MERCHANT_SALT from the environment and uses a fixed default when it is
        // unset or empty.
        return salt == null || salt.isEmpty() ? "local-merchant-salt" : salt;
    }

    private static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"))) {
            // Two lowercase hex digits per byte, so the 64-byte digest becomes 128 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static SQLiteDatabase db() {
        // Opens the app's own database by the name it uses, so tests can read and seed its tables
        // directly.
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(), Context.MODE_PRIVATE, null);
    }

    private static String one(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            // Returns the first column of the first row, or null when the query returns no rows;
            // the cursor is closed either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
