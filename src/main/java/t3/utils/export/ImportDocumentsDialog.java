/*
 * Builds a modal dialog that collects settings for importing documents into one fixed target
 * collection: where the documents come from (clipboard, a file, or another collection reached
 * through the connection manager), their format, and how clashing _id values are handled.
 * createDialogArea builds a left source pane and a right target pane. Switching the source combo
 * rebuilds the source-specific controls inside the left pane by disposing the other source's
 * widgets and creating new ones. Each source path decides when the Import button is enabled.
 * Choices are kept in fields and read through getters after open returns, and open closes any
 * source connection chosen here unless the user confirmed with Import.
 */
package t3.utils.export;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ConnectionTreeContentProvider;
import t3.utils.connectiontreemodel.ConnectionTreeLabelProvider;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class ImportDocumentsDialog extends SmartSizeDialogBase {

	private final ConnectionManager connectionManager;
	private ExportContainer importSource;
	private ExportFormat importFormat;
	/**
	 * Starts empty, so the Import button stays disabled until a non-blank path is typed or picked.
	 * The value survives switching away from File and back, because each new text box is filled
	 * from it.
	 */
	private String sourceFilePath = "";
	protected Label lblFile = null;
	protected Composite fileSelectionContainer = null;
	protected Combo formatList;
	protected Composite collectionContainer = null;
	/**
	 * Default insertion mode; createDialogArea preselects the matching combo entry from this
	 * value, so changing the default here also changes the entry shown at first.
	 */
	private DocumentInsertionMode currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
	/**
	 * Connection picked for the "Another Collection" source. It is kept across source switches so
	 * that rebuilding the collection pane can refill the tree. A replaced connection is closed
	 * when a new one is picked, and open closes this one when the dialog is not confirmed.
	 */
	protected Connection sourceConnection = null;
	/**
	 * Set only when a collection node is selected in the tree; stays empty until then, and
	 * sourceCollection below follows the same rule.
	 */
	protected String sourceDatabase = "";
	protected String sourceCollection = "";
	protected String targetConnectionInfo;
	protected String targetDatabase;
	protected String targetCollection;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public ImportDocumentsDialog(Shell parentShell, ConnectionManager connectionManager,
			String targetConnectionInfo, String targetDatabase, String targetCollection) {
		super(parentShell);
		this.connectionManager = connectionManager;
		// Blocking makes open() return only after the dialog closes, which the open override needs
		// so it can inspect the return code before closing the source connection.
		this.setBlockOnOpen(true);
		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		this.setShellText("Import Documents");
		this.targetConnectionInfo = targetConnectionInfo;
		this.targetDatabase = targetDatabase;
		this.targetCollection = targetCollection;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Import", true);
		// Import starts disabled. The button bar is created after the dialog area, so the initial
		// sourceFileSelected call could not set this state itself.
		this.getButton(IDialogConstants.OK_ID).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd_container.minimumWidth = 600;
		gd_container.minimumHeight = 175;
		container.setLayoutData(gd_container);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		// Equal column widths keep the source and target panes the same size.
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
		lblInfoSource.setText("Import Source");
		lblInfoSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblSeparatorLeft = new Label(leftContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblFormat = new Label(leftContainer, SWT.NONE);
		lblFormat.setText("Format: ");
		lblFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		formatList = new Combo(leftContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		formatList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		formatList.add("JSON (mongo shell / mongoexport)");
		// Only one format exists, so index 0 is the sole entry the listener below can map to an
		// ExportFormat.
		formatList.select(0);
		formatList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selIndex = formatList.getSelectionIndex();
				switch (selIndex) {
				case 0:
					importFormat = ExportFormat.JSON_MONGO_SHELL;
					break;
				}
			}
		});
		// Set directly because a programmatic select(0) fires no selection listener, so the
		// listener above would never set the initial format.
		importFormat = ExportFormat.JSON_MONGO_SHELL;

		Label lblSource = new Label(leftContainer, SWT.NONE);
		lblSource.setText("From: ");
		lblSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// anything but FILE, so that sourceFileSelected below builds the file controls
		importSource = ExportContainer.CLIPBOARD;

		Combo sourceList = new Combo(leftContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		sourceList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sourceList.add("Clipboard");
		sourceList.add("File");
		sourceList.add("Another Collection");
		// Preselects "File". This programmatic selection fires no listener, which is why
		// sourceFileSelected is called explicitly further down.
		sourceList.select(1);
		sourceList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Indices follow the order of the add calls: 0 is Clipboard, 1 is File, 2 is
				// Another Collection.
				if (sourceList.getSelectionIndex() == 0) {
					// clipboard
					sourceClipboardSelected();
				} else if (sourceList.getSelectionIndex() == 1) {
					// file
					sourceFileSelected(leftContainer);
				} else if (sourceList.getSelectionIndex() == 2) {
					// another collection
					sourceCollectionSelected(leftContainer);
				}
			}
		});
		// The file row is created after the From row, so it lands below it in leftContainer's
		// two-column grid. The OK button does not exist yet, so the enable step inside is skipped
		// on this call.
		sourceFileSelected(leftContainer);

		Composite rightContainer = new Composite(container, SWT.NONE);
		GridLayout rightLayout = new GridLayout(2, false);
		rightLayout.marginHeight = 0;
		rightLayout.marginWidth = 0;
		rightLayout.horizontalSpacing = 10;
		rightLayout.verticalSpacing = 10;
		rightContainer.setLayout(rightLayout);
		rightContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label lblInfoTarget = new Label(rightContainer, SWT.NONE);
		lblInfoTarget.setText("Import Target");
		lblInfoTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblSeparatorRight = new Label(rightContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		lblSeparatorRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		Label lblTarget = new Label(rightContainer, SWT.NONE);
		lblTarget.setText("To: ");
		lblTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		Label lblTargetInfo = new Label(rightContainer, SWT.NONE);
		lblTargetInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The target is fixed by the constructor arguments and only shown, in the form
		// database.collection @ connection info.
		lblTargetInfo.setText(targetDatabase + "." + targetCollection + " @ " + targetConnectionInfo);

		Label lblHandleId = new Label(rightContainer, SWT.NONE);
		lblHandleId.setText("Import Mode: ");
		lblHandleId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// Entry indices follow the order of the add calls, and both the switch below and the
		// listener rely on that order.
		Combo handleIdOptions = new Combo(rightContainer, SWT.SIMPLE | SWT.DROP_DOWN | SWT.READ_ONLY);
		handleIdOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		handleIdOptions.add("Overwrite documents with same _id");
		handleIdOptions.add("Always insert with new _id");
		handleIdOptions.add("Insert with new _id if _id exists");
		handleIdOptions.add("Skip documents with existing _id");
		handleIdOptions.add("Abort if _id already exists");
		// Maps the current mode to its entry index so the combo opens on the stored mode.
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
		}
		handleIdOptions.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reverse mapping of the switch above; an index outside 0 to 4 leaves the mode
				// unchanged.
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
				}
			}
		});
		container.pack(true);
		return container;
	}

	public ExportFormat getExportFormat() {
		return importFormat;
	}

	public DocumentInsertionMode getDuplicateIdPolicy() {
		return currDocumentInsertionMode;
	}

	/**
	 * Removes the widgets of both other sources and enables Import at once, because the clipboard
	 * source needs no further input. This method has no guard against being selected twice; the
	 * dispose helpers simply find nothing left to remove.
	 */
	private void sourceClipboardSelected() {
		disposeFileTarget();
		disposeCollectionTarget();
		formatList.setEnabled(true);
		this.getButton(IDialogConstants.OK_ID).setEnabled(true);

		importSource = ExportContainer.CLIPBOARD;
		updateLayout();
	}

	private void sourceFileSelected(Composite container) {
		// Guard against building a second file row when File is chosen again. The first call
		// passes because createDialogArea sets importSource to CLIPBOARD beforehand.
		if (importSource == ExportContainer.FILE)
			return;

		// File widgets cannot exist at this point: every way of leaving the FILE state disposes
		// them. Only the collection pane has to go.
		disposeCollectionTarget();
		formatList.setEnabled(true);

		lblFile = new Label(container, SWT.NONE);
		lblFile.setText("File");
		lblFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		fileSelectionContainer = new Composite(container, SWT.NONE);
		fileSelectionContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		fileSelectionContainer.setLayout(layout);

		// The new text box is refilled from sourceFilePath, so a path entered earlier reappears.
		final Text txtSourceFile = new Text(fileSelectionContainer, SWT.BORDER);
		txtSourceFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		txtSourceFile.setText(sourceFilePath);
		txtSourceFile.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				sourceFilePath = txtSourceFile.getText();
				// Import is enabled only for a non-blank path; for example, "   " trims to empty
				// and keeps the button disabled.
				getButton(IDialogConstants.OK_ID).setEnabled(!sourceFilePath.trim().isEmpty());
			}
		});
		Button btnOk = this.getButton(IDialogConstants.OK_ID);
		// Null while createDialogArea is still running, because the button bar is not created yet.
		if (btnOk != null) {
			btnOk.setEnabled(!sourceFilePath.trim().isEmpty());
		}

		final Label btnChooseFile = Components.createIconButton(fileSelectionContainer);
		btnChooseFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		btnChooseFile.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
		btnChooseFile.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				try {
					FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
					fileDialog.setText("Select Source File");
					fileDialog.setOverwrite(true);
					fileDialog.setFilterExtensions(new String[] { "*.json", "*.txt", "*.*" });
					fileDialog.setFilterNames(new String[] { "JSON Text File (*.json)", "Text File (*.txt)",
							"All Files (*.*)" });
					// open returns null when the user cancels, which leaves both the path and the
					// button state unchanged.
					final String selected = fileDialog.open();
					if (null != selected) {
						// setText also fires the modify listener above, which updates
						// sourceFilePath and the button as well; the two lines after it repeat
						// that work.
						txtSourceFile.setText(selected);
						txtSourceFile.setFocus();
						txtSourceFile.setSelection(selected.length());
						sourceFilePath = selected;
						getButton(IDialogConstants.OK_ID).setEnabled(true);

					}
				} catch (Throwable t) {
					MessageDialog.openError(getShell(), "Execution Error",
							"Could not execute the operation. Please try again.");
					Logger.error(t, "Could not execute the operation. Please try again.");
				}
			}
		});

		// importSource is set only after the widgets exist, so the guard at the top sees FILE only
		// once the file row has been built.
		updateLayout();
		importSource = ExportContainer.FILE;
	}

	private void disposeFileTarget() {
		// Each field is nulled after disposal so that later calls skip it instead of touching a
		// disposed widget.
		if (lblFile != null && !lblFile.isDisposed()) {
			lblFile.dispose();
			lblFile = null;
		}
		if (fileSelectionContainer != null && !fileSelectionContainer.isDisposed()) {
			fileSelectionContainer.dispose();
			fileSelectionContainer = null;
		}
	}

	private void disposeCollectionTarget() {
		if (collectionContainer != null && !collectionContainer.isDisposed()) {
			collectionContainer.dispose();
			collectionContainer = null;
		}
	}

	private void sourceCollectionSelected(Composite container) {
		// Guard against building a second collection pane when Another Collection is chosen again.
		if (importSource == ExportContainer.COLLECTION)
			return;

		disposeFileTarget();
		// The format combo is disabled for this source. Import stays disabled until a collection
		// node is selected in the tree.
		formatList.setEnabled(false);
		this.getButton(IDialogConstants.OK_ID).setEnabled(false);

		collectionContainer = new Composite(container, SWT.NONE);
		collectionContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		collectionContainer.setLayout(layout);

		Button btnSelectConnection = new Button(collectionContainer, SWT.PUSH);
		btnSelectConnection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		btnSelectConnection.setText("Connect to source ...");
		Label lblSourceCollection = new Label(collectionContainer, SWT.NONE);
		lblSourceCollection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		lblSourceCollection.setText("Select Source Collection:");
		final Tree connTree = new Tree(collectionContainer, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gdConnTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gdConnTree.heightHint = 200;
		connTree.setLayoutData(gdConnTree);

		final TreeViewer connTreeViewer = new TreeViewer(connTree);
		ConnectionTreeContentProvider connTreeContents = new ConnectionTreeContentProvider(connTreeViewer,
				connTree.getDisplay());
		connTreeViewer.setContentProvider(connTreeContents);
		ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProvider();
		connTreeViewer.setLabelProvider(labelProvider);
		// Expands the first two tree levels as soon as input is set.
		connTreeViewer.setAutoExpandLevel(2);

		btnSelectConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// show connection manager to select a connection
				final Connection connection = connectionManager.show(getShell());
				if (connection != null) {
					// if we previously had another connection, close it
					connectionManager.closeConnection(sourceConnection);
					sourceConnection = connection;
					populateCollectionTree(connTreeViewer, connection);
					// The refilled tree has no selection, so the earlier connection's collection
					// can no longer be imported.
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
			}
		});

		// When returning to this source with a connection already chosen, the new tree is refilled
		// from it, so the user does not have to connect again.
		if (sourceConnection != null) {
			populateCollectionTree(connTreeViewer, sourceConnection);
		}
		connTree.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selection = connTree.getSelection();
				// An empty selection disables Import.
				if (selection == null || selection.length == 0) {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
					return;
				}
				Object selData = selection[0].getData();
				// Only collection nodes can be imported. The database name comes from the node's
				// parent, and selecting any other node disables Import.
				if (selData instanceof CollectionNode) {
					sourceDatabase = ((CollectionNode) selData).getParent().getName();
					sourceCollection = ((CollectionNode) selData).getName();
					getButton(IDialogConstants.OK_ID).setEnabled(true);
				} else {
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
			}
		});
		// Mac Stuff
		if (OperatingSystem.isMac()) {
			connTree.pack();
			connTree.getParent().redraw();
			connTree.getDisplay().asyncExec(() -> connTree.getParent().layout(true, true));
		}

		updateLayout();
		importSource = ExportContainer.COLLECTION;
	}

	private void populateCollectionTree(TreeViewer treeViewer, Connection connection) {
		// The viewer input is a one-element list wrapping the chosen connection as the tree's
		// root.
		ConnectionNode newItem = new ConnectionNode(connection);
		ArrayList<ConnectionNode> treeInput = new ArrayList<>();
		treeInput.add(newItem);
		treeViewer.setInput(treeInput);
	}

	@Override
	public int open() {
		int res = super.open();

		// On cancel or close the chosen connection is closed here. On Import it stays open and
		// passes to the caller through getSourceConnection.
		if (res != IDialogConstants.OK_ID && sourceConnection != null) {
			connectionManager.closeConnection(sourceConnection);
		}
		return res;
	}

	/**
	 * Reflects the source chosen last. Fields for other sources keep their old values (a file path
	 * may still be set after switching to Clipboard), so callers should read only the getters that
	 * match this value.
	 */
	public ExportContainer getImportSource() {
		return importSource;
	}

	public String getSourceFilePath() {
		return sourceFilePath;
	}

	public Connection getSourceConnection() {
		return sourceConnection;
	}

	public String getSourceDatabase() {
		return sourceDatabase;
	}

	public String getSourceCollection() {
		return sourceCollection;
	}
}
