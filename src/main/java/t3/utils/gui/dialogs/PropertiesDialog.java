/*
 * Builds a tabbed preferences dialog whose controls are seeded from the shared AppProperties
 * singleton and written back to it only when OK is pressed. createDialogArea always adds the
 * collection view, legacy UUID and online tabs, and adds the IntelliShell tab only for the DM
 * tool; which checkboxes and update options appear depends on the tool and on the PropertiesMode.
 * A Category passed to the constructor picks which tab starts selected. okPressed runs the per-tab
 * setters in tab order, stops at the first one that returns false and leaves the dialog open, and
 * calls save and closes only after all succeed. Callers can then ask isDateChanged whether the
 * date time zone or format changed.
 */
package t3.utils.gui.dialogs;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.PathScanner;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;
import t3.utils.properties.AppProperties.EncodingLUUID;
import t3.utils.properties.DateDisplayFormat;

/**
 * Several control fields below are created only for some tools or modes and stay null otherwise,
 * so the setters check for null, or check the tool or mode, before reading them.
 */
public class PropertiesDialog extends SmartSizeDialogBase {
	/**
	 * Entries appear in the time-zone combo in this order, and the chosen entry's text is stored
	 * as-is as the date display time zone; index 0 is the fallback selection when the stored value
	 * matches no entry.
	 */
	private static final String[] TIME_ZONES = {
		"Local Time Zone",
		"-12:00", "-11:00", "-10:00", "-09:30", "-09:00", "-08:00", "-07:00", "-06:00", "-05:00", "-04:30", "-04:00", "-03:30", "-03:00", "-02:00", "-01:00",
		"UTC",
		"+01:00", "+02:00", "+03:00", "+03:30", "+04:00", "+04:30", "+05:00", "+05:30", "+05:45", "+06:00", "+06:30", "+07:00", "+08:00", "+08:45", "+09:00", "+09:30", "+10:00", "+10:30", "+11:00", "+11:30", "+12:00", "+12:45", "+13:00", "+14:00"
	};

	/**
	 * Decides which tabs and controls are built: DM gets every option, SE gets the collection view
	 * checkboxes without the multiple-tabs one, and DCS gets none of those checkboxes.
	 */
	public static enum T3Tools { DM, SE, DCS };
	/**
	 * Decides which single update checkbox the online tab shows and, together with DM, whether the
	 * welcome page checkbox appears.
	 */
	public static enum PropertiesMode { CommercialLicenseUser, NonCommercialLicenseUser };
	public static enum Category { COLLECTION_VIEW, MEGA_SHELL, LEGACY_UUID, GRID_FS, UPDATES }

	private final T3Tools tool;
	private final PropertiesMode propertiesMode;
	
	/**
	 * Kept as a field so validation failures and the initial category can switch the visible tab
	 * after creation.
	 */
	private TabFolder tabFolder;
	
	private TabItem collectionViewTabItem;
	protected Text txtInitDocNum;
	protected Combo comboTZs;
	protected Combo comboDateFormat;

	private TabItem intelliShellTabItem;
	private Text megaShellExecutablePathText;
	/**
	 * Follows the radio choice live through the radio and text listeners; it reaches AppProperties
	 * only in setIntelliShellProperties.
	 */
	private boolean useMegaShellOnPath;
	/**
	 * Starts as the stored path trimmed and is replaced on a file pick, but
	 * setIntelliShellProperties rereads the text field, so manual edits win.
	 */
	private String megaShellExecutablePath;
	/**
	 * Stays null unless the IntelliShell tab was built, which is how updateContents decides
	 * whether to set the hint text.
	 */
	Label lblIntelliShellHintText = null;

	protected Combo comboGridFS;
	
	private Combo comboLUUID;
	
	private Button btnCheckForUpdates;
	private Button btnNotifyAboutUpdates;
	private Button btnUseRichContentWelcomePage;
	
	private Category defaultCategory;

