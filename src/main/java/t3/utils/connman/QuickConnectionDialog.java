package t3.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Connection dialog whose OK button connects without saving the connection.
 */
public class QuickConnectionDialog extends ConnectionDialog {
	public QuickConnectionDialog(Shell parentShell, GUIActionHandler manager) {
		super(parentShell, manager);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		getButton(IDialogConstants.OK_ID).setText("&Connect");
		getButton(IDialogConstants.OK_ID)
				.setToolTipText("Connects to your database without saving the connection details");
	}

	/**
	 * Called when the user presses the OK button. The buttons are disabled while
	 * the settings are read and the connection is started; they are enabled again
	 * if that fails.
	 */
	@Override
	protected void okPressed() {
		setButtonsEnabled(false);

		try {
			updateCacheSettingsFromShell();
		} catch (Exception ex) {
			MessageDialog.openError(getShell(), "Error", ex.getMessage());
			setButtonsEnabled(true);
			return;
		}

		// If the request starts, the buttons stay disabled here.
		final boolean requestStarted = manager.connect(getConnectionInfo(),
				GUIActionHandler.ConnectionMode.QUICK_CONNECT);
		if (!requestStarted) {
			setButtonsEnabled(true);
		}
	}

}
