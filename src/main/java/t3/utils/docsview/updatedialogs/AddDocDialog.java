/*
 * Dialog for inserting a document, with two tabs: one builds an empty document from just an _id of
 * a chosen type and value, the other is a free JSON editor. Both paths end in the text of
 * jsonDocument, which callers read through getJson after OK. On OK the empty-document tab
 * regenerates that JSON, while the JSON tab's text must first pass the JsonValidationCallback, and
 * the dialog stays open on a parse error. A Validate JSON button shows only while the JSON tab is
 * selected.
 */
package t3.utils.docsview.updatedialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.FieldType;
import t3.utils.editors.json.JsonEditor;
import t3.utils.export.ExportFormat;
import t3.utils.json.JsonParseException;
import t3.utils.json.JsonValidationCallback;

public class AddDocDialog extends KeyValueDialog {

	protected TabFolder tabFolder;
	private JsonEditor jsonEditor;
	private IDocument jsonDocument;
	private JsonValidationCallback validationCallback;
	/**
	 * Set by open before the shell exists; create reads it to choose the starting tab.
	 */
	private boolean showJsonFirst = false;
	/**
	 * Never changed from 0, so the JSON editor opens with the caret at the start.
	 */
	private int initialCursorPos = 0;
	protected TabItem tabItemEmptyDoc;
	protected TabItem tabItemJson;

