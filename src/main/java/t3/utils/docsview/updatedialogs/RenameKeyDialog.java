/*
 * Asks for a new name for one document field and for where the rename applies: the current
 * document, the documents matching the current query, or the whole collection. open records the
 * field and which scopes are allowed, then createDialogArea builds the key input and the scope
 * combo from those flags through helpers inherited from KeyValueDialog. Dots are blocked while
 * typing and checked again when Rename is pressed.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.docsview.MultiOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class RenameKeyDialog extends KeyValueDialog {

	private boolean canRenameAll = false;
	private boolean canRenameResultSet = false;

	public RenameKeyDialog(Shell parent, DBValueConverter valueConverter,
		CellEditorProvider cellEditorProvider) {
		
		super(parent, valueConverter, cellEditorProvider);
	}

	/**
	 * Use this instead of the inherited open, because createDialogArea reads canRenameAll and
	 * canRenameResultSet, and only this method sets them.
	 */
	public int open(ObjectField parent, String fieldName, Object value,
		FieldType type, boolean canRenameResultSet, boolean canRenameAll) {
		
		this.resParentField = parent.getPathName();
		this.resFieldName = fieldName;
		this.resFieldType = type;
		this.resValue = value;
		this.canRenameAll = canRenameAll;
		this.canRenameResultSet = canRenameResultSet;
		
		return super.open();
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Rename Field");
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite contentArea = (Composite) super.createDialogArea(parent);
		
		addKeyInput(contentArea);
		
		txtKey.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Rejects the whole insertion, so pasting "a.b" inserts nothing.
				if (e.text.indexOf('.') >= 0)
					e.doit = false; // do not allow '.' in input field
			}
		});
		
		txtKey.setFocus();
		
		// Options are added in a fixed order: current document always first, then result set, then
		// all documents, each of the last two only if allowed. Example: canRenameResultSet true
		// and canRenameAll false gives two entries, and the first carries the array-element note.
		Triple<String, String, MultiOption> overwriteOption = new Triple<>(); 
		overwriteOption.first = "Current document only";
		if (canRenameAll) {
			overwriteOption.second = "Select this option if you want to rename this field " +
					"only in the selected document.";
		} else {
			overwriteOption.second = 
				"This field is part of an array element.\n It can only be renamed in this document.";			
		}
		overwriteOption.third = MultiOption.CURRENT_DOCUMENT;
		multiOptions.add(overwriteOption);

		if (canRenameResultSet) {
			overwriteOption = new Triple<>(); 			
			overwriteOption.first = "Documents matching query criteria";
			overwriteOption.second = "Select this option if you want to rename this field\n" +
					"in all documents matching your current query criteria.";
			overwriteOption.third = MultiOption.RESULT_SET;
			multiOptions.add(overwriteOption);			
		}
		
		if (canRenameAll) {
			overwriteOption = new Triple<>(); 
			overwriteOption.first = "All documents in collection";
			overwriteOption.second = "Select this option if you want to rename this field " +
					"in all documents in the collection.";
			overwriteOption.third = MultiOption.ALL_DOCUMENTS;
			multiOptions.add(overwriteOption);			
		}
		
		addOverwriteOptions(contentArea);
		
		lblOverwrite.setText("Rename this field in:");
		// Index 0 is always the current-document option, so that is the default scope.
		comboMultiOptions.select(0);
				
		return contentArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Rename", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void updateContents() {
		super.updateContents();
		// Selects the first resFieldName.length() characters, so typing replaces the old name.
		txtKey.setSelection(0, resFieldName.length());
	}
	
	@Override
	protected int getKeyBoxStyle() {
		return SWT.BORDER;
	}

	@Override
	protected void okPressed() {
		// Checks again before closing; if the name has a dot, the error is shown and the dialog
		// stays open.
		if (txtKey.getText().indexOf('.') >= 0) {
			MessageDialog.openError(getShell(), 
					"Rename Field", "A field name cannot contain a '.'");
			txtKey.setFocus();
			return;
		}
		super.okPressed();
	}
	
}
