/*
 * Mutable CSV export settings with public defaults: a comma delimiter, a double-quote
 * encapsulator, headers on and no fields selected.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

public class CsvOptions
{
	public char delimiter = ',';
	public char encapsulator = '"';
	public boolean isEscapeControlChars = true;
	public boolean isLeaveNullEmpty = true;
	public boolean isAddColHeaders = true;
	public List<String> selectedFields = new ArrayList<String>();
}
