/*
 * Checks the text-to-value conversions of the boolean, int, long, double and date editor logics in
 * both directions. Bad input never throws: getValue falls back to the value last passed to
 * setValue, not to the last text it parsed.
 */
package t3.utils.docsview.editors.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;


public class EditorLogicTest {

	@Test
	public void booleanAcceptsShortTrueFormsInAnyCaseAndReadsAnythingElseAsFalse() {
		EditorLogicBoolean logic = new EditorLogicBoolean();
		for (String yes : new String[] { "1", "YES", "y", "T", "True" })
			assertTrue(yes, logic.getValue(yes));
		// Null, empty and unknown text all read as false.
		for (String no : new String[] { "no", "0", "", "maybe", null })
			assertFalse(String.valueOf(no), logic.getValue(no));
		assertEquals("false", logic.setValue(null));
	}

	@Test
	public void integersOutsideTheirRangeOrUnparsableKeepTheLastValue() throws Exception {
		EditorLogicNumberInt intLogic = new EditorLogicNumberInt();
		assertEquals("7", intLogic.setValue(7));
		assertEquals(Integer.valueOf(-12), intLogic.getValue("-12"));
		// 3000000000 does not fit in an int, so the 7 from setValue comes back even though -12 was
		// parsed in between.
		assertEquals(Integer.valueOf(7), intLogic.getValue("3000000000"));
		assertEquals(Integer.valueOf(7), intLogic.getValue("1.5"));

		EditorLogicNumberLong longLogic = new EditorLogicNumberLong();
		longLogic.setValue(5L);
		assertEquals(Long.valueOf(3000000000L), longLogic.getValue("3000000000"));
		assertEquals(Long.valueOf(5L), longLogic.getValue("5x"));
	}

	@Test
	public void doublesShowAFractionWithoutExponentAndKeepTheLastValueOnBadInput() {
		EditorLogicNumber logic = new EditorLogicNumber();
		assertEquals("3.0", logic.setValue(3.0));
		String tiny = logic.setValue(1e-300);
		// Output must be a plain decimal, so 1e-300 is written out with leading zeros and must
		// still parse back to the same double.
		assertTrue(tiny, tiny.startsWith("0.000") && !tiny.contains("E"));
		assertEquals(Double.valueOf(1e-300), logic.getValue(tiny));
		// Input may use an exponent even though output never does.
		assertEquals(Double.valueOf(1000.0), logic.getValue("1e3"));
		assertEquals(Double.valueOf(1e-300), logic.getValue("one"));
	}

	@Test
	public void datesAreReadInEveryOfferedFormOrAsMillisAndBadTextKeepsTheLastDate() {
		// shown in the default display setting: ISO in UTC
		EditorLogicDate logic = new EditorLogicDate();
		Date epoch = new Date(0);
		assertEquals("1970-01-01T00:00:00.000Z", logic.setValue(epoch));
		assertEquals(epoch, logic.getValue(" 1970-01-01T00:00:00.000Z "));
		assertEquals(new DateTime(2020, 1, 2, 2, 4, 5, DateTimeZone.UTC).toDate(), logic.getValue("2020-01-02T03:04:05+0100"));
		assertEquals(new DateTime(2020, 1, 2, 0, 0, DateTimeZone.UTC).toDate(), logic.getValue("2020-01-02"));
		// Text made only of digits is read as milliseconds since the epoch.
		assertEquals(new Date(1577934245000L), logic.getValue("1577934245000"));
		assertEquals(epoch, logic.getValue("yesterday"));
		assertEquals("", logic.setValue(null));
		// setValue(null) does not clear the fallback, so bad text still yields the epoch set
		// earlier; month 13 with day 45 is rejected rather than rolled over.
		assertEquals(epoch, logic.getValue("2020-13-45"));
	}
}
