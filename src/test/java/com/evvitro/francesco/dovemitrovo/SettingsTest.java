/*
 * Robolectric tests that reach SettingsActivity the way a user does, through MapsActivity's
 * settings menu item, and then act on PreferenceFragment's preferences one at a time. click
 * performs a preference's click and returns the next intent the settings activity started, or
 * null. Link and mail preferences are therefore checked by the intents they start, while dialogs
 * are read back through ShadowAlertDialog. Some checks read the default shared preferences that
 * the fragment writes, and the volume check reads MapsActivity's static speech engine.
 */
package com.evvitro.francesco.dovemitrovo;

import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.app;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.fix;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.idle;
import static com.evvitro.francesco.dovemitrovo.MapsActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Each preference of PreferenceFragment, in SettingsActivity opened from MapsActivity's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept by openSettings so that click can read the intents this activity starts.
     */
    private SettingsActivity settings;

    private PreferenceFragment openSettings() {
        MapsActivity activity = start(fix(45, 9));
        shadowOf(activity).clickMenuItem(R.id.settings);
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        // SettingsActivity adds the fragment into android.R.id.content, so it is found by that id.
        return (PreferenceFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private Intent click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick();
        idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void volumeSetsTheMusicStreamShowsThePercentageAndSpeaks() {
        PreferenceFragment fragment = openSettings();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBarPreference volume = fragment.findPreference("volume_key");
        // The seek bar's maximum is the music stream's own maximum, so its values are stream
        // volumes.
        assertEquals(max, volume.getMax());
        assertEquals("Volume   Max (100 %)", volume.getTitle().toString());

        // callChangeListener runs the preference's change listener directly, without moving the
        // seek bar.
        volume.callChangeListener(7);
        // The percentage is 100 × value / max in integer steps, so 700 / max for 7; with a maximum
        // of 15 it would read 46.
        assertEquals("Volume   " + 700 / max + " %", volume.getTitle().toString());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app()).getInt(Preferences.SEEKBAR, -1));
        // The speech goes through the static engine that MapsActivity created.
        assertEquals("Volume", shadowOf(MapsActivity.tts).getLastSpokenText());
        volume.callChangeListener(0);
        // The two ends get words as well as numbers: 0 reads Mute and max reads Max.
        assertEquals("Volume   Mute (0 %)", volume.getTitle().toString());
        volume.callChangeListener(max);
        assertEquals("Volume   Max (100 %)", volume.getTitle().toString());
    }

    @Test
    public void textTakesAtMostAHundredCharactersAndIsKept() {
        PreferenceFragment fragment = openSettings();
        click(fragment, Preferences.TEXT);
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        EditText editor = dialog.getDialog().findViewById(android.R.id.edit);
        // 150 'x' characters, made by replacing the NUL chars of a new array.
        editor.setText(new String(new char[150]).replace('\0', 'x'));
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String kept = ((EditTextPreference) fragment.findPreference(Preferences.TEXT)).getText();
        // 50 of the 150 characters are dropped, and the stored value equals what the preference
        // shows.
        assertEquals(100, kept.length());
        assertEquals(kept, PreferenceManager.getDefaultSharedPreferences(app()).getString(Preferences.TEXT, null));
    }

    @Test
    public void markersSummaryListsTheChosenEntries() {
        // Stored before the fragment opens, so its first summary comes from the saved set.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet(Preferences.MARKER, new HashSet<>(Arrays.asList("blue", "red"))).apply();
        Preference markers = openSettings().findPreference(Preferences.MARKER);
        // The summary shows entry titles rather than stored values, in an order the test fixes:
        // Red before Blue, and Green before Blue.
        assertEquals("Red, Blue", markers.getSummary().toString());
        markers.callChangeListener(new HashSet<>(Arrays.asList("green", "blue")));
        assertEquals("Green, Blue", markers.getSummary().toString());
    }

    @Test
    public void linksOpenTheStoreAndThePolicy() {
        PreferenceFragment fragment = openSettings();
        // Until checkActivities is turned on, Robolectric records every started intent whether or
        // not an app could take it.
        assertEquals("market://details?id=com.evvitro.francesco.dovemitrovo", click(fragment, "review").getDataString());
        assertEquals("market://search?q=pub:Example Publisher", click(fragment, "other_key").getDataString());
        assertEquals("https://www.developer.example/where-i-am-privacy-policy",
                click(fragment, "privacy_policy_key").getDataString());

        // Where no app takes market: links, the store's web page opens.
        shadowOf(app()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws; only the web
        // store intent is registered here.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.evvitro.francesco.dovemitrovo")), resolveInfo());
        assertEquals("https://play.google.com/store/apps/details?id=com.evvitro.francesco.dovemitrovo",
                click(fragment, "review").getDataString());
    }

    @Test
    public void changeLogShowsTheVersionAndCloseStoresIt() {
        PreferenceFragment fragment = openSettings();
        click(fragment, Preferences.CHANGE_LOG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change log v32.80 (39)", ((TextView) dialog.findViewById(R.id.change_log_title)).getText().toString());
        assertEquals("Release: 32.80", ((TextView) dialog.findViewById(R.id.change_log_subtitle)).getText().toString());
        // The date line comes from Preferences.getDate with the release time, followed by a line
        // that introduces the changes.
        assertEquals(Preferences.getDate("dd/MM/yy", Preferences.RELEASE_TIME_MILLISECOND) + "\nChanges:",
                ((TextView) dialog.findViewById(R.id.time)).getText().toString());
        assertEquals(app().getString(R.string.text_new_version), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        // The value is 0 before OK and NEW_VERSION_INT after it: closing the dialog records that
        // this change log was seen.
        assertEquals(0, Preferences.getNewVersion());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Preferences.NEW_VERSION_INT, Preferences.getNewVersion());
    }

    @Test
    public void helpWritesToSupportWhereAMailAppAnswers() {
        PreferenceFragment fragment = openSettings();
        // With no mail app registered, help starts nothing and click returns null.
        assertNull(click(fragment, Preferences.HELP));

        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), resolveInfo());
        // The started intent wraps the mail in EXTRA_INTENT, addressed to the support mailbox,
        // with the app name and version in the subject.
        Intent mail = click(fragment, Preferences.HELP).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help: Saved Places 32.80 (39)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static ResolveInfo resolveInfo() {
        // Just enough of a ResolveInfo for the package manager to report a handler; the package
        // and class names are arbitrary.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Main";
        return info;
    }
}
