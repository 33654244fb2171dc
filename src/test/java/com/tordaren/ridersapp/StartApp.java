package com.tordaren.ridersapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app in its host as a user starts it. Starts the stand-in server, launches SplashActivity,
 * allows the permissions MainActivity asks for, follows the app to the screen it routes to, prints that screen and
 * its texts and saves a screenshot as target/start.png. With -Dridersapp.phone=+91XXXXXXXXXX that phone is first
 * registered through UserName (the server's user and the owner row), as after its verification.
 * Run: mvn -B test -Dtest=StartApp [-Dridersapp.phone=+919876543210]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        AppHost.start();
        String phone = System.getProperty("ridersapp.phone", "");
        if (!phone.isEmpty()) {
            AppHost.register(phone);
        }
        Activity showing = AppHost.follow(AppHost.launch(SplashActivity.class), 5000);
        System.out.println("Showing: " + showing.getClass().getSimpleName());
        for (String text : AppHost.texts(showing)) {
            System.out.println("  " + text);
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            collectDialogTexts(dialog.getWindow().getDecorView());
        }
        View root = showing.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("basedir", "."), "target/start.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("Screenshot: " + out);
    }

    private static void collectDialogTexts(View view) {
        if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE
                && ((android.widget.TextView) view).getText().length() > 0) {
            System.out.println("  " + ((android.widget.TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectDialogTexts(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }
}
