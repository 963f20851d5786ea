/*
 * Limits an action to once per calendar day, using a date stored in SharedPreferences.
 * isLastSyncYesterday returns true and stores today's date when no date is stored, when the stored
 * date is a different day, or when it cannot be parsed. It returns false only when the stored date
 * is today, so despite the name any other day counts, not just yesterday. Days are compared by
 * year and day-of-year in the device's default time zone.
 */
package com.telmelor.restowner;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncUtils {

    private static final String PREFS_NAME = "AppPrefs";
    private static final String LAST_SYNC_DATE_KEY = "LastSyncDateWhenAppOpenFirstTime";
    /**
     * Stores dates as "yyyy-MM-dd" with no time part, so the stored value is a whole day and
     * parsing gives midnight of that day.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static boolean isLastSyncYesterday(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lastSyncDateStr = prefs.getString(LAST_SYNC_DATE_KEY, null);

        // First call ever: today's date is stored and true is returned, so the next call on the
        // same day returns false.
        if (lastSyncDateStr == null) {
            // First time sync - store today's date
            updateLastSyncDate(context, new Date());
            return true;
        }

        try {
            Date lastSyncDate = dateFormat.parse(lastSyncDateStr);
            Calendar lastSyncCalendar = Calendar.getInstance();
            lastSyncCalendar.setTime(lastSyncDate);

            Calendar currentCalendar = Calendar.getInstance();
            Date currentDate = new Date();
            currentCalendar.setTime(currentDate);

            // With day N stored, a call later on day N returns false; a call on day N+1 stores N+1
            // and returns true.
            if (isSameDay(lastSyncCalendar, currentCalendar)) {
                return false; // Already synced today
            } else {
                // Sync is being performed today - update date
                updateLastSyncDate(context, currentDate);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If parsing fails, proceed with sync
            updateLastSyncDate(context, new Date());
            return true;
        }
    }

    /**
     * Both fields must match: the last day of one year and the first day of the next differ in
     * YEAR, so they count as different days.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private static void updateLastSyncDate(Context context, Date date) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String dateStr = dateFormat.format(date);
        editor.putString(LAST_SYNC_DATE_KEY, dateStr);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a later call in the same process sees the new date.
        editor.apply();
    }
}
