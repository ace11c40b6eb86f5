/*
 * Converts between a Boolean and the text of an SWT field, and offers true, false, yes and no as
 * completions while typing; text is read leniently and written back as true or false.
 */
package t3.utils.docsview.editors.logic;

import org.eclipse.swt.widgets.Text;

import t3.utils.gui.AutoCompleteExtension;
import t3.utils.gui.TextAdapter;

public class EditorLogicBoolean extends TextValueEditorLogic<Boolean>{
	
	private String[] autoCompleteWords = new String[]{"true", "false", "yes", "no"};

	private Text text;
	
	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
		this.text = text;
		new AutoCompleteExtension(text, new TextAdapter(), autoCompleteWords);
	}

	@Override
	public Boolean getValue(String input) {
		// Null reads as false; after lowercasing, 1, yes, y and t give true, and the Boolean
		// constructor gives true only for "true", so "no", "0" or "maybe" all give false.
		if (null == input) return false;
		//"proper case" it--- which basically means lower case
		input = input.toLowerCase();

		if (input.equals("1") || input.equals("yes") || input.equals("y") || input.equals("t")) return true;
		
		return new Boolean(input);
	}

	@Override
	public String setValue(Boolean value) {
		String boolStr = "false";
		// A null value is written as "false".
		if (value != null) boolStr = value.toString();
		return boolStr;
		
	}

	
}
