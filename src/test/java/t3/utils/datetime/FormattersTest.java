/*
 * Checks the Formatters date helpers: ISO printing in UTC, ISO parsing that keeps the written
 * offset, time zone lookup with its UTC fallback, and the default-locale formatters. Each test
 * builds Joda DateTime values and compares either printed text or instants in milliseconds.
 */
package t3.utils.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class FormattersTest {

    @Test
    public void isoFormattersPrintAndParseInTheirZones() {
        // Dublin keeps an offset of zero in February, so the UTC text below shows the same
        // wall-clock time as this local one.
        final DateTime moment = new DateTime(2020, 2, 29, 23, 30, 15, 250, DateTimeZone.forID("Europe/Dublin"));
        assertEquals("2020-02-29T23:30:15.250Z", Formatters.getIsoUTCFormatter().print(moment));
        // 01:30 at +02:00 on 1 March is 23:30 UTC on 29 February, the same instant as the moment
        // above, so the milliseconds match.
        final DateTime parsed = Formatters.getIsoWithOffsetFormatter().parseDateTime("2020-03-01T01:30:15.250+0200");
        assertEquals(moment.getMillis(), parsed.getMillis());
        // The parsed value keeps the +02:00 offset it was written with instead of moving to
        // another zone.
        assertEquals(DateTimeZone.forOffsetHours(2), parsed.getZone());
    }

    @Test
    public void unknownTimeZoneFallsBackToUtc() {
        assertEquals(DateTimeZone.UTC, Formatters.getDateTimeZone("Nowhere/Atlantis"));
        assertEquals(DateTimeZone.getDefault(), Formatters.getDateTimeZone(Formatters.TIME_ZONE_LOCAL));
        // Epoch 0 is midnight UTC, and Tokyo is UTC+9, so the converted hour is 9.
        assertEquals(9, Formatters.convertToTimeZone(0L, "Asia/Tokyo").getHourOfDay());
    }

    @Test
    public void defaultLocaleFormattersPrintTheFullYear() {
        final DateTime moment = new DateTime(2020, 2, 29, 23, 30, 15, 250, DateTimeZone.UTC);
        // The layout of these formatters follows the default locale, so only the full year is
        // checked.
        assertTrue(Formatters.getDefaultFormatter(Formatters.TIME_ZONE_UTC).print(moment).contains("2020"));
        assertTrue(Formatters.getDefaultDateFormatter(Formatters.TIME_ZONE_UTC).print(moment).contains("2020"));
    }
}
