/*
 * Exercises the owner's garage tab, AddVehicleDetails and the two encryption screens under
 * Robolectric, and checks the vehicles table through LocationTest.db(). Most tests start the app
 * host and register LocationTest.OWNER before opening screens; tearDown stops the host. home()
 * opens MainHomeActivity on a bottom-navigation tab. rows() renders the garage list into one
 * comparable string, click() taps a view inside a row, and dialog() finds the showing dialog that
 * holds a given view. The photo steps rely on MediaTest to serve a gallery image, answer the
 * picker and drive the crop.
 */
package com.tordaren.ridersapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.*;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The garage (list, default, delete with confirm) and a vehicle added with its photo; the encryption screens. */
@RunWith(RobolectricTestRunner.class)
public class GarageTest {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** A tab of the home screen's bottom navigation. */
    private static Activity home(int tab) {
        // A fresh MainHomeActivity on each call; selecting the tab and then idling lets its
        // fragment load the list.
        Activity home = AppHost.launch(MainHomeActivity.class);
        ((BottomNavigationView) home.findViewById(R.id.main_home_bottom_navigation)).setSelectedItemId(tab);
        AppHost.idle();
        return home;
    }

    /** The garage's rows in list order, each "make|model|cc|distance" and "|Default" when so marked. */
    private static String rows(Activity home) {
        RecyclerView list = home.findViewById(R.id.vehicles_owned_recyclerView);
        // Laying the list out at 1000 by 4000 makes the RecyclerView bind its rows, so
        // getChildCount counts the rows that fit that height.
        list.layout(0, 0, 1000, 4000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            for (int id : new int[]{R.id.make_name_textView, R.id.model_name_textView, R.id.capacity_textView, R.id.distance_travelled_textView}) {
                // Fields are joined by "|" with nothing after the distance, e.g. "KTM|Duke
                // 390|373|0 KM".
                rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.distance_travelled_textView ? "" : "|");
            }
            // A row ends in "|Default" only when its badge is visible, then a newline, so
            // splitting on "\n" counts the rows.
            rows.append(row.findViewById(R.id.default_vehicle_textView).getVisibility() == View.VISIBLE ? "|Default\n" : "\n");
        }
        return rows.toString();
    }

    /**
     * row is the child index in the laid-out list, which is the on-screen position; idling runs
     * the click's work.
     */
    private static void click(Activity home, int row, int id) {
        ((RecyclerView) home.findViewById(R.id.vehicles_owned_recyclerView)).getChildAt(row).findViewById(id).performClick();
        AppHost.idle();
    }

    /** The showing dialog holding that view (with that text); the dashboard behind may show its own dialogs meanwhile. */
    private static <T extends Dialog> T dialog(Class<T> type, int viewId, String text) {
        // Idles first so that dialogs posted by earlier clicks are already showing.
        AppHost.idle();
        T found = null;
        // Every shown dialog is scanned and the last match is kept, so the newest matching dialog
        // wins over an older one still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.findViewById(viewId) : null;
            // A null text accepts any dialog holding the view; otherwise the view is read as a
            // TextView and its text must match exactly.
            if (type.isInstance(dialog) && view != null && (text == null || text.equals(((TextView) view).getText().toString()))) {
                found = type.cast(dialog);
            }
        }
        // null when no showing dialog matches.
        return found;
    }

    @Test
    public void garageListsDefaultFirstChangesDefaultAndDeletesOnConfirm() throws Exception {
        AppHost.start();
        AppHost.register(LocationTest.OWNER);
        // as AddVehicleDetails stores them, with the distance DistanceTravelledService adds (metres)
        for (Object[] vehicle : new Object[][]{{"Royal Enfield", "Classic 350", 0, 349, 12345.6}, {"KTM", "Duke 390", 1, 373, 0}, {"Honda", "CB350", 0, 348, 1000}}) {
            LocationTest.db().execSQL("INSERT INTO ridersapp_owner_vehicles_table (vehicle_make,vehicle_model,default_vehicle,capacity_cc,model_year,"
                    + "purchase_date,model_photo_one,model_photo_two,model_photo_three,model_photo_four,distance_ridden) VALUES (?,?,?,?,2020,"
                    + "'01-Jan-2020','','','','',?);", vehicle);
        }
        Activity home = home(R.id.imageButton_chatsOverView_garage);
        // The default vehicle comes first and the rest keep insert order. Distances are metres
        // over 1000: 12345.6 gives 12.35 KM, 1000 gives 1 KM and 0 gives 0 KM.
        assertEquals("KTM|Duke 390|373|0 KM|Default\nRoyal Enfield|Classic 350|349|12.35 KM\nHonda|CB350|348|1 KM\n", rows(home));

        // The options button reveals row 1's actions; making the Royal Enfield default moves it to
        // the top and clears the KTM's badge.
        click(home, 1, R.id.options_vehicle_imageButton);
        click(home, 1, R.id.default_vehicle_imageButton);
        assertEquals("Royal Enfield|Classic 350|349|12.35 KM|Default\nKTM|Duke 390|373|0 KM\nHonda|CB350|348|1 KM\n", rows(home));

        // delete the KTM: Cancel keeps it, Delete removes it; the newest vehicle is then the one default
        click(home, 1, R.id.delete_vehicle_imageButton);
        // The confirm dialog is found by its message text.
        AlertDialog confirm = dialog(AlertDialog.class, android.R.id.message, "Please confirm to delete vehicle");
        // Cancel closes the dialog and leaves all three rows.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(confirm.isShowing());
        assertEquals(3, rows(home).split("\n").length);
        // Row 1 is still the KTM, because cancelling changed nothing.
        click(home, 1, R.id.delete_vehicle_imageButton);
        dialog(AlertDialog.class, android.R.id.message, "Please confirm to delete vehicle").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The KTM is gone, and the Honda, inserted last, is now default and listed first.
        assertEquals("Honda|CB350|348|1 KM|Default\nRoyal Enfield|Classic 350|349|12.35 KM\n", rows(home));

        // With miles chosen in settings, the same metres convert to miles: 12345.6 / 1609.344 ≈
        // 7.67.
        LocationTest.db().execSQL("UPDATE ridersapp_settings_table SET distance_miles = 1 WHERE _id = 1;");
        // A new home screen is opened so the setting is read afresh.
        assertTrue(rows(home(R.id.imageButton_chatsOverView_garage)).contains("Royal Enfield|Classic 350|349|7.67 Miles"));
    }

    @Test
    public void vehicleIsAddedWithACroppedPhoto() throws Exception {
        AppHost.start();
        AppHost.register(LocationTest.OWNER);
        MediaTest.Gallery.install();
        Activity home = home(R.id.imageButton_chatsOverView_garage);
        home.findViewById(R.id.button_add_new_vehicle).performClick();
        // The add button finishes the home screen and starts AddVehicleDetails, which
        // MediaTest.next returns.
        assertTrue(home.isFinishing());
        Activity add = MediaTest.next(home, AddVehicleDetails.class);

        // the photo: picked, cropped to its left half in the edit dialog, then selected
        add.findViewById(R.id.button_get_ride_details_img_edit).performClick();
        // A 600 by 400 gallery image answers the picker, and the edit dialog then opens with its
        // crop button.
        MediaTest.answer(add, Activity.RESULT_OK, new Intent().setData(MediaTest.galleryPhoto(600, 400)));
        AlertDialog editDialog = dialog(AlertDialog.class, R.id.imageButton_crop_image, null);
        editDialog.findViewById(R.id.imageButton_crop_image).performClick();
        // MediaTest.crop drives the crop screen; the saved photo is checked below as 300 by 400.
        MediaTest.crop(add, 600, 400, 600, 200, 300, 200);
        editDialog.findViewById(R.id.select_image).performClick();

        ((EditText) add.findViewById(R.id.editText_vehicle_make)).setText("Honda");
        ((EditText) add.findViewById(R.id.editText_vehicle_model)).setText("CB350");
        ((EditText) add.findViewById(R.id.editText_vehicle_cc)).setText("348");
        add.findViewById(R.id.editText_model_year).performClick();
        // Confirms the year picker without changing it, so the current year is stored.
        dialog(AlertDialog.class, R.id.numberPicker1, null).findViewById(R.id.button1).performClick();
        add.findViewById(R.id.editText_purchase_date).performClick();
        // The date picker is found by its positive button; the date set here is stored as
        // "14-Mar-2021".
        DatePickerDialog datePicker = dialog(DatePickerDialog.class, android.R.id.button1, null);
        datePicker.updateDate(2021, Calendar.MARCH, 14);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        add.findViewById(R.id.button_Next_get_ride_details).performClick();
        // Saving finishes the screen, and its started intent reopens home on the garage.
        assertTrue("saved", AppHost.until(add::isFinishing, 20000));
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals("OwnerGarageFragment", next.getStringExtra("callNextFragment"));
        // The only vehicle becomes the default, with no distance yet.
        assertEquals("Honda|CB350|348|0 KM|Default\n", rows(AppHost.launch(next)));
        try (Cursor c = LocationTest.db().rawQuery("SELECT model_year, purchase_date, model_photo_one FROM ridersapp_owner_vehicles_table;", null)) {
            c.moveToFirst();
            assertEquals(Calendar.getInstance().get(Calendar.YEAR), c.getInt(0));
            assertEquals("14-Mar-2021", c.getString(1));
            // The photo is saved under the vehicles folder, with a name starting with the owner's
            // number without its plus sign.
            assertTrue(c.getString(2), c.getString(2).contains("/TordaRen/Media/TordaRenImages/TordaRenVehicles/919800000001_"));
            // The width may be off by up to 3 pixels; the height must be exactly 400.
            assertEquals(300, MediaTest.bounds(new java.io.File(c.getString(2))).outWidth, 3);
            assertEquals(400, MediaTest.bounds(new java.io.File(c.getString(2))).outHeight);
        }
    }

    @Test
    public void addVehicleRefusesEmptyFieldsAndOffline() throws Exception {
        AppHost.start();
        AppHost.register(LocationTest.OWNER);
        Activity add = AppHost.launch(AddVehicleDetails.class);
        View next = add.findViewById(R.id.button_Next_get_ride_details);
        // With every field empty, the make field gets an error and a toast asks for the required
        // fields.
        next.performClick();
        assertNotNull(((EditText) add.findViewById(R.id.editText_vehicle_make)).getError());
        assertEquals("Please enter required fields", ShadowToast.getTextOfLatestToast());
        int[] fields = {R.id.editText_vehicle_make, R.id.editText_vehicle_model, R.id.editText_vehicle_cc, R.id.editText_model_year};
        // Make, model, cc and year get "2020", so the purchase date is checked next and gets its
        // own error.
        for (int id : fields) {
            ((EditText) add.findViewById(id)).setText("2020");
        }
        next.performClick();
        assertNotNull(((EditText) add.findViewById(R.id.editText_purchase_date)).getError());

        ((EditText) add.findViewById(R.id.editText_purchase_date)).setText("14-Mar-2021");
        // Clearing the active network makes the save fail its connectivity check.
        shadowOf((ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        next.performClick();
        assertEquals("Please check connection", ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this waits out the whole bound, giving any background save
        // time to run before the checks.
        AppHost.until(() -> false, 300);
        assertFalse(add.isFinishing());
        // Nothing is stored, and the screen stays open.
        assertEquals(0, LocationTest.count("SELECT * FROM ridersapp_owner_vehicles_table;"));
    }

    @Test
    public void encryptionScreensOpen() throws Exception {
        AppHost.start();
        // Each encryption screen opens and shows its title.
        assertTrue(AppHost.texts(AppHost.launch(CreateEncryptLinks.class)).contains("Encryption links"));
        assertTrue(AppHost.texts(AppHost.launch(AESEncryption.class)).contains("Encryption"));
    }
}
