/*
 * Static string helpers for charset conversion, trimming, counting, quote removal, number parsing,
 * line handling, shortening and null-first comparison. Most helpers pass null through or map it to
 * an empty string, but removeWhitespace and toText need non-null input. The private constructor
 * keeps the class from being instantiated.
 */
package t3.utils;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

//Helper class for Strings and string conversion
public class StringHelpers
{
    /**
     * Encodes with srcCharset and decodes the bytes with objCharset; if any argument is null, src
     * comes back unchanged.
     */
    public static String convertCharset(String src, Charset srcCharset, Charset objCharset)
    {
        if (src == null || srcCharset == null || objCharset == null) {
            return src;
        }
        return new String(src.getBytes(srcCharset), objCharset);
    }

    /**
     * Null becomes an empty string; only the leading run of whitespace is removed.
     */
    public static String trimLeft(String arg){
        return Strings.nullToEmpty(arg).replaceFirst("^\\s+", "");
    }

    public static String trimRight(String arg){
        return Strings.nullToEmpty(arg).replaceFirst("\\s+$", "");
    }

    /**
     * arg must not be null; every whitespace character goes, inner ones too, so "a b\tc" gives
     * "abc".
     */
    public static String removeWhitespace(String arg)
    {
        return arg.replaceAll("\\s", "");
    }

    /**
     * Only an amount of exactly 1 stays singular, so 0 and negative amounts get an "s".
     */
    public static String pluralise(String word, int amount)
    {
        return (amount == 1) ? word : (word + "s");
    }

    public static String nullOrToString(Object obj)
    {
        return obj == null ? null : obj.toString();
    }

    /**
     * Lines are joined with a single '\n' and no trailing newline is added.
     */
    public static String toText(List<String> lines)
    {
        return Joiner.on('\n').join(lines);
    }

    public static int countOccurrences(char character, String string)
    {
        if (string == null) {
            return 0;
        }

        int result = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == character) {
                result++;
            }
        }
        return result;
    }

    /**
     * One more than the number of '\n', so null or "" give 1 and "a\nb\n" gives 3.
     */
    public static int countLines(String text)
    {
        return countOccurrences('\n', text) + 1;
    }

    /**
     * One outer pair is stripped only when both ends carry the same quote kind: "'x'" gives "x",
     * "''" gives "", a lone "'" is kept by the length check, and "'x\"" is unchanged.
     */
    public static String removeQuotes(String value)
    {
        if (value != null && value.length() > 1 &&
                ((value.startsWith("'") && value.endsWith("'")) ||
                        (value.startsWith("\"") && value.endsWith("\"")))) {

                    value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    // Tries a long (decimal, hex or octal) first, then falls back to the locale's number format
    public static Number parseNumber(String text)
    {
        if (text == null) {
            return null;
        }
        // Quotes are removed before trimming, so " '5' " becomes "'5'", parses as nothing and
        // returns null.
        text = removeQuotes(text).trim();
        try {
            // Long.decode accepts signs and radix prefixes: "0x1F" gives 31 and "010" gives 8.
            return Long.decode(text);
        } catch (NumberFormatException nfe) {
            //not a long number; try floats of various types
            try {
                // Uses the default locale, and parse reads a leading number and ignores any
                // trailing text, returning a Long or a Double.
                return NumberFormat.getNumberInstance().parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public static boolean endsWithNewLine(String text)
    {
        return !Strings.isNullOrEmpty(text) && text.charAt(text.length() - 1) == '\n';
    }

    /**
     * Removes a single trailing '\n' only, so "a\r\n" gives "a\r".
     */
    public static String trimNewLineAtEnd(String text)
    {
        return endsWithNewLine(text) ? text.substring(0, text.length() - 1) : text;
    }

    public static String convertAllCarridgeReturnLineFeedsToLineFeeds(String text)
    {
        return Strings.isNullOrEmpty(text) ? text : text.replace("\r\n", "\n");
    }

    /**
     * Splits on '\n' only and keeps empty lines; trim also drops a '\r' left at a line end.
     */
    public static List<String> splitToTrimmedLines(String text)
    {
        if (text == null) {
            return null;
        }
        return Splitter.on('\n').splitToList(text).stream().map(String::trim).collect(Collectors.toList());
    }

    public static String redactMiddle(String s, int maxLength)
    {
        if (Strings.nullToEmpty(s).length() <= maxLength) {
            return s;
        }
        // With maxLength 10, 4 characters are kept before "..." and 3 after it. A null s returns
        // null here.
        int sideLength = Math.max(0, maxLength - 3);
        // When maxLength is below 3, sideLength is 0 and the result is just "...", which can
        // exceed maxLength.
        return s.substring(0, (sideLength + 1) / 2) + "..." + s.substring(s.length() - sideLength / 2, s.length());
    }

    private StringHelpers() {
    }
    
    public static int compare(String left, String right)
	{
	    // Null sorts before any string, and two nulls compare as equal.
	    return Objects.compare(left, right, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
	}
}
