/*
 * Collects a new field's type, value and target scope for insertion under a known parent field, on
 * top of the shared key, type and value form in KeyValueDialog. The caller passes the parent, the
 * field name, the type and two scope flags to open, which stores them before the base dialog
 * builds the UI. createDialogArea then adds the read-only field row, the type combo and the value
 * editor, and fills the scope combo according to those flags. After OK, the shared getters return
 * the confirmed name, type, value and scope.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.docsview.MultiOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

public class AddNewValueDialog extends KeyValueDialog {
	/**
	 * Both flags are read in createDialogArea, so open must set them before the UI is built;
	 * canAddToAll also chooses the help text for the current-document choice.
	 */
	protected boolean canAddToAll = false;
	protected boolean canAddToResultSet = false;

	public AddNewValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, valueConverter, cellEditorProvider);
	}
	
	/**
	 * Stores the inputs in the shared result fields first, because super.open builds the dialog
	 * area, which reads them; the parent is kept only as its path name.
	 */
	public int open(Field parent, String fieldName, FieldType type, boolean canAddToResultSet, boolean canAddToAll) {
		resParentField = parent.getPathName();
		resFieldName = fieldName;
		resFieldType = type;
		this.canAddToAll = canAddToAll;
        this.canAddToResultSet = canAddToResultSet;

		return super.open();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add New Value");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contentArea = (Composite) super.createDialogArea(parent);
		
		addKeyInput(contentArea);
		// The field name is fixed by the caller, so the key box is read-only and painted in the
		// background colour.
		txtKey.setEditable(false);
		txtKey.setBackground(contentArea.getBackground());
		// The type input must come before the value input, since creating the value editor reads
		// the type combo's selection.
		addTypeInput(contentArea);
		addValueInput(contentArea);

        // Each option is (combo label, help text for the tell-me-more link, scope), and the list
        // must be complete before addOverwriteOptions fills the combo from it.
        Triple<String, String, MultiOption> addOption = new Triple<String, String, MultiOption>();
        addOption.first = "Current document only";
        if (canAddToAll)
        	addOption.second = "Select this option if you want to add the new value only to the selected document.";
        else
        	addOption.second = "This field is part of an array element.\n It can only be added to this document.";
        addOption.third = MultiOption.CURRENT_DOCUMENT;
        multiOptions.add(addOption);

        if (canAddToResultSet) {
            addOption = new Triple<String, String, MultiOption>();
            addOption.first = "Documents matching query criteria";
            addOption.second = "Select this option if you want to add the field to all documents that:\n\n" +
            		           "1) do not already contain that field, and\n2) contain a suitable parent field of type Object\n"+
            		           "3) match the current query criteria";
            addOption.third = MultiOption.RESULT_SET;
            multiOptions.add(addOption);
        }
        
        if (canAddToAll) {
            addOption = new Triple<String, String, MultiOption>();
            addOption.first = "All documents in collection";
            addOption.second = "Select this option if you want to add the new value to all documents that:\n\n" +
    		                   "1) do not already contain that field, and\n" +
    		                   "2) contain a suitable parent field of type Object";            
            addOption.third = MultiOption.ALL_DOCUMENTS;
            multiOptions.add(addOption);
        }

        // The label only exists once addOverwriteOptions has created it; index 0 is always the
        // current-document option, so that is the default scope.
        addOverwriteOptions(contentArea);
        lblOverwrite.setText("Add new value to:");
        comboMultiOptions.select(0);

        final Shell shell = this.getShell();
        if (shell != null) {
        	// Moves keyboard focus into the value editor each time the shell is activated, if the
        	// chosen type has an editor.
        	shell.addShellListener(new ShellAdapter() {
    			@Override
    			public void shellActivated(ShellEvent e) {
    				super.shellActivated(e);
    				if (valueEditor != null)
    					valueEditor.setFocus();
    			}
    		});
        }
        
		return contentArea;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK goes through okPressed, which closes the dialog only when confirm accepts the value.
		createButton(parent, OK, "Set Value", true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
}
