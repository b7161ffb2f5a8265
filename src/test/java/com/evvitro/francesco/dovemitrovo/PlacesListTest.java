/*
 * Robolectric tests of the list's interactions, each starting from the same three rows saved
 * before MapsActivity is built. A tap opens a maps view. A long press enters a selection mode
 * whose bar title, row colour and menu are checked, and that mode's delete and edit items act on
 * the selected rows. Sorting and search go through the options menu and the toolbar's SearchView,
 * and the expected orders follow from the rows' names and times.
 */
package com.evvitro.francesco.dovemitrovo;

import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.app;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.fix;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.idle;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.names;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.row;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.save;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Tap, selection, delete, rename, sort and search on the list of MapsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesListTest {

    @Before
    public void threePlaces() {
        // Times 1, 2 and 3 in this order give Beta,Alpha,Gamma under the default date ascending
        // sort, Alpha,Beta,Gamma by name and Gamma,Beta,Alpha by name descending.
        save("Beta", 45.5, 9.25, "Via Roma 1, Milano", 1);
        save("Alpha", 41.9, 12.5, "Via Po 2, Roma", 2);
        save("Gamma", 44.5, 11.3, "Via Emilia 3, Bologna", 3);
    }

    private static CursorAdapterLocation adapter(MapsActivity activity) {
        // The adapter's menu field is the selection mode's menu, used to check and trigger its
        // items.
        return (CursorAdapterLocation) ((ListView) activity.findViewById(R.id.list)).getAdapter();
    }

    private static String title(MapsActivity activity) {
        // The title is the selected count followed by a space, as "1 ".
        return ((ActionBarContextView) activity.findViewById(R.id.action_mode_bar)).getTitle().toString();
    }

    /** Long presses row i and returns its clickable view. */
    private static View select(MapsActivity activity, int i) {
        // R.id.layout is the part of the row that takes the clicks.
        View view = row(activity, i).findViewById(R.id.layout);
        view.performLongClick();
        return view;
    }

    @Test
    public void tapStartsTheMapsAppAtThePlace() {
        MapsActivity activity = start(fix(45, 9));
        // Outside selection mode a tap opens a view intent at the row's coordinates, here Beta's
        // 45.5,9.25, aimed at the maps app's package.
        row(activity, 0).findViewById(R.id.layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://maps.google.com/maps?q=loc:45.5,9.25", intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
    }

    @Test
    public void longPressSelectsRowsAndCountsThem() {
        MapsActivity activity = start(fix(45, 9));
        CursorAdapterLocation adapter = adapter(activity);
        View first = select(activity, 0);
        // Selection mode hides the toolbar and colours the chosen row with the accent colour; edit
        // is shown only while exactly one row is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals("1 ", title(activity));
        assertEquals(app().getColor(R.color.colorAccent), ((ColorDrawable) first.getBackground()).getColor());
        assertTrue(adapter.menu.findItem(R.id.edit).isVisible());

        View second = row(activity, 1).findViewById(R.id.layout);
        // In selection mode a tap toggles the row, so the count goes to 2 and then back to 1.
        second.performClick();
        assertEquals("2 ", title(activity));
        assertFalse(adapter.menu.findItem(R.id.edit).isVisible());
        second.performClick();
        assertEquals("1 ", title(activity));
        assertTrue(adapter.menu.findItem(R.id.edit).isVisible());
    }

    @Test
    public void deleteRemovesTheSelectedRowsAndKeepsTheSortOrder() {
        // Stored before start, so the first load already uses name descending, SORT 3.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(Preferences.SORT, 3).apply();
        MapsActivity activity = start(fix(45, 9));
        assertEquals("Gamma,Beta,Alpha", names(activity));
        CursorAdapterLocation adapter = adapter(activity);
        // Rows 1 and 2 are Beta and Alpha, so only Gamma should remain.
        select(activity, 1);
        row(activity, 2).findViewById(R.id.layout).performClick();
        adapter.menu.performIdentifierAction(R.id.delete, 0);
        // Runs the main-thread tasks posted with up to 420 ms of delay before the list, the toast
        // and the toolbar are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(420));
        assertEquals(app().getString(R.string.deleted_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Gamma", names(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void renameChecksTheNameThenRenames() {
        MapsActivity activity = start(fix(45, 9));
        // A selection left with back leaves nothing behind for the rename.
        select(activity, 1);
        // A back press, down then up, ends the selection mode, so the next long press starts a new
        // one holding only row 0, Beta.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        select(activity, 0);
        adapter(activity).menu.performIdentifierAction(R.id.edit, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.edit_text);
        // The rename field starts with the current name.
        assertEquals("Beta", name.getText().toString());

        // Each pair is a refused input and the error it must leave on the field.
        String[][] refused = {{"", app().getString(R.string.request)}, {"ab", app().getString(R.string.min_3_char)}};
        for (String[] input : refused) {
            name.setText(input[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(input[1], name.getError());
        }
        name.setText("Alpha");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        // A name already taken opens a second dialog naming it, and the list stays as it was.
        assertEquals("Alpha già esistente!", ((TextView) exists.findViewById(android.R.id.message)).getText().toString());
        exists.dismiss();
        assertEquals("Beta,Alpha,Gamma", names(activity));

        name.setText("Delta");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(app().getString(R.string.edited_successfully), ShadowToast.getTextOfLatestToast());
        // Delta keeps Beta's first place under the date sort, so renaming leaves the time
        // unchanged.
        assertEquals("Delta,Alpha,Gamma", names(activity));
    }

    @Test
    public void sortFollowsTheMenuAndTheStoredChoice() {
        MapsActivity activity = start(fix(45, 9));
        // Nothing is stored yet, so the order is date ascending.
        assertEquals("Beta,Alpha,Gamma", names(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_name_asc);
        // The menu stores the item's index in SORT_ITEMS, which is 2 for name ascending.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app()).getInt(Preferences.SORT, -1));
        assertEquals("Alpha,Beta,Gamma", names(activity));
        shadowOf(activity).clickMenuItem(R.id.sort_date_desc);
        assertEquals("Gamma,Alpha,Beta", names(activity));
        // A second activity built from scratch reads the stored choice.
        assertEquals("Gamma,Alpha,Beta", names(start(fix(45, 9))));
    }

    @Test
    public void searchListsPlacesWhoseNameOrAddressHoldsTheText() {
        MapsActivity activity = start(fix(45, 9));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Passing false for submit still fires onQueryTextChange. "roma" matches the addresses of
        // Alpha and Beta regardless of case, "gam" matches Gamma's name, and empty text brings
        // back all three.
        search.setQuery("roma", false);
        assertEquals("Alpha,Beta", names(activity));
        search.setQuery("gam", false);
        assertEquals("Gamma", names(activity));
        search.setQuery("", false);
        assertEquals("Beta,Alpha,Gamma", names(activity));
    }
}
