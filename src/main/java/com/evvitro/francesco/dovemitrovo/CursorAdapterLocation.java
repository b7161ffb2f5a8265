/*
 * Binds each saved-location row from a cursor to a list item showing its picture, name,
 * degree-minute-second coordinates, address and distance from a fixed reference point, and opens
 * the spot in a maps viewer on tap. A long press starts a contextual action mode in which taps
 * toggle items. Selection is tracked in three structures at once: a list of ids for highlighting,
 * a sparse array of ids for counting and deleting, and an id-to-name map for renaming. The
 * action-mode callbacks reset all three on exit. Delete and rename write through DatabaseHelper,
 * after which notifyDataChange builds a fresh adapter on a new sorted cursor and installs it on
 * the ListView.
 */
package com.evvitro.francesco.dovemitrovo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.InputFilter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import static java.lang.Math.abs;

class CursorAdapterLocation extends CursorAdapter {

    /**
     * Row ids currently highlighted, which selectItem and update read to pick each row's
     * background; remove(itemId) takes an Integer, so it resolves to remove(Object) and drops the
     * id value rather than an index.
     */
    private final ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * Id-to-name pairs of the selected rows, toggled alongside the other selection sets; the
     * rename dialog reads its single entry to learn which row to edit and its current name.
     */
    private final HashMap<Long, String> selectedItemsEdit = new HashMap<>();
    DatabaseHelper databaseHelper;
    Context context;
    Menu menu;
    /**
     * Set together with menu by onPrepareActionMode; the click handlers call into both, so they
     * are only usable once an action mode has been started.
     */
    private ActionMode mode;
    private boolean multiSelect = false;
    Toolbar toolbar;
    ListView listView;
    /**
     * Reference point that every row's distance is measured from; it stays fixed for this adapter
     * and is passed on to any replacement built by notifyDataChange.
     */
    double my_latitude, my_longitude;
    /**
     * Adapter handed in at construction; notifyDataChange overwrites it with the replacement it
     * installs, or with null when that fails.
     */
    CursorAdapterLocation cursorAdapterLocation;
    SharedPreferences prefs;

    /**
     * Selection keyed by row id cast to int; its size is the count shown in the action-mode title
     * and decides whether the edit item is visible, and removeSelectedItems deletes its keys.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public CursorAdapterLocation(Context context, Cursor cursor, DatabaseHelper databaseHelper, Toolbar toolbar,
                                 ListView listView, CursorAdapterLocation cursorAdapterLocation, double latitude, double longitude, int flags) {
        super(context, cursor, flags);
        this.databaseHelper = databaseHelper;
        mSelectedItemsIds = new SparseBooleanArray();
        this.toolbar = toolbar;
        this.listView = listView;
        this.my_latitude = latitude;
        this.my_longitude = longitude;
        this.cursorAdapterLocation = cursorAdapterLocation;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Toggles the id in selectedItems and paints the tapped view to match, but only while
     * multi-select is on; outside it the call changes nothing.
     */
    void selectItem(Context context, View view, Integer itemId) {
        if (multiSelect) {
            if (selectedItems.contains(itemId)) {
                selectedItems.remove(itemId);
                view.setBackgroundColor(context.getResources().getColor(R.color.transparente));
            } else {
                selectedItems.add(itemId);
                view.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            }
        }
    }

