package t3.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Use this dialog to create a new instance of DBServerDescription.
 */
public class NewServerDialog extends SmartSizeDialogBase {
	/**
	 * Only builds the dialog; initial values come from setInitialValue before opening.
	 */
	protected NewServerDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Defaults to an empty host and port 27017, and updateContents writes these into the fields
	 * unless setInitialValue replaces them.
	 */
	private String serverAddress = "";
	private int serverPort = 27017;
	private Text txtServer;
	private Text txtPort;

	/**
	 * Call before opening, since updateContents copies these values into the text fields.
	 */
	public void setInitialValue(DBServerDescription server) {
		this.serverAddress = server.getHost();
		this.serverPort = server.getPort();
	}

	@Override
	protected void okPressed() {
		// Reads the widgets before super.okPressed closes the dialog, so getValue can work from
		// fields after the widgets are gone.
		serverAddress = txtServer.getText();
		try {
			// A port that is not a number, such as "27a", shows an error and returns without
			// closing. The server text is already stored by then. The range is not checked, so
			// "-1" or "99999" is accepted.
			serverPort = Integer.parseInt(txtPort.getText());
		} catch (final NumberFormatException e) {
			MessageDialog.openError(getShell(), "Error", "Failed to read the port number.\n" + e.getMessage());
			return;
		}

		super.okPressed();
	}

	/**
	 * Builds a new object on each call from the last values stored; after Cancel these are still
	 * the initial values.
	 */
	public DBServerDescription getValue() {
		final DBServerDescription serverDescription = new DBServerDescription();
		serverDescription.setHost(serverAddress);
		serverDescription.setPort(serverPort);
		return serverDescription;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.minimumWidth = 400;
		container.setLayoutData(gd_container);
		// Four columns: "Server:" label, server text, "Port:" label, port text.
		final GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 5;
		layout.marginTop = 10;
		container.setLayout(layout);

		final Label lblInfo = new Label(container, SWT.NONE);
		lblInfo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));
		lblInfo.setText("Enter the host name or IP address and the port:");

		// Four empty labels fill one full row, leaving a blank line between the prompt and the
		// inputs.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		final Label lblServer = new Label(container, SWT.NONE);
		lblServer.setText("Server:");
		txtServer = new Text(container, SWT.BORDER);
		txtServer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		final Label lblPort = new Label(container, SWT.NONE);
		lblPort.setText("Port:");
		txtPort = new Text(container, SWT.BORDER);
		final GridData gd_txtPort = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtPort.widthHint = 50;
		txtPort.setLayoutData(gd_txtPort);

		return container;
	}

	@Override
	protected void updateContents() {
		txtServer.setText(serverAddress);
		// Concatenating with "" turns the port into decimal text, such as "27017".
		txtPort.setText("" + serverPort);
	}
}
