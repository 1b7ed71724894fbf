/*
 * Converts between java.util dates and ISO 8601 text. Formatting reads each calendar field and
 * appends the zone offset in effect at that instant. Parsing matches the whole string against one
 * regex, range-checks each captured group through Parse, and fills a cleared GregorianCalendar.
 * toDate then turns on strict field checking so that impossible dates fail.
 */
package net.dalsalix.mc.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Utility class to parse and format Strings to and from Java Dates using the ISO8601 Date/Time
 * format ("YYYY-MM-DDThh:mm:ss.nnn+hh:mm")
 */
public final class ISODateTimeFormatParser
{
    /** RegEx to parse DateTime strings */
    private static final Pattern DateTimePattern = Pattern.compile("^(-?\\d{4})-?(\\d{2})-?(\\d{2})" + "(T(\\d{2}):?(\\d{2}):?((\\d{2})([.,](\\d+))?)?" + "(Z|(([+-]\\d{2})(:?(\\d{2}))?))?)?" + "$");

    /** RegEx match groups for DateTimePattern */
    private static final int
            YearGroup = 1,
            MonthGroup = 2,
            DayGroup = 3,
            TimeGroup = 4,
            HourGroup = 5,
            MinuteGroup = 6,
            SecondGroup = 8,
            FractionGroup = 10,
            TimeZoneGroup = 11;

    public static String fromDate(Date d)
    {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(d);
        return fromDate(c);
    }

    public static String fromDate(GregorianCalendar c)
    {
        String result = String.format(Locale.ROOT,
                "%04d-%02d-%02dT%02d:%02d:%02d.%03d",
                c.get(GregorianCalendar.YEAR),
                c.get(GregorianCalendar.MONTH) + 1,
                c.get(GregorianCalendar.DAY_OF_MONTH),
                c.get(GregorianCalendar.HOUR_OF_DAY),
                c.get(GregorianCalendar.MINUTE),
                c.get(GregorianCalendar.SECOND),
                c.get(GregorianCalendar.MILLISECOND));
        if (c.getTimeZone() != null)
        {
            // getOffset includes daylight saving for this instant. Hours truncate toward zero and
            // minutes come from the absolute value, so -19800000 ms gives hours -5 and minutes 30,
            // and the suffix is "-05:30".
            int offset = c.getTimeZone().getOffset(c.getTimeInMillis());
            int hours = offset / (60 * 60 * 1000);
            int minutes = (Math.abs(offset) / (60 * 1000)) % 60;
            result += String.format(Locale.ROOT, "%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(hours), minutes);
        }
        return result;
    }

    public static Date toDate(String s)
    {
        GregorianCalendar c = parseDateTime(s);
        // Parsed calendars are lenient, so 31 February would roll into March. With leniency off,
        // getTime throws IllegalArgumentException for such a date, and it is rethrown as
        // NumberFormatException so every parse failure has the same type.
        c.setLenient(false);
        try
        {
            return c.getTime();
        }
        catch (IllegalArgumentException e)
        {
            throw new NumberFormatException();
        }
    }

    public static GregorianCalendar parseDateTime(String s)
    {
        Matcher m = DateTimePattern.matcher(s);
        if (m == null || !m.matches())
            throw new NumberFormatException();
        // Each field is checked on its own, so day 31 passes here for any month. Hours, minutes
        // and seconds default to 0 when the time or one of its parts is absent.
        int year = Parse(m.group(YearGroup), -9999, 9999, null);
        int month = Parse(m.group(MonthGroup), 1, 12, null);
        int day = Parse(m.group(DayGroup), 1, 31, null);
        int hours = Parse(m.group(HourGroup), 0, 23, 0);
        int minutes = Parse(m.group(MinuteGroup), 0, 59, 0);
        int seconds = Parse(m.group(SecondGroup), 0, 59, 0);
        String fraction = m.group(FractionGroup);
        // The fraction is padded and cut to three digits: ".5" becomes 500 ms and ".123456"
        // becomes 123, so extra digits are dropped rather than rounded.
        int milliSeconds = (fraction == null) ? 0 : Parse((fraction + "000").substring(0, 3), 0, 999, 0);
        String tz = m.group(TimeZoneGroup);

        // The regex lets "-0001" match, but that year and 0000 are rejected here.
        if (year < 1)
            throw new NumberFormatException("year not supported");

        GregorianCalendar rslt = new GregorianCalendar();
        rslt.clear();
        if (tz != null)
        {
            TimeZone timeZone;
            if ("Z".equals(tz))
                timeZone = TimeZone.getTimeZone("GMT");
            else
                timeZone = TimeZone.getTimeZone("GMT" + tz);
            rslt.setTimeZone(timeZone);
            rslt.set(Calendar.DST_OFFSET, 0);
        }
        rslt.set(year, month - 1, day, hours, minutes, seconds);
        rslt.set(Calendar.MILLISECOND, milliSeconds);
        return rslt;
    }

    /**
     * Returns defval for a missing group, or throws NumberFormatException when there is no
     * default; a value outside min..max also throws.
     */
    private static int Parse(String val, int min, int max, Integer defval) throws NumberFormatException
    {
        if (val == null)
            if (defval != null)
                return defval;
            else
                throw new NumberFormatException();
        if (val.startsWith("+"))
            val = val.substring(1);
        int rslt = Integer.parseInt(val, 10);
        if (rslt < min || rslt > max)
            throw new NumberFormatException();
        return rslt;
    }

}