	/**
	 * These four stay null when the tool does not create them (all four for DCS, the multiple-tabs
	 * one for SE), and setCollectionViewProperties writes only the non-null ones.
	 */
	private Button btnShowTypeIconsTreeView = null;
	private Button btnShowTypeIconsTableView = null;
	private Button btnAutoExpandFirst = null;
	private Button btnAllowMultipleCollViewTabs = null;

	/**
	 * Set by setCollectionViewProperties and read through isDateChanged after the dialog closes;
	 * it stays false if OK was never accepted.
	 */
	private boolean isDateChanged = false;

	/**
	 * defaultCategory may be null; it is only ever the argument of equals on a constant category,
	 * so null selects no tab explicitly.
	 */
	public PropertiesDialog(Shell parentShell, T3Tools tool, PropertiesMode propertiesMode, Category defaultCategory) {
		super(parentShell);
		this.tool = tool;
		this.defaultCategory = defaultCategory;
		this.propertiesMode = propertiesMode;
	}

	/**
	 * Same as passing a null category, leaving the tab folder's own default selection.
	 */
	public PropertiesDialog(Shell parentShell, T3Tools tool, PropertiesMode propertiesMode) {
		this (parentShell,tool, propertiesMode, null);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Preferences");
		// Stops the shell from being resized below 400 by 200 pixels.
		newShell.setMinimumSize(400, 200);
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter goes through okPressed and its validation.
		createButton(parent, IDialogConstants.OK_ID, "OK", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout= new GridLayout(1, false);
		layout.marginHeight= 10;
		layout.marginWidth= 10;
		layout.horizontalSpacing= 10;
		layout.verticalSpacing= 10;
		container.setLayout(layout);

		// Tabs appear in the order they are created below, so this call order fixes the tab order.
		tabFolder = new TabFolder(container,SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		createCollectionViewTab(tabFolder);
		// Without this tab, intelliShellTabItem and its controls stay null, which okPressed and
		// updateContents both rely on.
		if (T3Tools.DM == tool) {
			createIntelliShellTab(tabFolder);
		}
		createLegacyUuidTab(tabFolder);
		createUpdatesTab(tabFolder);

		return container;
	}

	private void createCollectionViewTab(TabFolder tabFolder) {
		collectionViewTabItem = new TabItem(tabFolder, SWT.NONE);
		collectionViewTabItem.setText("Collection View");

		Composite collViewContainer = new Composite(tabFolder, SWT.NONE);
		GridLayout glCollView= new GridLayout(2, false);
		glCollView.marginHeight= 10;
		glCollView.marginWidth= 10;
		glCollView.horizontalSpacing= 10;
		glCollView.verticalSpacing= 10;
		collViewContainer.setLayout(glCollView);
		collectionViewTabItem.setControl(collViewContainer);
		
		Label lblInitDocs = new Label(collViewContainer, SWT.NONE);
		lblInitDocs.setText("Initial number of documents to load when opening a collection:\n(At least 1 document needs to be loaded)");
		txtInitDocNum = new Text(collViewContainer, SWT.BORDER);
		txtInitDocNum.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));

		if (Category.COLLECTION_VIEW.equals(this.defaultCategory)) {
			tabFolder.setSelection(collectionViewTabItem);
		}
		
		Label lblDateDisplayTZ = new Label(collViewContainer, SWT.NONE);
		lblDateDisplayTZ.setText("Local time zone to display Date values in:");
		// READ_ONLY means getText can only return one of the TIME_ZONES entries, which is exactly
		// what setCollectionViewProperties stores.
		comboTZs = new Combo(collViewContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboTZs.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		for (String tz : TIME_ZONES) {
			comboTZs.add(tz);
		}
		// Index 0 is selected first so an unmatched stored value still leaves a valid selection;
		// for example a stored '+04:30' matches index 22 in the loop and replaces it.
		comboTZs.select(0);
		for (int i = 0; i < TIME_ZONES.length; i++) {
			if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals(TIME_ZONES[i])) {
				comboTZs.select(i);
				break;
			}
		}
		
		Label lblDateDisplayFormat = new Label(collViewContainer, SWT.NONE);
		lblDateDisplayFormat.setText("Format to display Date values in:");
		comboDateFormat = new Combo(collViewContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		comboDateFormat.setLayoutData(new GridData(SWT.FILL,SWT.TOP,true,false));
		comboDateFormat.add("ISO Date Format");
		comboDateFormat.add("Default Locale");
		// Only CURRENT_LOCALE maps to index 1; any other stored format shows as ISO, and accepting
		// the dialog then writes ISO.
		if (AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.CURRENT_LOCALE) {
			comboDateFormat.select(1);
		} else {
			comboDateFormat.select(0);
		}

		if (T3Tools.DM == this.tool || T3Tools.SE == this.tool) {
			Composite checkBoxContainer = new Composite(collViewContainer, SWT.NONE);
			// Spans both columns of the parent grid, so the checkboxes sit in their own
			// equal-width two-column grid below the label and field rows.
			checkBoxContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(2, 1).create());
			checkBoxContainer.setLayout(GridLayoutFactory.fillDefaults().equalWidth(true).margins(0, 0).extendedMargins(0, 0, 0, 0).numColumns(2).create());
			
			this.btnShowTypeIconsTreeView = new Button(checkBoxContainer, SWT.CHECK);
			this.btnShowTypeIconsTreeView.setText("Show type icons in tree view");
			this.btnShowTypeIconsTreeView.setLayoutData(GridDataFactory.fillDefaults().create());
			this.btnShowTypeIconsTreeView.setSelection(AppProperties.INSTANCE.isShowTypeIconsTreeView());

			this.btnAutoExpandFirst = new Button(checkBoxContainer, SWT.CHECK);
			this.btnAutoExpandFirst.setText("Auto-expand first document in tree view");
			this.btnAutoExpandFirst.setLayoutData(GridDataFactory.fillDefaults().create());
			this.btnAutoExpandFirst.setSelection(AppProperties.INSTANCE.isAutoExpandFirstDoc());

			this.btnShowTypeIconsTableView = new Button(checkBoxContainer, SWT.CHECK);
			this.btnShowTypeIconsTableView.setText("Show type icons in table view");
			this.btnShowTypeIconsTableView.setLayoutData(GridDataFactory.fillDefaults().create());
			this.btnShowTypeIconsTableView.setSelection(AppProperties.INSTANCE.isShowTypeIconsTableView());

			if (T3Tools.DM == this.tool) {
				this.btnAllowMultipleCollViewTabs = new Button(checkBoxContainer, SWT.CHECK);
				this.btnAllowMultipleCollViewTabs.setText("Allow multiple tabs per collection");
				this.btnAllowMultipleCollViewTabs.setLayoutData(GridDataFactory.fillDefaults().create());
				this.btnAllowMultipleCollViewTabs.setSelection(AppProperties.INSTANCE.isAllowMultipleCollectionTabs());
			} else {
				new Label(checkBoxContainer, SWT.NONE); // To balance grid...
			}
		}
	}

