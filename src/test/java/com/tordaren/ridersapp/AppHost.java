package com.tordaren.ridersapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

/**
 * The host's part for the tests and the start: the stand-in server, Firebase's init provider (Robolectric runs no
 * manifest providers), the user's answer to the permission dialog, and following the screens the app starts.
 */
final class AppHost {
    private AppHost() {}

    /** The stand-in server, emptied; Firebase started as at process start on a device. */
    static StandInServer start() {
        StandInServer server = StandInServer.start();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        }
        return server;
    }

    /** Static Firebase state would keep the previous test's Application (one shared sandbox). */
    static void stop() {
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    /** Creates, starts and resumes an activity as the system does for the intent. */
    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Activity launch(Class<? extends Activity> type) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Answers a pending permission request as a user who allows everything. */
    static boolean allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
        return true;
    }

    /**
     * Follows the screens the app starts from the given one, allowing its permission requests, until a screen
     * stays (no new start within the wait); returns the screen showing.
     */
    static Activity follow(Activity activity, long waitMillis) throws InterruptedException {
        while (true) {
            allowPermissions(activity);
            final Activity from = activity;
            final Intent[] next = new Intent[1];
            until(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null, waitMillis);
            if (next[0] == null || next[0].getComponent() == null) {
                return activity;
            }
            activity = launch(next[0]);
        }
    }

    /** Runs the (PAUSED) main looper until done() or the time is up; returns done(). */
    static boolean until(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        idle();
        return done.getAsBoolean();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a user sees on the screen, in order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A first start (to Registration, which makes the local tables), then UserName as after the phone's verification. */
    static void register(String phone) throws Exception {
        AppHost.follow(AppHost.launch(SplashActivity.class), 5000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserName.class)
                .putExtra("intentPhoneNo", phone)
                .putExtra("intentPhoneNoWTCode", phone.substring(3))
                .putExtra("intentUserName", "")
                .putExtra("intentPhoneImei", "");
        Activity userName = AppHost.launch(intent);
        ((EditText) userName.findViewById(R.id.display_name_edittext)).setText("Rider");
        ((CheckBox) userName.findViewById(R.id.privacy_statement_checkBox)).setChecked(true);
        ((CheckBox) userName.findViewById(R.id.terms_conditions_checkBox)).setChecked(true);
        userName.findViewById(R.id.finish_button).performClick();
        assertTrue("registered", AppHost.until(userName::isFinishing, 20000));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the starts the registration made are behind the user now
        }
    }
}
