/*
 * Dialog that lets the user pick the database and collection where a reference ID should be looked
 * up. It shows the ID and two editable drop-downs that start with the given defaults.
 * createDialogArea builds the labels and combos; choosing a database clears the collection combo
 * and refills it from the connection. okPressed copies the combo texts into the default fields,
 * which getDatabase and getCollection then return.
 */
package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.Connection;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class ReferenceDialog extends SmartSizeDialogBase {
	protected Connection connection;
	protected String referenceId;
	protected String defaultDatabase;
	protected String defaultCollection;

	public ReferenceDialog(Shell parentShell, Connection connection, String referenceId, String defaultDatabase, String defaultCollection) {
		super(parentShell);
		this.connection = connection;
		this.referenceId = referenceId;
		this.defaultDatabase = defaultDatabase;
		this.defaultCollection = defaultCollection;
		setShellText("Follow Reference");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The width hint gives the dialog a fixed preferred width of 450 pixels.
		gd_container.widthHint = 450;
		container.setLayoutData(gd_container);
		
		Label lblRefId = new Label(container, SWT.NONE);
		lblRefId.setText("Reference ID:");
		
		Label lblRefIdValue = new Label(container, SWT.NONE);
		lblRefIdValue.setText(referenceId);
		
		Label lblDatabase = new Label(container, SWT.NONE);
		lblDatabase.setText("Select target database:");
		
		// SWT.DROP_DOWN combos can be edited, so the user may type a name that is not in the list.
		// setText keeps the default shown as the typed text.
		comboDBs = new Combo(container, SWT.DROP_DOWN);
		comboDBs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		comboDBs.setText(defaultDatabase);
		// Null while the connection has not read its database names.
		if (connection.getDatabaseNames() != null)
			for(String database : connection.getDatabaseNames())
				comboDBs.add(database);
		
		comboDBs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Old entries are removed first so that names from the previous database do not
				// stay in the list.
				comboCollections.removeAll();
				addCollectionNames();
			}
		});
		
		Label lblCollection = new Label(container, SWT.NONE);
		lblCollection.setText("Select target collection where the ID is defined:");
		
		comboCollections = new Combo(container, SWT.DROP_DOWN);
		comboCollections.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		comboCollections.setText(defaultCollection);
		// Fills the collection list for the default database before the dialog appears.
		addCollectionNames();
		
		return container;
	}
	
	/**
	 * Adds the collections of the database in comboDBs. Names the connection has not read yet are
	 * added once it has loaded them, unless another database was picked meanwhile.
	 */
	private void addCollectionNames() {
		// The database and display are captured here because the callback below may run later,
		// when the combo's text may have changed.
		final String database = comboDBs.getText();
		final Display display = comboDBs.getDisplay();
		List<String> names = connection.getCollectionNames(database, false, errMsg -> {
			// The refill is handed to the UI thread, and the combo is checked for disposal there,
			// because the dialog may have closed by the time the names arrive.
			display.asyncExec(() -> {
				if (!comboCollections.isDisposed() && database.equals(comboDBs.getText()))
					addCollectionNames();
			});
			return null;
		});
		if (names != null)
			for(String collectionName : names)
				comboCollections.add(collectionName);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Go to", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected void okPressed() {
		// The texts are read before super.okPressed closes the dialog, which disposes the combos.
		defaultDatabase = comboDBs.getText();
		defaultCollection = comboCollections.getText();
		
		super.okPressed();
	}
	
	private Combo comboDBs;
	private Combo comboCollections;

	/**
	 * After OK these return the user's choice; otherwise they return the defaults passed to the
	 * constructor.
	 */
	public String getDatabase() { return defaultDatabase; }
	public String getCollection() { return defaultCollection; }
}
