package t3.utils.json;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Dialog for editing a JSON text (a document or a query) with a Validate button. Call setTitle,
 * setOkTitle and setContent before open; after OK, getContent returns the edited text. The caret
 * or selection given to the constructor is placed in the content, kept inside it.
 */
public class JsonDocEditor extends SmartSizeDialogBase {

	private final JsonValidationCallback validationCallback;
	private final int selStart;
	private final int selEnd;
	private String okTitle = IDialogConstants.OK_LABEL;
	private String content = "";

	private JsonEditor jsonEditor;

	public JsonDocEditor(Shell parentShell, JsonValidationCallback validationCallback, int cursorPos) {
		this(parentShell, validationCallback, cursorPos, cursorPos);
	}

	public JsonDocEditor(Shell parentShell, JsonValidationCallback validationCallback, int selStart, int selEnd) {
		super(parentShell);
		this.validationCallback = validationCallback;
		this.selStart = selStart;
		this.selEnd = selEnd;
	}

	public void setTitle(String title) {
		setShellText(title);
	}

	public void setOkTitle(String okTitle) {
		this.okTitle = okTitle;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The text set before open, or the edited text once the dialog was closed with OK.
	 */
	public String getContent() {
		return content;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		container.setLayout(layout);

		jsonEditor = new JsonEditor(container, SWT.BORDER, JsonEditor.EDITOR_FLAG_JSON | JsonEditor.EDITOR_FLAG_ENABLE_SEARCH | JsonEditor.EDITOR_FLAG_ENABLE_UNDO);
		GridData editorGridData = new GridData(GridData.FILL_BOTH);
		editorGridData.heightHint = jsonEditor.getLineHeight() * 20;
		editorGridData.widthHint = 600;
		jsonEditor.setLayoutData(editorGridData);

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		createButton(parent, IDialogConstants.CLIENT_ID, "&Validate JSON", false);
		addButtonBarPadding(parent);
		createButton(parent, IDialogConstants.OK_ID, okTitle, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void updateContents() {
		jsonEditor.getDocument().set(content);
		select(selStart, selEnd);
		jsonEditor.getViewer().getTextWidget().setFocus();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// CLIENT_ID is the Validate button. It only reports and never closes the dialog.
		if (buttonId != IDialogConstants.CLIENT_ID) {
			super.buttonPressed(buttonId);
			return;
		}
		try {
			validationCallback.validateJson(jsonEditor.getDocument().get());
			MessageDialog.openInformation(getShell(), "JSON Validation", "JSON is valid.");
		} catch (JsonParseException ex) {
			MessageDialog.openInformation(getShell(), "JSON Validation", ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
			// a negative position has no location in the text
			if (ex.getErrPos() >= 0) {
				select(ex.getErrPos(), ex.getErrPos());
			}
			jsonEditor.getViewer().getTextWidget().setFocus();
		}
	}

	@Override
	protected void okPressed() {
		// Read the text before super.okPressed, which closes the dialog and disposes the editor.
		content = jsonEditor.getDocument().get();
		super.okPressed();
	}

	private void select(int start, int end) {
		int length = jsonEditor.getDocument().getLength();
		jsonEditor.setSelection(Math.max(0, Math.min(start, length)), Math.max(0, Math.min(end, length)));
	}
}