	private boolean setCollectionViewProperties() {
		// Starts at -1 so a parse failure falls into the same rejection as zero or a negative
		// number.
		int initNumDocs = -1;
		try {
			initNumDocs = Integer.parseInt(txtInitDocNum.getText());
		} catch (NumberFormatException ignore) {}
		// For example '0', '-5', 'abc' and '' are all rejected; nothing has been written to
		// AppProperties yet, so a rejection leaves every stored value untouched.
		if (initNumDocs <= 0) {
			// Switches to the collection view tab so the offending field is visible behind the
			// error message.
			tabFolder.setSelection(collectionViewTabItem);
			// The message shows the trimmed text: ' 12 ' fails Integer.parseInt because of its
			// spaces and is reported as '12', while an empty field is reported with the word
			// empty.
			String docNum = Strings.nullToEmpty(txtInitDocNum.getText()).trim();
			MessageDialog.openError(getShell(), "Invalid Collection View Preferences", "The initial number of documents to load when opening a connection must be 1 or more. Currently, it's " + (docNum.isEmpty() ? "empty" : "'" + docNum + "'") + ".");
			return false;
		}
		AppProperties.INSTANCE.setInitNumDocsInDocsView(initNumDocs);
		
		if (btnShowTypeIconsTreeView != null) { AppProperties.INSTANCE.setShowTypeIconsTreeView(this.btnShowTypeIconsTreeView.getSelection()); }
		if (btnShowTypeIconsTableView != null) { AppProperties.INSTANCE.setShowTypeIconsTableView(this.btnShowTypeIconsTableView.getSelection()); }
		if (btnAutoExpandFirst != null) { AppProperties.INSTANCE.setAutoExpandFirstDoc(this.btnAutoExpandFirst.getSelection()); }
		if (btnAllowMultipleCollViewTabs != null) { AppProperties.INSTANCE.setAllowMultipleCollectionTabs(this.btnAllowMultipleCollViewTabs.getSelection()); }
		
		// Compared before overwriting: a stored 'UTC' with '+01:00' selected gives true; the
		// format check below can only raise the flag to true, never clear it.
		isDateChanged = !AppProperties.INSTANCE.getDateDisplayTimeZone().equals(comboTZs.getText());
		AppProperties.INSTANCE.setDateDisplayTimeZone(comboTZs.getText());
		// Captured before the write so the comparison below detects a switch between ISO and
		// CURRENT_LOCALE.
		DateDisplayFormat prevFormat = AppProperties.INSTANCE.getDateDisplayFormat();
		if (comboDateFormat.getSelectionIndex() == 0) {
			AppProperties.INSTANCE.setDateDisplayFormat(DateDisplayFormat.ISO);
		} else {
			AppProperties.INSTANCE.setDateDisplayFormat(DateDisplayFormat.CURRENT_LOCALE);
		}
		if (AppProperties.INSTANCE.getDateDisplayFormat() != prevFormat) {
			isDateChanged = true;
		}
		return true;
	}
	
