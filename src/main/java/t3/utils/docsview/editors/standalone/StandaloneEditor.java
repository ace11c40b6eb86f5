/*
 * Base composite for value editors used outside a table cell: subclasses keep a typed value,
 * expose the Text widget that shows it, and share the converter and editor provider.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.json.JsonParseException;

public abstract class StandaloneEditor<T> extends Composite {
	
	protected DBValueConverter dbValueConverter;
	protected CellEditorProvider cellEditorProvider;

	public StandaloneEditor(Composite parent, DBValueConverter dbValueConverter,
			CellEditorProvider cellEditorProvider) {
		super(parent, SWT.NONE);
		this.dbValueConverter = dbValueConverter;
		this.cellEditorProvider = cellEditorProvider;
	}
	
	public abstract T getValue();
	
	/**
	 * Unlike getValue, reports a parse failure of the current input instead of hiding it.
	 */
	public abstract T getValueWithParseException() throws JsonParseException;
	
	public abstract void setValue(T value);

	public abstract Text getText();
	
	/**
	 * Does nothing by default; text-based editors override it to suspend their focus-lost parsing.
	 */
	public void ignoreLostFocus(boolean ignore) {
		
	}
}
