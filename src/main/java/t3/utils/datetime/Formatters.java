/*
 * Builds Joda-Time formatters and zone-bound DateTime values. The locale-based formatters take the
 * JVM default locale's short-date or short-date plus medium-time pattern and widen a two-digit
 * year to four digits. The fixed ISO, date-only and RSS patterns either print and parse in UTC or
 * keep the offset found in the parsed text. Every method that takes a zone id resolves it through
 * getDateTimeZone, which maps the two constants to UTC and to the JVM default zone and falls back
 * to UTC for unknown ids.
 */
package t3.utils.datetime;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class Formatters
{
	public static final String TIME_ZONE_UTC = "UTC";
	public static final String TIME_ZONE_LOCAL = "Local Time Zone";
	
	public static DateTimeFormatter getDefaultFormatter(String timeZoneId)
	{
        // "SM" means a short date and a medium time; a null locale makes Joda use the JVM default
        // locale.
        String defaultPattern = DateTimeFormat.patternForStyle("SM", null);
        // The check avoids turning an existing "yyyy" into "yyyyyyyy". Otherwise every "yy" is
        // widened, so "M/d/yy h:mm:ss a" becomes "M/d/yyyy h:mm:ss a".
        if (!defaultPattern.contains("yyyy")) {        	
        	defaultPattern = defaultPattern.replace("yy", "yyyy");
        }
        
        return DateTimeFormat.forPattern(defaultPattern).withZone(getDateTimeZone(timeZoneId));
	}

	public static DateTimeFormatter getDefaultDateFormatter(String timeZoneId)
	{
        // "S-" means a short date with no time part.
        String defaultPattern = DateTimeFormat.patternForStyle("S-", null);
        if (!defaultPattern.contains("yyyy")) {        	
        	defaultPattern = defaultPattern.replace("yy", "yyyy");
        }
        
        return DateTimeFormat.forPattern(defaultPattern).withZone(getDateTimeZone(timeZoneId));
	}

	public static DateTimeFormatter getDefaultFormatterWithMilliseconds(String timeZoneId)
	{
        String defaultPattern = DateTimeFormat.patternForStyle("SM", null);
        if (!defaultPattern.contains("yyyy")) {        	
        	defaultPattern = defaultPattern.replace("yy", "yyyy");
        }

        // The millis go at the very end of the locale pattern, after whatever field ends it, so
        // "M/d/yyyy h:mm:ss a" becomes "M/d/yyyy h:mm:ss a.SSS".
        defaultPattern += ".SSS";
        
        return DateTimeFormat.forPattern(defaultPattern).withZone(getDateTimeZone(timeZoneId));
	}
	
	public static DateTimeFormatter getIsoUTCFormatter()
	{
		// The 'Z' is a quoted literal, so correct output depends on withZoneUTC: text is printed
		// in UTC and parsed text is read as UTC.
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
		
	}
	
	public static DateTimeFormatter getIsoUTCFormatterNoMillis()
	{
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();		
	}
	
	public static DateTimeFormatter getIsoWithOffsetFormatter()
	{
		// An unquoted Z prints the offset without a colon, such as +0100. withOffsetParsed keeps
		// that parsed offset on the result instead of converting it to the default zone.
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withOffsetParsed();		
	}
	
	public static DateTimeFormatter getIsoWithOffsetFormatterNoMillis()
	{
		return DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withOffsetParsed();		
	}
	
	public static DateTimeFormatter getIsoDateOnlyFormatter()
	{
		return DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();		
	}

	public static DateTimeFormatter getPrettyDateOnlyFormatter()
	{
		return DateTimeFormat.forPattern("dd MMM yyyy").withZoneUTC();		
	}

	public static DateTimeFormatter getRSSFeedDateFormatter()
	{
		// Locale.ENGLISH keeps day and month names in English whatever the default locale is.
		return DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z").withLocale(Locale.ENGLISH).withOffsetParsed();
	}

	public static DateTime convertToTimeZone(long millis, String timeZoneId)
	{
		DateTimeZone dtz = getDateTimeZone(timeZoneId);
		// The instant stays the same; only the zone used for its fields changes.
		return new DateTime(millis, dtz);
	}
	
	public static DateTime convertToTimeZone(Object instance, String timeZoneId)
	{
		DateTimeZone dtz = getDateTimeZone(timeZoneId);
		// Joda's converters decide which object types are accepted; an unsupported type makes the
		// DateTime constructor throw IllegalArgumentException.
		return new DateTime(instance, dtz);
	}
	
	public static DateTimeZone getDateTimeZone(String timeZoneId)
	{
		DateTimeZone dtz;
		
		// timeZoneId must not be null, because equals is called on it. The two constants are
		// checked before any Joda lookup.
		if (timeZoneId.equals(TIME_ZONE_UTC)) {
			dtz = DateTimeZone.UTC;
		} else if (timeZoneId.equals(TIME_ZONE_LOCAL)) {
			dtz = DateTimeZone.getDefault();
		} else {
			try {
				// A valid id such as "Europe/Paris" resolves here. An id Joda does not know throws
				// IllegalArgumentException and falls back to UTC, so this method never returns
				// null.
				dtz = DateTimeZone.forID(timeZoneId);
			} catch (IllegalArgumentException ex) {				
				dtz = DateTimeZone.UTC;
			}
		}
		
		return dtz;
	}
	
}
