package t3.utils.json;

import t3.utils.StringHelpers;

/**
 * A JSON text could not be parsed. Row and column are 1-based, the position is the 0-based
 * offset into the parsed text; a negative position means the error has no location. The code
 * tells the caller which text failed (for the query panel: 0 query, 1 projection, 2 sort).
 */
public class JsonParseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errPos;
	private final int errRow;
	private final int errCol;
	private int errCode;

	public JsonParseException(String message, int errPos, int errRow, int errCol) {
		super(message);
		this.errPos = errPos;
		this.errRow = errRow;
		this.errCol = errCol;
	}

	/** An error at offset errPos of text; row and column are counted from the text. */
	public JsonParseException(String message, String text, int errPos) {
		this(message, errPos, rowOf(text, errPos), colOf(text, errPos));
	}

	private static int rowOf(String text, int pos) {
		return StringHelpers.countLines(text.substring(0, Math.max(0, Math.min(pos, text.length()))));
	}

	private static int colOf(String text, int pos) {
		int lineStart = text.lastIndexOf('\n', Math.min(pos, text.length()) - 1) + 1;
		return pos - lineStart + 1;
	}

	public int getErrPos() {
		return errPos;
	}

	public int getErrRow() {
		return errRow;
	}

	public int getErrCol() {
		return errCol;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
}
