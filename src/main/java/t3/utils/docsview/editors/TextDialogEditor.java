/*
 * Edits one value as a string in a modal, resizable multi-line text box. setContent stores the
 * value as text, updateContents copies it into the box, okPressed reads the box back, and
 * getContent returns the result; on cancel the set text is kept.
 */
package t3.utils.docsview.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Edits a long or multi-line string in a resizable text box.
 */
public class TextDialogEditor extends SmartSizeDialogBase implements DialogEditor {

    private String content = "";
    private Text text;

    public TextDialogEditor(Shell parentShell) {
        super(parentShell);
        setShellText("Edit Text");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        text = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 450;
        // The box is ten lines of the text's own font high.
        gd.heightHint = text.getLineHeight() * 10;
        text.setLayoutData(gd);
        return container;
    }

    @Override
    protected void updateContents() {
        // Needs createDialogArea to have run first, since text is null until then.
        text.setText(content);
    }

    @Override
    protected void okPressed() {
        // Read before the widgets are disposed.
        content = text.getText();
        super.okPressed();
    }

    @Override
    public void setContent(Object content) {
        // Null becomes "", so getContent never returns null; any other value is shown by toString,
        // e.g. an Integer 42 comes back as the String "42".
        this.content = null == content ? "" : content.toString();
    }

    @Override
    public Object getContent() {
        return content;
    }
}
