package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A MessageDialog with a "Don't ask again" check box below the message. isDontAskAgain gives the
 * box's state when a button closed the dialog.
 */
public class DontAskAgainMessageDialog extends MessageDialog {

    private Button dontAskAgainCheckBox;

    private boolean dontAskAgain = false;

    public DontAskAgainMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, defaultIndex, dialogButtonLabels);
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        dontAskAgainCheckBox = new Button(parent, SWT.CHECK);
        dontAskAgainCheckBox.setText("Don't ask again");
        return dontAskAgainCheckBox;
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Read before super closes the dialog and disposes the box.
        dontAskAgain = dontAskAgainCheckBox.getSelection();
        super.buttonPressed(buttonId);
    }

    public boolean isDontAskAgain() {
        return dontAskAgain;
    }
}
