/*
 * Places a "..." button beside the editable text of the text editor. The button opens a dialog for
 * the field type on the current value and writes an OK result back through setValue. The
 * two-column layout comes from the overridden createContentArea, which the super constructor calls
 * before this class's fields are set.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.document.FieldType;

public class StandaloneTextDialogCellEditor<T> extends
		StandaloneTextCellEditor<T> {
	
	protected Button button;
	protected final FieldType fieldType;
	
	public StandaloneTextDialogCellEditor(Composite parent, final TextValueEditorLogic logic, final FieldType fieldType,
			DBValueConverter dbValueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, logic, dbValueConverter, cellEditorProvider);
		this.fieldType = fieldType;
		// the content area is built by the super constructor, before fieldType is set
		button.setEnabled(fieldType != FieldType.NULL);
	}
	
	@Override
	protected void createContentArea() {
		// Two columns: the text fills the first, and the button sits in the second.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		text = new Text(this, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd_text.heightHint = text.getLineHeight();
		text.setLayoutData(gd_text);
		text.setText("");

		button = new Button(this, SWT.FLAT | SWT.CENTER);
		GridData gd_button = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		button.setLayoutData(gd_button);
		button.setText("...");
		
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// fieldType is read when the button is clicked, after the constructor has set it,
				// even though this listener is added before that assignment.
				DialogEditor dialog = cellEditorProvider.createDialogEditor(fieldType, getShell());
				if (null == dialog) {
					return;
				}
				// getValue falls back to the last set value when the text does not parse, so
				// unparseable text makes the dialog start from that value.
				dialog.setContent(getValue());
				int dialogResult = dialog.open();
				if (Window.OK == dialogResult) {
					// setValue renders the result into the text and makes it the new fallback.
					setValue((T) dialog.getContent());
				}
			}
		});
	}



}
