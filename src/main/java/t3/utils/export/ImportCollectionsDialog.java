/*
 * Lets the user pick JSON or JS source files and set import options for loading documents into
 * collections of one target database. The left column holds an editable list of file paths fed by
 * a multi-select file chooser. The right column shows the target and collects the insertion mode
 * and a validation flag. Widget listeners write each choice straight into a field, and the Import
 * button is enabled only while the list holds at least one path. Pressing Import copies the list
 * into sourceFiles, so the getters hold the user's choices only after open() has returned.
 */
package t3.utils.export;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.connman.Connection;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.SwtUtils;

/**
 * Dialog for selecting JSON source files to import into collections.
 */
public class ImportCollectionsDialog extends SmartSizeDialogBase {
	/**
	 * Set to JSON_MONGO_SHELL when the dialog area is built; before that it is null, and nothing
	 * in the dialog changes it later.
	 */
	private ExportFormat importFormat;
	/**
	 * Initial mode, which also decides the preselected combo entry; afterwards only the Import
	 * Mode combo listener changes it.
	 */
	private DocumentInsertionMode currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;

	/**
	 * Stays empty when the connection reports no connection info, so the target label then reads
	 * like "sales @ ".
	 */
	protected String targetConnectionInfo = "";
	protected String targetDatabase;

	private Label lblTargetInfo;
	private Label lblHint;
	private List listSourceFiles;

	/**
	 * Filled only in okPressed from the list widget, so it stays empty after Cancel.
	 */
	private java.util.List<String> sourceFiles = new ArrayList<String>();

	/**
	 * Starts false to match the checkbox, which is created unchecked; only the checkbox listener
	 * updates it.
	 */
	private boolean verifyJsonSelected = false;