	/**
	 * Meaningful only after an accepted OK; each successful run of setCollectionViewProperties
	 * recomputes it.
	 */
	public boolean isDateChanged() {
		return isDateChanged;
	}

	private void createIntelliShellTab(TabFolder tabFolder) {
		intelliShellTabItem = new TabItem(tabFolder, SWT.NONE);
		intelliShellTabItem.setText("IntelliShell");

		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).spacing(5, 10).create());
		
		intelliShellTabItem.setControl(composite);
		
		// Both radios and the tracking flag start from this one stored value, so exactly one radio
		// is selected when the tab opens.
		useMegaShellOnPath = AppProperties.INSTANCE.isUseMegaShellExecutableOnPath();
		final Button useShellOnPathButton = new Button(composite, SWT.RADIO);
		useShellOnPathButton.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		useShellOnPathButton.setText("Use the 'mongo' shell executable found on the 'PATH' environment variable");
		useShellOnPathButton.setSelection(useMegaShellOnPath);
		// The radio listeners only update the flag; nothing is persisted until OK.
		useShellOnPathButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useMegaShellOnPath = true;
			}
		});
		// Shown only as information and never stored; a null or blank result produces the
		// not-found message.
		String shellOnPath = PathScanner.findShell();
		Label currentShellOnPath = new Label(composite, SWT.NONE);
		currentShellOnPath.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).indent(36, 0).create());
		currentShellOnPath.setText(Strings.nullToEmpty(shellOnPath).trim().isEmpty() ? "The 'mongo' shell executable cannot be found." : "Found '" + shellOnPath + "'");
		final Button useSpecifiedShellPathButton = new Button(composite, SWT.RADIO);
		useSpecifiedShellPathButton.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).create());
		useSpecifiedShellPathButton.setText("Use the following 'mongo' shell executable:");
		useSpecifiedShellPathButton.setSelection(!useMegaShellOnPath);
		useSpecifiedShellPathButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useMegaShellOnPath = false;
			}
		});
		megaShellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
		megaShellExecutablePathText = new Text(composite, SWT.BORDER);
		megaShellExecutablePathText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).indent(36, 0).create());
		megaShellExecutablePathText.setText(megaShellExecutablePath);
		// The listener is added after the initial setText, so seeding the field does not flip the
		// radios, while any later edit, including the file chooser's setText, selects the
		// specified-path option.
		megaShellExecutablePathText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				useShellOnPathButton.setSelection(false);
				useSpecifiedShellPathButton.setSelection(true);
				useMegaShellOnPath = false;
			}
		});
		Label choosePathButtonLabel = Components.createIconButton(composite);
		choosePathButtonLabel.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		choosePathButtonLabel.setAlignment(SWT.CENTER);
		choosePathButtonLabel.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));
		choosePathButtonLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A mouse-up is ignored when the icon's widget data is the string 'exited'; that
				// data is not set anywhere in this class.
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				try {
					FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
					fileDialog.setText("Select Shell Executable Path");
					
					// open returns null when the user cancels, in which case nothing changes.
					String selected = fileDialog.open();
					if (selected != null) {
						useShellOnPathButton.setSelection(false);
						useSpecifiedShellPathButton.setSelection(true);
						useMegaShellOnPath = false;
						megaShellExecutablePath = selected;
						megaShellExecutablePathText.setText(selected);
						// Puts the caret at the end of the path so its file name part is visible.
						megaShellExecutablePathText.setSelection(selected.length());
						megaShellExecutablePathText.setFocus();
						
						// Explicitly enables the OK button once a path has been picked.
						getButton(Window.OK).setEnabled(true);
					}					
				} catch (Throwable t) {
					MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
					Logger.error(t, "Could not execute the operation. Please try again.");
				}
			}
		});
		
		// Created empty here; its text is filled in by updateContents.
		lblIntelliShellHintText = new Label(composite, SWT.WRAP);
		lblIntelliShellHintText.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).indent(0, 5).create());
	}

	private boolean setIntelliShellProperties() {
		// At save time the text field, not megaShellExecutablePath, is the source of the path; it
		// is trimmed, so a blank field stores an empty path.
		megaShellExecutablePath = Strings.nullToEmpty(megaShellExecutablePathText.getText()).trim();

		// Both values are stored whatever the radio choice, so a specified path is kept even while
		// PATH lookup is selected.
		AppProperties.INSTANCE.setUseMegaShellExecutableOnPath(useMegaShellOnPath);
		AppProperties.INSTANCE.setMegaShellExecutablePath(megaShellExecutablePath);

		return true;
	}

	private void createLegacyUuidTab(TabFolder tabFolder) {
		TabItem tiLUUID = new TabItem(tabFolder, SWT.NONE);
		tiLUUID.setText("Legacy UUID");

		Composite compLUUID = new Composite(tabFolder, SWT.NONE);
		GridLayout gdLUUID= new GridLayout(3, false);
		gdLUUID.marginHeight= 10;
		gdLUUID.marginWidth= 10;
		gdLUUID.horizontalSpacing= 10;
		gdLUUID.verticalSpacing= 10;
		compLUUID.setLayout(gdLUUID);
		tiLUUID.setControl(compLUUID);

		Label lblNewLabel = new Label(compLUUID, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT,SWT.CENTER,false,false,1,1));
		lblNewLabel.setText("Legacy UUID (0x03) Encoding:");

		comboLUUID = new Combo(compLUUID, SWT.READ_ONLY);
		comboLUUID.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
		// Each item index is mapped to its enum through widget data keyed by the index as a
		// string, for example the third encoding under '2', so the label shown by toString never
		// has to be parsed back.
		for (EncodingLUUID encoding: EncodingLUUID.values()) {
			int currentIndex = comboLUUID.getItemCount();
			comboLUUID.add(encoding.toString());
			comboLUUID.setData(currentIndex + "", encoding);
			// If no encoding equals the stored one, the loop selects no item.
			if (AppProperties.INSTANCE.getEncodignLUUID().equals(encoding)) {
				comboLUUID.select(currentIndex);
			}
		}
		
		if (Category.LEGACY_UUID.equals(this.defaultCategory)) {
			tabFolder.setSelection(tiLUUID);
		}

		Label lblInfo = Components.createIconButton(compLUUID);
		lblInfo.setLayoutData(GridDataFactory.fillDefaults().hint(24, 24).create());
		lblInfo.setAlignment(SWT.CENTER);
		lblInfo.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		lblInfo.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if ("exited".equals(e.widget.getData())) {
					return;
				}
				// The popup is sized 400 by 200 and is shown and focused right after creation.
				Shell infoPopup = Components.createInfoPopup(getShell(), "Legacy .NET / C# Encoding:\nThe default encoding used by the .NET/C# driver. MongoChef will read, store and display the UUID the same way a .NET application would do.\n\nLegacy Java Encoding:\nThe default encoding used by the Java driver. MongoChef will read, store and display the UUID the same way a Java application would do.\n\nLegacy Python Encoding:\nThe default encoding used by the Python driver. MongoChef will read, store and display the UUID the same way a Python application would do.\n\nNo Encoding / Raw Data:\nNo conversion is being performed, the data is read, stored and displayed in the existing byte order.", 400, 200, lblInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
		
		Link lblExplainUUID = new Link(compLUUID, SWT.WRAP);
		lblExplainUUID.setLayoutData(new GridData(SWT.FILL,SWT.END,true,true,3,1));
		lblExplainUUID.setText("<a href=\"http://blog.vendor.example/post/100751830478/best-practices-for-uuid-data-in-your-mongodb?utm_source=PropTabLUUID&utm_medium=app&utm_campaign=inapp\">Best Practices for UUID Data in Your MongoDB Database (blog.vendor.example)</a>");
		lblExplainUUID.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the link target with the platform's default handler.
				Program.launch(e.text);
			}
		});
	}

	private boolean setLegacyUuidProperties() {
		// Reads back the enum stored under the selected index's key; the null branch only logs,
		// leaving the stored encoding unchanged, and the method still returns true.
		Object selectedEncoding = comboLUUID.getData(comboLUUID.getSelectionIndex() + "");
		if (null != selectedEncoding) {
			AppProperties.INSTANCE.setEncodingLUUID((EncodingLUUID)selectedEncoding);
		} else {
			Logger.error("Unexpected data, no EncodingLUUID cached for {0}", comboLUUID.getItem(comboLUUID.getSelectionIndex()));
		}

		return true;
	}
	
	private void createUpdatesTab(TabFolder tabFolder) {
		TabItem tiUpdates = new TabItem(tabFolder, SWT.NONE);
		tiUpdates.setText("Online");
		Composite compUpdates = new Composite(tabFolder, SWT.NONE);
		tiUpdates.setControl(compUpdates);
		GridLayout layout= new GridLayout(1, false);
		layout.marginHeight= 10;
		layout.marginWidth= 10;
		layout.horizontalSpacing= 10;
		layout.verticalSpacing= 10;
		compUpdates.setLayout(layout);
		
		// Exactly one of the two update checkboxes is created per mode and the other field stays
		// null; setUpdatesProperties switches on the same mode, so it reads only the one that
		// exists.
		switch (this.propertiesMode) {
		case CommercialLicenseUser:
			btnCheckForUpdates = new Button(compUpdates, SWT.CHECK);
			btnCheckForUpdates.setText("Check for new updates.");
			btnCheckForUpdates.setToolTipText("When checked, we'll check for new releases of this tool periodically.");
			btnCheckForUpdates.setSelection(AppProperties.INSTANCE.getCheckForUpdates());
			btnCheckForUpdates.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false,1,1));
			break;
		case NonCommercialLicenseUser:
			btnNotifyAboutUpdates = new Button(compUpdates, SWT.CHECK);
			btnNotifyAboutUpdates.setText("Notify me about new updates.");
			btnNotifyAboutUpdates.setToolTipText("When checked, we'll let you know about new releases of this tool.");
			btnNotifyAboutUpdates.setSelection(AppProperties.INSTANCE.getNotifyAboutUpdates());
			btnNotifyAboutUpdates.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false,1,1));
			break;
		}
		// The welcome page checkbox exists only for DM in commercial mode, the same pair of
		// conditions under which setUpdatesProperties reads it.
		if ((T3Tools.DM == this.tool) && (PropertiesMode.CommercialLicenseUser == this.propertiesMode)) {
			btnUseRichContentWelcomePage = new Button(compUpdates, SWT.CHECK);
			btnUseRichContentWelcomePage.setText("Enable rich-content welcome page.");
			btnUseRichContentWelcomePage.setToolTipText("When checked, we'll display the dynamic welcome page when MongoChef is started.");
			btnUseRichContentWelcomePage.setSelection(AppProperties.INSTANCE.isUseRichContentWelcomePage());
			btnUseRichContentWelcomePage.setLayoutData(new GridData(SWT.LEFT,SWT.TOP,false,false,1,1));
			// On Linux the checkbox is hidden but still created, so its value is still read back
			// and saved on OK.
			if (OperatingSystem.isLinux()) {
				btnUseRichContentWelcomePage.setVisible(false);
			}
		}

		if (Category.UPDATES.equals(this.defaultCategory)) {
			tabFolder.setSelection(tiUpdates);
		}
	}
	
	private boolean setUpdatesProperties() {
		switch (this.propertiesMode) {
		case CommercialLicenseUser:
			// Commercial mode writes the one checkbox into both the check and notify properties;
			// for example unchecked writes false to both.
			AppProperties.INSTANCE.setCheckForUpdates(btnCheckForUpdates.getSelection());
			AppProperties.INSTANCE.setNotifyAboutUpdates(btnCheckForUpdates.getSelection());
			if ((T3Tools.DM == this.tool)) {
				AppProperties.INSTANCE.setUseRichContentWelcomePage(btnUseRichContentWelcomePage.getSelection());
			}
			break;
		case NonCommercialLicenseUser:
			// Mirror of the commercial case: the notify checkbox drives both properties.
			AppProperties.INSTANCE.setNotifyAboutUpdates(btnNotifyAboutUpdates.getSelection());
			AppProperties.INSTANCE.setCheckForUpdates(btnNotifyAboutUpdates.getSelection());
			break;
		}
		
		return true;
	}

	@Override
	protected void updateContents() {
		// The document-count field is filled here rather than in createCollectionViewTab, showing
		// the stored count as text.
		txtInitDocNum.setText("" + AppProperties.INSTANCE.getInitNumDocsInDocsView());
		
		if (null != lblIntelliShellHintText) {
			lblIntelliShellHintText.setText("IntelliShell requires access to a 'mongo' shell executable in order to operate. The shell executable is called 'mongo' on Mac and Linux systems or 'mongo.exe' on Windows systems, and can be found in the 'bin' directory of your local MongoDB installation.\n");
		}

		// MEGA_SHELL is honoured here, after all tabs exist, rather than during tab creation like
		// the other categories. Its tab exists only for DM.
		if (Category.MEGA_SHELL.equals(this.defaultCategory) && intelliShellTabItem != null) {
			tabFolder.setSelection(intelliShellTabItem);
		}
	}
	
	@Override
	protected void okPressed() {
		// Only setCollectionViewProperties can return false here, and it runs first and validates
		// before writing, so a rejection happens before any property changes and the dialog stays
		// open.
		if (!setCollectionViewProperties()) {
			return;
		}
		// The tool check comes first so setIntelliShellProperties never reads the null text field
		// of a tool without the IntelliShell tab.
		if (T3Tools.DM == tool && !setIntelliShellProperties()) {
			return;
		}
		if (!setLegacyUuidProperties()) {
			return;
		}
		if (!setUpdatesProperties()) {
			return;
		}

		// Persists once, after every setter has succeeded; super.okPressed then closes the dialog
		// with the OK return code.
		AppProperties.INSTANCE.save();
		super.okPressed();
	}
}
