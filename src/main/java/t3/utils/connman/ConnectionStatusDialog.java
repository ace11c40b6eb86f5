/*
 * Collects operation results through stageStatusMessage before the dialog is opened, then shows
 * them when the dialog area is built. Each result becomes a row in a two-column table that shows
 * "OK" or "Failed". Its error messages are joined into a read-only text box under the table.
 * Entries are read only in createDialogArea, so entries staged after that point are not shown. The
 * dialog is modal, blocks on open and offers a single OK button.
 */
package t3.utils.connman;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.OperatingSystem;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class ConnectionStatusDialog extends SmartSizeDialogBase {
	private Table statusTable;

	/**
	 * Filled by stageStatusMessage and read once in createDialogArea; the capacity of 5 is only an
	 * initial size and the list grows as needed.
	 */
	private ArrayList<StatusEntry> entries = new ArrayList<>(5);
	protected Text txtErrMsg;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	protected ConnectionStatusDialog(Shell parentShell) {
		super(parentShell);
		// With blocking on, open() returns only after the dialog has closed, so callers stage
		// every message first and then open.
		setBlockOnOpen(true);
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.RESIZE);

		setShellText("Connection Status");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.widthHint = 400;
		container.setLayoutData(gd_container);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);

		final Composite tableContainer = new Composite(container,
				SWT.NONE);
		tableContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		statusTable = new Table(tableContainer, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		statusTable.setHeaderVisible(true);
		statusTable.setLinesVisible(true);
		final TableColumn column1 = new TableColumn(statusTable, SWT.NONE);
		column1.setText("Operation");
		final TableColumn column2 = new TableColumn(statusTable, SWT.NONE);
		column2.setText("Status");

		final TableColumnLayout tblLayout = new TableColumnLayout();
		tableContainer.setLayout(tblLayout);
		// Weights split the available table width about four to one, so "Operation" takes about
		// 80% and "Status" about 20%.
		tblLayout.setColumnData(column1, new ColumnWeightData(80));
		tblLayout.setColumnData(column2, new ColumnWeightData(20));

		// On macOS the table is packed and redrawn, and a second layout of its container is queued
		// to run later on the UI thread instead of immediately.
		if (OperatingSystem.isMac()) {
			statusTable.pack();
			statusTable.getParent().redraw();
			statusTable.getDisplay().asyncExec(() -> statusTable.getParent().layout(true, true));
		}

		txtErrMsg = new Text(container, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		txtErrMsg.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		txtErrMsg.setEditable(false);

		// Each staged entry becomes one table row, in staging order.
		for (final StatusEntry entry : entries) {
			final TableItem item = new TableItem(statusTable, SWT.NONE);
			item.setText(0, entry.getOperation());
			if (entry.isSuccess()) {
				// Only successful rows get dark green status text; failed rows keep the default
				// colour.
				item.setForeground(1, getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
				item.setText(1, "OK");
			} else {
				item.setText(1, "Failed");
			}

			// Null or empty messages are skipped. Each new message goes before the existing text,
			// separated by the platform line separator, so entries with "x" and then "y" produce
			// "y" above "x".
			if (entry.getErrorMessage() != null && !entry.getErrorMessage().isEmpty()) {
				String fullErrorMessage = txtErrMsg.getText();
				fullErrorMessage = String.format("%s%s", entry.getErrorMessage(),
						(fullErrorMessage.length() > 0 ? String.format("%n%s", fullErrorMessage) : ""));
				txtErrMsg.setText(fullErrorMessage);
			}
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Call before the dialog area is created; errMsg may be null or empty and then adds nothing to
	 * the text box.
	 */
	public void stageStatusMessage(String operation, boolean isOK, String errMsg) {
		entries.add(new StatusEntry(operation, isOK, errMsg));
	}

	/**
	 * A non-static inner class, so every entry keeps a reference to its dialog instance.
	 */
	public class StatusEntry {
		private String operation;
		private boolean success;
		private String errorMessage;

		public StatusEntry(String operation, boolean success, String errMsg) {
			setOperation(operation);
			setSuccess(success);
			setErrorMessage(errMsg);
		}

		public String getOperation() {
			return operation;
		}

		public void setOperation(String operation) {
			this.operation = operation;
		}

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}

}
