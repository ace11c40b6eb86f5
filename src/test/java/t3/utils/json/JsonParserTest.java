package t3.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonParserTest {

	private final JsonParser parser = new JsonParser();

	@Test
	public void displayEscapedStringsParseBackToTheSameValue() throws JsonParseException {
		String value = "tab\there\nnew \"quoted\" back\\slash \u0001\u007f\r\b\f é/'";
		String shown = JSONEscapers.STRING_ESCAPER_DISPLAY.escape(value);
		assertEquals("tab\\there\\nnew \"quoted\" back\\\\slash \\u0001\\u007f\\r\\b\\f é/'", shown);
		assertEquals(value, parser.parseJsonString(shown));
		assertEquals("a\"b/c\u00e9", parser.parseJsonString("a\\\"b\\/c\\u00E9"));
	}

	@Test
	public void malformedEscapeReportsItsPositionInTheText() {
		assertError("ab\ncd\\x", 5, 2, 3);
		assertError("abc\\u12g4", 3, 1, 4);
		assertError("end\\", 3, 1, 4);
	}

	private void assertError(String text, int pos, int row, int col) {
		try {
			parser.parseJsonString(text);
			fail("no error for " + text);
		} catch (JsonParseException ex) {
			assertEquals(pos, ex.getErrPos());
			assertEquals(row, ex.getErrRow());
			assertEquals(col, ex.getErrCol());
		}
	}
}
