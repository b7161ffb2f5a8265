/*
 * Holds the preference key names shared across the app, the version marker values and a
 * process-wide SharedPreferences handle. init must run before getNewVersion and setNewVersion can
 * read or write anything. Until then, getNewVersion returns 0 and setNewVersion does nothing.
 * getDate formats a millisecond timestamp with a given pattern.
 */
package com.evvitro.francesco.dovemitrovo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Preferences {

    /**
     * Remains null until init is called; the two version methods check for this.
     */
    private static SharedPreferences prefs;
    static final String RATE = "rate";
    static final String MAP_TYPE = "map_type_key";
    static final String MARKER = "marker_key";
    static final String SORT = "sort";
    static final String DETAIL_LAYOUT = "info_hide";
    static final String SPEECH = "speech_key";
    static final String SPEECH_ADDRESS = "listen_address_key";
    static final String SPEEDOMETER = "speed";
    static final String FULL_SCREEN = "full_screen";
    static final String TEXT = "text_key";
    static final String MOVE_CAM = "move_cam";
    static final String UNIT_OF_MEASURE = "unit_of_measure";
    static final String CITY = "listen_city_key";
    static final String HELP = "help";
    static final String ORIENTATION = "orientation";
    static final String SEEKBAR = "seekbar";
    static final String CHANGE_LOG = "change_log";
    static final String NEW_VERSION = "NEW_VERSION";
    /**
     * Written to the stored NEW_VERSION key when the change log dialog is closed.
     */
    static int NEW_VERSION_INT = 10; // NEW VERSION

    static final long RELEASE_TIME_MILLISECOND = 1715619092691L; // NEW VERSION MILLISECOND DATE

    //ADS
    public interface Ads {

        //ADS BANNER ON/OFF
        boolean ADS = true;

        //ADS ID
        String ADS_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    }

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static int getNewVersion() {
        // Before init this returns 0, the same value returned when nothing has been stored yet.
        if (prefs == null) return 0;
        return prefs.getInt(NEW_VERSION, 0);
    }
    public static void setNewVersion(int version) {
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt(NEW_VERSION, version);
                edit.apply();
            }
        }
    }
    /**
     * Formats using the default time zone through Calendar and the default locale. A new formatter
     * is built for each call, so no instance is shared between callers.
     */
    public static String getDate(String format, @SuppressWarnings("SameParameterValue") long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return new SimpleDateFormat(format, Locale.getDefault()).format(calendar.getTime());
    }

}
