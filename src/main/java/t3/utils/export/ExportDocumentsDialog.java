/*
 * Builds a modal dialog where the user picks an export source (selected documents, the current
 * query result, or the whole collection), a format (two JSON variants or CSV with its options),
 * and a target (clipboard, a file, or a collection on another connection). Each widget's listener
 * writes its choice into a field, and the caller reads those fields through the getters once open
 * returns OK. Changing the target disposes and rebuilds the right column's widgets. Changing the
 * format replaces the panel under the format list. Picking CSV starts a schema scan, and the
 * scanner hands its result back through schemaScanDone, which fills the default field list.
 * setExportCollectionMode has to be called before open, because createDialogArea reads the flag it
 * sets.
 */
package t3.utils.export;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.QueryResult;
import t3.utils.StringHelpers;
import t3.utils.connectiontreemodel.CollectionNode;
import t3.utils.connectiontreemodel.ConnectionNode;
import t3.utils.connectiontreemodel.ConnectionTreeContentProvider;
import t3.utils.connectiontreemodel.ConnectionTreeLabelProvider;
import t3.utils.connectiontreemodel.DatabaseNode;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.FieldChooserTwoColsDialog;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;

/**
 * Implements the scanner callback so that a scan started for CSV reports its schema back to this
 * dialog.
 */
public class ExportDocumentsDialog extends SmartSizeDialogBase implements SchemaScanner.Callback {

    /**
     * Declared in the same order as the "Export:" combo entries, so combo indices 0, 1 and 2 map
     * to these three values.
     */
    public static enum ExportSource {
        SELECTED_DOCS, CURRENT_QUERY, ENTIRE_COLLECTION;
    }

    private ToolItem tbitNewCollection;
    private ToolItem tbitRenameCollection;
    private ToolItem tbitDropCollection;
    private Label lblSelFieldsCounts;
    private Label lblSrcInfo;

    private final ConnectionManager connectionManager;
    private final Connection connection;
    private final SchemaScanner schemaScanner;

    /**
     * Stays null until createDialogArea picks File. After that it names the target whose widgets
     * are currently built in the right column, and the target*Selected methods compare against it
     * to skip rebuilding.
     */
    private ExportContainer currentTargetOptions;
    private ExportFormat currExportFormat;

    /**
     * Holds null for both JSON formats and the csvOptions instance itself for CSV, so the caller
     * sees every CSV edit made before OK.
     */
    private Object currFormatOptions = null;
    private ExportSource currExportSource;

    /**
     * Survives switches between targets and is written back into the new text box each time the
     * file target is rebuilt.
     */
    private String targetFilePath = "";
    protected Label lblFile = null;

    /**
     * Connection opened through "Connect to target...". It is replaced (and the previous one
     * closed) on each new connect, closed by open when the dialog is cancelled, and otherwise left
     * open for the caller.
     */
    protected Connection targetConnection = null;


    private Combo targetList;


    protected Composite containerLeftCol;

    /**
     * The single control shown under the format combo, either a description label or the CSV
     * options container. showFormatDescription disposes it before creating the next one.
     */
    protected Control formatDetailsControl = null;

    protected Composite containerRightCol;

    protected Composite containerFileSelection = null;
    protected Composite containerCollection = null;

    protected Combo formatList;

    /**
     * Kept at the dialog level so the "Export Mode" combo shows the earlier choice again whenever
     * the collection target is rebuilt.
     */
    private DocumentInsertionMode currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
    protected String targetDatabase = "";
    protected String targetCollection = "";
    protected String srcConnectionInfo;
    protected String srcDatabase;
    protected String srcCollection;
    /**
     * Starts with no fields. startSchemaScan scans only while it is empty, and schemaScanDone
     * replaces it.
     */
    protected Document schemaDoc = new Document();
    protected CsvOptions csvOptions = new CsvOptions();
    /**
     * Non-null only while the field chooser is open, so a scan that finishes during that time can
     * push its new schema into the open chooser.
     */
    protected FieldChooserTwoColsDialog dlgChooseFields = null;
    /**
     * Called with null to fetch the current query result. startSchemaScan scans that result when
     * it is usable.
     */
    protected Function<Void, QueryResult> resultGetter;
    /**
     * Collection nodes created in this dialog. Only these may be renamed or removed through the
     * toolbar or the context menu.
     */
    private HashSet<CollectionNode> addedCollections = new HashSet<>();

    /**
     * Read once in createDialogArea, where it locks the source combo to "Entire collection".
     */
    private boolean isExportCollectionMode = false;


    /**
     * Stores the source and its helpers. The server label falls back to an empty string when the
     * connection has no connection info. Blocking on open makes open return only after the dialog
     * closes, so its result check runs after the user's choice.
     */
    public ExportDocumentsDialog(Shell parentShell, ConnectionManager connectionManager, SchemaScanner schemaScanner,
                                 Connection connection, String srcDatabase, String srcCollection, Function<Void, QueryResult> resultGetter) {
        super(parentShell);
        this.connectionManager = connectionManager;
        this.schemaScanner = schemaScanner;
        setBlockOnOpen(true);
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        setShellText("Export Documents");
        if (connection.getConnectionInfo() != null) {
            this.srcConnectionInfo = connection.getCurrentServerShortString();
        } else {
            this.srcConnectionInfo = "";
        }
        this.connection = connection;
        this.srcDatabase = srcDatabase;
        this.srcCollection = srcCollection;
        this.resultGetter = resultGetter;
    }

