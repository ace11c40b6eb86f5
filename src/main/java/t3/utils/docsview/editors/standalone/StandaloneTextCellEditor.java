/*
 * Edits a value as free text and delegates both directions to a TextValueEditorLogic: setValue
 * renders a value into the text, and getValue parses the text back. When the text loses focus it
 * is parsed and rendered again, or a message box reports the parse error with its row and column.
 * The last value given to setValue serves as a fallback when the text does not parse.
 * createContentArea runs inside the constructor before the logic is wired to the text, so an
 * override must create the text field there.
 */
package t3.utils.docsview.editors.standalone;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JsonParseException;

public class StandaloneTextCellEditor<T> extends
		StandaloneEditor<T> {

	
	private final TextValueEditorLogic editorLogic;
	
	protected Text text;
	/**
	 * Last non-null value passed to setValue; getValue returns it when the text does not parse.
	 */
	protected T origVal;
	protected boolean ignoreLostFocus = false;
	
	public StandaloneTextCellEditor(Composite parent, final TextValueEditorLogic logic, DBValueConverter dbValueConverter,
			CellEditorProvider cellEditorProvider) {
		super(parent, dbValueConverter, cellEditorProvider);
		this.editorLogic = logic;
		// Must come before wireUp, which needs the text widget created here.
		createContentArea();
		editorLogic.wireUp(text);
		
		text.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				
				if (!ignoreLostFocus) {
					try {
						T val = getValueWithParseException();
						// Rendering the parsed value again normalises the typed text and makes it
						// the new fallback.
						setValue(val);
					} catch (JsonParseException ex) {
						// The message box can take focus from the text and fire this listener
						// again; the flag keeps that from reopening the same error while the box
						// is shown.
						ignoreLostFocus(true);
						MessageDialog.openInformation(StandaloneTextCellEditor.this.getShell(), "Input Parse Error", "Invalid input: " + ex.getMessage()
								+ " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
						ignoreLostFocus(false);
					}
				}
			}
		});

		this.addDisposeListener((event) -> {
			if (!isDisposed() && editorLogic != null) {
				// Lets the logic release what wireUp attached to the text.
				editorLogic.deactivate();
			}
		});
	}

	
	protected void createContentArea() {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		
		setLayout(gridLayout);
		
		text = new Text(this, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd_text.heightHint = text.getLineHeight();
		text.setLayoutData(gd_text);
		text.setText("");
	}


	@Override
	public void ignoreLostFocus(boolean ignore) {
		this.ignoreLostFocus = ignore;
	}
	
	@Override
	public T getValue() {

		T retVal;
		try {
			retVal = (T) editorLogic.getValue(text.getText());
		} catch (JsonParseException ex) {
			// Unparseable text yields the last value set: after setValue(5) and typing "x",
			// getValue returns 5.
			retVal = origVal;
		}
		return retVal;
	}

	@Override
	public T getValueWithParseException() throws JsonParseException {
		return (T) editorLogic.getValue(text.getText());
	}
	
	@Override
	public void setValue(T value) {
		// Null is ignored, so the fallback and the text keep their previous contents.
		if (null == value) return;
		this.origVal = value;
		text.setText(editorLogic.setValue(value));
	}
	
	@Override
	public Text getText() {
		return text;
	}

	@Override
	public boolean setFocus() {
		return text.setFocus();
	}
}
