package net.dalsalix.mc.utils;

import android.content.res.Resources;
import android.text.format.Time;

import java.util.Date;

import net.dalsalix.mc.common.R;

public class DateTimeFormatUtils {

    /**
     * Shows only the two largest non-zero units and drops the rest. Negative spans are formatted
     * by their magnitude. Anything under one second gives the "no timespan" string.
     */
    public static String formatTimespanLong(Resources resources, long timespanMs) {
        long seconds = timespanMs < 0 ? timespanMs / -1000 : timespanMs / 1000;

        if (seconds == 0) {
            return resources.getString(R.string.tk_timespan_no);
        }

        // Example: 90061000 ms is 90061 s, which splits into 1 s, 1 min, 1 h and 1 day. The result
        // shows only "1 day, 1 hour".
        int secondsToDisplay = (int)(seconds >= 60 ? seconds % 60 : seconds);
        int minutes = (int)((seconds /= 60) >= 60 ? seconds % 60 : seconds);
        int hours = (int)((seconds /= 60) >= 24 ? seconds % 24 : seconds);
        int days = (int)(seconds /= 24);

        if (days != 0 ) {
            // Some days, some hours.
            return resources.getQuantityString(R.plurals.tk_timespan_days, days, days) + ", " +
                    resources.getQuantityString(R.plurals.tk_timespan_hours, hours, hours);
        }
        else if (hours != 0) {
            // Some hours, some minutes
            return resources.getQuantityString(R.plurals.tk_timespan_hours, hours, hours) + ", " +
                    resources.getQuantityString(R.plurals.tk_timespan_minutes, minutes, minutes);
        }
        else if (minutes != 0) {
            // Some minutes, some seconds
            return resources.getQuantityString(R.plurals.tk_timespan_minutes, minutes, minutes) + ", " +
                    resources.getQuantityString(R.plurals.tk_timespan_seconds, secondsToDisplay, secondsToDisplay);
        }
        else {
            return resources.getQuantityString(R.plurals.tk_timespan_seconds, secondsToDisplay, secondsToDisplay);
        }
    }

    /**
     * Convert a date to a string that includes only characters that are OK for file names.
     *
     * Note: The android dependency can be removed if you implement the function manually.
     */
    public static String toFileNameCompatibleDate(Date date) {
        // With allDay true, format3339 gives only year, month and day joined by hyphens, in the
        // default time zone.
        Time time = new Time();
        time.set(date.getTime());
        return time.format3339(true);
    }
}