    /**
     * Must be called before open: it retitles the shell and sets the flag that createDialogArea
     * uses.
     */
    public void setExportCollectionMode() {
        setShellText("Export Collection");
        isExportCollectionMode = true;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Export", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
        if (currentTargetOptions == ExportContainer.FILE) {
            getButton(IDialogConstants.OK_ID).setEnabled(false);
        }
    }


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
        // Equal widths keep the left column steady while its lower panel switches between a
        // wrapped label and the CSV options.
        layout.makeColumnsEqualWidth = true;
        container.setLayout(layout);

        containerLeftCol = new Composite(container, SWT.NONE);
        GridLayout leftLayout = new GridLayout(2, false);
        leftLayout.marginHeight = 0;
        leftLayout.marginWidth = 0;
        leftLayout.horizontalSpacing = 10;
        leftLayout.verticalSpacing = 10;
        containerLeftCol.setLayout(leftLayout);
        containerLeftCol.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

        Label lblInfoSource = new Label(containerLeftCol, SWT.NONE);
        lblInfoSource.setText("Export Source");
        lblInfoSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        Label lblSeparatorLeft = new Label(containerLeftCol, SWT.HORIZONTAL | SWT.SEPARATOR);
        lblSeparatorLeft.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));


        Label lblSource = new Label(containerLeftCol, SWT.NULL);
        lblSource.setText("Source: ");
        lblSource.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        lblSrcInfo = new Label(containerLeftCol, SWT.NONE);
        lblSrcInfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label lblExport = new Label(containerLeftCol, SWT.NULL);
        lblExport.setText("Export: ");
        lblExport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        final Combo srcList = new Combo(containerLeftCol, SWT.DROP_DOWN | SWT.READ_ONLY);
        srcList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        srcList.add("Selected document(s)");
        srcList.add("Current query result set");
        srcList.add("Entire collection");

        // In collection mode the source is fixed to index 2, the entire collection. Otherwise it
        // defaults to index 1, the current query result.
        if (isExportCollectionMode) {
            srcList.select(2);
            currExportSource = ExportSource.ENTIRE_COLLECTION;
            srcList.setEnabled(false);
        } else {
            srcList.select(1);
            currExportSource = ExportSource.CURRENT_QUERY;
        }
        // Maps the combo index straight to ExportSource. Index -1 (no selection) matches no case
        // and leaves the source unchanged.
        srcList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final int selIndex = srcList.getSelectionIndex();
                switch (selIndex) {
                    case 0:
                        currExportSource = ExportSource.SELECTED_DOCS;
                        break;
                    case 1:
                        currExportSource = ExportSource.CURRENT_QUERY;
                        break;
                    case 2:
                        currExportSource = ExportSource.ENTIRE_COLLECTION;
                        break;
                }


            }
        });


        Label lblFormat = new Label(containerLeftCol, SWT.NULL);
        lblFormat.setText("Format: ");
        lblFormat.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        // Entry order fixes the index mapping used in the listener: 0 is mongo shell JSON, 1 is
        // mongoexport JSON, 2 is CSV.
        formatList = new Combo(containerLeftCol, SWT.DROP_DOWN | SWT.READ_ONLY);
        formatList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        formatList.add("JSON - mongo shell / 3T MongoChef");
        formatList.add("JSON - mongoexport");
        formatList.add("CSV");
        formatList.select(0);
        // Sets the format first, then rebuilds the format panel, then rebuilds the target list.
        // updateTargetList reads currExportFormat to decide whether "Another Collection" is
        // offered, so the order matters.
        formatList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final int selIndex = formatList.getSelectionIndex();

                switch (selIndex) {
                    case 0:
                        currExportFormat = ExportFormat.JSON_MONGO_SHELL;
                        currFormatOptions = null;
                        break;
                    case 1:
                        currExportFormat = ExportFormat.JSON_MONGOEXPORT;
                        currFormatOptions = null;
                        break;
                    case 2:
                        startSchemaScan();
                        currExportFormat = ExportFormat.CSV;
                        currFormatOptions = csvOptions;
                        break;
                }
                showFormatDescription();
                updateTargetList();
                updateLayout();
            }
        });
        // Set after the listener is registered, because select(0) above does not fire the
        // listener. showFormatDescription needs this value to draw the first description.
        currExportFormat = ExportFormat.JSON_MONGO_SHELL;

        // Empty filler for the label column, so the format panel created next lands in the
        // right-hand column under the format combo.
        Label lblTmpFill = new Label(containerLeftCol, SWT.NULL);
        lblTmpFill.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        showFormatDescription();

        containerRightCol = new Composite(container, SWT.NONE);
        GridLayout rightLayout = new GridLayout(2, false);
        rightLayout.marginHeight = 0;
        rightLayout.marginWidth = 0;
        rightLayout.horizontalSpacing = 10;
        rightLayout.verticalSpacing = 10;
        containerRightCol.setLayout(rightLayout);
        containerRightCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label lblInfoTarget = new Label(containerRightCol, SWT.NONE);
        lblInfoTarget.setText("Export Target");
        lblInfoTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

        Label lblSeparatorRight = new Label(containerRightCol, SWT.HORIZONTAL | SWT.SEPARATOR);
        lblSeparatorRight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));


        Label lblTarget = new Label(containerRightCol, SWT.NONE);
        lblTarget.setText("To: ");
        lblTarget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        // Its entries are rebuilt by updateTargetList: index 0 is Clipboard, 1 is File, and 2 is
        // "Another Collection", which only the JSON formats offer.
        targetList = new Combo(containerRightCol, SWT.DROP_DOWN | SWT.READ_ONLY);
        targetList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        // Dispatches on the index. The file and collection handlers return at once when that
        // target is already active, so picking the same entry again keeps its widgets and values.
        targetList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (targetList.getSelectionIndex() == 0) {
                    targetClipboardSelected();
                } else if (targetList.getSelectionIndex() == 1) {
                    targetFileSelected(containerRightCol);
                    updateLayout();
                } else if (targetList.getSelectionIndex() == 2) {
                    targetCollectionSelected(containerRightCol);

                }
            }
        });
        // File is the initial target. targetFileSelected sets currentTargetOptions to FILE, which
        // updateTargetList needs in order to select an entry.
        targetList.select(1);
        targetFileSelected(containerRightCol);
        updateLayout();
        // Runs after the file target exists, so that the switch over currentTargetOptions sees
        // FILE and not null.
        updateTargetList();
        container.pack(true);
        return container;
    }


    @Override
    protected void updateContents() {
        // Shows the source as database.collection @ server, for example "shop.orders @
        // localhost:27017".
        lblSrcInfo.setText(this.srcDatabase + "." + this.srcCollection + " @ " + this.srcConnectionInfo);
    }

    @Override
    protected void okPressed() {
        if (currExportFormat == ExportFormat.CSV) {
            if (csvOptions.selectedFields.size() == 0) {
                MessageDialog.openInformation(getShell(), "CSV Export", "Please click \"Choose Fields...\" and select the fields to export first.");
                return;
            }
        }
        super.okPressed();
    }

    /**
     * Rebuilds the target entries from scratch: Clipboard and File always, "Another Collection"
     * only for JSON. It then reselects the entry that matches currentTargetOptions, because
     * removeAll clears the selection.
     */
    private void updateTargetList() {
        targetList.removeAll();
        targetList.add("Clipboard");
        targetList.add("File");
        switch (currExportFormat) {
            case JSON_MONGO_SHELL:
            case JSON_MONGOEXPORT:
                targetList.add("Another Collection");
                break;
            case CSV:
                // CSV has no collection entry, so a collection target is set back to File and
                // index 1 is selected.
                if (currentTargetOptions == ExportContainer.COLLECTION) {
                    targetList.select(1);
                    currentTargetOptions = ExportContainer.FILE;
                    targetFileSelected(containerRightCol);
                    updateLayout();
                }
                break;
        }
        // For a collection target under CSV, no entry is selected, because index 2 does not exist
        // in that list.
        switch (currentTargetOptions) {
            case CLIPBOARD:
                targetList.select(0);
                break;
            case FILE:
                targetList.select(1);
                break;
            case COLLECTION:
                if (currExportFormat != ExportFormat.CSV) {
                    targetList.select(2);
                }
                break;
        }
    }

    /**
     * Replaces the control under the format combo with one for currExportFormat: a wrapped
     * description for either JSON format, or the CSV option panel. It then re-lays out the dialog
     * so the new size takes effect.
     */
    private void showFormatDescription() {
        if (formatDetailsControl != null) {
            formatDetailsControl.dispose();
            formatDetailsControl = null;
        }

        if (currExportFormat == ExportFormat.JSON_MONGO_SHELL) {
            Label lblFormatDescr = new Label(containerLeftCol, SWT.WRAP);
            formatDetailsControl = lblFormatDescr;
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
            // The width hint makes the wrapped label break into lines instead of widening the left
            // column.
            gd.widthHint = 250;
            lblFormatDescr.setLayoutData(gd);

            lblFormatDescr.setText("This produces the rich, type-conserving JSON format that the MongoDB shell uses.\n" +
                    "You can paste this format directly into the shell (Note: the shell currently cannot insert code-with-scope values. " +
                    "Until this changes, we mark such values with a place-holder CodeWScope() function).\n" +
                    "This format is lossless for imports into 3T MongoChef.");
        } else if (currExportFormat == ExportFormat.JSON_MONGOEXPORT) {
            Label lblFormatDescr = new Label(containerLeftCol, SWT.WRAP);
            formatDetailsControl = lblFormatDescr;
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
            gd.widthHint = 250;
            lblFormatDescr.setLayoutData(gd);
            lblFormatDescr.setText("This produces the JSON format that the mongoexport tool generates.\n" +
                    "Note that this format is not completely type-preserving. E.g. " +
                    "complex types like code or symbols will be converted " +
                    "to simple string values.");
        } else if (currExportFormat == ExportFormat.CSV) {
            createCsvOptions(containerLeftCol);
        }

        // Runs on every format change, because the replaced panel can differ a lot in height.
        updateLayout();
    }


    /**
     * Builds the CSV option panel. Each control writes straight into csvOptions, and each one
     * starts from the current csvOptions values, so rebuilding the panel after a format switch
     * keeps earlier choices.
     */
    private void createCsvOptions(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(Components.zeroMarginGridLayout(1));
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Assigned here rather than by the caller, so showFormatDescription can dispose this whole
        // container on the next format change.
        formatDetailsControl = container;


        Composite containerDelims = new Composite(container, SWT.NONE);
        containerDelims.setLayout(Components.zeroMarginGridLayout(2));
        containerDelims.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));


        Label lblSep = new Label(containerDelims, SWT.NONE);
        lblSep.setText("Delimiter:");
        // The combo is editable (not READ_ONLY), so besides the listed entries the user may type
        // any delimiter, which the modify listener below parses.
        final Combo comboDelims = new Combo(containerDelims, SWT.DROP_DOWN);
        comboDelims.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        comboDelims.add(",");
        comboDelims.add(";");
        comboDelims.add("TAB (\\t)");
        comboDelims.add("Space");
        comboDelims.add("/");
        comboDelims.add("-");
        comboDelims.add(".");
        comboDelims.setText(",");
        // TAB and Space entries map to their characters. Every other entry uses its first
        // character, so "," gives ','. Index -1 means typed text and is left to the modify
        // listener.
        comboDelims.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switch (comboDelims.getSelectionIndex()) {
                    case -1:
                        break;
                    case 2:
                        comboDelims.setText("TAB (\\t)");
                        csvOptions.delimiter = '\t';
                        break;
                    case 3:
                        comboDelims.setText("Space");
                        csvOptions.delimiter = ' ';
                        break;
                    default:
                        comboDelims.setText(comboDelims.getItem(comboDelims.getSelectionIndex()));
                        csvOptions.delimiter = comboDelims.getText().charAt(0);
                        break;
                }
            }
        });
        // Parses free text on each edit. Empty text means ','. "TAB (\t)" or the two characters
        // backslash and t give a tab. "space" in any case gives a blank. Text made only of
        // whitespace uses its first character, so a typed tab stays a tab. Any other text uses its
        // first character after trimming, so "  ;x" gives ';'.
        comboDelims.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {

                if (comboDelims.getText().length() == 0) {
                    csvOptions.delimiter = (',');
                } else if (comboDelims.getText().trim().equals("TAB (\\t)") || comboDelims.getText().trim().equals("\\t")) {
                    csvOptions.delimiter = ('\t');
                } else if (comboDelims.getText().trim().toLowerCase().equals("space")) {
                    csvOptions.delimiter = (' ');
                } else {
                    csvOptions.delimiter = StringHelpers.removeWhitespace(comboDelims.getText()).isEmpty() ? comboDelims.getText().charAt(0) : comboDelims.getText().trim().charAt(0);
                }
            }
        });

        Label lblEnclose = new Label(containerDelims, SWT.NONE);
        lblEnclose.setText("Encapsulate complex values with:");
        final Text txtEnclose = new Text(containerDelims, SWT.BORDER);
        txtEnclose.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Starts from the current encapsulator, so rebuilding the panel shows the earlier value.
        txtEnclose.setText("" + csvOptions.encapsulator);
        txtEnclose.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Empty text falls back to a double quote. Otherwise only the first character is
                // used, so typing "''" gives a single quote.
                if (txtEnclose.getText().length() == 0) {
                    csvOptions.encapsulator = '"';
                } else {
                    csvOptions.encapsulator = txtEnclose.getText().charAt(0);
                }
            }
        });

        final Button chkEscape = new Button(container, SWT.CHECK);
        chkEscape.setText("Escape control characters in strings (with \\)");
        chkEscape.setSelection(csvOptions.isEscapeControlChars);
        chkEscape.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                csvOptions.isEscapeControlChars = chkEscape.getSelection();
            }
        });

        final Button chkNullEmpty = new Button(container, SWT.CHECK);
        chkNullEmpty.setText("Leave null fields empty");
        chkNullEmpty.setSelection(csvOptions.isLeaveNullEmpty);
        chkNullEmpty.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                csvOptions.isLeaveNullEmpty = chkNullEmpty.getSelection();
            }
        });

        final Button chkAddHeaders = new Button(container, SWT.CHECK);
        chkAddHeaders.setText("Add column headers");
        chkAddHeaders.setSelection(csvOptions.isAddColHeaders);
        chkAddHeaders.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                csvOptions.isAddColHeaders = chkAddHeaders.getSelection();
            }
        });

        // Spacer label between the checkboxes and the field chooser row.
        new Label(container, SWT.NULL);

        Composite selectedFieldsContainer = new Composite(container, SWT.NONE);
        selectedFieldsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        selectedFieldsContainer.setLayout(Components.zeroMarginGridLayout(2));
        final Button btnSelectFields = new Button(selectedFieldsContainer, SWT.PUSH);
        btnSelectFields.setText("Choose Fields...");
        btnSelectFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        btnSelectFields.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                chooseFields();
            }
        });

        lblSelFieldsCounts = new Label(selectedFieldsContainer, SWT.NONE);
        lblSelFieldsCounts.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Recreated with each CSV panel. chooseFields and schemaScanDone update it when the
        // selection changes.
        lblSelFieldsCounts.setText(csvOptions.selectedFields.size() + " field(s) chosen");


    }

    /**
     * This and the getters below give the caller the dialog's final choices once open has returned
     * OK.
     */
    public ExportFormat getExportFormat() {
        return currExportFormat;
    }

    public Object getFormatOptions() {
        return currFormatOptions;
    }

    public ExportSource getExportSource() {
        return currExportSource;
    }

    /**
     * Returns the option chosen in the "Export Mode" combo, or OVERWRITE_EXISTING if that combo
     * was never used.
     */
    public DocumentInsertionMode getDuplicateIdPolicy() {
        return currDocumentInsertionMode;
    }

    /**
     * Removes whichever file or collection widgets exist and enables the format list again, which
     * the collection target disables. OK is always enabled, since the clipboard needs no more
     * input. getButton can return null here only before the button bar exists.
     */
    private void targetClipboardSelected() {
        disposeFileTarget();
        disposeCollectionTarget();

        formatList.setEnabled(true);
        Button btnOk = getButton(IDialogConstants.OK_ID);
        if (btnOk != null) {
            btnOk.setEnabled(true);
        }
        currentTargetOptions = ExportContainer.CLIPBOARD;

        updateLayout();
    }

    /**
     * Builds a label and a row with a path box and a folder icon that opens a file chooser. OK is
     * enabled only while the path is non-blank.
     */
    private void targetFileSelected(Composite container) {
        // Already on File: returning early keeps the existing widgets, so a second call does not
        // add a duplicate row.
        if (currentTargetOptions == ExportContainer.FILE) {
            return;
        }
        disposeCollectionTarget();

        formatList.setEnabled(true);

        lblFile = new Label(container, SWT.NONE);
        lblFile.setText("File: ");
        lblFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        containerFileSelection = new Composite(container, SWT.NONE);
        containerFileSelection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginWidth = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        containerFileSelection.setLayout(layout);

        final Text txtTargetFile = new Text(containerFileSelection, SWT.BORDER);
        txtTargetFile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Restores the path from an earlier visit to this target, so switching away and back keeps
        // it.
        txtTargetFile.setText(targetFilePath);
        txtTargetFile.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                targetFilePath = txtTargetFile.getText();
                // A blank path disables OK, so "   " blocks export while "/tmp/a.json" allows it.
                getButton(IDialogConstants.OK_ID).setEnabled(!targetFilePath.trim().isEmpty());
            }
        });

        // Null during the first call from createDialogArea, before the buttons exist.
        // createButtonsForButtonBar covers that case.
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(!targetFilePath.trim().isEmpty());
        }

        final Label btnChooseFile = Components.createIconButton(containerFileSelection);
        btnChooseFile.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnChooseFile.setImage(ImageSource.getImage("/t3/utils/fc/16x16/folder_explore.png"));


        btnChooseFile.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                try {
                    // Save-mode chooser that asks before overwriting an existing file. Its filters
                    // start with .csv for CSV and .json for the JSON formats.
                    FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
                    fileDialog.setText("Select Target File");
                    fileDialog.setOverwrite(true);

                    if (currExportFormat == ExportFormat.CSV) {
                        fileDialog.setFilterExtensions(new String[]{"*.csv", "*.txt", "*.*"});
                        fileDialog.setFilterNames(new String[]{"CSV File (*.csv)", "Text File (*.txt)", "All Files (*.*)"});
                    } else {
                        fileDialog.setFilterExtensions(new String[]{"*.json", "*.txt", "*.*"});
                        fileDialog.setFilterNames(new String[]{"JSON Text File (*.json)", "Text File (*.txt)", "All Files (*.*)"});
                    }

                    // Returns null when the user cancels, and the path box is then left unchanged.
                    String selected = fileDialog.open();


                    if (null != selected) {
                        txtTargetFile.setText(selected);
                        txtTargetFile.setFocus();
                        txtTargetFile.setSelection(selected.length());
                        targetFilePath = selected;

                        getButton(IDialogConstants.OK_ID).setEnabled(true);
                    }
                } catch (Throwable t) {
                    MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
                    Logger.error(t, "Could not execute the operation. Please try again.");
                }
            }
        });

        btnChooseFile.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                Logger.debug("file chooser disposed");
            }
        });

        // Set last, after the widgets exist, which lets the early return above tell that they are
        // already built.
        currentTargetOptions = ExportContainer.FILE;
    }

    /**
     * Disposes the file label and its row, and nulls both fields so a later check does not touch
     * disposed widgets. targetFilePath is kept.
     */
    private void disposeFileTarget() {
        if ((lblFile != null) && !lblFile.isDisposed()) {
            lblFile.dispose();
            lblFile = null;
        }

        if (containerFileSelection != null && !containerFileSelection.isDisposed()) {
            containerFileSelection.dispose();
            containerFileSelection = null;
        }
    }

    /**
     * Disposing the one collection container also disposes the tree, the toolbar and the export
     * mode combo inside it.
     */
    private void disposeCollectionTarget() {
        if (containerCollection != null && !containerCollection.isDisposed()) {
            containerCollection.dispose();
            containerCollection = null;

        }
    }

    /**
     * Builds the collection target: the export mode combo, a connect button, a collection toolbar
     * and a tree of the target connection. OK stays disabled until a collection node is selected.
     */
    private void targetCollectionSelected(Composite container) {
        if (currentTargetOptions == ExportContainer.COLLECTION) {
            return;
        }
        disposeFileTarget();

        // Collection export always uses mongo shell JSON. The format is forced and locked here,
        // and targetClipboardSelected or targetFileSelected unlock it again.
        formatList.select(0);
        currExportFormat = ExportFormat.JSON_MONGO_SHELL;
        showFormatDescription();
        formatList.setEnabled(false);

        // No collection is chosen yet. The tree's selection listener enables OK once one is
        // chosen.
        getButton(IDialogConstants.OK_ID).setEnabled(false);


        containerCollection = new Composite(container, SWT.NONE);
        containerCollection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        GridLayout layout = new GridLayout(2, false);
        layout.marginBottom = 0;
        layout.marginTop = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        containerCollection.setLayout(layout);


        final Label lblHandleId = new Label(containerCollection, SWT.NONE);
        lblHandleId.setText("Export Mode: ");
        lblHandleId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        // Entry order matches the switches below: 0 overwrite, 1 always new _id, 2 new _id on
        // conflict, 3 skip, 4 abort.
        final Combo handleIdOptions = new Combo(containerCollection, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.SIMPLE);
        handleIdOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        handleIdOptions.add("Overwrite documents with same _id");
        handleIdOptions.add("Always insert with new _id");
        handleIdOptions.add("Insert with new _id if _id exists");
        handleIdOptions.add("Skip documents with existing _id");
        handleIdOptions.add("Abort if _id already exists");
        // Preselects the mode kept from an earlier visit to this target.
        switch (currDocumentInsertionMode) {
            case OVERWRITE_EXISTING: {
                handleIdOptions.select(0);
                break;
            }
            case ALWAYS_INSERT_WITH_NEW_ID: {
                handleIdOptions.select(1);
                break;
            }
            case INSERT_WITH_NEW_ID: {
                handleIdOptions.select(2);
                break;
            }
            case SKIP: {
                handleIdOptions.select(3);
                break;
            }
            case ABORT: {
                handleIdOptions.select(4);
                break;
            }
        }

        // An index of -1 matches no case and leaves the mode unchanged.
        handleIdOptions.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switch (handleIdOptions.getSelectionIndex()) {
                    case 0: {
                        currDocumentInsertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
                        break;
                    }
                    case 1: {
                        currDocumentInsertionMode = DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID;
                        break;
                    }
                    case 2: {
                        currDocumentInsertionMode = DocumentInsertionMode.INSERT_WITH_NEW_ID;
                        break;
                    }
                    case 3: {
                        currDocumentInsertionMode = DocumentInsertionMode.SKIP;
                        break;
                    }
                    case 4: {
                        currDocumentInsertionMode = DocumentInsertionMode.ABORT;
                        break;
                    }
                }
            }
        });

        final Label lblTargetHost = new Label(containerCollection, SWT.NONE);
        lblTargetHost.setText("Target host: ");
        lblTargetHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        final Button btnSelectConnection = new Button(containerCollection, SWT.PUSH);
        btnSelectConnection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        btnSelectConnection.setText("Connect to target...");

        final Label lblTargetCollection = new Label(containerCollection, SWT.NONE);
        lblTargetCollection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        lblTargetCollection.setText("Select Target Collection:");

        // All three items start disabled. enableCollectionToolbar turns them on to suit the
        // selected tree node.
        final ToolBar collectionToolbar = new ToolBar(containerCollection, SWT.HORIZONTAL);
        collectionToolbar.setLayoutData(GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.FILL).create());
        tbitNewCollection = new ToolItem(collectionToolbar, SWT.PUSH);
        tbitNewCollection.setToolTipText("Add new collection");
        tbitNewCollection.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/new_collection_tz.png"));
        tbitNewCollection.setEnabled(false);

        tbitRenameCollection = new ToolItem(collectionToolbar, SWT.PUSH);
        tbitRenameCollection.setToolTipText("Rename collection");
        tbitRenameCollection.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/rename_collection_tz.png"));
        tbitRenameCollection.setEnabled(false);

        tbitDropCollection = new ToolItem(collectionToolbar, SWT.PUSH);
        tbitDropCollection.setToolTipText("Remove collection");
        tbitDropCollection.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/drop_collection_tz.png"));
        tbitDropCollection.setEnabled(false);

        final Tree connTree = new Tree(containerCollection, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gdConnTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gdConnTree.heightHint = 200;
        connTree.setLayoutData(gdConnTree);

        final TreeViewer connTreeViewer = new TreeViewer(connTree);

        ConnectionTreeContentProvider connTreeContents = new ConnectionTreeContentProvider(connTreeViewer, connTree.getDisplay());
        connTreeViewer.setContentProvider(connTreeContents);
        ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProvider();
        connTreeViewer.setLabelProvider(labelProvider);

        // Expands two levels on input, which shows the connection and its databases.
        connTreeViewer.setAutoExpandLevel(2);

        // One pop-up menu is shared by the tree and refilled just before each showing.
        Menu connTreeMenu = new Menu(getShell(), SWT.POP_UP);
        connTree.setMenu(connTreeMenu);

        connTreeMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                fillConnTreePopupMenu(connTree, connTreeViewer, connTreeMenu);
            }
        });


        // Opens the connection picker and shows the chosen connection in the tree.
        btnSelectConnection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A null result leaves the tree and the previous target connection unchanged.
                Connection connection = connectionManager.show(getShell());
                if (connection != null) {
                    // Closes the connection picked earlier before replacing it, so only the latest
                    // one stays open.
                    connectionManager.closeConnection(targetConnection);
                    targetConnection = connection;
                    populateCollectionTree(connTreeViewer, connection);
                    // The refilled tree has no selection: run the tree's listener, so the earlier
                    // connection's collection is no longer the target.
                    connTree.notifyListeners(SWT.Selection, new Event());
                }
            }
        });

        // Coming back to this target after switching away reuses the connection picked before.
        if (targetConnection != null) {
            populateCollectionTree(connTreeViewer, targetConnection);
        }

        // Keeps the toolbar and OK in step with the selection. Choosing a collection records its
        // database and collection names as the target. Choosing any other node, or nothing,
        // disables OK, but the names from an earlier choice stay as they were.
        connTree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                enableCollectionToolbar(connTree);
                TreeItem[] selection = connTree.getSelection();
                if (selection == null || selection.length == 0) {
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                    return;
                }

                final Object selData = selection[0].getData();

                if (selData instanceof CollectionNode) {
                    CollectionNode collectionNode = (CollectionNode) selData;

                    targetDatabase = collectionNode.getParent().getName();
                    targetCollection = collectionNode.getName();
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                } else {
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                }
            }
        });

        // On macOS the tree is packed and the layout is redone after the current events, so it is
        // drawn at its proper size.
        if (OperatingSystem.isMac()) {
            connTree.pack();
            connTree.getParent().redraw();
            connTree.getDisplay().asyncExec(() -> {
                connTree.getParent().layout(true, true);
            });
        }

        tbitNewCollection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addNewCollection(connTree, connTreeViewer);
            }
        });

        tbitRenameCollection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                renameCollection(connTree, connTreeViewer);
            }
        });

        tbitDropCollection.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dropCollection(connTree, connTreeViewer);
            }
        });


        updateLayout();
        // Set after the widgets are built, for the same reason as in targetFileSelected: the early
        // return relies on it.
        currentTargetOptions = ExportContainer.COLLECTION;
    }

    /**
     * The tree input is a one-element list holding the connection's node, so the connection is the
     * single root.
     */
    private void populateCollectionTree(TreeViewer treeViewer, Connection connection) {
        ConnectionNode newItem = new ConnectionNode(connection);

        ArrayList<ConnectionNode> treeInput = new ArrayList<>();
        treeInput.add(newItem);
        treeViewer.setInput(treeInput);
    }

    /**
     * Removes the old items first, then adds "New Collection" for a database or collection node.
     * Rename and Remove are added only for collections created in this dialog. With nothing
     * selected, the menu stays empty.
     */
    private void fillConnTreePopupMenu(Tree connTree, TreeViewer treeViewer, Menu connTreeMenu) {
        MenuItem[] items = connTreeMenu.getItems();
        for (MenuItem item : items) {
            item.dispose();
        }

        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        final Object selData = sel[0].getData();
        if (selData instanceof DatabaseNode || selData instanceof CollectionNode) {
            MenuItem mnNewCollection = new MenuItem(connTreeMenu, SWT.NONE);
            mnNewCollection.setText("&New Collection");
            mnNewCollection.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    addNewCollection(connTree, treeViewer);
                }
            });

            // Existing server collections never get rename or remove, because they are not in
            // addedCollections.
            if (selData instanceof CollectionNode) {
                CollectionNode collectionNode = (CollectionNode) selData;
                if (addedCollections.contains(collectionNode)) {
                    MenuItem mnRenameCollection = new MenuItem(connTreeMenu, SWT.NONE);
                    mnRenameCollection.setText("&Rename Collection");
                    mnRenameCollection.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            renameCollection(connTree, treeViewer);
                        }
                    });

                    MenuItem mnRemoveCollection = new MenuItem(connTreeMenu, SWT.NONE);
                    mnRemoveCollection.setText("&Remove Collection");
                    mnRemoveCollection.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            dropCollection(connTree, treeViewer);
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks for a name and creates a new collection node under the selected database, or under the
     * parent of the selected collection. It then refreshes the tree and selects the new node.
     */
    private void addNewCollection(Tree connTree, TreeViewer treeViewer) {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        final Object selData = sel[0].getData();
        DatabaseNode databaseNode;
        if (selData instanceof DatabaseNode || selData instanceof CollectionNode) {
            if (selData instanceof DatabaseNode) {
                databaseNode = (DatabaseNode) selData;
            } else {
                databaseNode = ((CollectionNode) selData).getParent();
            }

            InputDialog dlg = new InputDialog(getShell(), "New Collection", "Collection Name", "", null);
            int res = dlg.open();
            // Cancelling the name prompt creates nothing.
            if (res != IDialogConstants.OK_ID) {
                return;
            }
            String collName = dlg.getValue();

            // The node is marked as new. Its name comes unchanged from the prompt.
            CollectionNode newCollection = new CollectionNode(collName, databaseNode);
            newCollection.setNew(true);
            treeViewer.refresh(true);
            StructuredSelection selection = new StructuredSelection(newCollection);
            treeViewer.setSelection(selection, true);

            // Recording it here is what later enables rename and remove for this node.
            addedCollections.add(newCollection);
            // setSelection fires no SWT selection event: run the tree's listener for the new target
            connTree.notifyListeners(SWT.Selection, new Event());
        }
    }

    /**
     * With no selection, all three items are disabled. "New" is enabled for a database or a
     * collection. Rename and drop are enabled only for a collection in addedCollections.
     */
    private void enableCollectionToolbar(Tree connTree) {
        TreeItem[] selection = connTree.getSelection();
        if (selection == null || selection.length == 0) {
            tbitNewCollection.setEnabled(false);
            tbitRenameCollection.setEnabled(false);
            tbitDropCollection.setEnabled(false);
            return;
        }

        final Object selData = selection[0].getData();
        // Both are reset first, so that only the collection branch can turn them back on.
        tbitRenameCollection.setEnabled(false);
        tbitDropCollection.setEnabled(false);
        if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            tbitNewCollection.setEnabled(true);
            tbitRenameCollection.setEnabled(addedCollections.contains(collectionNode));
            tbitDropCollection.setEnabled(addedCollections.contains(collectionNode));
        } else if (selData instanceof DatabaseNode) {
            tbitNewCollection.setEnabled(true);
        } else {
            tbitNewCollection.setEnabled(false);
        }
    }


    /**
     * Removes the selected collection node from its parent database and from addedCollections,
     * then refreshes the tree. Only added collections can reach this through the toolbar or the
     * menu.
     */
    private void dropCollection(Tree connTree, TreeViewer treeViewer) {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        final Object selData = sel[0].getData();
        if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            DatabaseNode parent = collectionNode.getParent();
            parent.removeCollection(collectionNode);
            treeViewer.refresh(true);
            addedCollections.remove(collectionNode);
            // Runs the selection listener, so that OK and the toolbar reflect the selection left
            // after the node is gone.
            connTree.notifyListeners(SWT.Selection, new Event());
        }

    }

    /**
     * Renames the selected collection node to the value from the prompt, then reselects it so the
     * tree listener records the new name as the target.
     */
    private void renameCollection(Tree connTree, TreeViewer treeViewer) {
        TreeItem[] sel = connTree.getSelection();
        if (sel == null || sel.length == 0) {
            return;
        }
        final Object selData = sel[0].getData();
        if (selData instanceof CollectionNode) {
            CollectionNode collectionNode = (CollectionNode) selData;
            InputDialog dlg = new InputDialog(getShell(), "Rename Collection", "Collection Name", collectionNode.getName(), null);
            int res = dlg.open();
            if (res != IDialogConstants.OK_ID) {
                return;
            }
            String collName = dlg.getValue();
            collectionNode.setName(collName);
            treeViewer.refresh(true);
            StructuredSelection selection = new StructuredSelection(collectionNode);
            treeViewer.setSelection(selection, true);
            connTree.notifyListeners(SWT.Selection, new Event());
        }
    }

    /**
     * Set only when a collection node is selected in the tree, and empty until then.
     */
    public String getTargetDatabase() {
        return targetDatabase;
    }

    public String getTargetCollection() {
        return targetCollection;
    }


    /**
     * Opens the field chooser on the current schema with the present choice preselected. On OK the
     * chosen fields replace the selection as path names, and the count label is updated.
     * Cancelling leaves the selection unchanged.
     */
    protected void chooseFields() {
        dlgChooseFields = new FieldChooserTwoColsDialog(getShell(), schemaDoc);
        dlgChooseFields.setChosenFieldNames(csvOptions.selectedFields);
        int res = dlgChooseFields.open();
        if (res != IDialogConstants.OK_ID) {
            dlgChooseFields = null;
            return;
        }
        // The selection is cleared before refilling, so the result is exactly the fields the
        // chooser returned.
        csvOptions.selectedFields.clear();
        for (Field selectedField : dlgChooseFields.getChosenFields()) {
            csvOptions.selectedFields.add(selectedField.getPathName());
        }
        lblSelFieldsCounts.setText(csvOptions.selectedFields.size() + " field(s) chosen");
        dlgChooseFields = null;
    }

    /**
     * Scans only when no schema exists yet and the scanner is idle, so choosing CSV a second time
     * does not start a second scan.
     */
    private void startSchemaScan() {
        if ((schemaDoc.getFields().size() == 0) && schemaScanner.isDone()) {
            QueryResult result = resultGetter.apply(null);

            // The current result is scanned when it has documents and either has no projection or
            // the source is not the entire collection. For the entire collection, a projected
            // result is not used.
            if (result != null && (!result.hasProjection() || currExportSource != ExportSource.ENTIRE_COLLECTION) && (result.getDocsContainer().getDocuments().size() != 0)) {
                Logger.debug("Analyzing result set");
                schemaScanner.scanAsync(result.getDocsContainer().getDocuments(), this);
            } else {
                Logger.debug("hitting DB");
                // Otherwise the scan reads documents from the source collection, as many as the
                // configured initial document count.
                schemaScanner.readAndScanDocuments(connection, srcDatabase, srcCollection, AppProperties.INSTANCE.getInitNumDocsInDocsView(), this);
            }
        }
    }

    @Override
    public int open() {
        int res = super.open();
        if (res != IDialogConstants.OK_ID) {
            if (targetConnection != null) {
                connectionManager.closeConnection(targetConnection);
            }
        }

        return res;
    }


    /**
     * Returns the active target kind. It is null only if read before the dialog area is created.
     */
    public ExportContainer getTarget() {
        return currentTargetOptions;
    }

    /**
     * Returns the last path typed or picked. It keeps its value even when another target was
     * chosen later.
     */
    public String getTargetFilePath() {
        return targetFilePath;
    }


    /**
     * Returns null when no target connection was picked.
     */
    public Connection getTargetConnection() {
        return targetConnection;
    }

    /**
     * Callback from the schema scanner, which may run on another thread. All work is posted to the
     * display thread with asyncExec because it touches the schema field, the open field chooser
     * and a label. A result that arrives after the dialog closed is dropped.
     */
    @Override
    public void schemaScanDone(final Document schemaDocument, boolean errorOccurred) {
        final Shell shell = getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                Logger.debug("schema scan done");
                // The new schema replaces the old one, which also stops startSchemaScan from
                // scanning again.
                schemaDoc = schemaDocument;
                if (dlgChooseFields != null) {
                    dlgChooseFields.setSchemaDoc(schemaDoc);
                }
                // Fields the user already chose are kept. Only an empty selection is filled by
                // default, with the fields that getEmbeddedFields(true) returns.
                if (csvOptions.selectedFields.size() == 0) {
                    List<Field> leafFields = schemaDoc.getEmbeddedFields(true);
                    for (Field field : leafFields) {
                        csvOptions.selectedFields.add(field.getPathName());
                    }
                    // The label is gone once another format replaced the CSV options.
                    if (!lblSelFieldsCounts.isDisposed()) {
                        lblSelFieldsCounts.setText(csvOptions.selectedFields.size() + " field(s) chosen");
                    }
                }

            }
        });

    }


}
