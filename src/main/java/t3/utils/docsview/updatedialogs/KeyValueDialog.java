/*
 * Base form for dialogs that set one document field: a two-column grid with a read-only parent
 * row, plus building blocks that subclasses add in order, namely a field-name row, a type combo, a
 * type-specific value editor, and a scope combo with a help link. The type combo and
 * selectableTypes are parallel by index. Changing the type disposes the editor, asks the
 * CellEditorProvider for a new one and seeds it by converting the old input through
 * DBValueConverter. On OK, confirm copies the name, scope, type and parsed value into the res
 * fields, and keeps the dialog open if the value fails to parse.
 */
package t3.utils.docsview.updatedialogs;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.Triple;
import t3.utils.docsview.MultiOption;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.json.JsonParseException;

public abstract class KeyValueDialog extends SmartSizeDialogBase {
	/**
	 * Set to true only when confirm succeeds.
	 */
	protected boolean result = false;
	protected CellEditorProvider cellEditorProvider;
	protected DBValueConverter valueConverter;

	// input
	protected Text txtKey = null;
	protected Combo fieldTypes = null;
	/**
	 * The res fields hold the caller's inputs before the dialog is built and the confirmed values
	 * after OK; the getters return them.
	 */
	protected String resParentField = "";
	protected String resFieldName = "";
	protected FieldType resFieldType;
	/**
	 * Stays CURRENT_DOCUMENT unless confirm finds a valid selection in the scope combo.
	 */
	protected MultiOption resMultiOption = MultiOption.CURRENT_DOCUMENT;
	protected Object resValue = null;
	
	/**
	 * Index i here matches item i of the fieldTypes combo, so combo indices are turned back into
	 * types through this array.
	 */
	protected FieldType[] selectableTypes;
	protected Composite defValContainer;
	protected StandaloneEditor valueEditor = null;
	protected Link lblMultiInfo;
	protected Text txtParent = null;
	protected Combo comboMultiOptions = null;
	protected Label lblOverwrite;
	/**
	 * prevSelType and prevInput record the type and value in force before a type change, and
	 * getEditorDefaultValue converts from them.
	 */
	protected FieldType prevSelType = FieldType.NULL;
	protected Object prevInput = null;
	/**
	 * Entries are (combo label, help text, scope); subclasses fill the list before
	 * addOverwriteOptions, and combo index i maps to entry i.
	 */
	protected ArrayList<Triple<String, String, MultiOption>> multiOptions = new ArrayList<Triple<String, String, MultiOption>>();
	
	public KeyValueDialog(Shell parent, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
		super(parent);
		// Fills selectableTypes before any UI exists, since addTypeInput and the editor code index
		// into it.
		createSelectableTypes();
		this.valueConverter = valueConverter;
		this.cellEditorProvider = cellEditorProvider;
	}
	
