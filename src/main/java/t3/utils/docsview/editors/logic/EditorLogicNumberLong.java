/*
 * Edits a Long as plain decimal text and returns the last set value when text does not parse.
 */
package t3.utils.docsview.editors.logic;

import org.eclipse.swt.widgets.Text;

public class EditorLogicNumberLong extends TextValueEditorLogic<Long>{

	private long originalValue = 0; 
	
	@Override
	public Long getValue(String valueAsText) {
		long valueAsLong = 0;
		// Decimals such as "1.5" and values beyond the long range fail to parse, so the last set
		// value is returned.
		try{
			valueAsLong = Long.valueOf(valueAsText);
		} catch (NumberFormatException ex){
			//if undefined, just return the original value and don't make change
			return originalValue;
		}
		return valueAsLong;
	}

	@Override
	public String setValue(Long value) {
		originalValue = value;
		return value.toString();
	}

	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
	}
	
}
