/*
 * Robolectric tests for logging, timespan wording and ISO/RFC date handling. The Log calls and
 * AndroidLogger are checked through ShadowLog, which records what reaches android.util.Log.
 * formatTimespanLong is checked against the application's real string resources.
 * ISODateTimeFormatParser is checked for parsing, for formatting across time zones and for round
 * trips, and TkDateTimeUtils for rejecting malformed dates and for locale-independent output.
 */
package net.dalsalix.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void logReachesAndroidLogAtEachLevel() {
        // ShadowLog keeps entries between calls, so it is cleared first; otherwise older "T"
        // entries would shift the indices checked below.
        ShadowLog.clear();
        IOException cause = new IOException();
        Log.d("T", "d");
        Log.i("T", "i");
        Log.w("T", "w", cause);
        Log.e("T", "e", cause);
        // Priority 42 is not a standard Android level; the expectations below map it to ERROR, as
        // types[4] shows.
        new AndroidLogger().println(42, "T", "odd", cause);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        assertEquals(5, logs.size());
        int[] types = {android.util.Log.DEBUG, android.util.Log.INFO, android.util.Log.WARN, android.util.Log.ERROR, android.util.Log.ERROR};
        String[] msgs = {"d", "i", "w", "e", "odd"};
        for (int n = 0; n < 5; n++) {
            assertEquals(types[n], logs.get(n).type);
            assertEquals(msgs[n], logs.get(n).msg);
        }
        // Index 3 is the Log.e entry; only its throwable is compared.
        assertSame(cause, logs.get(3).throwable);
    }

    @Test
    public void formatTimespanLongUsesTheTwoLargestUnitsWithPlurals() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Under one second nothing is shown; the negative -5000 on the next lines is worded by its
        // magnitude.
        assertEquals("no time", DateTimeFormatUtils.formatTimespanLong(res, 999));
        assertEquals("1 second", DateTimeFormatUtils.formatTimespanLong(res, 1000));
        assertEquals("5 seconds", DateTimeFormatUtils.formatTimespanLong(res, -5000));
        assertEquals("1 minute, 1 second", DateTimeFormatUtils.formatTimespanLong(res, 61_000));
        // 7,265,000 ms is 2 h (7,200,000) plus 65 s, i.e. 1 min 5 s; only the two largest units
        // are kept, so the 5 s are dropped.
        assertEquals("2 hours, 1 minute", DateTimeFormatUtils.formatTimespanLong(res, 7_265_000));
        // 90,061,000 ms is 1 day (86,400,000) + 1 h (3,600,000) + 61 s; minutes and seconds fall
        // away.
        assertEquals("1 day, 1 hour", DateTimeFormatUtils.formatTimespanLong(res, 90_061_000));
    }

    @Test
    public void isoDatesParseZonesAndFractionsAndRejectMalformedOnes() {
        // 12:34:56.5 at +05:30 is 07:04:56.5 UTC, which is 25,496.5 s after 2020-02-29T00:00Z
        // (1582934400 s).
        assertEquals(1582959896500L, ISODateTimeFormatParser.toDate("2020-02-29T12:34:56.5+05:30").getTime());
        // Basic format with a comma fraction; the six fraction digits end up as 123 ms
        // (12:34:56.123 UTC).
        assertEquals(1582979696123L, ISODateTimeFormatParser.toDate("20200229T123456,123456Z").getTime());
        // An hours-only offset: 12:34:56 at -01 is 13:34:56 UTC.
        assertEquals(1582983296000L, ISODateTimeFormatParser.toDate("2020-02-29T12:34:56-01").getTime());
        // Rejected cases: 29 Feb in a non-leap year, month 13, hour 24, year zero, a space instead
        // of T, and free text.
        for (String bad : new String[]{"2021-02-29T00:00:00Z", "2020-13-01", "2020-01-01T24:00:00Z", "0000-01-01", "2020-01-01 10:00", "yesterday"}) {
            assertThrows(bad, NumberFormatException.class, () -> TkDateTimeUtils.parseRfcDate(bad));
        }

        Date date = new Date(1582959896500L);
        for (String zone : new String[]{"GMT+05:30", "GMT-05:30", "GMT-00:30", "GMT"}) {
            GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(zone));
            c.setTime(date);
            String text = ISODateTimeFormatParser.fromDate(c);
            // Index 23 is just past "yyyy-MM-ddTHH:mm:ss.SSS", so the output carries millis and
            // then the offset; plain "GMT" (3 chars) must come out as +00:00.
            assertEquals(text, zone.length() == 3 ? "+00:00" : zone.substring(3), text.substring(23));
            assertEquals(text, date, ISODateTimeFormatParser.toDate(text));
        }
        Locale saved = Locale.getDefault();
        // Under this locale, digits from default-locale formatting need not be ASCII; the round
        // trip proves the wire form is unaffected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals("wire dates keep ASCII digits", date, TkDateTimeUtils.parseRfcDate(TkDateTimeUtils.toRfcDate(date)));
        } finally {
            // The default locale is process-wide, so it is restored even when the assertion fails.
            Locale.setDefault(saved);
        }
    }
}
