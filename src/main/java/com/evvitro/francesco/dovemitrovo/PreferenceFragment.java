/*
 * Builds the settings screen from the preferences XML resource and attaches listeners to its
 * entries. The volume slider is limited to the music stream's maximum. Each new level is saved to
 * the default SharedPreferences and applied to the stream, and the slider title is rebuilt from
 * that saved level through volumeLabel. The marker multi-select shows its chosen entries as a
 * comma-separated summary, mapped from the stored values through two parallel string arrays. The
 * other entries open a store page, the privacy page, a change log dialog or an email chooser, and
 * closing the dialog records the current version number through Preferences.
 */
package com.evvitro.francesco.dovemitrovo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferenceFragment extends PreferenceFragmentCompat {

    AudioManager mAudioManager;
    SharedPreferences prefs;
    /**
     * Highest STREAM_MUSIC step, used both as the slider maximum and as the default saved level;
     * it keeps its default of 0 when no AudioManager is obtained.
     */
    int maxVolume;


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // The up arrow reaches onOptionsItemSelected only while the fragment has an options menu.
        setHasOptionsMenu(true);

        this.mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        if (mAudioManager != null){
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        // Each slider step is one stream volume step, so a stream with 15 steps gives a slider
        // from 0 to 15.
        final SeekBarPreference seek_bar = findPreference("volume_key");
        assert seek_bar != null;
        seek_bar.setMax(maxVolume);
        seek_bar.setSeekBarIncrement(1);
        // With no saved level the slider starts at maxVolume, so a first visit shows the stream at
        // full volume.
        seek_bar.setValue(prefs.getInt(Preferences.SEEKBAR, maxVolume));
        seek_bar.setTitle(getString(R.string.volume) + "   " + volumeLabel());

        seek_bar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The level is saved before the title is rebuilt because volumeLabel() reads it
                // back from prefs. apply() updates the in-memory copy at once, so the new title
                // already shows the new percentage.
                prefs.edit().putInt(Preferences.SEEKBAR, (Integer) newValue).apply();
                int volume_level = (Integer) newValue;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
                seek_bar.setTitle(getString(R.string.volume) + "   " + volumeLabel());
                // The speech engine is a static field owned by MapsActivity and may not exist yet;
                // QUEUE_FLUSH drops any pending utterance, so quick drags speak only the latest
                // one.
                if (MapsActivity.tts != null) {
                    MapsActivity.tts.speak(getString(R.string.volume), TextToSpeech.QUEUE_FLUSH, null, null);
                }
                return true;
            }
        });

        EditTextPreference text_preference = findPreference(Preferences.TEXT);
        assert text_preference != null;
        // This runs each time the dialog binds its EditText: typing replaces the selected old
        // text, and setFilters replaces any earlier filters with a single cap of 100 characters.
        text_preference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(@NonNull EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.selectAll();
                editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100)});
            }
        });

        //Summary visualizer in markers preference
        MultiSelectListPreference markerPreference = findPreference(Preferences.MARKER);
        assert markerPreference != null;
        // With nothing stored, the empty default set produces an empty summary.
        Set<String> selection = prefs.getStringSet(Preferences.MARKER, new HashSet<String>());
        markerPreference.setSummary(TextUtils.join(", ", getSummaryListFromValueList(new ArrayList<>(selection))));
        markerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (preference instanceof MultiSelectListPreference) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> valueList = new ArrayList<>((HashSet<String>) newValue);
                    preference.setSummary(TextUtils.join(", ", getSummaryListFromValueList(valueList)));
                }
                return true;
            }
        });

        Preference preference = findPreference("review");
        assert preference != null;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // A market: link opens in an installed store app; when no activity can handle
                    // it, the same page opens as a web URL instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evvitro.francesco.dovemitrovo")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evvitro.francesco.dovemitrovo")));
                }
                return false;
            }
        });
        preference = findPreference("other_key");
        assert preference != null;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Publisher")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=%22Example%20Publisher%22&c=apps&hl=it")));
                }
                return true;
            }
        });
        preference = findPreference("privacy_policy_key");
        assert preference != null;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // If nothing can open the policy page, the fallback opens the site's root
                    // address instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/where-i-am-privacy-policy")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example")));
                }
                return false;
            }
        });
        preference = findPreference(Preferences.CHANGE_LOG);
        assert preference != null;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                newVersionDialog();
                return false;
            }
        });
        preference = findPreference(Preferences.HELP);
        assert preference != null;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                composeEmail();
                return false;
            }
        });
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI matches only mail apps; the recipient and a subject
     * carrying the version text are passed as extras. When no app resolves, nothing is shown to
     * the user.
     */
    public void composeEmail() {
        String subject = getString(R.string.help) + ": " + getString(R.string.app_name) + " " + getVersion(true);
        String address = "support@developer.example";
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        assert requireActivity().getPackageManager() != null;
        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
            this.startActivity(Intent.createChooser(intent, "Send mail..."));
        }
    }


    /**
     * Maps stored marker values to their display entries by index in the two parallel arrays.
     * Because the outer loop walks the array, the result follows array order, not selection order,
     * and values missing from the array are dropped. For example, with values [a, b, c], entries
     * [A, B, C] and selection [c, a], the result is [A, C].
     */
    private List<String> getSummaryListFromValueList(List<String> valueList) {
        String[] entries = getResources().getStringArray(R.array.maps_marker_entries);
        String[] values = getResources().getStringArray(R.array.maps_marker_values);
        List<String> summaryList = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            for (String value: valueList) {
                if (values[i].equals(value)) {
                    summaryList.add(entries[i]);
                }
            }
        }
        return summaryList;
    }

    /**
     * Uses integer division on the saved level, truncating. With maxVolume 15, a saved 7 gives 700
     * / 15 = 46 and the label "46 %"; a saved 0 gives "Mute (0 %)", and a saved 15 gives "Max (100
     * %)".
     */
    private String volumeLabel(){
        int percentage = prefs.getInt(Preferences.SEEKBAR, maxVolume) * 100 / maxVolume;
        if (percentage == 0) {
            return "Mute (" + percentage + " %)";
        } else {
            if (percentage == 100) {
                return "Max (" + percentage + " %)";
            } else {
                return percentage + " %";
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the up arrow, and finishing the host activity leaves the settings
        // screen.
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @SuppressLint("InflateParams")
    private void newVersionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.RoundedCornersDialog);
        // Passing the fragment view as parent with attachToRoot false lets the layout parameters
        // resolve without adding the view to that parent.
        View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_new_version, (ViewGroup) getView(), false);
        TextView title = dialogView.findViewById(R.id.change_log_title);
        TextView subtitle = dialogView.findViewById(R.id.change_log_subtitle);
        TextView date = dialogView.findViewById(R.id.time);
        TextView text = dialogView.findViewById(R.id.text);
        title.setText("Change log v" + getVersion(true));
        subtitle.setText("Release: " + getVersion(false));
        date.setText(Preferences.getDate("dd/MM/yy", Preferences.RELEASE_TIME_MILLISECOND) + "\nChanges:");
        text.setText(getTextNewVersion());
        builder.setView(dialogView);
        // Because the dialog is not cancelable, back presses and outside taps do not close it, so
        // only the CLOSE button can dismiss it.
        builder.setCancelable(false);
        builder.setPositiveButton("CLOSE",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int arg1){
                //Do nothing, but close the dialog
            }
        });
    
        final AlertDialog dialog = builder.create();
        dialog.show();
    
        // The button exists only after show(). Replacing its listener stops the automatic dismiss,
        // so the current version is stored before dismiss() is called explicitly.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
               Preferences.setNewVersion(Preferences.NEW_VERSION_INT);
               dialog.dismiss();
            }
        });
    }

    /**
     * Returns "name (code)" when the flag is true and the name alone otherwise. If the package
     * lookup fails, the name stays empty and the code stays 0, giving " (0)".
     */
    public String getVersion(boolean isVersionCode){
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = requireContext().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        if (isVersionCode){
            return versionName + " (" + versionCode + ")";
        } else {
            return versionName;
        }
    }
    private String getTextNewVersion(){
        return getString(R.string.text_new_version);
    }
}
