package t3.utils.json;

import com.google.common.collect.ImmutableMap;
import com.google.common.escape.ArrayBasedCharEscaper;
import com.google.common.escape.Escaper;

public final class JSONEscapers {

	/**
	 * Escapes a string value or key for display without the surrounding quotes: the backslash and
	 * control characters become JSON escapes, so they stay visible. JsonParser.parseJsonString
	 * reads the result back.
	 */
	public static final Escaper STRING_ESCAPER_DISPLAY = new ArrayBasedCharEscaper(
			ImmutableMap.of('\\', "\\\\", '\b', "\\b", '\f', "\\f", '\n', "\\n", '\r', "\\r",
					'\t', "\\t"),
			' ', '\u007e') {
		@Override
		protected char[] escapeUnsafe(char c) {
			// DEL and the C1 control characters get a unicode escape; from U+00A0 on, characters stay.
			if (c > '\u009f')
				return null;
			return String.format("\\u%04x", (int) c).toCharArray();
		}
	};

	private JSONEscapers() {
	}
}
