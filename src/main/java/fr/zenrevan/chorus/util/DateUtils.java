/*
 * Builds localised date labels from timestamps given in seconds. typeDatePeriodFromNewDeal places
 * the current time against a start and an end, and getValidityDateLabel uses that result to choose
 * one of three resource templates, filling their XXX and YYY placeholders with short dates. The
 * templates and the shared DateFormat are loaded once when the class initialises, so the
 * application context must be reachable before the class is first used.
 */
package fr.zenrevan.chorus.util;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DateUtils {
    private final static DateFormat DATE_FORMAT;
    private static final long ONE_SECOND = 1000;

    private static final String FROM_TO = App.getAppContext().getString(R.string.date_period_text);
    private static final String UNTIL = App.getAppContext().getString(R.string.date_period_text_to);
    private static final String FROM = App.getAppContext().getString(R.string.date_period_text_from);

    static {
        DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
        // Labels are formatted in Config.TIME_ZONE. The Calendar month and year comparison below
        // uses the same zone.
        DATE_FORMAT.setTimeZone(Config.TIME_ZONE);
    }

    public static int typeDatePeriodFromNewDeal(long newDateStart, long newDateEnd) {
        if (newDateStart > 0 && newDateEnd > 0) {
            final long nowInMillis = System.currentTimeMillis();
            // Both values are seconds and must be positive, else -1. Returns 0 before the start, 2
            // after the end and 1 between, bounds included; with start 100 and end 200, a current
            // time of 150000 ms gives 1.
            return nowInMillis < newDateStart * ONE_SECOND ? 0
                    : nowInMillis > newDateEnd * ONE_SECOND ? 2 : 1;
        }
        return -1;
    }

    public static String getValidityDateLabel(long newDateStart, long newDateEnd) {

        int typeDate = typeDatePeriodFromNewDeal(newDateStart, newDateEnd);

        if (typeDate == -1) {
            return null;
        } else if (typeDate == 0) {
            //A partir du XXX
            return StringUtils.replaceOnce(FROM, "XXX", DATE_FORMAT.format(new Date(newDateStart * ONE_SECOND)));
        } else if (typeDate == 1) {
            // 	Jusqu'au XXX
            return StringUtils.replaceOnce(UNTIL, "XXX", DATE_FORMAT.format(new Date(newDateEnd * ONE_SECOND)));
        } else {
            //Date period

            Date d1 = new Date(newDateStart * ONE_SECOND);
            Calendar c1 = Calendar.getInstance(Config.TIME_ZONE);
            c1.setTime(d1);

            Date d2 = new Date(newDateEnd * ONE_SECOND);
            Calendar c2 = Calendar.getInstance(Config.TIME_ZONE);
            c2.setTime(d2);

            String date1 = "";
            // When start and end share month and year only the start's day number is shown, e.g. 3
            // to 20 March fills XXX with "3" and YYY with the end's short date.
            if ((c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
                date1 = StringUtils.replaceOnce(FROM_TO, "XXX", Integer.toString(c1.get(Calendar.DATE)));//Le XXX au YYY
            } else {
                date1 = StringUtils.replaceOnce(FROM_TO, "XXX", DATE_FORMAT.format(c1.getTime()));//Le XXX au YYY
            }
            date1 = StringUtils.replaceOnce(date1, "YYY", DATE_FORMAT.format(c2.getTime()));
            return date1;
        }
    }

    public static String getDateLabel(long newDate) {
        // Zero means no date and yields null.
        return newDate != 0L ? DATE_FORMAT.format(new Date(newDate * ONE_SECOND)) : null;
    }
}
