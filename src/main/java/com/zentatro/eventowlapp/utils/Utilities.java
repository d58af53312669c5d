package com.zentatro.eventowlapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Utility methods for use across the various classes encoded here.
 */
public class Utilities {

    /**
     * Converts date components to a Date object.
     *
     * @param year     The year component.
     * @param month    The month component (1 = January).
     * @param day      The day component (1 = first).
     * @param hour     The hour of the day component.
     * @param timeZone The string representing the desired time zone (UTC for Zulu).
     * @return The date represented by year, month, day, hour, and time zone.
     */
    public static Date dateWithComponents(int year, int month, int day, int hour, String timeZone) {
        // The calendar starts at the current instant in the given zone. Java maps an unknown zone
        // ID to GMT.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timeZone));

        Log.d("CALENDAR", c.getTime().toString() + " -- " + c.getTime().getTime());
        // Calendar months are 0-based, so month 3 (March) is stored as 2. Minutes, seconds and
        // milliseconds are set to zero.
        c.set(year, month - 1, day, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        Log.d("CALENDAR", c.getTime().toString() + " -- " + c.getTime().getTime());

        return c.getTime();
    }

    /**
     * Collects a persistent map from the default shared preferences given a preferences key.
     * The map convert easily to and from a JSONObject.
     *
     * @param ctx      The application context
     * @param prefsKey The preferences key for which to find the map.
     * @return The preference map.
     */
    public static <V> Map<String, V> loadMapFromPreferences(Context ctx, String prefsKey) {
        // An empty map is returned if preferences are unavailable, the key is missing, or the
        // stored text does not parse.
        Map<String, V> ret = new HashMap<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs != null) {
            try {
                // A missing key reads as "{}", which gives an empty map.
                String jsonMapCandidate = prefs.getString(prefsKey, (new JSONObject()).toString());
                JSONObject newObject = new JSONObject(jsonMapCandidate);
                Iterator<String> iterator = newObject.keys();

                while (iterator.hasNext()) {
                    String k = iterator.next();
                    // The cast is unchecked, and V is not compared with the types JSONObject
                    // parsed.
                    ret.put(k, (V) newObject.get(k));
                }
            } catch (Exception e) {
                // A failure partway keeps the entries already read.
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Saves a map to the default shared preferences under the given key. The map must be well
     * formed for a JSONObject. No error checking is done.
     *
     * @param ctx      The application context.
     * @param prefsKey The key for which to save the preferences. Make sure there's no collision.
     * @param newMap   The map to save to preferences
     */
    public static <V> void saveMapToPreferences(Context ctx, String prefsKey, Map<String, V> newMap) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (prefs != null) {
            // The whole stored value under prefsKey is replaced, not merged.
            JSONObject json = new JSONObject(newMap);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(prefsKey, json.toString());
            // commit writes synchronously, so a load straight afterwards sees the new map.
            editor.commit();
        }
    }
}
