/*
 * Supplies the value column of a documents tree. Fields are shown through the converter's display
 * string and containers as a document count. It uses the same yellow-highlight rule as the key
 * column.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

import t3.utils.DBValueConverter;
import t3.utils.document.DocsContainer;
import t3.utils.document.Field;

public class DocsTreeViewValueLabelProvider extends ColumnLabelProvider
{
	
	protected Display display;
	protected DBValueConverter toStringConverter;
	
	public DocsTreeViewValueLabelProvider(Display display, DBValueConverter toStringConverter)
	{
		this.display = display;
		this.toStringConverter = toStringConverter;
	}
	
	@Override
	public Color getBackground(Object element)
	{
		if (element == null || !(element instanceof Field)) {
			return super.getBackground(element);
		}

		Field docField = (Field) element;
		// The highlight applies only when the root document's falsePositive is 0.
		if (docField.isHighlight() && docField.getDocRoot().falsePositive == 0) {
			return display.getSystemColor(SWT.COLOR_YELLOW);
		} else {
			return super.getBackground(element);
		}		
	}
	
	@Override
	public String getText(Object element)
	{
		if (element == null) {
			return "";
			
		} else if (element instanceof Field) {
			return toStringConverter.convertToDisplayString((Field) element);
			
		} else if (element instanceof DocsContainer) {
			// A container holding 3 documents shows "3 documents".
			return String.valueOf(((DocsContainer) element).size()) + " documents";
		
		} else {
			return "";
		}
	}

}
