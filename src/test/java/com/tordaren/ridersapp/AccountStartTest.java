/*
 * Drives the app's account start under Robolectric against StandInServer. Each test starts the
 * server through AppHost, launches a screen and acts on its views. It then checks the screens the
 * app started, the toasts and dialogs it showed, the server's maps and the app's local SQLite
 * tables. Starts are read one by one from Robolectric's queue of started intents, so a step whose
 * starts matter must first drain the older ones. The server's maps and fields are read and changed
 * only inside blocks synchronized on the server.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The start's routing, registration, the code, the name, the push token, the encryption keys. */
@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {
    /**
     * The phone with its +91 country code, the form that keys the server's users and fills
     * intentPhoneNo; the ten digits after the code are the form typed into Registration.
     */
    private static final String PHONE = "+919876543210";
    /**
     * Holds the connection info that online(false) took away, so that online(true) can put the
     * same info back.
     */
    private static NetworkInfo network;

    /**
     * Runs after every test so Firebase's static instances do not carry the finished test's
     * Application into the next test.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** No owner row -> Registration; a registered phone -> status check -> MainHomeActivity. */
    @Test
    public void startRoutesByOwnerRowAndStatus() throws Exception {
        // With an empty server and no owner row, following the splash screen must stop on
        // Registration; AppHost.follow grants each permission request on the way.
        AppHost.start();
        assertTrue(AppHost.follow(AppHost.launch(SplashActivity.class), 2000) instanceof Registration);
        // After the registration the local owner row exists and the server knows the phone, so the
        // same launch must end on the home screen instead.
        AppHost.register(PHONE);
        assertTrue(AppHost.follow(AppHost.launch(SplashActivity.class), 2000) instanceof MainHomeActivity);
    }

    /** The start's branches: a denied permission, blocked, update required, changed device, no network with Retry. */
    @Test
    public void startStatusBranches() throws Exception {
        StandInServer server = AppHost.start();
        Activity main = AppHost.launch(MainActivity.class);
        // Of the permissions MainActivity asked for, only the last is refused: a new int array is
        // all zeros, which is PERMISSION_GRANTED, so only the last entry is set to DENIED.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        answers[asked.length - 1] = PackageManager.PERMISSION_DENIED;
        // The request code 123 is passed back together with the same permission list.
        main.onRequestPermissionsResult(123, asked, answers);
        assertEquals("Permissions NOT Granted, closing the app", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        AppHost.register(PHONE);
        // Lines taken up here run from here to the next synchronized block: each server state is
        // set, MainActivity is started fresh, and the answer it shows is checked.
        synchronized (server) {
            server.users.get(PHONE).put("blocked", 1);
        }
        main = startMain();
        assertEquals("Your account is blocked, please contact support.", dialogMessage(5000));
        // A wait of zero checks the start queue once after the looper is idled, so the blocked
        // dialog must not have started any screen.
        assertNull(next(main, 0));
        synchronized (server) {
            server.users.get(PHONE).put("blocked", 0);
            // A required version the app does not meet makes the status check show the update
            // dialog; its positive button must open the store page as an ACTION_VIEW intent.
            server.requiredAppVersion = "9.9.9";
        }
        main = startMain();
        assertEquals("For security reasons, please update the app to latest version", dialogMessage(5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = next(main, 1000);
        assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=com.tordaren.ridersapp",
                store.getAction() + " " + store.getDataString());
        synchronized (server) {
            server.requiredAppVersion = null;
            // The local owner row stays while the server forgets the phone, which the app answers
            // with the changed-device dialog and a start of Registration.
            server.users.remove(PHONE);
        }
        main = startMain();
        assertEquals("Looks like you have changed device, please verify number again.", dialogMessage(5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Registration", name(next(main, 1000)));

        // The phone is known again, so once the network is back the only thing between
        // MainActivity and the home screen is the missing connection.
        server.registerUser(PHONE, "Rider");
        online(false);
        main = startMain();
        // Offline, the message shows in a snackbar and nothing is started within half a second.
        assertTrue(AppHost.texts(main).contains("No network connection."));
        assertNull(next(main, 500));
        online(true);
        // Material's snackbar action view carries the Retry button; clicking it after online(true)
        // repeats the check that now succeeds.
        TextView retry = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        assertEquals("MainHomeActivity", name(next(main, 5000)));
    }

    /** Registration refuses an empty field, adds +91 and opens VerifyPhoneActivity (the server's name if known). */
    @Test
    public void registrationOpensVerification() throws Exception {
        StandInServer server = AppHost.start();
        Activity registration = AppHost.launch(Registration.class);
        // An empty number sets an error on the field and starts nothing.
        registration.findViewById(R.id.next_button).performClick();
        assertEquals("Please enter Phone number", String.valueOf(((EditText) registration.findViewById(R.id.phone_no_edittext)).getError()));
        assertNull(next(registration, 500));
        Intent verify = next(phoneNumber(registration, "9876543210"), 5000);
        // The extras are joined with '|': the phone with code, the ten digits, then an empty user
        // name because the server does not know this phone yet.
        assertEquals("VerifyPhoneActivity " + PHONE + "|9876543210|", name(verify) + " " + extras(verify, "intentPhoneNo", "intentPhoneNoWTCode", "intentUserName"));

        online(false);
        // Offline, Registration starts no verification screen and only shows a toast.
        assertNull(next(phoneNumber(AppHost.launch(Registration.class), "9811111111"), 500));
        assertEquals("Please check connection", ShadowToast.getTextOfLatestToast());
        online(true);
        // Once the server knows the number, the name it holds is passed on to VerifyPhoneActivity
        // as intentUserName.
        server.registerUser("+919811111111", "Asha");
        assertEquals("Asha", next(phoneNumber(AppHost.launch(Registration.class), "9811111111"), 5000).getStringExtra("intentUserName"));
    }

    /** The code from the sign-in stand-in opens UserName; a short or a wrong code does not. */
    @Test
    public void verifyCodeOpensUserName() throws Exception {
        AppHost.start();
        Activity verify = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), VerifyPhoneActivity.class)
                .putExtra("intentPhoneNo", PHONE).putExtra("intentPhoneNoWTCode", "9876543210").putExtra("intentUserName", ""));
        // The last log line of the PhoneAuthProvider tag must name the phone; its last six
        // characters are read as the sign-in code.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String log = logs.get(logs.size() - 1).msg;
        assertTrue(log.contains(PHONE));
        String code = log.substring(log.length() - 6);
        EditText codeText = verify.findViewById(R.id.editTextCode);
        // Three digits are refused on the field before any sign-in is tried.
        codeText.setText("123");
        verify.findViewById(R.id.buttonSignIn).performClick();
        assertEquals("Enter valid code", String.valueOf(codeText.getError()));
        // Only the first digit is changed, so the code keeps its length and is just wrong: for
        // example 123456 becomes 223456, and any code not starting with 1 gets a 1.
        codeText.setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        verify.findViewById(R.id.buttonSignIn).performClick();
        // A wrong code starts nothing within 200 ms and ends in a toast instead.
        assertNull(next(verify, 200));
        assertEquals("Invalid code entered.", ShadowToast.getTextOfLatestToast());

        codeText.setText(code);
        verify.findViewById(R.id.buttonSignIn).performClick();
        Intent userName = next(verify, 2000);
        // The correct code opens UserName with the same phone extras, the empty name, and
        // NOT_AVAILABLE as intentPhoneImei.
        assertEquals("UserName " + PHONE + "|9876543210||NOT_AVAILABLE", name(userName) + " "
                + extras(userName, "intentPhoneNo", "intentPhoneNoWTCode", "intentUserName", "intentPhoneImei"));
    }

    /** Name, referral code, both boxes -> userNameLink -> server user and owner row -> MainActivity. */
    @Test
    public void userNameRegisters() throws Exception {
        StandInServer server = AppHost.start();
        // Following the splash screen first lets Registration create the local tables that
        // UserName writes into.
        AppHost.follow(AppHost.launch(SplashActivity.class), 2000);
        // A second user exists on the server before the form is sent with a referral code, and
        // that referral code must be accepted.
        server.registerUser("+919811111111", "Asha");
        Activity userName = fill(launchUserName(""), "Ravi Kumar", "Ash11111", true, true);
        assertEquals("MainActivity", name(next(userName, 5000)));
        assertEquals("Successfully registered", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            Map<String, Object> user = server.users.get(PHONE);
            // The server's user must hold the name, its own referral code and the code it was
            // referred by. The expected codes here and below are the name's first letters, up to
            // three, followed by 54321: Ravi Kumar gives Rav54321 and Al gives Al54321.
            assertEquals("Ravi Kumar|Rav54321|Ash11111", user.get("username") + "|" + user.get("user_referral_code") + "|" + user.get("referred_by_code"));
        }
        // The same name and referral code, with the phone's ten digits, must also land in the
        // local owner row for this phone.
        assertEquals("Ravi Kumar|Rav54321|9876543210", one("SELECT username || '|' || user_referral_code || '|' || phoneno_without_code"
                + " FROM ridersapp_owner_table_local WHERE phoneno = '" + PHONE + "'"));
    }

    /** The name's rules: both boxes, letters only, an unknown referral code, a short name; a known name hides the referral field. */
    @Test
    public void userNameRules() throws Exception {
        StandInServer server = AppHost.start();
        AppHost.follow(AppHost.launch(SplashActivity.class), 2000);
        // Only the privacy box is checked here, which is enough to refuse the form with a toast.
        Activity userName = fill(launchUserName(""), "Ravi", "", true, false);
        assertEquals("Agree to Privacy Statements and Terms and Conditions", ShadowToast.getTextOfLatestToast());
        // A name with digits sets an error on the name field.
        fill(userName, "R2D2", "", true, true);
        assertEquals("Please enter only alphabets", String.valueOf(((EditText) userName.findViewById(R.id.display_name_edittext)).getError()));
        fill(userName, "Ravi", "NOPE1234", true, true);
        // An unknown referral code is only refused once the server has answered, so this polls for
        // the toast for up to 20 s rather than checking right after fill.
        assertTrue(AppHost.until(() -> "Incorrect Referral Code".equals(ShadowToast.getTextOfLatestToast()), 20000));
        synchronized (server) {
            // The refused referral code must leave the server without any user.
            assertTrue(server.users.isEmpty());
        }
        // A two-letter name is accepted and registers the user.
        fill(userName, "Al", "", true, true);
        assertEquals("MainActivity", name(next(userName, 5000)));
        synchronized (server) {
            assertEquals("Al54321", server.users.get(PHONE).get("user_referral_code"));
        }
        // When UserName is opened with a name the server already knows, the referral block is
        // hidden.
        assertEquals(View.GONE, launchUserName("Asha").findViewById(R.id.referral_code_LinearBlock).getVisibility());
    }

    /** A new token (onNewToken) is kept locally and sent by MainHomeActivity (saveToken), then marked sent. */
    @Test
    public void pushTokenSentByHome() throws Exception {
        StandInServer server = AppHost.start();
        AppHost.register(PHONE);
        // The service is built and handed a token directly, as the push library would on a new
        // token.
        Robolectric.buildService(TordaRenFirebaseInstanceIdService.class).create().get().onNewToken("token-1");
        // Before any home screen runs, the token is stored with updated_to_server 0.
        assertEquals("token-1|0", one("SELECT ridersapp_registration_token || '|' || updated_to_server FROM ridersapp_local_registration_table"));
        AppHost.launch(MainHomeActivity.class);
        // The home screen sends the token in the background, so this polls the local flag until it
        // becomes 1.
        assertTrue(AppHost.until(() -> "1".equals(one("SELECT updated_to_server FROM ridersapp_local_registration_table")), 20000));
        synchronized (server) {
            assertEquals("token-1", server.tokens.get(PHONE));
        }
    }

    /** EncryptKeySync stores the server's keys by version, updates a changed key; No_Keys keeps them. */
    @Test
    public void encryptKeysStored() throws Exception {
        StandInServer server = AppHost.start();
        AppHost.register(PHONE);
        String first;
        synchronized (server) {
            // The expected local row has the format key|version|active flag|separator, here with
            // version 1, active flag 1 and separator > for the server's first key.
            first = server.encryptKeys.get(0).get("encrypt_key") + "|1|1|>";
        }
        AppHost.launch(MainHomeActivity.class);
        assertTrue(AppHost.until(() -> first.equals(keys()), 20000));
        synchronized (server) {
            // The first key's value changes and a second, inactive key with version 2 is added;
            // the next sync must update row 1 and insert row 2.
            server.encryptKeys.get(0).put("encrypt_key", "BBBBBBBBBBBBBBBB");
            server.encryptKeys.add(Map.of("encrypt_key", "CCCCCCCCCCCCCCCC", "encrypt_key_version", "2", "active_key_ind", 0, "iv_separator", ">"));
        }
        String both = "BBBBBBBBBBBBBBBB|1|1|>;CCCCCCCCCCCCCCCC|2|0|>";
        AppHost.launch(MainHomeActivity.class);
        assertTrue(AppHost.until(() -> both.equals(keys()), 20000));
        synchronized (server) {
            // With no keys on the server, the sync must show a toast and keep both local rows
            // unchanged.
            server.encryptKeys.clear();
        }
        AppHost.launch(MainHomeActivity.class);
        assertTrue(AppHost.until(() -> "Check connection".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(both, keys());
    }

    private static String keys() {
        // Joins every key row as key|version|active|separator, separated by ';', reading them from
        // a subquery sorted by version.
        return one("SELECT group_concat(encrypt_key || '|' || encrypt_key_version || '|' || active_key_ind || '|' || iv_separator, ';')"
                + " FROM (SELECT * FROM ridersapp_encrypt_key_table ORDER BY encrypt_key_version)");
    }

    /**
     * Types the number and presses Next, then returns the same activity so that a call can pass it
     * straight to next().
     */
    private static Activity phoneNumber(Activity registration, String number) {
        ((EditText) registration.findViewById(R.id.phone_no_edittext)).setText(number);
        registration.findViewById(R.id.next_button).performClick();
        return registration;
    }

    private static Activity launchUserName(String name) {
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), UserName.class).putExtra("intentPhoneNo", PHONE)
                .putExtra("intentPhoneNoWTCode", "9876543210").putExtra("intentUserName", name).putExtra("intentPhoneImei", "NOT_AVAILABLE"));
    }

    /**
     * Sets all four fields before the click, then idles the main looper once. Checks that run
     * straight away are visible on return; results that need the server must be polled with
     * AppHost.until.
     */
    private static Activity fill(Activity userName, String name, String referral, boolean privacy, boolean terms) {
        ((EditText) userName.findViewById(R.id.display_name_edittext)).setText(name);
        ((EditText) userName.findViewById(R.id.referral_code_edittext)).setText(referral);
        ((CheckBox) userName.findViewById(R.id.privacy_statement_checkBox)).setChecked(privacy);
        ((CheckBox) userName.findViewById(R.id.terms_conditions_checkBox)).setChecked(terms);
        userName.findViewById(R.id.finish_button).performClick();
        AppHost.idle();
        return userName;
    }

    private static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline saves the current info before clearing it. online(true) must therefore
        // follow an online(false), or it would set null and leave the app offline.
        network = online ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** MainActivity started anew (as SplashActivity does), no dialog and no start left from before. */
    private static Activity startMain() {
        // Clears the latest dialog and drains earlier starts, so that dialogMessage and next()
        // only see what this new MainActivity does.
        ShadowDialog.reset();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the starts before this one
        }
        return AppHost.launch(MainActivity.class);
    }

    private static String dialogMessage(long waitMillis) throws InterruptedException {
        // Waits for a dialog that is showing, then reads its message view. The wait's result is
        // ignored, so when no dialog appears the line after it fails.
        AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), waitMillis);
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    /** The next activity started within the wait (the app's starts are one queue), or null. */
    private static Intent next(Activity activity, long waitMillis) throws InterruptedException {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local variable, so a one-element array holds the intent. It is
        // checked first because each getNextStartedActivity call takes an intent off the queue,
        // and polling again would lose a found intent.
        AppHost.until(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null, waitMillis);
        return next[0];
    }

    private static String name(Intent intent) {
        // For an activity in the app's package, the short class name is the class name with a
        // leading dot, for example .Registration; substring(1) drops that dot.
        return intent.getComponent().getShortClassName().substring(1);
    }

    private static String extras(Intent intent, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            // The separator comes before every key except the first. A missing extra is appended
            // as the word null, so an empty string and an absent extra differ in the result.
            text.append(text.length() == 0 ? "" : "|").append(intent.getStringExtra(key));
        }
        return text.toString();
    }

    private static String one(String sql) {
        // Opens the app's database on each call and closes the cursor when done; the value is the
        // first column of the first row, or null when there are no rows.
        try (Cursor c = RuntimeEnvironment.getApplication().openOrCreateDatabase(AppConstantsClass.DatabaseNames.getDatabaseName(),
                Context.MODE_PRIVATE, null).rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
