/*
 * Checks the static quick formatter on shell-style JSON and on text it cannot parse.
 */
package t3.utils.editors.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonFormattingStrategyTest {

	@Test
	public void shellSyntaxIsPrettyPrinted() {
		// Strings, a regex literal and calls such as ObjectId and new Date hold brackets, commas
		// and quotes that must not change the nesting; empty objects and arrays collapse to {} and
		// [].
		String query = "{_id:{$in:[ObjectId(\"5f1d\"),ObjectId( '5f2e' )]},name :\"a, {b}: \\\"c\\\"\","
				+ " m:[[1,2],[]], r:/^x[}]/i, d:new Date(1, 2), e:{ }}";
		assertEquals("{\n"
				+ "    _id: {\n"
				+ "        $in: [\n"
				+ "            ObjectId(\"5f1d\"),\n"
				+ "            ObjectId('5f2e')\n"
				+ "        ]\n"
				+ "    },\n"
				+ "    name: \"a, {b}: \\\"c\\\"\",\n"
				+ "    m: [\n"
				+ "        [\n"
				+ "            1,\n"
				+ "            2\n"
				+ "        ],\n"
				+ "        []\n"
				+ "    ],\n"
				+ "    r: /^x[}]/i,\n"
				+ "    d: new Date(1, 2),\n"
				+ "    e: {}\n"
				+ "}", JsonFormattingStrategy.quickFormat(query));
		assertEquals("{}", JsonFormattingStrategy.quickFormat(" { } "));
	}

	@Test
	public void emptyAndUnparsableTextComeBackUnchanged() {
		assertEquals("", JsonFormattingStrategy.quickFormat(""));
		// Unbalanced brackets, an unclosed string and a stray closing brace each leave the text
		// unchanged.
		for (String broken : new String[] { "{a: [1, 2}", "{a: \"open}", "{a: 1}}", "{a: 1" }) {
			assertEquals(broken, JsonFormattingStrategy.quickFormat(broken));
		}
	}
}