    /**
     * Runs on every bind because ListView recycles item views: a selected id gets the flat opacity
     * colour on all three layers, otherwise the rounded backgrounds are restored, so a recycled
     * view never keeps the previous row's highlight.
     */
    void update(Context context, View view, View layout, View coordinate_layout, Integer itemId) {
        if (selectedItems.contains(itemId)) {
            view.setBackgroundColor(context.getResources().getColor(R.color.opacity));
            layout.setBackgroundColor(context.getResources().getColor(R.color.opacity));
            coordinate_layout.setBackgroundColor(context.getResources().getColor(R.color.opacity));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.transparente));
            layout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.round_layout_background, null));
            coordinate_layout.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.round_layout, null));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView attaches the returned view itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        @SuppressLint("CutPasteId")
        ImageView image = view.findViewById(R.id.image_location);
        TextView name_location = view.findViewById(R.id.text_location_name);
        TextView coordinate = view.findViewById(R.id.text_location_coordinates);
        TextView distance = view.findViewById(R.id.text_location_distance);
        TextView address_full = view.findViewById(R.id.text_location_address_full);
        View clickable_view = view.findViewById(R.id.layout);
        View layout = view.findViewById(R.id.layout1);
        View coordinate_layout = view.findViewById(R.id.coordinate_layout);

        // Columns are read by position, so the cursor must list them in the table's creation
        // order: id, name, image blob, latitude, longitude, address, time.
        long id = cursor.getLong(0);
        String name = cursor.getString(1);
        byte[] imageByte = cursor.getBlob(2);
        double latitude = cursor.getDouble(3);
        double longitude = cursor.getDouble(4);
        String address = cursor.getString(5);
        String date = cursor.getString(6);

        // decodeByteArray needs a non-null blob; for bytes that are not a decodable image it
        // returns null, which leaves the ImageView empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
        name_location.setText(name);
        image.setImageBitmap(bitmap);
        coordinate.setText(convertToDegrees(latitude, longitude));
        distance.setText(getFormattedDistance(my_latitude, my_longitude, latitude, longitude));
        address_full.setText(address);

        // In multi-select mode a tap toggles the row in every selection structure and refreshes
        // the title count; otherwise it opens the row's coordinates in a maps viewer.
        clickable_view.setOnClickListener(v -> {
            if (multiSelect) {
                toggleSelection((int) id);
                toggleSelectionPosition(cursor.getPosition());
                // Deselecting the last item ends the action mode, which runs onDestroyActionMode
                // and clears all selection state.
                if (getSelectedCount() == 0) {
                    mode.setTitle("");
                    mode.finish();
                }

                // Edit stays visible only for a single selection: with 2 ids selected, size() > 1
                // is true and the item is hidden.
                menu.findItem(R.id.edit).setVisible(!(mSelectedItemsIds.size() > 1));
                selectItem(context, clickable_view, (int) id);
                mode.setTitle(getSelectedCount() + " ");
                if (selectedItemsEdit.containsKey(id))
                    selectedItemsEdit.remove(id);
                else
                    selectedItemsEdit.put(id, name);
            } else {
                // First targets the maps app's activity explicitly; if that activity is missing,
                // ActivityNotFoundException leads to the same URL with no target class, so any
                // handler such as a browser can open it.
                try {
                    String geoUri = "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent errorIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=loc:" + latitude + "," + longitude));
                    context.startActivity(errorIntent);
                }
            }
        });

        // The action mode is started before toggling, and the following lines rely on mode and
        // menu having been stored by onPrepareActionMode during that start; returning true
        // consumes the press so no ordinary click follows.
        clickable_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((AppCompatActivity) v.getContext())
                        .startSupportActionMode(actionModeCallbacks);
                toggleSelection((int) id);
                toggleSelectionPosition(cursor.getPosition());
                selectItem(context, clickable_view, (int) id);
                mode.setTitle(getSelectedCount() + " ");
                menu.findItem(R.id.edit).setVisible(!(mSelectedItemsIds.size() > 1));
                if (selectedItemsEdit.containsKey(id))
                    selectedItemsEdit.remove(id);
                else
                    selectedItemsEdit.put(id, name);

                return true;
            }
        });
        update(context, clickable_view, layout, coordinate_layout, (int) id);

    }

    /**
     * Two Location objects are built only to call distanceTo, which returns metres. At 1000 m or
     * more the text is in km with two decimals, so 1534 m gives "1.53 km"; below that it is whole
     * metres, so 87.4 m gives "87". Locale.US keeps the decimal point a dot.
     */
    public String getFormattedDistance(double mylat, double mylon, double lat, double lon) {
        Location locationA = new Location("locationA");
        locationA.setLatitude(lat);
        locationA.setLongitude(lon);
        Location myLocation = new Location("locationA");
        myLocation.setLatitude(mylat);
        myLocation.setLongitude(mylon);
        float distance = locationA.distanceTo(myLocation);

        if (distance >= 1000) {
            return String.format(Locale.US, this.context.getString(R.string.distance) + " %.2f km", distance / 1000);

        } else {
            return String.format(Locale.US, this.context.getString(R.string.distance) + " %.0f" + this.context.getString(R.string.meter), distance);
        }
    }

    /**
     * Degrees come from truncation toward zero, and each fraction times 60 gives minutes, then
     * seconds. For example 45.5125 gives 45 degrees and 30.75 minutes, so 30' and 45.00". Negative
     * inputs give negative parts, so abs() is applied to each and the sign becomes S or W: -12.25
     * prints 12°15'0.00" S.
     */
    public String convertToDegrees(double latitude, double longitude) {
        int latDegrees = (int) latitude;
        int lonDegrees = (int) longitude;

        double latMinutes = (latitude - latDegrees) * 60;
        double lonMinutes = (longitude - lonDegrees) * 60;

        int latMinutesInt = (int) latMinutes;
        int lonMinutesInt = (int) lonMinutes;

        double latSeconds = (latMinutes - latMinutesInt) * 60;
        double lonSeconds = (lonMinutes - lonMinutesInt) * 60;

        String latDirection = latitude >= 0 ? "N" : "S";
        String lonDirection = longitude >= 0 ? "E" : "W";

        return String
                .format(Locale.US, "%d\u00B0%d'%.2f\" %s, %d\u00B0%d'%.2f\" %s",
                        abs(latDegrees), abs(latMinutesInt), abs(latSeconds), latDirection,
                        abs(lonDegrees), abs(lonMinutesInt), abs(lonSeconds), lonDirection);
    }

    /**
     * Formats an epoch-millisecond time as day/month/two-digit year in the device's default locale
     * and time zone.
     */
    private static String getDate(long milliSeconds) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Rename dialog for the one selected row. The id and current name are copied into locals from
     * the map's only entry, so the OK handler still works after the map is cleared.
     */
    private void editSelectedItemDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundedCornersDialog);
        @SuppressLint("InflateParams") View viewInflated = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
        builder.setView(viewInflated);

        // Set up the input
        final EditText inputText = viewInflated.findViewById(R.id.edit_text);
        // Caps input at 35 characters; together with the length check below, accepted names are 3
        // to 35 characters long.
        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
        inputText.requestFocus();
        inputText.setFocusable(true);
        inputText.setFocusableInTouchMode(true);

        // iterator().next() throws on an empty map, so callers must ensure exactly one entry, as
        // onActionItemClicked does with its size() == 1 check.
        Map.Entry<Long, String> entry = selectedItemsEdit.entrySet().iterator().next();
        long id = entry.getKey();
        String name = selectedItemsEdit.get(id);

        inputText.setText(name);
        inputText.setSelection(inputText.getText().length());
        // Set up the buttons
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedItemsEdit.clear();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The OK listener is attached after show() through getButton, replacing the builder's
        // default handler, so a click no longer dismisses automatically; the dialog stays open
        // while a validation error is shown.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = inputText.getText().toString();
                // Checks run in order: empty text shows the "request" error and 1 or 2 characters
                // the minimum-length error. Only names of 3 or more characters reach the database,
                // and a name any row already has goes to showAlert instead of editItem.
                if (!newName.isEmpty()) {
                    if (newName.length() <= 2) {
                        inputText.setError(context.getString(R.string.min_3_char));
                    } else {
                        if (!databaseHelper.isExistsItem(newName)) {
                            selectedItemsEdit.clear();
                            if (databaseHelper.editItem(id, newName)) {
                                // The list is rebuilt only when at least one row was actually
                                // renamed.
                                notifyDataChange();
                            }
                            dialog.dismiss();
                        } else {
                            showAlert(context, newName, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int which) {
                                    if (databaseHelper.updateItem(newName)) {
                                        notifyDataChange();
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                } else {
                    inputText.setError(context.getString(R.string.request));
                }
            }
        });
    }

    /**
     * Shows a cancel-only warning that the given name already exists; tapping the button just
     * closes the warning.
     */
    private void showAlert(Context context, String data, DialogInterface.OnClickListener yesButtonClickListener) {
        new AlertDialog.Builder(context, R.style.RoundedCornersDialog)
                .setMessage(data + " già esistente!")
                .setPositiveButton(android.R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
                .setCancelable(true);
    }

    void notifyDataChange() {

        // This redraws the current adapter first; the real reload comes from the new adapter built
        // below.
        notifyDataSetChanged();
        listView.invalidate();

        // Sort preference codes are 0 date ascending, 1 date descending, 2 name ascending and 3
        // name descending; any other stored value keeps the date-ascending defaults set above.
        int sort = prefs.getInt(Preferences.SORT, 0);

        String orderBy = "date";
        String order = "ASC";

        switch (sort) {
            case 0:
                orderBy = "date";
                order = "ASC";
                break;
            case 1:
                orderBy = "date";
                order = "DESC";
                break;
            case 2:
                orderBy = "name";
                order = "ASC";
                break;
            case 3:
                orderBy = "name";
                order = "DESC";
                break;
        }
        try {
            LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this.context, R.anim.layout_animation);
            this.listView.setLayoutAnimation(animationController);
            // A new adapter on a fresh cursor replaces the old one rather than swapping its
            // cursor, so the replacement also starts with empty selection state and multi-select
            // off.
            cursorAdapterLocation = new CursorAdapterLocation(this.context, databaseHelper.getAllLocations(orderBy, order), databaseHelper, toolbar, listView, cursorAdapterLocation, my_latitude, my_longitude, 0);
            ListAdapter previous = listView.getAdapter();
            listView.setAdapter(cursorAdapterLocation);
            // The list no longer shows the previous adapter, so its cursor is closed.
            if (previous instanceof CursorAdapter) {
                ((CursorAdapter) previous).changeCursor(null);
            }
        } catch (Exception e) {
            // Any exception while querying or building leaves the list with no adapter rather than
            // a stale one.
            Toast.makeText(this.context, "Error", Toast.LENGTH_LONG).show();
            cursorAdapterLocation = null;
            listView.setAdapter(null);
        }
    }


    /**
     * Deletes every id flagged true in mSelectedItemsIds, walking indices from the end, and each
     * deletion shows its own toast before the list is reloaded. Only selectedItems is cleared
     * here; the other structures are reset when the action mode ends.
     */
    private void removeSelectedItems() {
        SparseBooleanArray itemsSelected = getSelectedIds();
        for (int i = (itemsSelected.size() - 1); i >= 0; i--) {
            if (itemsSelected.valueAt(i)) {
                int id = itemsSelected.keyAt(i);
                databaseHelper.deleteLocation(id);
            }
        }
        selectedItems.clear();
        notifyDataChange();
    }

    private void toggleSelectionPosition(int position) {
    }

    private void removeSelectionPosition() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    private void toggleSelection(int id) {
        selectView(id, !mSelectedItemsIds.get(id));
    }

    /**
     * Clears the id selection and, 420 ms later on the current thread's looper, shows again the
     * toolbar that onCreateActionMode hid.
     */
    private void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setVisibility(View.VISIBLE);
            }
        }, 420);
    }

    /**
     * Selecting uses put(true) and unselecting uses delete, so the array holds only selected ids
     * and size() equals the selected count.
     */
    private void selectView(int id, boolean value) {
        if (value)
            mSelectedItemsIds.put(id, true);
        else
            mSelectedItemsIds.delete(id);
        notifyDataSetChanged();
    }

    private int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    private SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * onCreateActionMode turns multi-select on and hides the toolbar; onPrepareActionMode stores
     * mode and menu for the click handlers and sets the edit item's visibility.
     */
    private final ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_adapter, menu);
            multiSelect = true;
            toolbar.setVisibility(View.GONE);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            CursorAdapterLocation.this.mode = mode;
            CursorAdapterLocation.this.menu = menu;
            menu.findItem(R.id.edit).setVisible(!(mSelectedItemsIds.size() > 1));
            return true;
        }

        // Every action ends the mode, and onDestroyActionMode then resets all selection state,
        // selectedItemsEdit included. The rename dialog reads that map before this happens.
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.delete:
                    removeSelectedItems();
                    break;
                case R.id.edit:

                    if (selectedItemsEdit.size() == 1) {
                        editSelectedItemDialog();
                    }
                    break;
                default:
                    break;
            }
            mode.finish();
            return false;
        }

        // Turning multi-select off means later taps open the map again; removeSelection also
        // schedules the toolbar to reappear.
        public void onDestroyActionMode(ActionMode mode) {
            multiSelect = false;
            selectedItems.clear();
            selectedItemsEdit.clear();
            removeSelection();
            removeSelectionPosition();
            notifyDataSetChanged();
        }
    };
}
