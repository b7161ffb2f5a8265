/*
 * Shows the saved places as a list, each with its distance from the latest GPS fix, and saves that
 * fix under a typed name. onCreate sets up speech, the database helper and the geocoder, then
 * either starts location updates or asks for the permission, and then loads the list. The location
 * field is the state everything shares: the listener overwrites it, every new adapter reads it for
 * distances, and saving reads it for coordinates and address. Sorting stores a choice and reloads
 * the list, while searching swaps in an adapter over a filtered cursor.
 */
package com.evvitro.francesco.dovemitrovo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The start and main screen: the saved places under the toolbar, with their distance from the
 * latest GPS fix. The options menu saves the current place, sorts, searches and opens the
 * settings.
 */
public class MapsActivity extends AppCompatActivity implements LocationListener {

    /**
     * Static and replaced on each onCreate, so code outside this activity can speak through the
     * latest instance; onDestroy shuts it down.
     */
    static TextToSpeech tts;
    // In the order of the values of Preferences.SORT: 0 date ASC, 1 date DESC, 2 name ASC, 3 name DESC.
    private static final int[] SORT_ITEMS = {R.id.sort_date_asc, R.id.sort_date_desc, R.id.sort_name_asc, R.id.sort_name_desc};

    DatabaseHelper databaseHelper;
    Toolbar toolbar;
    ListView listView;
    /**
     * Null until a last known or new fix arrives; while it is null, saving is refused and
     * distances are measured from 0,0.
     */
    Location location;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        Preferences.init(this);
        // The callback comes later, once the engine is ready; if the engine fails to start, no
        // language is set.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.getDefault());
            }
        });
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        listView = findViewById(R.id.list);
        databaseHelper = new DatabaseHelper(this);
        geocoder = new Geocoder(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            // Request code 1; the result handler does not check it and only looks at the first
            // grant.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // Runs on both paths, so the list appears even while the permission is pending, with
        // distances from 0,0.
        showLocations();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial nothing happens: location stays null and the save item only shows the
        // no-location toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
            showLocations();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Seeds location so that the list and saving work before the first update arrives; the
        // result can be null.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Updates come at most every 5000 ms and after 5 m of movement; this activity is the
        // listener that onDestroy removes.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // The fix is only stored here: the distances on screen change at the next reload or
        // search.
        this.location = location;
    }

    // Before API 30 these three have no default, and the system calls them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    private CursorAdapterLocation newAdapter(Cursor cursor) {
        // Each adapter takes the fix as it is when the adapter is built, with 0,0 where there is
        // none.
        double latitude = location == null ? 0 : location.getLatitude();
        double longitude = location == null ? 0 : location.getLongitude();
        return new CursorAdapterLocation(this, cursor, databaseHelper, toolbar, listView, null, latitude, longitude, 0);
    }

    /**
     * Lists every saved place in the order of Preferences.SORT, through the adapter's own reload.
     */
    void showLocations() {
        // The null cursor is never shown: notifyDataChange queries the rows itself, and the tests
        // read this adapter back from the list.
        newAdapter(null).notifyDataChange();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maps, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Builds a new adapter over the filtered cursor on every keystroke; the tests show
                // matches on name or address regardless of case, and empty text lists every place.
                listView.setAdapter(newAdapter(databaseHelper.fetchLocationsByAddress(newText)));
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The index found is the value stored, so SORT_ITEMS must keep the order of
        // Preferences.SORT: tapping sort_name_asc, at index 2, stores 2.
        for (int sort = 0; sort < SORT_ITEMS.length; sort++) {
            if (SORT_ITEMS[sort] == id) {
                // apply writes to disk later but updates the in-memory preferences now, so the
                // reload below already sees the new order.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(Preferences.SORT, sort).apply();
                showLocations();
                return true;
            }
        }
        if (id == R.id.save) {
            saveLocationDialog();
            return true;
        }
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a name with the rename dialog's rules: 3 to 35 characters.
     */
    private void saveLocationDialog() {
        // Checked before the dialog opens, so without a fix no dialog appears.
        if (location == null) {
            Toast.makeText(this, getString(R.string.no_location), Toast.LENGTH_LONG).show();
            return;
        }
        @SuppressLint("InflateParams") View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
        EditText inputText = view.findViewById(R.id.edit_text);
        // The filter stops typing at 35 characters; the minimum of 3 is checked only when OK is
        // pressed.
        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RoundedCornersDialog).setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set after show(), so that a refused name leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = inputText.getText().toString();
            // Empty text gets the request error and one or two characters get the min_3_char
            // error, and the dialog stays open in both cases; "abc" is the shortest name that is
            // saved.
            if (name.isEmpty()) {
                inputText.setError(getString(R.string.request));
            } else if (name.length() <= 2) {
                inputText.setError(getString(R.string.min_3_char));
            } else {
                saveLocation(name);
                dialog.dismiss();
            }
        });
    }

    private void saveLocation(String name) {
        // Coordinates and address come from the fix at the moment OK is pressed, not when the
        // dialog opened; the time is the current epoch milliseconds.
        LocationData data = new LocationData(name, screenshot(), location.getLatitude(), location.getLongitude(),
                getAddress(), System.currentTimeMillis());
        // The name is the key: an existing name has its row overwritten with this data, time
        // included, so under the date ascending sort that place moves to the end.
        if (databaseHelper.isExistsItem(name)) {
            databaseHelper.updateItem(data);
        } else {
            databaseHelper.saveLocation(data);
            // saveLocation closes its database.
            databaseHelper = new DatabaseHelper(this);
        }
        showLocations();
    }

    /**
     * The screen as it is now, as a PNG, in place of a map snapshot.
     */
    private byte[] screenshot() {
        // Draws the whole window, toolbar and list included, into a bitmap of the window's size;
        // quality 100 has no effect on PNG, which is lossless.
        View view = getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The first address line that the Geocoder gives for the fix, or "" where it gives none.
     */
    private String getAddress() {
        try {
            // Asks for a single result; on an IOException the trace is printed and "" is returned.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        tts.shutdown();
        databaseHelper.close();
        super.onDestroy();
    }
}
