/*
 * Shows a value as read-only text next to a "..." button that is the only way to change it.
 * Pressing the button asks the CellEditorProvider for a DialogEditor for the field type, seeds it
 * with the current value and, on OK, stores the dialog's content. The value itself lives in a
 * private field, and the text is only its rendering through the DBValueConverter. Listeners added
 * with addValueModifiedListener are notified after each accepted setValue.
 */
package t3.utils.docsview.editors.standalone;

import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;

public class StandaloneDialogCellEditor<T> extends
		StandaloneEditor<T> {
	
	protected Text text;
	protected Button button;
	protected final FieldType fieldType;
	/**
	 * Starts null, so getValue returns null and the text stays empty until setValue receives a
	 * non-null value.
	 */
	private T value = null;
	protected ArrayList<ModifyListener> modifyListeners = new ArrayList<>();

	public StandaloneDialogCellEditor(Composite parent, final FieldType fieldType, DBValueConverter dbValueConverter,
			final CellEditorProvider cellEditorProvider) {
		super(parent, dbValueConverter, cellEditorProvider);
		this.fieldType = fieldType;
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		text = new Text(this, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_text.heightHint = text.getLineHeight();
		text.setLayoutData(gd_text);
		// Not editable, so the text can only change together with the stored value.
		text.setEditable(false);
		text.setText("");
		
		button = new Button(this, SWT.FLAT | SWT.CENTER);
		GridData gd_button = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		button.setLayoutData(gd_button);
		button.setText("...");
		// A NULL field has nothing to edit, so the dialog button is disabled for it.
		button.setEnabled(fieldType != FieldType.NULL);
		
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DialogEditor dialog = cellEditorProvider.createDialogEditor(fieldType, getShell());
				// The provider may have no dialog for this field type; then the click does
				// nothing.
				if (null == dialog) {
					return;
				}
				dialog.setContent(getValue());
				int dialogResult = dialog.open();
				if (Window.OK == dialogResult) {
					// Only an OK result replaces the value; cancelling leaves both the value and
					// the text as they were.
					setValue((T) dialog.getContent());
				}
			}
		});
	}
	
	@Override
	public T getValue() {
		return value;
	}
	
	@Override
	public T getValueWithParseException() throws JsonParseException {
		// No parsing happens here, so this never throws and returns the same as getValue.
		return this.value;
	}
	
	@Override
	public void setValue(T value) {
		// Null is ignored rather than stored, so the editor cannot be cleared back to null and no
		// listener fires.
		if (null == value) return;
		this.value = value;
		text.setText(dbValueConverter.convertValueToString(this.value));
		for (ModifyListener listener : modifyListeners) {
			// Listeners receive a null event, so they must not read the event's fields; they run
			// after the text is updated.
			listener.modifyText(null);
		}
	}
	
	public void addValueModifiedListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	@Override
	public Text getText() {
		return text;
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the button because the text cannot be edited.
		return button.setFocus();
	}

}
