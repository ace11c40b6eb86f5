/*
 * Shows a String escaped for display and reads the edited text back through one shared JSON string
 * parser, which may throw JsonParseException on malformed text.
 */
package t3.utils.docsview.editors.logic;

import t3.utils.json.JSONEscapers;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;

public class EditorLogicString extends TextValueEditorLogic<String>{

	private static JsonParser jsonParser = new JsonParser();
	
	@Override
	public String getValue(String valueAsText) throws JsonParseException {
		return jsonParser.parseJsonString(valueAsText);
	}

	@Override
	public String setValue(String value) {
		return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(value);
	}
}
