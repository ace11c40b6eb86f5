/*
 * Edits a Double as text, printing it with a dot separator and reading it back with
 * Double.valueOf, and keeps the last set value for input that does not parse.
 */
package t3.utils.docsview.editors.logic;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.eclipse.swt.widgets.Text;

public class EditorLogicNumber extends TextValueEditorLogic<Double>{

	private double originalValue = 0; 
	/**
	 * English symbols force "." whatever the locale, and with at least one fraction digit, 3
	 * prints as "3.0" and 2.5 as "2.5".
	 */
	private final DecimalFormat decimalFormatter = new DecimalFormat("#.", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	
	public EditorLogicNumber(){
		decimalFormatter.setMinimumFractionDigits(1);
		decimalFormatter.setMaximumFractionDigits(340);
	}
	
	@Override
	public Double getValue(String valueAsText) {
		double valueAsDouble = 0;
		// Text that is not a number, such as "abc", returns the last value passed to setValue,
		// which is 0 before any.
		try{
			valueAsDouble = Double.valueOf(valueAsText);
		} catch (NumberFormatException ex){
			//if undefined, just return the original value and don't make change
			return originalValue;
		}
		return valueAsDouble;
	}

	@Override
	public String setValue(Double value) {
		originalValue = value;
		return decimalFormatter.format(value);
	}

	@Override
	public void wireUp(Text text) {
		super.wireUp(text);
	}
	
}