	public ImportCollectionsDialog(Shell parentShell, Connection targetConnection, String targetDatabase) {
		super(parentShell);
		// A blocking open means open() returns only after the dialog closes, so callers can read
		// the getters right after it.
		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setShellText("Import Collections (JSON)");
		if (targetConnection.getConnectionInfo() != null) {
			this.targetConnectionInfo = targetConnection.getCurrentServerShortString();
		}
		this.targetDatabase = targetDatabase;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Import", true);
		// Starts disabled because the source list is empty; every action that adds or removes list
		// items re-evaluates it.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		// With 10 pixel margins and 20 pixel spacing, a 600 pixel minimum width leaves each
		// equal-width column about 280 pixels.
		gd_container.minimumWidth = 600;
		gd_container.minimumHeight = 350;
		container.setLayoutData(gd_container);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 20;
		layout.verticalSpacing = 10;
		layout.makeColumnsEqualWidth = true;
		container.setLayout(layout);

		Composite leftContainer = new Composite(container, SWT.NONE);
		GridLayout leftLayout = new GridLayout(2, false);
		leftLayout.marginHeight = 0;
		leftLayout.marginWidth = 0;
		leftLayout.horizontalSpacing = 10;
		leftLayout.verticalSpacing = 10;
		leftContainer.setLayout(leftLayout);
		leftContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label lblInfoSource = new Label(leftContainer, SWT.NONE);
		lblInfoSource.setText("Import Source Files"); //$NON-NLS-1$
		lblInfoSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblSeparatorLeft = new Label(leftContainer, SWT.HORIZONTAL | SWT.SEPARATOR);
		lblSeparatorLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		// The dialog offers no format choice, so the format is fixed here.
		importFormat = ExportFormat.JSON_MONGO_SHELL;

		Composite listContainer = new Composite(leftContainer, SWT.NONE);
		listContainer.setLayout(Components.zeroMarginGridLayout(1));
		listContainer.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, true).create());

		ToolBar toolBar = new ToolBar(listContainer, SWT.FLAT);
		toolBar.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		ToolItem tbitAdd = new ToolItem(toolBar, SWT.PUSH);
		tbitAdd.setImage(ImageSource.getImage("/t3/utils/fi/16x16/plus.png"));
		tbitAdd.setToolTipText("Add Source Files");
		tbitAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectFiles();
			}
		});

		ToolItem tbitRemove = new ToolItem(toolBar, SWT.PUSH);
		tbitRemove.setImage(ImageSource.getImage("/t3/utils/fi/16x16/minus.png"));
		tbitRemove.setToolTipText("Remove Selected Files");
		tbitRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With nothing selected, getSelectionIndices is empty and nothing is removed;
				// recomputing the button state afterwards disables Import once the last path is
				// gone.
				listSourceFiles.remove(listSourceFiles.getSelectionIndices());
				getButton(IDialogConstants.OK_ID).setEnabled(listSourceFiles.getItemCount() > 0);
			}
		});

		listSourceFiles = new List(listContainer, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
		listSourceFiles.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
		listSourceFiles.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.DEL) {
					// Clearing doit stops the key's default handling, so Delete only removes the
					// selected paths here.
					e.doit = false;
					listSourceFiles.remove(listSourceFiles.getSelectionIndices());
					getButton(IDialogConstants.OK_ID).setEnabled(listSourceFiles.getItemCount() > 0);
				}
			}
		});
		listSourceFiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double-click anywhere in the list, including its empty area, opens the same
				// chooser as the add button.
				selectFiles();
			}
		});
		listSourceFiles.setFocus();


		Composite rightContainer = new Composite(container, SWT.NONE);
		GridLayout rightLayout = new GridLayout(2, false);
		rightLayout.marginHeight = 0;
		rightLayout.marginWidth = 0;
		rightLayout.horizontalSpacing = 10;
		rightLayout.verticalSpacing = 10;
		rightContainer.setLayout(rightLayout);
		rightContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label lblInfoTarget = new Label(rightContainer, SWT.NONE);
		lblInfoTarget.setText("Import Target"); //$NON-NLS-1$
		lblInfoTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblSeparatorRight = new Label(rightContainer, SWT.HORIZONTAL | SWT.SEPARATOR);
		lblSeparatorRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblTarget = new Label(rightContainer, SWT.NONE);
		lblTarget.setText("Database: ");
		lblTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		lblTargetInfo = new Label(rightContainer, SWT.NONE);
		lblTargetInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		lblTargetInfo.setText(targetDatabase + " @ " + targetConnectionInfo);

		Label lblHandleId = new Label(rightContainer, SWT.NONE);
		lblHandleId.setText("Import Mode: ");
		lblHandleId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		Combo handleIdOptions = new Combo(rightContainer, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.SIMPLE);
		handleIdOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Entry order matters: each index maps to a DocumentInsertionMode both in the switch below
		// and in the selection listener, so adding or reordering entries must keep all three in
		// step.
		handleIdOptions.add("Overwrite documents with same _id");
		handleIdOptions.add("Always insert with new _id");
		handleIdOptions.add("Insert with new _id if _id exists");
		handleIdOptions.add("Skip documents with existing _id");
		handleIdOptions.add("Abort if _id already exists");
		handleIdOptions.add("Drop collection first if it already exists");
		// Preselects the entry for the initial mode so the combo and the field agree before the
		// user touches it.
		switch (currDocumentInsertionMode) {
			case OVERWRITE_EXISTING:
				handleIdOptions.select(0);
				break;
			case ALWAYS_INSERT_WITH_NEW_ID:
				handleIdOptions.select(1);
				break;
			case INSERT_WITH_NEW_ID:
				handleIdOptions.select(2);
				break;
			case SKIP:
				handleIdOptions.select(3);
				break;
			case ABORT:
				handleIdOptions.select(4);
				break;
			case DROP_EXISTING_COLLECTION:
				handleIdOptions.select(5);
				break;
			default:
				// unknown mode
				break;
		}
		handleIdOptions.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex returns -1 when nothing is selected; that matches no case and
				// leaves the mode unchanged.
				switch (handleIdOptions.getSelectionIndex()) {
					case 0:
						currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
						break;
					case 1:
						currDocumentInsertionMode = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID;
						break;
					case 2:
						currDocumentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
						break;
					case 3:
						currDocumentInsertionMode = DocumentInsertionMode.SKIP;
						break;
					case 4:
						currDocumentInsertionMode = DocumentInsertionMode.ABORT;
						break;
					case 5:
						currDocumentInsertionMode = DocumentInsertionMode.DROP_EXISTING_COLLECTION;
						break;
				}
			}
		});

		Composite validationContainer = new Composite(rightContainer, SWT.NONE);
		validationContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
		validationContainer.setLayout(Components.zeroMarginGridLayout(2));

		Button checkJson = new Button(validationContainer, SWT.CHECK);
		checkJson.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		checkJson.setText("&Validate JSON before import");
		checkJson.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				verifyJsonSelected = checkJson.getSelection();
			}
		});

		// The info button explains the cost of validation: the file is read twice, once to check
		// the JSON and once to import it.
		ToolBar checkJsonInfo = Components.createInfoButton(validationContainer, "Check if a file contains valid JSON data before importing. This will slow down the import as the file is scanned twice.", 400);
		checkJsonInfo.setEnabled(true);

		// Created empty; updateContents supplies its text.
		lblHint = new Label(rightContainer, SWT.WRAP);
		lblHint.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).span(2, 1).create());

		container.pack(true);
		return container;
	}
	
	/**
	 * Opens a multi-select file chooser and appends each chosen absolute path that is not already
	 * listed. Paths are compared as exact strings, so choosing /data/users.json twice adds it
	 * once. The same file reached through a differently spelled absolute path is added again,
	 * because getAbsolutePath does not resolve such differences.
	 */
	private void selectFiles() {
		try {
			FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
			fileDialog.setText("Select Source File");
			fileDialog.setOverwrite(true);
			fileDialog.setFilterExtensions(new String[] { "*.json", "*.js", "*.*" });
			fileDialog.setFilterNames(new String[] { "JSON Text File (*.json)", "JS File (*.js)", "All Files (*.*)" });

			// open() returns null when the user cancels; this early return still runs the finally
			// block, so the button state is recomputed.
			if(fileDialog.open() == null) {
				return;
			}

			for (File selFile : SwtUtils.getSelectedAbsolutePathsFromDialog(fileDialog)) {
				String fullName = selFile.getAbsolutePath();
				boolean found = false;
				// Linear scan of the current items; fine for the handful of files a user picks by
				// hand.
				for (String existing : listSourceFiles.getItems()) {
					if (fullName.equals(existing)) {
						found = true;
						break;
					}
				}
				if (!found) {
					listSourceFiles.add(fullName);
			}
		}
		} catch(Throwable t) {
			// Any Throwable, errors included, ends up in this generic message; paths added before
			// the failure stay in the list.
			MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
		} finally {
			// the import button is only enabled while source files are listed
			getButton(IDialogConstants.OK_ID).setEnabled(listSourceFiles.getItemCount() > 0);
		}
	}

	@Override
	protected void updateContents() {
		// The hint ties file names to collection names: /data/users.json is imported into
		// collection users, which is created in the target database if it is missing.
		lblHint.setText("The documents in each source file will be imported into a collection of the same name as the file (without the path and the file extension).\n" +
				"If no corresponding collection exists, it will be created in the target database.");
	}

	@Override
	protected void okPressed() {
		// Copies the paths before super.okPressed closes the dialog and disposes the widget,
		// because the items can no longer be read after that.
		for(String fileName : listSourceFiles.getItems()) {
			sourceFiles.add(fileName);
		}
        super.okPressed();
	}

	public ExportFormat getImportFormat() {
		return importFormat;
	}

	public DocumentInsertionMode getInsertionMode() {
		return currDocumentInsertionMode;
	}

	/**
	 * Returns the field itself rather than a copy, so changes made by the caller also change this
	 * list.
	 */
	public java.util.List<String> getSourceFiles() {
		return sourceFiles;
	}

	/**
	 * Reflects the checkbox as it was when the dialog closed; it is false if the box was never
	 * ticked.
	 */
	public boolean isVerifyJsonSelected() {
        return verifyJsonSelected;
    }
}