	protected void createSelectableTypes() {
		selectableTypes = new FieldType[] { FieldType.STRING, FieldType.ARRAY, FieldType.BINARY, FieldType.BOOLEAN, 
				FieldType.CODE, FieldType.CODE_WITH_SCOPE, FieldType.DATE, FieldType.DBREF, FieldType.NULL, FieldType.NUMBER,
				FieldType.NUMBER_INT, FieldType.NUMBER_LONG, FieldType.OBJECT, FieldType.OBJECT_ID, FieldType.REGEX,
				FieldType.SYMBOL, FieldType.TIMESTAMP,  FieldType.MIN_KEY, FieldType.MAX_KEY }; 
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite content = new Composite(parent, SWT.NONE);
		GridData gd_container = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd_container.minimumWidth = 400;
		gd_container.minimumHeight = 240;
		content.setLayoutData(gd_container);
		// Two columns, labels on the left and inputs on the right; each subclass row adds one
		// label and one input to this grid.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		content.setLayout(layout);
		
		Label lblParent = new Label(content, SWT.NONE);
		lblParent.setText("Parent:");
		lblParent.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));
		
		txtParent = new Text(content, SWT.BORDER);
		txtParent.setEditable(false);
		txtParent.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
		txtParent.setBackground(content.getBackground());
		
		return content;
	}

	@Override
	protected void updateContents() {
		// An empty parent path means the field sits at the top level of the document.
		if (resParentField.isEmpty())
			txtParent.setText("{ document }");
		else
			txtParent.setText(resParentField);

		if (null != txtKey)
			txtKey.setText(resFieldName);
		
		// Refills the editor with a value for the selected type; this is skipped when there is no
		// type combo or when the provider returned no editor.
		if (valueEditor != null && fieldTypes != null) {
			int selIndex = fieldTypes.getSelectionIndex();
			if (selIndex >= 0) {
				FieldType selType = selectableTypes[selIndex];
				valueEditor.setValue(getEditorDefaultValue(selType));
			}
		}
	}
	
	/**
	 * Returns null when the selected type has no editor.
	 */
	protected Object getCurrentInput() {
		if (valueEditor != null)
			return valueEditor.getValue();
		else
			return null;
	}
	
	@Override
	protected void okPressed() {
		// Keeps the dialog open when confirm rejects the input.
		if (confirm())
			super.okPressed();
	}

	protected void addKeyInput(Composite contentArea) {
		Label lblName = new Label(contentArea, SWT.NONE);
		lblName.setText("Field:");
		lblName.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));
		
		txtKey = new Text(contentArea, getKeyBoxStyle());
		txtKey.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));
	}
	
	/**
	 * Subclasses can override this to change the SWT style of the key box.
	 */
	protected int getKeyBoxStyle() {
		return SWT.BORDER;
	}
	
	protected void addTypeInput(Composite contentArea) {
		Label lblType = new Label(contentArea, SWT.NONE);
		lblType.setText("Type:");
		lblType.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));
		
		fieldTypes = new Combo(contentArea, SWT.DROP_DOWN | SWT.READ_ONLY);
		fieldTypes.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		// Adds all 19 types and selects the one equal to resFieldType; if none matches, index 0
		// (STRING) is chosen below, so the combo always has a selection.
		for (int i = 0; i < selectableTypes.length; i++) {
			fieldTypes.add(selectableTypes[i].toString());
			if (selectableTypes[i] == resFieldType)
				fieldTypes.select(i);
		}

		if (fieldTypes.getSelectionIndex() == -1)
			fieldTypes.select(0);
		
		// Seeds the conversion source with the caller's type and value, so the first editor fill
		// converts from them.
		prevSelType = selectableTypes[fieldTypes.getSelectionIndex()];
		prevInput = resValue;
		
		fieldTypes.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Order matters here. The old editor's input must be read before
				// createDefValEditor disposes it, and prevSelType changes only after
				// updateContents, so the conversion runs from the old type to the new one (for
				// example STRING to NUMBER_INT).
				prevInput = getCurrentInput();
				createDefValEditor();
				if (valueEditor != null) {
					updateContents();
					valueEditor.setFocus();
				}
				if (fieldTypes.getSelectionIndex() != -1)
					prevSelType = selectableTypes[fieldTypes.getSelectionIndex()];
			}
		});
	}
	
	protected void addValueInput(Composite contentArea) {
		Label lblDefVal = new Label(contentArea, SWT.NONE);
		lblDefVal.setText("Value:");
		lblDefVal.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, false, 1, 1));

		defValContainer = new Composite(contentArea, SWT.NONE);
		GridLayout gl_defValContainer = new GridLayout(1, false);
		gl_defValContainer.marginWidth = 0;
		gl_defValContainer.marginHeight = 0;
		defValContainer.setLayout(gl_defValContainer);
		GridData gd_defValContainer = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		gd_defValContainer.heightHint = 40;
		defValContainer.setLayoutData(gd_defValContainer);
		
		// Reads fieldTypes, so addTypeInput must run before this.
		createDefValEditor();
	}
		
	// add the "add to X documents" combo
	protected void addOverwriteOptions(Composite contentArea) {
		Composite overwriteContainer = new Composite(contentArea, SWT.NONE);
		overwriteContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
		GridLayout addLayout = new GridLayout(2, false);
		addLayout.verticalSpacing = 0;
		addLayout.marginWidth = 0;
		addLayout.marginRight = 0;
		addLayout.marginLeft = 0;
		addLayout.marginHeight = 0;
		addLayout.marginBottom = 0;
		addLayout.marginTop = 0;
        overwriteContainer.setLayout(addLayout);

        lblOverwrite = new Label(overwriteContainer, SWT.NONE);
        lblOverwrite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

        lblMultiInfo = new Link(overwriteContainer, SWT.WRAP);
        lblMultiInfo.setText("(<a href=\"\">tell me more</a>)");
        lblMultiInfo.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER, false, true, 1, 1));
        
        lblMultiInfo.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		String infoText = "";
        		// Shows the help text of the selected scope option, or an empty text if nothing
        		// valid is selected.
        		int index = comboMultiOptions.getSelectionIndex();
        		if (index >= 0 && index < multiOptions.size())
        			infoText = multiOptions.get(index).second;
        		
            	Shell infoPopup = Components.createInfoPopup(getShell(), infoText, 200, 100, lblMultiInfo);
            	infoPopup.setVisible(true);
            	infoPopup.setFocus();
        	}
        });
        
        comboMultiOptions = new Combo(overwriteContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboMultiOptions.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1));
        // The items are copied once from multiOptions as it stands now, so later additions never
        // reach the combo.
        for (Triple<String, String, MultiOption> overwriteOption : multiOptions)
            comboMultiOptions.add(overwriteOption.first);
	}
	
	protected Object getEditorDefaultValue(FieldType selType) {
		// Converts the previous input to the newly selected type, and falls back to the
		// converter's default for that type when the conversion yields null.
		Object val = valueConverter.convertToOtherType(prevSelType, prevInput, selType);
		if (val == null)
			return valueConverter.defaultFieldValue(selType);
		else
			return val;
	}

	private void createDefValEditor() {
		// Disposes the previous editor so that only one editor sits in defValContainer.
		if (valueEditor != null) {
			valueEditor.dispose();
			valueEditor = null;
		}

		int selIndex = fieldTypes.getSelectionIndex();
		if (selIndex < 0)
			return;
		
		FieldType selType = selectableTypes[selIndex];
		valueEditor = cellEditorProvider.createStandaloneEditor(selType, defValContainer);
		// The provider may return null for a type; the dialog then has no editor, and confirm uses
		// the default value for that type.
		if (null == valueEditor)
			return;
		
		GridData gd_editor = new GridData(GridData.FILL, GridData.CENTER, true, true);
		valueEditor.setLayoutData(gd_editor);
		// Saves any typed field name into resFieldName and clears both text boxes; updateContents
		// writes them back from resFieldName and resParentField.
		if (txtKey != null && !txtKey.getText().isEmpty()) {
			resFieldName = txtKey.getText();
			txtKey.setText("");
		}
		if (txtParent != null)
			txtParent.setText("");
		
		updateLayout();
	}
	
	protected boolean confirm() {
		// Copies each input into the res fields, skipping any widget that was never built.
		if (txtKey != null)
			resFieldName = txtKey.getText();
		
		if (comboMultiOptions != null) {
    		int index = comboMultiOptions.getSelectionIndex();
    		if (index >= 0 && index < multiOptions.size())
    			resMultiOption = multiOptions.get(index).third;
		}
        
        // addTypeInput always leaves a selection and the combo is read-only, so the index is valid
        // here.
        if (fieldTypes != null)
        	resFieldType = selectableTypes[fieldTypes.getSelectionIndex()];
        
        if (valueEditor != null) {
	        try {
				// On a parse error, it shows the line and column, selects the failing position in
				// the editor text, and returns false so the dialog stays open. The editor's
				// lost-focus handling is switched off while the message box holds focus.
				resValue = valueEditor.getValueWithParseException();
			} catch (JsonParseException ex) {
				valueEditor.ignoreLostFocus(true);
				MessageDialog.openInformation(getShell(), "Input Parse Error", "Invalid input: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
				if (!valueEditor.isDisposed()) {
					valueEditor.getText().setSelection(ex.getErrPos());
					valueEditor.getText().setFocus();
				}				
				valueEditor.ignoreLostFocus(false);
				return false;
			}
        }
        else
        	resValue = valueConverter.defaultFieldValue(resFieldType);
        
		result = true;
		return true;
	}
	
	/**
	 * The getters give the confirmed input once OK has gone through confirm.
	 */
	public String getFieldName() {
		return resFieldName;
	}
	
	public FieldType getFieldType() {
		return resFieldType;
	}
	
	public Object getValue() {
		return resValue;
	}
	
	public MultiOption getMultiOption() {
		return resMultiOption;
	}
}
