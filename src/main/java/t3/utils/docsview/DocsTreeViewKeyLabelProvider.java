/*
 * Supplies text, icon, colours and font for the key column of a documents tree. Fields show their
 * names escaped for display, containers show their names, and plain strings are shown as they are
 * in the loading font. Highlighted fields get a yellow background unless their root document's
 * falsePositive is nonzero. A nonzero falsePositive instead greys the text and selects
 * fontFalsePos, which takes precedence over the emphasis font.
 */
package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import t3.utils.document.DocsContainer;
import t3.utils.document.Field;
import t3.utils.json.JSONEscapers;

public class DocsTreeViewKeyLabelProvider extends TypeIconTreeLabelProvider
{
	
	/**
	 * When false, getImage returns null for every element.
	 */
	protected boolean showTypeIcons;
	protected Display display;
	protected Font fontFalsePos;
	protected Font fontEmphasize;
	protected Font fontLoading;
	
	
	public DocsTreeViewKeyLabelProvider(boolean showTypeIcons, Display display, Font fontFalsePos, Font fontEmphasize, Font fontLoading)
	{
		this.showTypeIcons = showTypeIcons;
		this.display = display;
		this.fontFalsePos = fontFalsePos;
		this.fontEmphasize = fontEmphasize;
		this.fontLoading = fontLoading;		
	}
	
	@Override
	public String getText(Object element)
	{
		if (element == null) {
			return "";
		}
		
		if (element instanceof Field) {
			// Names are escaped so that control or special characters show as visible escape
			// sequences.
			return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field) element).getName());
			
		} else if (element instanceof DocsContainer) {
			return ((DocsContainer) element).getName();
			
		} else if (element instanceof String) {
			return (String) element;
			
		} else {
			return "";
		}
	}
	
	@Override
	public Image getImage(Object element)
	{		
		if (element == null || !(element instanceof Field)) {
			return null;
		}

		if (showTypeIcons) {
			// Calls the inherited overload that chooses an icon from the field's type.
			return getImage(((Field) element).getType());
		}
		
		return null;
	}
	
	@Override
	public Color getBackground(Object element)
	{
		if (element == null || !(element instanceof Field)) {
			return super.getBackground(element);
		}

		Field docField = (Field) element;
		// A false-positive document never gets the highlight colour, even when the field is marked
		// for highlight.
		if (docField.isHighlight() && docField.getDocRoot().falsePositive == 0) {
			return display.getSystemColor(SWT.COLOR_YELLOW);
		} else {
			return super.getBackground(element);
		}		
	}

	@Override
	public Color getForeground(Object element)
	{
		if (element == null || !(element instanceof Field)) {
			return super.getForeground(element);
		}

		Field docField = (Field) element;
		if (docField.getDocRoot().falsePositive > 0) {
			return display.getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
		} else {
			return super.getForeground(element);
		}		
	}
	
	@Override
	public Font getFont(Object element)
	{
		if (element == null) {
			return super.getFont(null);
			
		} else if (element instanceof Field) {
			Field docField = (Field) element;
			// The false-positive check comes first, so an emphasized field in a false-positive
			// document still gets fontFalsePos.
			if (docField.getDocRoot().falsePositive > 0) {
				return fontFalsePos;
			} else if (docField.isEmphasizeName()) {
				return fontEmphasize;
			}
		} else if (element instanceof String) {

			return fontLoading;
		}

		// Fields with neither flag and elements of any other type use the default font.
		return super.getFont(element);							
	}
	
}
