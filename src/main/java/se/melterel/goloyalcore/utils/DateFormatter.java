/*
 * Reformats a date string from a given pattern into the day, a month name from MONTHS and the
 * year, optionally followed by the time.
 */
package se.melterel.goloyalcore.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    private static final String TAG = "DateFormatter";

    private static final String TIME_FORMAT = "HH:mm:ss";

    /**
     * Indexed by Calendar.MONTH, which counts from 0, so 0 gives Januari and 11 gives December.
     */
    private static final String[] MONTHS = {
            "Januari",
            "Februari",
            "Mars",
            "April",
            "Maj",
            "Juni",
            "Juli",
            "Augusti",
            "September",
            "Oktober",
            "November",
            "December"};

    public static String format(String inFormat, String inDate, boolean isIncludeTime) {

        Date date;

        // Any failure, including a null or malformed pattern or input, returns inDate unchanged.
        try {
            SimpleDateFormat df = new SimpleDateFormat(inFormat, Locale.getDefault());
            date = df.parse(inDate);
        } catch (Exception e) {
            e.printStackTrace();
            return inDate;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        // Day 5 with month index 2 becomes 5 Mars followed by a space and the year, then a comma
        // and the HH:mm:ss time when time is requested.
        StringBuilder sb = new StringBuilder();
        sb.append(day);
        sb.append(" ");
        sb.append(MONTHS[month]);
        sb.append(" ");
        sb.append(year);

        if (isIncludeTime) {
            sb.append(", ");
            sb.append(new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(date));
        }

        return sb.toString();
    }
}
