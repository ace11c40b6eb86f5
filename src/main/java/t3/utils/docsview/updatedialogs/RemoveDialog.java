/*
 * Shows a dialog where the user edits a JSON query that selects the documents to remove, starting
 * from one of up to three predefined queries. Callers set the current search query, an optional
 * selection query and a preselect choice, then open the dialog. createDialogArea reads these
 * values to fill and select the combo, and updateContents copies the chosen query into the editor.
 * Picking a combo entry rewrites the editor text, and typing in the editor clears the combo
 * selection. The Validate button checks the text through the supplied callback without closing the
 * dialog, while Remove copies the editor text into the result that getQueryJson returns.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;

public class RemoveDialog extends SmartSizeDialogBase {
	
	public enum QueryPreselect {
		SEARCH_QUERY, ALL, SELECTION
	}
	
	// callback object for validation of JSON strings
	private final JsonValidationCallback validationCallback;
	
	private JsonEditor jsonEditorQuery;
	
	/**
	 * Stays "{}" unless the dialog is closed with Remove, so after Cancel getQueryJson still
	 * returns "{}".
	 */
	private String resultQueryJson = "{}";

	/**
	 * Read while the dialog area is built, so setPreselect must be called before then to take
	 * effect; a SELECTION value is downgraded there when no selection query exists.
	 */
	private QueryPreselect preselect = QueryPreselect.SEARCH_QUERY;
	/**
	 * Empty means no selection query, and then the combo gets no third entry.
	 */
	private String currSelectionQuery = "";	
	private String currQuery = "";
	
	private Combo comboQuerySelection;
	
	
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public RemoveDialog(Shell parentShell, JsonValidationCallback validationCallback) {
		super(parentShell);
		this.validationCallback = validationCallback; 
		setShellText("Remove Documents");
	}
	
	
	
	/**
	 * Add custom button panel at the bottom. 
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// NO_ID is not one of the ids handled by the standard OK/Cancel button handling, so
		// pressing this button only runs the validation and leaves the dialog open.
		Button btnValidateJson = createButton(parent, IDialogConstants.NO_ID, "&Validate JSON", true);
		btnValidateJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateJson();
			}
		});

		// createButton adds a grid column for each button it creates, but this plain label does
		// not, so the column count is raised by hand below. With unequal columns, this grabbing
		// spacer takes the spare width and pushes the later buttons to the right.
		Label spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// adjust the grid layout to reflect the new control
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;

		// Also asks to be the default button; because it is created after Validate, it is the one
		// left as the shell's default.
		createButton(parent, IDialogConstants.OK_ID, "&Remove", true);

		// button "Cancel" with standard behavior (=close dialog)
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);		
	}

	/**
	 * Collect and return typed data when dialog is closed.
	 */
	@Override
	protected void okPressed() {
		// Taken before super.okPressed closes the dialog and disposes the editor.
		resultQueryJson = jsonEditorQuery.getDocument().get();
		super.okPressed();
	}
	
	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_container.minimumWidth = 500;
		gd_container.minimumHeight = 350;
		container.setLayoutData(gd_container);
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);
		
		Label lblQuery = new Label(container, SWT.WRAP);
		lblQuery.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lblQuery.setText("Remove document(s) matching the query below:");
		
		jsonEditorQuery = new JsonEditor(container, SWT.NONE, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH | JsonEditor.EDITOR_FLAG_ENABLE_UNDO);
		jsonEditorQuery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Any edit clears the combo, so it no longer claims that the text equals a predefined
		// query; the resulting index -1 then makes applyPreselectedQuery do nothing.
		jsonEditorQuery.getViewer().getTextWidget().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// if user changes query, reset selected query to nothing 
				if (comboQuerySelection.getSelectionIndex() != -1) {
					comboQuerySelection.deselectAll();
				}
			}
		});
		
		Composite preselectContainer = new Composite(container, SWT.NONE);
		preselectContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		preselectContainer.setLayout(Components.zeroMarginGridLayout(2));		
		
		Label lblPreselect = new Label(preselectContainer, SWT.NONE);
		lblPreselect.setText("Apply predefined query:");
		
		comboQuerySelection = new Combo(preselectContainer, SWT.READ_ONLY);
		comboQuerySelection.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		comboQuerySelection.add("All Documents"); 		// = 0
		comboQuerySelection.add("Search Query from Collection View"); // = 1
		// Combo indices are fixed: 0 is all documents, 1 is the search query and 2 is the
		// selection. Index 2 exists only when a selection query was set.
		if (!currSelectionQuery.isEmpty()) {
			comboQuerySelection.add("Selected Document(s)");
		} else {
			// in case no selection query, selection will be ignored and replaced by full query 
			if (preselect == QueryPreselect.SELECTION)
				preselect = QueryPreselect.SEARCH_QUERY;
		}		

		// Example: preselect SELECTION with currSelectionQuery "" has become SEARCH_QUERY above
		// and selects index 1, so the missing index 2 is never selected.
		switch (preselect) {
		case SEARCH_QUERY:
			comboQuerySelection.select(1);
			break;
		case ALL:
			comboQuerySelection.select(0);
			break;
		case SELECTION:
			comboQuerySelection.select(2);		         	
			break;
		}		
	
		comboQuerySelection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyPreselectedQuery();
			}
		});
		
		return container;
	}

	protected void applyPreselectedQuery() {
		// Maps the combo index to the editor text; with no selection (-1) the editor is left
		// unchanged.
		switch (comboQuerySelection.getSelectionIndex()) {
		case 0: 
			// all documents (empty query)
			jsonEditorQuery.getDocument().set(JsonFormattingStrategy.quickFormat("{}"));
			break;
		case 1:
			// document(s) matching search query in collection view
			jsonEditorQuery.getDocument().set(currQuery);
			break;			
		case 2:
			// selected document(s) in collection view
			jsonEditorQuery.getDocument().set(currSelectionQuery);
			break;			
		}		
	}



	/**
	 * Return query after closing the dialog via "Remove" button.
	 * @return
	 */
	public String getQueryJson() {
		return resultQueryJson;
	}	


	protected void validateJson() {
		try {
			// Validates the live editor text, not the stored result.
			validationCallback.validateJson(jsonEditorQuery.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(),
                    "JSON Validation", "Query JSON is not valid:\n\n" + ex.getMessage()
                		+ " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			// Places a zero-width caret at the error offset and focuses the text widget, so the
			// user lands on the reported position.
			jsonEditorQuery.setSelection(ex.getErrPos(), ex.getErrPos());
			jsonEditorQuery.getViewer().getTextWidget().setFocus();
			return;
		}
		MessageDialog.openInformation(getShell(),
                "JSON Validation", "Query JSON is valid.");
	}
	
	
	@Override
	protected void updateContents() {
		// Reads comboQuerySelection, so createDialogArea must have run first.
		applyPreselectedQuery();
	}

	public void setCurrSelectionQuery(String currSelectionQuery) {
		// Stored in formatted form; an empty result keeps the selection entry out of the combo.
		this.currSelectionQuery = JsonFormattingStrategy.quickFormat(currSelectionQuery);
	}

	public void setCurrQuery(String currQuery) {
		this.currQuery = JsonFormattingStrategy.quickFormat(currQuery);
	}

	public void setPreselect(QueryPreselect preselect) {
		this.preselect = preselect;
	}

}
