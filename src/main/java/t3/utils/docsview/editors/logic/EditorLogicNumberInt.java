/*
 * Edits an Integer as plain decimal text and keeps the last set value for text that does not
 * parse.
 */
package t3.utils.docsview.editors.logic;

import org.eclipse.swt.widgets.Text;

public class EditorLogicNumberInt extends TextValueEditorLogic<Integer>{

	private int originalValue = 0; 
	
	@Override
	public Integer getValue(String valueAsText) {
		int valueAsInt = 0;
		// Both "1.5" and "3000000000" fail to parse as int, so the last set value comes back.
		try{
			valueAsInt = Integer.valueOf(valueAsText);
		} catch (NumberFormatException ex){
			//if undefined, just return the original value and don't make change
			return originalValue;
		}
		return valueAsInt;
	}

	@Override
	public String setValue(Integer value) {
		originalValue = value;
		return value.toString();
	}

	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
	}
	
}
