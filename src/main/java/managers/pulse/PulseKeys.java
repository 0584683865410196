/*
 * Turns numbers and instants into the string keys used in usage maps: sanitized keys, frequency
 * keys, local week, month and hour keys, and ISO UTC timestamps. Week and month keys are the UTC
 * calendar date of a local midnight, so they depend on the time zone passed in.
 */
package managers.pulse;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class PulseKeys {
    private PulseKeys() {}

    /** Replaces '.' and '$' so the value can be used as a map key */
    public static String sanitizeKey(Object o) {
        if (o == null) return "null";
        // For example "432.5" becomes "432_5" and "$a" becomes "_a".
        return String.valueOf(o).replace('$', '_').replace('.', '_');
    }

    /** Shortest plain decimal form of a number; whole values print without a fraction */
    public static String jsNumber(double hz) {
        if (Double.isNaN(hz) || Double.isInfinite(hz)) return "0";
        // Whole values below 1e15 print through a long cast, so 440.0 gives "440"; the bound keeps
        // the cast exact.
        if (hz == Math.rint(hz) && Math.abs(hz) < 1e15) return String.valueOf((long) hz);
        String s = String.format(Locale.US, "%.10f", hz).replaceAll("0+$", "");
        // A whole value of 1e15 or more reaches this path as "1000000000000000." and loses the
        // trailing dot here, while 432.25 comes out as "432.25".
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static String freqKey(double hz) {
        return sanitizeKey(jsNumber(hz));
    }

    /** yyyy-MM-dd (UTC) of the local midnight starting the user's week on Sunday */
    public static String weekKey(long nowMillis, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMillis);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so a Wednesday (4) steps back 3 days
        // to its Sunday.
        c.add(Calendar.DATE, -(dow - Calendar.SUNDAY));
        return utcDateOfLocalMidnight(c, tz);
    }

    public static String monthKey(long nowMillis, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMillis);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return utcDateOfLocalMidnight(c, tz);
    }

    public static String hourKey(long nowMillis, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(nowMillis);
        return sanitizeKey(c.get(Calendar.HOUR_OF_DAY));
    }

    private static String utcDateOfLocalMidnight(Calendar localDayAnchor, TimeZone tz) {
        Calendar midnight = Calendar.getInstance(tz);
        // clear() drops the current time of day that getInstance fills in, so the instant is
        // exactly local midnight; in a UTC+2 zone that is 22:00 UTC on the day before, so the key
        // shows the previous date.
        midnight.clear();
        midnight.set(localDayAnchor.get(Calendar.YEAR), localDayAnchor.get(Calendar.MONTH), localDayAnchor.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(midnight.getTimeInMillis());
        return String.format(Locale.US, "%04d-%02d-%02d",
                utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH));
    }

    /** UTC instant as ISO-8601 with milliseconds */
    public static String isoUtc(long millis) {
        Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        u.setTimeInMillis(millis);
        return String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
                u.get(Calendar.YEAR), u.get(Calendar.MONTH) + 1, u.get(Calendar.DAY_OF_MONTH),
                u.get(Calendar.HOUR_OF_DAY), u.get(Calendar.MINUTE), u.get(Calendar.SECOND),
                u.get(Calendar.MILLISECOND));
    }
}
