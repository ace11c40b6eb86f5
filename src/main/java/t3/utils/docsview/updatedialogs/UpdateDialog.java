/*
 * Lets the user build a document update from a JSON query on one tab, a JSON update command on
 * another, and upsert and multi check boxes. Before opening, callers set the current search query,
 * an optional selection query, a preselect choice and an initial update command. createQueryTab
 * uses the first three to fill and select the predefined-query combo, and updateContents loads the
 * chosen query and the update command into the editors. The Validate button checks both texts
 * through the callback and jumps to the first error without closing the dialog. Update copies both
 * texts and both flags into fields that the getters return afterwards.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import t3.utils.editors.json.JsonEditor;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;

public class UpdateDialog extends SmartSizeDialogBase {
	
	public enum QueryPreselect {
		SEARCH_QUERY, ALL, SELECTION
	}
	
	/**
	 * Kept so that validateJson can switch to the tab that holds the invalid text.
	 */
	private TabFolder tabFolder;
	
	// callback object for validation of JSON strings
	private final JsonValidationCallback validationCallback;
	
	private JsonEditor jsonEditorQuery;
	private JsonEditor jsonEditorUpdate;
	
	private String resultQueryJson = "{}";
	/**
	 * Serves both as the initial update command loaded by updateContents and as the result after
	 * Update. After Cancel it still holds the formatted value from setUpdateJson, or "{}".
	 */
	private String resultUpdateJson = "{}";
	/**
	 * This flag and the next are set only when Update is pressed; before that both read false,
	 * even though the Multi box starts checked.
	 */
	private boolean isUpsert = false;
	private boolean isMulti = false;
	
	
	private Button btnUpsert;
	private Button btnMulti;
	
	private QueryPreselect preselect = QueryPreselect.SEARCH_QUERY;
	private String currSelectionQuery = "";	
	private String currQuery = "";
	
	private Combo comboQuerySelection;
	
	
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public UpdateDialog(Shell parentShell, JsonValidationCallback validationCallback) {
		super(parentShell);
		this.validationCallback = validationCallback; 
		setShellText("Update Documents");
	}
	
	
	
	/**
	 * Add custom button panel at the bottom. 
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// NO_ID is not handled as OK or Cancel, so pressing this button only runs validation and
		// keeps the dialog open.
		Button btnValidateJson = createButton(parent, IDialogConstants.NO_ID, "&Validate JSON", true);
		btnValidateJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateJson();
			}
		});

		// createButton adds a column for each button but not for this label, hence the manual
		// increment below. With unequal columns, the grabbing spacer pushes Update and Cancel to
		// the right.
		Label spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// adjust the grid layout to reflect the new control
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;

		// Created after Validate with the default flag set, so it ends up as the shell's default
		// button.
		createButton(parent, IDialogConstants.OK_ID, "&Update", true);

		// button "Cancel" with standard behavior (=close dialog)
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);		
	}

	/**
	 * Collect and return typed data when dialog is closed.
	 */
	@Override
	protected void okPressed() {
		// Read before super.okPressed closes the dialog and disposes the widgets.
		resultQueryJson = jsonEditorQuery.getDocument().get();
		resultUpdateJson = jsonEditorUpdate.getDocument().get();
		isUpsert = btnUpsert.getSelection();
		isMulti = btnMulti.getSelection();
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
		
		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		TabItem tabItemQuery = new TabItem(tabFolder, SWT.NONE);
		tabItemQuery.setText("Query");
		// Each tab builder creates its composite with the folder as parent, which
		// TabItem.setControl requires.
		tabItemQuery.setControl(createQueryTab(tabFolder));		
		
		TabItem tabItemUpdate = new TabItem(tabFolder, SWT.NONE);
		tabItemUpdate.setText("Update");		
		tabItemUpdate.setControl(createUpdateTab(tabFolder));
		
		// Holds the upsert and multi check boxes, each followed by an info icon; the empty label
		// between them separates the two groups.
		Composite optionsContainer = new Composite(container, SWT.NONE);
		optionsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		optionsContainer.setLayout(Components.zeroMarginGridLayout(7));
		
		btnUpsert = new Button(optionsContainer, SWT.CHECK);
		btnUpsert.setText("Upsert");
		
		final Label lblInfoUpsert = Components.createIconButton(optionsContainer);
		lblInfoUpsert.setLayoutData(GridDataFactory.fillDefaults().hint(24,24).create());
		lblInfoUpsert.setAlignment(SWT.CENTER);
		lblInfoUpsert.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoUpsert.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Shows the help popup on mouse release; when the label's data is "exited", the
				// release is ignored.
				if ("exited".equals(e.widget.getData())) return; // mouse had left button, so don't show popup
				Shell infoPopup = Components.createInfoPopup(getShell(), 			  
        		  "If set to true, this will create a new document when no document matches the query criteria.\n" +
        		  "If set to false, no new document will be inserted when no match is found.", 				
        		  400, 200, lblInfoUpsert);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});		
		new Label(optionsContainer, SWT.NONE);
		
		btnMulti = new Button(optionsContainer, SWT.CHECK);
		btnMulti.setText("Multi");
		// Starts checked, so unless the user clears it, isMulti returns true after Update.
		btnMulti.setSelection(true);
		
		final Label lblInfoMulti = Components.createIconButton(optionsContainer);
		lblInfoMulti.setLayoutData(GridDataFactory.fillDefaults().hint(24,24).create());
		lblInfoMulti.setAlignment(SWT.CENTER);
		lblInfoMulti.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfoMulti.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) return; // mouse had left button, so don't show popup
				Shell infoPopup = Components.createInfoPopup(getShell(), 			  
        		  "If set to true, this will update multiple documents that meet the query criteria.\n" +
        		  "If set to false, this will update only one document.", 				
        		  400, 200, lblInfoMulti);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});		
				
				
		return container;
	}

	/**
	 * Create UI for query tab.
	 * @param tabFolder
	 */
	protected Composite createQueryTab(TabFolder tabFolder) {

		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		tabContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));		
		tabContainer.setLayout(Components.zeroMarginGridLayout(1));
		
		Label lblQuery = new Label(tabContainer, SWT.WRAP);
		lblQuery.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		lblQuery.setText("Update document(s) matching the query below:");
		
		jsonEditorQuery = new JsonEditor(tabContainer, SWT.NONE, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH | JsonEditor.EDITOR_FLAG_ENABLE_UNDO);
		jsonEditorQuery.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Any edit clears the combo; the resulting index -1 then makes applyPreselectedQuery leave
		// the editor alone.
		jsonEditorQuery.getViewer().getTextWidget().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// if user changes query, reset selected query to nothing 
				if (comboQuerySelection.getSelectionIndex() != -1) {
					comboQuerySelection.deselectAll();
				}
			}
		});
		
		Composite preselectContainer = new Composite(tabContainer, SWT.NONE);
		preselectContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		preselectContainer.setLayout(Components.zeroMarginGridLayout(2));		
		
		Label lblPreselect = new Label(preselectContainer, SWT.NONE);
		lblPreselect.setText("Apply predefined query:");
		
		comboQuerySelection = new Combo(preselectContainer, SWT.READ_ONLY);
		comboQuerySelection.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
		comboQuerySelection.add("All Documents"); 		// = 0
		comboQuerySelection.add("Search Query from Collection View"); // = 1
		// Indices are fixed: 0 is all documents, 1 is the search query and 2 is the selection,
		// which is added only for a non-empty selection query.
		if (!currSelectionQuery.isEmpty()) {
			comboQuerySelection.add("Selected Document(s)");
		} else {
			// in case no selection query, selection will be ignored and replaced by full query 
			if (preselect == QueryPreselect.SELECTION)
				preselect = QueryPreselect.SEARCH_QUERY;
		}		

		// Example: preselect SELECTION with an empty selection query has become SEARCH_QUERY
		// above, so index 1 is selected and the missing index 2 never is.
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
		
		return tabContainer;
	}
	
	/**
	 * Create UI for update tab.
	 * @param tabFolder
	 */
	protected Composite createUpdateTab(TabFolder tabFolder) {

		Composite tabContainer = new Composite(tabFolder, SWT.NONE);
		tabContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));		
		tabContainer.setLayout(Components.zeroMarginGridLayout(1));
		
		Label lblSet = new Label(tabContainer, SWT.WRAP);
		lblSet.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		lblSet.setText("Update command to be executed on found document(s):");
						
		jsonEditorUpdate = new JsonEditor(tabContainer, SWT.NONE, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH | JsonEditor.EDITOR_FLAG_ENABLE_UNDO);
		jsonEditorUpdate.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		return tabContainer;
	}
	
	protected void applyPreselectedQuery() {
		// Maps the combo index to the query text; with no selection (-1) the editor is left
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
	 * Return query after closing the dialog via "Update" button.
	 * @return
	 */
	public String getQueryJson() {
		return resultQueryJson;
	}
	
	/**
	 * Return update command after closing the dialog via "Update" button.
	 * @return
	 */
	public String getUpdateJson() {
		return resultUpdateJson;
	}	

	/**
	 * Sets update command to be offered in dialog.
	 * @param updateJson
	 */
	public void setUpdateJson(String updateJson) {
		// Stored in formatted form and loaded into the update editor by updateContents, so it must
		// be set before the dialog contents are filled.
		this.resultUpdateJson = JsonFormattingStrategy.quickFormat(updateJson);
	}

	/**
	 * Returns upsert flag after closing the dialog via "Update" button.
	 * @return
	 */
	public boolean isUpsert() {
		return isUpsert;
	}
	
	/**
	 * Returns multi flag after closing the dialog via "Update" button.
	 * @return
	 */
	public boolean isMulti() {
		return isMulti;
	}

	protected void validateJson() {
		try {
			// The query is checked first; if it fails, the update text is not checked at all.
			validationCallback.validateJson(jsonEditorQuery.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(),
                    "JSON Validation", "Query JSON is not valid:\n\n" + ex.getMessage()
                		+ " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			// Switches to the Query tab before placing the caret, so the error position is
			// visible.
			tabFolder.setSelection(0);
			jsonEditorQuery.setSelection(ex.getErrPos(), ex.getErrPos());
			jsonEditorQuery.setFocus();
			return;
		}
		try {
			validationCallback.validateJson(jsonEditorUpdate.getDocument().get());
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(),
                    "JSON Validation", "Update JSON is not valid:\n\n" + ex.getMessage()
                		+ " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			// Index 1 is the Update tab, created second in createDialogArea.
			tabFolder.setSelection(1);
			jsonEditorUpdate.setSelection(ex.getErrPos(), ex.getErrPos());
			jsonEditorUpdate.setFocus();
			return;
		}
		MessageDialog.openInformation(getShell(),
                "JSON Validation", "Query and update JSON texts are valid.");
	}
	
	
	@Override
	protected void updateContents() {
		// Needs both tabs built, because it reads the combo and fills both editors; the update
		// editor gets resultUpdateJson, that is, the text from setUpdateJson.
		applyPreselectedQuery();
		
		jsonEditorUpdate.getDocument().set(resultUpdateJson);
		
		try {
			// Any exception from focusing is swallowed; both editors have already been filled by
			// this point.
			jsonEditorUpdate.getViewer().getTextWidget().setFocus();
		} catch (Exception ex) {
			// no action necessary
		}
	}

	public void setCurrSelectionQuery(String currSelectionQuery) {
		// Stored in formatted form; an empty result keeps index 2 out of the combo.
		this.currSelectionQuery = JsonFormattingStrategy.quickFormat(currSelectionQuery);
	}

	public void setCurrQuery(String currQuery) {
		this.currQuery = JsonFormattingStrategy.quickFormat(currQuery);
	}

	public void setPreselect(QueryPreselect preselect) {
		this.preselect = preselect;
	}

}
