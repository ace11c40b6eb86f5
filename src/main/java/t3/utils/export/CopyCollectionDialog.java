/*
 * Shows a prompt for copying a collection whose name already exists in the target database. The
 * user chooses how the collection is copied and how documents with clashing _id values are
 * handled, or gives a new target name. setDatabaseInfo stores connection and name details, and
 * updateContents writes them into the info labels. Choosing a copy mode rebuilds the mode-specific
 * row of the options grid. okPressed maps the widget selections onto copyMode, idPolicy,
 * targetName and applyToAll for the getters; if OK is never pressed, these keep their initial
 * values.
 */
package t3.utils.export;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.connman.Connection;
import t3.utils.gui.Components;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class CopyCollectionDialog extends SmartSizeDialogBase
{
	private Composite databaseInfoBar;
	private Label lblSourceDB;
	private Label lblTargetDB;
	/**
	 * Null while the copy mode is not append, and okPressed then leaves idPolicy unchanged.
	 */
	private Combo handleIdOptions;

	private String sourceConnectionInfo;
	private String sourceServer;
	private String sourceDatabase;
	private String sourceCollection;
	private String targetConnectionInfo;
	private String targetServer;
	private String targetDatabase;
	
	private CopyMode copyMode =  CopyMode.APPEND;
	/**
	 * Stays at this default when the chosen copy mode hides the documents copy mode combo, as with
	 * Replace or Create new.
	 */
	private DocumentInsertionMode idPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID;
	/**
	 * Seeded by the constructor and refreshed from the text field whenever that field is disposed
	 * or OK is pressed, so a typed name survives switching modes.
	 */
	private String targetName = "";
	/**
	 * Fixed at construction; decides whether createButtonsForButtonBar adds the apply-to-all
	 * checkbox.
	 */
	private boolean isShowApplyToAll;
	private boolean applyToAll = false;

	private Label lblHandleId = null;
	private Combo copyModes = null;
	private Label lblTargetName;
	private Text txtTargetName;
	/**
	 * Remains null unless isShowApplyToAll was true when the button bar was built.
	 */
	private Button chkApplyToAll = null;
    private Label lblCollection;
    private Font boldFont = null;

	public CopyCollectionDialog(Shell parentShell, String targetName, boolean isShowApplyToAll)
	{
		super(parentShell);
		this.targetName = targetName;
		this.isShowApplyToAll = isShowApplyToAll;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Copy Collection");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Keeps the dialog area at least 500 by 150 pixels whatever its content.
		gd_container.minimumWidth = 500;
		gd_container.minimumHeight = 150;
		container.setLayoutData(gd_container);
		container.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).margins(10, 10).spacing(10, 10).create());

		createDatabaseInfoBar(container);
		createOptions(container);

		return container;
	}
	
	@Override
	protected void handleShellCloseEvent()
	{
	    // Null when the label font reported no FontData, in which case no bold font was created.
	    if (boldFont != null)
	        boldFont.dispose();
	    super.handleShellCloseEvent();
	}

	protected void createDatabaseInfoBar(Composite container)
	{
		databaseInfoBar = new Composite(container, SWT.NONE);
		databaseInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		databaseInfoBar.setLayout(GridLayoutFactory.fillDefaults().numColumns(1).extendedMargins(0, 0, 0, 0).create());
		{   // Add a bold label if the collection exists yet
			lblCollection = new Label(databaseInfoBar, SWT.NONE);
			lblCollection.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			lblCollection.setText("Target collection already exists:");
			// The bold font copies the name and height of the first FontData entry only.
			FontData[] fontData = lblCollection.getFont().getFontData();
			if (fontData.length > 0)
			{
			    boldFont = new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD);
			    lblCollection.setFont(boldFont);
			    // The buttons close the dialog without handleShellCloseEvent, so the label frees it too.
			    lblCollection.addDisposeListener(e -> boldFont.dispose());
			}
		}
		{   // Add source DB info and target DB info
			Composite srcTrgContainer = new Composite(databaseInfoBar, SWT.NONE);
			srcTrgContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).indent(0, 5).create());
			// Two columns: a caption on the left and a value label on the right that grabs the
			// remaining width.
			srcTrgContainer.setLayout(Components.zeroMarginGridLayout(2));
			{
				Label lblSource = new Label(srcTrgContainer, SWT.NONE);
				lblSource.setText("Source:");
				// Text and tooltip are filled in later by updateContents.
				lblSourceDB = new Label(srcTrgContainer, SWT.NONE);
				lblSourceDB.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

				Label lblTarget = new Label(srcTrgContainer, SWT.NONE);
				lblTarget.setText("Target:");
				lblTargetDB = new Label(srcTrgContainer, SWT.NONE);
				lblTargetDB.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
			}
		}
	}

	private void createOptions(Composite parent)
	{
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(Components.zeroMarginGridLayout(2));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Some weirdness regarding transparent controls to pad out GUI...
		Label lblLeftPad = new Label(container, SWT.NONE);
		// This invisible, zero-height row carries the same caption as the target name row, so its
		// width holds the first column steady when mode rows are swapped.
		lblLeftPad.setText("New Target Name:");
		lblLeftPad.setVisible(false);
		lblLeftPad.setLayoutData(GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 0).create());   
		Label lblRightPad = new Label(container, SWT.NONE);
		lblRightPad.setVisible(false);
		lblRightPad.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 0).create());
		// Collections Copy Mode
		Label lblCopyMode = new Label(container, SWT.NONE);
		lblCopyMode.setText("Collections Copy Mode:");
		// Item order must match the case indices in okPressed: 0 append, 1 truncate, 2 create new.
		copyModes = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
		copyModes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		copyModes.add("Append to existing target collection");
		copyModes.add("Replace existing target collection");
		copyModes.add("Create new target collection");
		copyModes.select(0);
		copyModes.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Every mode-specific widget is disposed first, so exactly one fresh row is
				// appended after the copy mode row.
				if (lblHandleId != null)
				{
					lblHandleId.dispose();
					lblHandleId = null;
				}
				if (handleIdOptions != null)
				{
					handleIdOptions.dispose();
					handleIdOptions = null;
				}
				if (lblTargetName != null)
				{
					lblTargetName.dispose();
					lblTargetName = null;
				}
				if (txtTargetName != null)
				{
					// The name is read before disposal so showTargetName can restore it if the
					// user returns to Create new.
					targetName = txtTargetName.getText();
					txtTargetName.dispose();
					txtTargetName = null;
				}
				// Re-enabled here and disabled again only for index 2; index 1 (Replace) adds no
				// extra row.
				if (chkApplyToAll != null)
					chkApplyToAll.setEnabled(true);
				if (copyModes.getSelectionIndex() == 0)
					showDuplIdOptions(container);
				else if (copyModes.getSelectionIndex() == 2)
				{
					showTargetName(container);
					if (chkApplyToAll != null)
						chkApplyToAll.setEnabled(false);
				}
				// Recursive relayout from the parent sizes the newly created row, which would
				// otherwise keep zero bounds.
				container.getParent().layout(true, true);
			}
		});
		// The initial row matches the default selection 0, append.
		showDuplIdOptions(container);
	}

	private void showDuplIdOptions(Composite container)
	{
		// Duplicate _ID handling mode
		lblHandleId = new Label(container, SWT.NONE);
		lblHandleId.setText("Documents Copy Mode:");
		lblHandleId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		// Item order must match okPressed; for example, index 2, "Insert with new _id if _id
		// exists", maps to INSERT_WITH_NEW_ID.
		handleIdOptions = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
		handleIdOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		handleIdOptions.add("Overwrite documents with same _id");
		handleIdOptions.add("Always insert with new _id");
		handleIdOptions.add("Insert with new _id if _id exists");
		handleIdOptions.add("Skip documents with existing _id");
		handleIdOptions.add("Abort if _id already exists");
		// Selecting overwrite means OK without touching this combo yields OVERWRITE_EXISTING
		// rather than the field's default.
		handleIdOptions.select(0);
	}

	private void showTargetName(Composite container)
	{
		lblTargetName = new Label(container, SWT.NONE);
		lblTargetName.setText("New Target Name:");
		lblTargetName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		txtTargetName = new Text(container, SWT.BORDER);
		txtTargetName.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		// Restores the constructor's name or the last one typed.
		txtTargetName.setText(targetName);
	}

	public void setDatabaseInfo(Connection sourceConnection, String sourceDatabaseName, String sourceCollectionName, Connection targetConnection, String targetDatabaseName)
	{
		// Only names and short server strings are kept; the Connection objects themselves are not
		// stored.
		this.sourceConnectionInfo = sourceConnection.getConnectionInfo().getName();
		this.sourceServer = sourceConnection.getCurrentServerShortString();
		this.sourceDatabase = sourceDatabaseName;
		this.sourceCollection = sourceCollectionName;
		this.targetConnectionInfo = targetConnection.getConnectionInfo().getName();
		this.targetServer = targetConnection.getCurrentServerShortString();
		this.targetDatabase = targetDatabaseName;
	}

	@Override
	protected void updateContents()
	{
	    // Reads the fields set by setDatabaseInfo; if that has not run, string concatenation shows
	    // null in the labels.
	    lblCollection.setText("'" + sourceCollection + "' already exists in target DB.");
		lblSourceDB.setText(sourceDatabase + " @ " + sourceConnectionInfo);
		lblSourceDB.setToolTipText(sourceServer);
		lblTargetDB.setText(targetDatabase + " @ " + targetConnectionInfo);
		lblTargetDB.setToolTipText(targetServer);
		// Relayout is needed because the new label texts change the preferred widths.
		databaseInfoBar.layout(true, true);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		if (isShowApplyToAll)
		{
			((GridLayout) parent.getLayout()).numColumns += 2;
			((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
			
			chkApplyToAll = new Button(parent, SWT.CHECK);
			chkApplyToAll.setText("Apply to all remaining name clashes");
			
			Label padding = new Label(parent, SWT.NONE);
			// The padding grabs horizontal space, pushing the checkbox left and the buttons right.
			padding.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		}
		createButton(parent, IDialogConstants.OK_ID, "Copy Collection", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
    protected Control createButtonBar(Composite parent)
    {
        if (isShowApplyToAll)
        {
            // The bar is stretched to full width so the padding label has room to grab; JFace
            // otherwise aligns the bar to the end.
            Control composite = super.createButtonBar(parent);
            composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            return composite;
        }
        return super.createButtonBar(parent);
    }

	@Override
	protected void okPressed()
	{
		// The index order matches the items added in createOptions.
		switch (copyModes.getSelectionIndex())
		{
			case 0 : copyMode = CopyMode.APPEND; break;
			case 1 : copyMode = CopyMode.TRUNCATE; break;
			case 2 : copyMode = CopyMode.CREATE_NEW_TARGET; break;
		}
		// When the combo is absent (Replace or Create new), idPolicy keeps its previous value.
		if (handleIdOptions != null)
			switch (handleIdOptions.getSelectionIndex())
			{
    			case 0 : idPolicy = DocumentInsertionMode.OVERWRITE_EXISTING; break;
    			case 1 : idPolicy = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID; break;
    			case 2 : idPolicy = DocumentInsertionMode.INSERT_WITH_NEW_ID; break;
    			case 3 : idPolicy = DocumentInsertionMode.SKIP; break;
    			case 4 : idPolicy = DocumentInsertionMode.ABORT; break;
			}
		// The field exists only in Create new mode; otherwise targetName keeps the last saved
		// value or the constructor's.
		if (txtTargetName != null)
			targetName = txtTargetName.getText();
		if (chkApplyToAll != null)
			applyToAll = chkApplyToAll.getEnabled() && chkApplyToAll.getSelection();
		// Called last, so the fields are set before the dialog closes and its widgets are
		// disposed.
		super.okPressed();
	}

	public DocumentInsertionMode getIdPolicy()
	{
		return idPolicy;
	}
	
	public CopyMode getCopyMode()
	{
		return copyMode;
	}
	
	public String getTargetName()
	{
		return targetName;
	}

	/**
	 * False unless the checkbox was shown, enabled and ticked when OK was pressed.
	 */
	public boolean isApplyToAll()
	{
		return applyToAll;
	}

}
