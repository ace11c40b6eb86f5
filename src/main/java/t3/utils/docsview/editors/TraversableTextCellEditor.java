/*
 * Text cell editor that converts between the stored value and its text form through a pluggable
 * TextValueEditorLogic, which defaults to EditorLogicString. doSetValue keeps the incoming value
 * and passes its text form to the widget. doGetValue parses the text back and falls back to the
 * kept value when parsing fails.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.json.JsonParseException;

public class TraversableTextCellEditor extends TextCellEditor {

    protected TextValueEditorLogic textValueEditorLogic;
    /**
     * Last value given to doSetValue; doGetValue returns it when the text cannot be parsed.
     */
    private Object origVal;

    public TraversableTextCellEditor(Composite composite) {
        super(composite);
    }

    /*
     * Creates the logic that converts between the value and its text form.
     */
    protected TextValueEditorLogic createEditorLogic() {
        return new EditorLogicString();
    }

    @Override
    protected Object doGetValue() {
        String valueAsText = super.doGetValue().toString();
        Object retVal;
        try {
            retVal = textValueEditorLogic.getValue(valueAsText);
        } catch (JsonParseException ex) {
            retVal = origVal;
            // The message appears only while the control exists and is not disposed. The fallback
            // value is returned either way.
            if (getControl() != null && !getControl().isDisposed()) {
                MessageDialog.openInformation(getControl().getShell(),
                    "Input Parse Error",
                    "Invalid input: " + ex.getMessage() + " at line " + ex.getErrRow() + ", col " + ex.getErrCol());
            }
        }
        return retVal;
    }

    @Override
    protected void doSetValue(Object value) {
        origVal = value;
        super.doSetValue(textValueEditorLogic.setValue(value));
    }

    @Override
    protected Control createControl(Composite parent) {
        Control control = super.createControl(parent);
        // Created here, after the Text exists, because wireUp needs the widget; doSetValue relies
        // on this having already run.
        textValueEditorLogic = createEditorLogic();
        textValueEditorLogic.wireUp((Text) control);
        return control;
    }

    @Override
    protected void keyReleaseOccured(KeyEvent keyEvent) {
        super.keyReleaseOccured(keyEvent);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (textValueEditorLogic != null) {
            textValueEditorLogic.deactivate();
        }
    }
}
