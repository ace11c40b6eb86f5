/*
 * Dialog for appending an element to an array field: it asks only for a type and a value, with the
 * parent label set to the array's path name.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.FieldType;

public class AddElementDialog extends KeyValueDialog {

	protected FieldType defaultType;
	
	public AddElementDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, FieldType defaultType) {
		super(parent, valueConverter, cellEditorProvider);
		// open sets only the parent path, so the type starts as given here unless the user changes
		// it.
		this.resFieldType = defaultType;
	}

	public int open(ArrayField parent) {
		
		resParentField = parent.getPathName();
		return super.open();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add Element");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite contentArea = (Composite) super.createDialogArea(parent);
		
		addTypeInput(contentArea);
		addValueInput(contentArea);
		
		Shell shell = getShell();
		// Without a shell there is nothing to listen on, and no focus handling is added.
		if (null != shell) {
			shell.addShellListener(new ShellAdapter() {
				@Override
				public void shellActivated(ShellEvent e) {
					
					super.shellActivated(e);
					if (null != valueEditor) {
						// Whenever the window is activated, focus goes to the value editor, since
						// this dialog has no key field.
						valueEditor.setFocus();
					}
				}
			});
		}
		
		return contentArea;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Add Element", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
	}	
}
