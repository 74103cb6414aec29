/*
 * Turns Calendar and Date values into short text in the default locale and checks whether two
 * calendars fall on the same day.
 */
package it.drabevan.libs.midahelpers;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarHelpers {

    public static String formatDate(Calendar cal){
        // Day without padding, then the full month name. Day 5 of March gives "5 March" in an
        // English locale.
        return ""+cal.get(Calendar.DATE)+" "+cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    }

    public static String formatCompactDate(Date dt){
        Calendar cal = new GregorianCalendar();
        cal.setTime(dt);
        return formatCompactDate(cal);
    }

    @SuppressLint("DefaultLocale")
    public static String formatCompactDate(Calendar cal){
        // The three specifiers all format argument 1. Day 5 of month 3 gives "05/03/" followed by
        // the two-digit year.
        return String.format("%1$td/%1$tm/%1$ty", cal, Locale.getDefault());
    }

    public static String formatTime(Calendar cal){
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        // Uses the 24-hour field and pads both parts by hand, so 9 hours and 5 minutes gives
        // "09:05".
        return (h<10 ? "0" : "")+h+":"+(min<10 ? "0" : "")+min;
    }

    public static String getFormattedDate(Calendar dt){
        return formatDate(dt);
    }

    public static String getFormattedDateTime(Calendar dt){
        return formatDate(dt) + " " +formatTime(dt);
    }

    /**
     * Only year, month and day are compared, each read in its own calendar's time zone. The time
     * of day is ignored.
     */
    public static boolean areSameDay(Calendar d1, Calendar d2){
        return d1.get(Calendar.YEAR)==d2.get(Calendar.YEAR) &&
                d1.get(Calendar.MONTH)==d2.get(Calendar.MONTH) &&
                d1.get(Calendar.DATE)==d2.get(Calendar.DATE);
    }
}