	public AddDocDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider,
			JsonValidationCallback validationCallback) {
		super(parent, valueConverter, cellEditorProvider);
		this.validationCallback = validationCallback;
	}

	public int open(String database, String collection, String primaryKey, FieldType type, boolean showJsonFirst) {
		
		// The parent label is database and collection joined by a dot, e.g. "shop.orders"; the key
		// is the primary key name, shown read-only on the first tab.
		resParentField = database + "." + collection;
		resFieldName = primaryKey;
		resFieldType = type;
		resValue = null;
		this.showJsonFirst = showJsonFirst;
		return super.open();
	}
	
	@Override
	protected void createSelectableTypes() {
		// Types offered for the _id value; NULL is not among them.
		selectableTypes = new FieldType[] { FieldType.STRING, FieldType.BINARY, FieldType.BOOLEAN, 
				FieldType.CODE, FieldType.CODE_WITH_SCOPE, FieldType.DATE, FieldType.DBREF, 
				FieldType.NUMBER, FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.OBJECT_ID, 
				FieldType.SYMBOL, FieldType.TIMESTAMP };
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add Document");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		parent.setLayout(new GridLayout(1, false));
		
		tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The base class builds its content area inside the tab folder so that it can become the
		// first tab's control.
		Composite contentArea = (Composite) super.createDialogArea(tabFolder);
		tabItemEmptyDoc = new TabItem(tabFolder, SWT.NONE);
		tabItemEmptyDoc.setText("Empty Document");
		tabItemEmptyDoc.setControl(contentArea);
		
		addKeyInput(contentArea);
		// The key name comes from open and cannot be changed; the pane's background makes the box
		// look like a label.
		txtKey.setEditable(false);
		txtKey.setBackground(contentArea.getBackground());
		
		addTypeInput(contentArea);
		addValueInput(contentArea);
		
		tabItemJson = new TabItem(tabFolder, SWT.NONE);
		tabItemJson.setText("JSON");
		Composite jsonPane = createJsonEditor(tabFolder);
		tabItemJson.setControl(jsonPane);
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button btn = getButton(IDialogConstants.CLIENT_ID);
				// Validation applies only to typed JSON, so the button is visible just while the
				// JSON tab is selected.
				btn.setVisible(e.item == tabItemJson);
			}
		});
		
		return contentArea;
	}
	
	@Override
	public void create() {
		super.create();
		// After updateContents gave the value editor its value: the JSON tab starts with the same
		// _id value as the first tab. The Validate button exists only now.
		jsonDocument.set(generateEmptyDocJson());
		if (showJsonFirst) {
			tabFolder.setSelection(tabItemJson);
			getButton(IDialogConstants.CLIENT_ID).setVisible(true);
		}
	}
	
	protected String generateEmptyDocJson() {
		// Wraps the current _id input, serialized in the JSON_MONGO_SHELL format, in a one-field
		// document; a serialized form of 42 gives {, "_id": 42 and } on three lines.
		String json = "{\n    \"_id\": ";
		json += valueConverter.getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(getCurrentInput()).text;
		json +=	"\n}";
		return json;
	}
	
	protected Composite createJsonEditor(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;

		container.setLayout(layout);
		
		jsonEditor = new JsonEditor(container, SWT.BORDER, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH | JsonEditor.EDITOR_FLAG_ENABLE_UNDO);
		GridData editorGridData = new GridData(GridData.FILL_BOTH);
		// Ten lines tall and 450 pixels wide to start with; FILL_BOTH lets it grow with the
		// dialog.
		editorGridData.heightHint = jsonEditor.getLineHeight() * 10;
		editorGridData.widthHint = 450;
		jsonEditor.setLayoutData(editorGridData);
		
		// Kept so that create, okPressed and getJson read and write the text without going through
		// the editor widget.
		jsonDocument = jsonEditor.getDocument();
		
		jsonEditor.setSelection(initialCursorPos, initialCursorPos);
		
		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button btn = createButton(parent, IDialogConstants.CLIENT_ID, "&Validate JSON", false);
		// Hidden until the JSON tab is shown, either by selecting it or by create when
		// showJsonFirst is set.
		btn.setVisible(false);
		
		Label spacer = new Label(parent, SWT.NONE);
		// Takes up the free width, pushing the Validate button to the left and the OK and Cancel
		// buttons to the right.
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		GridLayout layout = (GridLayout) parent.getLayout();
		// createButton adds a column for each button it makes, but the spacer label needs a column
		// of its own, so the count is raised here.
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;
		
		createButton(parent, IDialogConstants.OK_ID, "&Add Document", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected void okPressed() {
	
		TabItem[] selItems = tabFolder.getSelection();
		// With no tab selected, OK does nothing and the dialog stays open.
		if (null == selItems || selItems.length < 1) return;
		
		if (selItems[0] == tabItemEmptyDoc) {
			// Overwrites the JSON tab's text, so edits made there are dropped when OK is pressed
			// on the first tab.
			String json = generateEmptyDocJson();
			jsonDocument.set(json);
		} else {
			try {
				validationCallback.validateJson(getJson());
			} catch (JsonParseException ex) {
				MessageDialog.openInformation(getShell(), "JSON Validation", ex.getMessage()+ " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				// Moves the caret to the error position and focuses the editor; returning keeps
				// the dialog open for a fix.
				jsonEditor.setSelection(ex.getErrPos(), ex.getErrPos());
				jsonEditor.getViewer().getTextWidget().setFocus();
				return;
			}
		}
		
		super.okPressed();
	}
	
   @Override
    protected void buttonPressed(int buttonId) {
        // The Validate button only reports a result and never closes the dialog.
        if (buttonId == IDialogConstants.CLIENT_ID) {
        	try {
				validationCallback.validateJson(getJson());
				MessageDialog.openInformation(getShell(), "JSON Validation", "Document contains valid JSON.");
			} catch (JsonParseException ex) {
				MessageDialog.openInformation(getShell(), "JSON Validation", ex.getMessage()+ " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				jsonEditor.setSelection(ex.getErrPos(), ex.getErrPos());
				jsonEditor.getViewer().getTextWidget().setFocus();
			}
        } else {
        	super.buttonPressed(buttonId);
        }
    }
	
	public String getJson() {
		
		// After OK this holds the document to insert, whichever tab was used.
		return jsonDocument.get();
	}
}
