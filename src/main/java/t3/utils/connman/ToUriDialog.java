package t3.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;

/**
 * Shows a connection's MongoDB URI, rebuilt by manager.toUri whenever either checkbox changes, and
 * can copy it to the clipboard. setConnectionInfo and setManager must both be called before
 * opening, because updateContents and the checkbox listeners call the manager with the stored
 * info. The OK button, labelled Close, closes the dialog.
 */
public class ToUriDialog extends SmartSizeDialogBase {
	private ConnectionInfo connectionInfo;
	private Button btnIncludeExtensions;
	private Button btnIncludePasswords;
	private Text txtURI;
	/**
	 * Has no default; updateURI dereferences it, so it must be set before the contents are
	 * updated.
	 */
	private GUIActionHandler manager;

	protected ToUriDialog(Shell parentShell) {
		super(parentShell);
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.minimumWidth = 550;
		container.setLayoutData(gd_container);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);

		final Label lblName = new Label(container, SWT.NONE);
		lblName.setText("You can export connection settings to a mongodb URI");

		btnIncludePasswords = new Button(container, SWT.CHECK);
		btnIncludePasswords.setText("Include &passwords");
		// Both boxes start checked, so the first URI includes passwords and extensions.
		btnIncludePasswords.setSelection(true);
		btnIncludePasswords.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateURI();
			}
		});

		btnIncludeExtensions = new Button(container, SWT.CHECK);
		btnIncludeExtensions.setText("Include 3T &extensions (e.g. SSH configuration)");
		btnIncludeExtensions.setSelection(true);
		btnIncludeExtensions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateURI();
			}
		});

		txtURI = new Text(container, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.WRAP);
		txtURI.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Placeholder text that updateContents replaces with the URI.
		txtURI.setText("\n\n\n");

		return container;
	}

	@Override
	protected void updateContents() {
		updateURI();
	}

	/**
	 * Reads both checkbox states on every call, so the text always matches the current choices.
	 */
	private void updateURI() {
		txtURI.setText(manager.toUri(connectionInfo, btnIncludePasswords.getSelection(),
				btnIncludeExtensions.getSelection()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The button bar spans the full width, so the grabbing spacer can push Close to the right.
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// NO_ID is neither OK nor Cancel, so pressing this button runs only its listener and leaves
		// the dialog open.
		final Button btnCopyToClipboard = createButton(parent, IDialogConstants.NO_ID, "&Copy to clipboard", true);
		btnCopyToClipboard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new clipboard is created for each click and disposed right after its contents
				// are set, freeing its resources.
				final Clipboard cb = new Clipboard(getShell().getDisplay());
				final TextTransfer transfer = TextTransfer.getInstance();
				// Puts the URI on the clipboard as plain text only.
				cb.setContents(new String[] { txtURI.getText() }, new Transfer[] { transfer });
				cb.dispose();
				MessageDialog.openInformation(getShell(), "Export URI", "The URI was copied to the clipboard.");
			}
		});

		// create a "spacer"
		final Label spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final GridLayout layout = (GridLayout) parent.getLayout();
		// createButton adds a column for each button it makes, but the spacer label is not made
		// that way, so its column is added here. Otherwise Close would wrap to a new row. Unequal
		// columns let the spacer take the extra width.
		layout.numColumns++;
		layout.makeColumnsEqualWidth = false;

		// Both buttons ask to be default; the later request wins, so Close is the shell's default
		// button.
		createButton(parent, IDialogConstants.OK_ID, "Close", true);
	}

	public void setManager(GUIActionHandler manager) {
		this.manager = manager;
	}

	public GUIActionHandler getManager() {
		return manager;
	}
}
