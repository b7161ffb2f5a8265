/*
 * Robolectric tests that start MapsActivity against a fresh database and a faked GPS fix, then
 * check the toolbar, the row contents, saving through the menu and the way into settings.
 * PlacesListTest and SettingsTest use the static helpers too. save writes rows straight to the
 * database before start builds the activity, row and names read the list through its adapter, and
 * geocode and saveThroughMenu drive the save path. Each step that posts work to the main looper is
 * followed by idle, so the assertions see its effect.
 */
package com.evvitro.francesco.dovemitrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * The start, the list rows, saving and the way to the settings, driven through MapsActivity.
 * Also holds the helpers that the other tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the location permission and gives the GPS provider a fix (none where fix is null). */
    static MapsActivity start(Location fix) {
        // Granted before the activity is built, so onCreate starts updates instead of asking for
        // the permission.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This becomes MapsActivity's first fix; null leaves it with none.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Runs the work posted during creation before the caller checks anything.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    static void save(String name, double latitude, double longitude, String address, long time) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Writes straight to the database, so it must run before start if the first list load is
        // to include the row; the 4 by 4 PNG gives the row an image.
        new DatabaseHelper(app()).saveLocation(new LocationData(name, png.toByteArray(), latitude, longitude, address, time));
    }

    /** Row i of the list that MapsActivity shows now. */
    static View row(MapsActivity activity, int i) {
        ListView list = activity.findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row from its current cursor.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int count(MapsActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        // A list with no adapter set yet counts as empty.
        return adapter == null ? 0 : adapter.getCount();
    }

    static String names(MapsActivity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count(activity); i++) {
            // Joins the names in list order with commas, as "Home,Work".
            names.append(names.length() == 0 ? "" : ",").append(text(row(activity, i), R.id.text_location_name));
        }
        return names.toString();
    }

    static void geocode(MapsActivity activity, String line) {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, line);
        // From now on the faked geocoder answers any coordinates with this one address.
        shadowOf(activity.geocoder).setFromLocation(Collections.singletonList(address));
    }

    /** Types the name into the save dialog and presses OK; returns the dialog. */
    static AlertDialog saveThroughMenu(MapsActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.save);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        // The click goes through the listener set after show, so a refused name leaves the dialog
        // open for the caller to check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void startShowsToolbarAndEmptyList() {
        MapsActivity activity = start(fix(45, 9));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(app().getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(0, count(activity));
        assertNotNull(MapsActivity.tts);
    }

    @Test
    public void rowsShowNamePictureCoordinatesDistanceAndAddress() {
        save("Home", 45.7625, 9.19, "Via Roma 1, Milano", 1);
        save("Far", 45.8625, 9.19, "Via Po 2, Milano", 2);
        // The fix is 0.0005 degrees east of Home: 0.0005 × 111320 m × cos 45.76° ≈ 39 m. Far is
        // 0.1 degrees north, about 11.1 km, shown as 11.11 km, while rows under a kilometre show
        // whole metres.
        MapsActivity activity = start(fix(45.7625, 9.1905));

        View near = row(activity, 0);
        assertEquals("Home", text(near, R.id.text_location_name));
        assertNotNull(((ImageView) near.findViewById(R.id.image_location)).getDrawable());
        // 45.7625 is 45° 45.75', which gives 45'45"; 9.19 is 9° 11.4', which gives 11'24".
        assertEquals("45°45'45.00\" N, 9°11'24.00\" E", text(near, R.id.text_location_coordinates));
        assertEquals("Distance: 39m", text(near, R.id.text_location_distance));
        assertEquals("Via Roma 1, Milano", text(near, R.id.text_location_address_full));
        assertEquals("Distance: 11.11 km", text(row(activity, 1), R.id.text_location_distance));
    }

    @Test
    public void settingsOpenFromTheMenuAndTheUpArrowClosesThem() {
        MapsActivity activity = start(fix(45, 9));
        shadowOf(activity).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        assertFalse(settings.isFinishing());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void savedPlacesShowWithTheirAddressAndDistance() {
        MapsActivity activity = start(fix(45.7625, 9.19));
        // Each save takes the address that the faked geocoder gives at that moment.
        geocode(activity, "Via Roma 1, Milano");
        saveThroughMenu(activity, "Home");
        assertEquals(app().getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());

        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix, 0.1 degrees north, reaches onLocationChanged, so Work is saved there
        // and the distances are then measured from it: Home 11.11 km, Work 0m.
        shadowOf(locationManager).simulateLocation(fix(45.8625, 9.19));
        idle();
        geocode(activity, "Via Po 2, Milano");
        saveThroughMenu(activity, "Work");

        assertEquals("Home,Work", names(activity));
        assertEquals("Via Roma 1, Milano", text(row(activity, 0), R.id.text_location_address_full));
        assertEquals("Distance: 11.11 km", text(row(activity, 0), R.id.text_location_distance));
        assertEquals("Via Po 2, Milano", text(row(activity, 1), R.id.text_location_address_full));
        assertEquals("Distance: 0m", text(row(activity, 1), R.id.text_location_distance));
    }

    @Test
    public void savingUnderASavedNameOverwritesThatPlace() {
        MapsActivity activity = start(fix(45.7625, 9.19));
        saveThroughMenu(activity, "Home");
        saveThroughMenu(activity, "Work");
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(-12.5, -12.5));
        idle();
        // Saving the same name again after moving overwrites Home with the new fix and time, so
        // under the default date ascending sort it now follows Work.
        saveThroughMenu(activity, "Home");

        assertEquals(app().getString(R.string.change_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Work,Home", names(activity));
        // -12.5 is 12°30' on the south and west sides.
        assertEquals("12°30'0.00\" S, 12°30'0.00\" W", text(row(activity, 1), R.id.text_location_coordinates));
    }

    @Test
    public void anEmptyNameOrNoFixSavesNothing() {
        MapsActivity activity = start(fix(45, 9));
        // An empty name and then "ab" are each refused with their own error while the dialog stays
        // open, and nothing reaches the database.
        AlertDialog dialog = saveThroughMenu(activity, "");
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.request), ((EditText) dialog.findViewById(R.id.edit_text)).getError());
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("ab");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app().getString(R.string.min_3_char), ((EditText) dialog.findViewById(R.id.edit_text)).getError());
        assertEquals(0, count(activity));

        // Clears the recorded dialogs, so the null below proves that the second activity opened
        // none.
        ShadowAlertDialog.reset();
        MapsActivity noFix = start(null);
        shadowOf(noFix).clickMenuItem(R.id.save);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app().getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(noFix));
    }
}
