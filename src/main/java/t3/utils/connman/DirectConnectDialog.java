/*
 * Shows a modal "Connecting..." dialog that starts a direct connection through the given handler
 * as soon as it is created. setConnectionInfo must be called before create, because create passes
 * the stored info to manager.connect. Cancel stops a connection still in progress before closing.
 * showError hands error display to the handler, with this dialog's shell as parent.
 */
package t3.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class DirectConnectDialog extends SmartSizeDialogBase {
	private final GUIActionHandler manager;
	private ConnectionInfo connectionInfo;

	public DirectConnectDialog(Shell parentShell, GUIActionHandler manager) {
		super(parentShell);
		setBlockOnOpen(true);
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.RESIZE);
		this.manager = manager;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Cancel button, so the user cannot accept; the dialog closes through cancel or
		// from other code.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	@Override
	public void create() {
		super.create();
		// Runs after super.create, so the shell already exists when connect starts and a reported
		// error can use it as parent.
		manager.connect(connectionInfo, GUIActionHandler.ConnectionMode.DIRECT_CONNECT);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.minimumWidth = 350;
		container.setLayoutData(gd_container);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);

		final Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Connecting...");

		// Packs the container to fit the single label.
		container.pack(true);

		return container;
	}

	/**
	 * Empty because there is nothing to refresh from state.
	 */
	@Override
	protected void updateContents() {
	}

	@Override
	protected void cancelPressed() {
		// Cancels only while a connect is running, so pressing Cancel after the attempt has
		// finished just closes the dialog.
		if (manager.isConnecting()) {
			manager.cancelConnect();
		}
		super.cancelPressed();
	}

	void showError(ConnectionInfo info, ConnectionManagerException ex) {
		// A connection result may arrive after the dialog has closed; in that case nothing is
		// shown.
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}

		// Passes a null connection, so the status shown rests only on the info and the exception.
		manager.showConnectionStatus(null, info, ex, getShell());
	}

	public void setTitle(String title) {
		setShellText(title);
	}
}
