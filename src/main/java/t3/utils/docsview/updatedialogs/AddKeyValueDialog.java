/*
 * Dialog for adding a field to an object field, asking for a name, type and value plus a scope:
 * the current document, documents matching the query, or the whole collection. The flags passed to
 * open decide which scopes are offered; open also presets the name to new_field and the type to
 * STRING. Names containing a dot are blocked while typing and again on OK. For the
 * current-document scope, a name the parent already has is rejected.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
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

public class AddKeyValueDialog extends KeyValueDialog {

	protected ObjectField parentField = null;

	/**
	 * Also chooses which help text the current-document option shows.
	 */
	protected boolean canAddToAll = false;
	protected boolean canAddToResultSet = false;
	
	public AddKeyValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent, valueConverter, cellEditorProvider);
	}

	public int open(ObjectField parent, boolean canAddToResultSet, boolean canAddToAll) {
		
		this.parentField = parent;
		
		resParentField = parent.getPathName();
		resFieldName = "new_field";
		resFieldType = FieldType.STRING;
		
		this.canAddToAll = canAddToAll;
		this.canAddToResultSet = canAddToResultSet;
		
		return super.open();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add Field/Value");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite contentArea = (Composite) super.createDialogArea(parent);
		
		addKeyInput(contentArea);
		
		txtKey.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				
				String text = e.text;
				// Any inserted text that contains a dot is rejected as a whole, not just the dot;
				// pasting "a.b" inserts nothing.
				if (text.indexOf('.') >= 0) {
					e.doit = false;
				}
			}
		});
		
		txtKey.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {

				// Enter in the key box moves focus to the value editor.
				if (e.keyCode == SWT.CR && null != valueEditor) {
					valueEditor.setFocus();
				}
			}
		});
		
		txtKey.setFocus();
		
		addTypeInput(contentArea);
		addValueInput(contentArea);
		
		// Options are added in a fixed order with the current document first, so index 0 always
		// means CURRENT_DOCUMENT, which okPressed relies on.
		Triple<String, String, MultiOption> addOption = new Triple<>(); 
		addOption.first = "Current document only";
		if (canAddToAll) {
			addOption.second = "Select this option if you want to add this field only to the selected document.";
		} else {
			addOption.second = "This field is part of an array element.\n It can only be added to this document.";
		}
		addOption.third = MultiOption.CURRENT_DOCUMENT;
		multiOptions.add(addOption);
		
		if (canAddToResultSet) {
			addOption = new Triple<>(); 
			addOption.first = "Documents matching query criteria";
			addOption.second = "Select this option if you want to add the field to all documents that:"
				+ "\n\n1) do not already contain that field, and"
				+ "\n2) contain a suitable parent field of type Object"
				+ "\n3) match the current query criteria";
			addOption.third = MultiOption.RESULT_SET;
			multiOptions.add(addOption);
		}
		
		if (canAddToAll) {
			addOption = new Triple<>(); 
			addOption.first = "All documents in collection";
			addOption.second = "Select this option if you want to add the field to all documents that:"
				+ "\n\n1) do not already contain that field, and"
				+ "\n2) contain a suitable parent field of type Object";
			addOption.third = MultiOption.ALL_DOCUMENTS;
			multiOptions.add(addOption);
		}
		
		addOverwriteOptions(contentArea);
		// Reuses the base class's option selector to choose where the field is added.
		lblOverwrite.setText("Add this field to:");
		comboMultiOptions.select(0);
		
		return contentArea;
	}
	
	@Override
	protected void updateContents() {
		super.updateContents();
		// Selects the whole preset name, e.g. all nine characters of new_field, so typing replaces
		// it.
		txtKey.setSelection(0, resFieldName.length());
	}
	
	@Override
	protected int getKeyBoxStyle() {
		return SWT.BORDER;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		
		createButton(parent, IDialogConstants.OK_ID, "Add Field/Value", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
		
		// The duplicate check applies only to the current-document scope; for the wider scopes,
		// documents that already have the field are left out, as the option help text describes.
		if (comboMultiOptions.getSelectionIndex() == 0
				&& parentField.hasField(txtKey.getText())) {
			
			MessageDialog.openError(getShell(), "Add Field", "A field '" + txtKey.getText() + "' already exists!");
			txtKey.setFocus();
			return;
		}
		// Checks the final name again before the dialog closes, whatever path the text took into
		// the box.
		if (txtKey.getText().indexOf('.') >= 0) {
			MessageDialog.openError(getShell(), "Add Field", "A field name cannot contain a '.'");
			txtKey.setFocus();
			return;
		}
		
		super.okPressed();
	}
}
