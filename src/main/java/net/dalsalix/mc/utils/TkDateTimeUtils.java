package net.dalsalix.mc.utils;

import java.util.Date;

/**
 * The date format of the REST API (ISO 8601 / RFC 3339), as {@link ISODateTimeFormatParser} reads and writes it.
 */
public final class TkDateTimeUtils {

    private TkDateTimeUtils() {
    }

    public static Date parseRfcDate(String s) {
        return ISODateTimeFormatParser.toDate(s);
    }

    public static String toRfcDate(Date date) {
        return ISODateTimeFormatParser.fromDate(date);
    }
}
