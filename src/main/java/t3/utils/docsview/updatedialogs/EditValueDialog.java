/*
 * Edits an existing field's type and value and picks how many documents the change applies to,
 * reusing the form built by KeyValueDialog. open stores the parent path, the field name, the
 * current value, the type and two scope flags. The base dialog then builds the read-only field
 * row, the type combo, the value editor and the overwrite-scope combo. Unlike the add dialog, it
 * overrides the editor default so that switching back to the field's original type can restore the
 * original value when conversion gives nothing. On OK, the shared confirm step stores the results
 * for the getters.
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

public class EditValueDialog extends KeyValueDialog {
	/**
	 * Read in createDialogArea to decide which scope options exist, so open must set both flags
	 * before super.open.
	 */
	protected boolean canOverwriteAll = false;
	protected boolean canOverwriteResultSet = false;

	public EditValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, valueConverter, cellEditorProvider);
	}
	
	public int open(Field parent, String fieldName, Object value, FieldType type, boolean canOverwriteResultSet, boolean canOverwriteAll) {
		resParentField = parent.getPathName();
		resFieldName = fieldName;
		resFieldType = type;
		// resValue also seeds prevInput in addTypeInput, so the first editor fill converts the
		// current value from and to the current type.
		resValue = value;
		this.canOverwriteAll = canOverwriteAll;
		this.canOverwriteResultSet = canOverwriteResultSet;
		return super.open();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Value");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contentArea = (Composite) super.createDialogArea(parent);

		addKeyInput(contentArea);
		txtKey.setEditable(false);
		txtKey.setBackground(contentArea.getBackground());
		addTypeInput(contentArea);
		addValueInput(contentArea);
		
        // add "overwrite multiple" combo
        Triple<String, String, MultiOption> overwriteOption = new Triple<String, String, MultiOption>();
        overwriteOption.first = "Current document only";
        // Without canOverwriteAll, the current-document help text tells the user that the field
        // lies in an array element and can only be edited here.
        if (canOverwriteAll)
        	overwriteOption.second = "Select this option if you want to overwrite this field only in the selected document.";
        else
        	overwriteOption.second = "This field is part of an array element.\n It can only be edited in this document.";
        overwriteOption.third = MultiOption.CURRENT_DOCUMENT;
        multiOptions.add(overwriteOption);

        if (canOverwriteResultSet) {
            overwriteOption = new Triple<String, String, MultiOption>();
            overwriteOption.first = "Documents matching query criteria";
            // Each option is (combo label, help text, scope), and all must be added before
            // addOverwriteOptions copies the labels into the combo.
            overwriteOption.second = "Select this option if you want to overwrite this field in all documents that \n1) have this field, and\n2) match your current query criteria.";
            overwriteOption.third = MultiOption.RESULT_SET;
            multiOptions.add(overwriteOption);
        }
        
        if (canOverwriteAll) {
            overwriteOption = new Triple<String, String, MultiOption>();
            overwriteOption.first = "All documents in collection";
        	overwriteOption.second = "Select this option if you want to overwrite this field in all documents in the collection\nthat have this field.";
            overwriteOption.third = MultiOption.ALL_DOCUMENTS;
            multiOptions.add(overwriteOption);
        }
  
        addOverwriteOptions(contentArea);
        // The label exists only after addOverwriteOptions; index 0 is always the current-document
        // option, so that is the default.
        lblOverwrite.setText("Overwrite this field in:");
        comboMultiOptions.select(0);

        final Shell shell = this.getShell();
        if (shell != null) {
        	// Puts keyboard focus into the value editor whenever the shell is activated, if an
        	// editor exists for the selected type.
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
		createButton(parent, OK, "Set Value", true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Object getEditorDefaultValue(FieldType selType) {
		Object val = valueConverter.convertToOtherType(prevSelType, prevInput, selType);
		if (val == null) {
			if (selType == resFieldType)
				return resValue;
			else
				return valueConverter.defaultFieldValue(selType);
		}
		else
			return val;
	}
}
