/*
 * A modal dialog that lists saved connection infos in a table and passes each user action (new,
 * quick connect, edit, delete, clone, connect, drag to reorder or copy) to the GUIActionHandler
 * given at construction. Row-based actions send the selected row index, which matches the position
 * in the list shown, because the viewer draws one row per list element in order.
 * setConnectionInfoList caches the list, so it can be called before the widgets exist;
 * createContents then applies the cache once the dialog area and button bar are built.
 * setActionsEnabled switches all selection-dependent controls together. beginConnect disables them
 * while a connection request runs, and cancelPressed either cancels that request or closes the
 * dialog.
 */
package t3.utils.connman;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.OperatingSystem;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.properties.AppProperties;

public class ConnectionManagerWindow extends SmartSizeDialogBase {

    /**
     * Receives every action from the toolbar, menu, table and buttons. It is also asked for the
     * connection count when a drop is checked and whether a connect is in progress when Close is
     * pressed.
     */
    private final GUIActionHandler manager;

    /**
     * Classpath image paths resolved through ImageSource.getImage: the 24x24 set is used on the
     * toolbar, and the 16x16 set below is used in the context menu.
     */
    public static final String IR_NEWCONN = "/t3/utils/fc/connman/toolbar/24x24/database_add.png";
    public static final String IR_QUICKCONN = "/t3/utils/fc/connman/toolbar/24x24/database_lightning.png";
    public static final String IR_EDIT = "/t3/utils/fc/connman/toolbar/24x24/page_white_edit.png";
    public static final String IR_DELETE = "/t3/utils/fc/connman/toolbar/24x24/page_white_delete.png";
    public static final String IR_CLONE = "/t3/utils/fc/connman/toolbar/24x24/page_white_copy.png";

    public static final String IR_EDIT_SMALL = "/t3/utils/fc/connman/menu/16x16/page_white_edit.png";
    public static final String IR_DELETE_SMALL = "/t3/utils/fc/connman/menu/16x16/page_white_delete.png";
    public static final String IR_CLONE_SMALL = "/t3/utils/fc/connman/menu/16x16/page_white_copy.png";
    public static final String IR_QUICKCONN_SMALL = "/t3/utils/fc/connman/menu/16x16/mini_connect.png";

    private Button btnShowOnStartup;
    private TableViewer tv;
    private Table connectionTable;
    private ToolItem newConn;
    private ToolItem quickConn;
    private ToolItem editConn;
    private ToolItem removeConn;
    private ToolItem cloneConn;
    private MenuItem miConnect;
    private MenuItem miEdit;
    private MenuItem miRemove;
    private MenuItem miClone;

    /**
     * The last list passed to setConnectionInfoList, or null if none has been passed yet. It is
     * kept so that a list set before the widgets exist can still be shown by createContents.
     */
    private ArrayList<ConnectionInfo> connectionInfoListCache = null;

    @SuppressWarnings("static-access")
    public ConnectionManagerWindow(Shell parent, GUIActionHandler manager) {
        super(parent);
        // With block-on-open, the JFace open() call does not return until the dialog is closed.
        this.setBlockOnOpen(true);
        this.setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
        setShellText("Connection Manager");
        this.manager = manager;
    }

    @Override
    protected Control createContents(Composite parent) {
        // The superclass builds both the dialog area and the button bar here. So tv,
        // connectionTable and the OK button only exist after this call, and the cached list cannot
        // be applied any earlier.
        Composite contents = (Composite) super.createContents(parent);

        if (null != connectionInfoListCache) {
            tv.setInput(connectionInfoListCache);
            if (connectionInfoListCache.size() > 0) {
                // Selects the first row, so that Connect, Edit, Delete and Clone are usable as
                // soon as the dialog opens.
                connectionTable.setSelection(0);
            }
        }

        // Now that the table is populated, properly enable/disable all of the relevant table-related widgets
        if (connectionTable.getSelectionIndex() >= 0) {
            setActionsEnabled(true);
            connectionTable.setFocus();
        }
        else {
            setActionsEnabled(false);
        }

        return contents;
    }

    @SuppressWarnings("unused")
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        // The hints set the initial size of the dialog area to 640 by 300 pixels; FILL_BOTH lets
        // it grow when the shell is resized.
        GridData gd_container = new GridData(GridData.FILL_BOTH);
        gd_container.widthHint = 640;
        gd_container.heightHint = 300;
        container.setLayoutData(gd_container);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        container.setLayout(layout);

        // Use the shell's own toolbar if the platform provides one
        ToolBar toolBar = getShell().getToolBar();
        // Shell.getToolBar returns null on platforms without a native shell toolbar, so a flat
        // toolbar is placed at the top of the container instead.
        if (toolBar == null) {
            toolBar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
        }
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        newConn = new ToolItem(toolBar, SWT.PUSH);
        newConn.setText("&New Connection");
        newConn.setImage(ImageSource.getImage(IR_NEWCONN));
        newConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                manager.createNewConnection();
            }
        });

        quickConn = new ToolItem(toolBar, SWT.PUSH);
        quickConn.setText("&Quick Connect");
        quickConn.setImage(ImageSource.getImage(IR_QUICKCONN));
        quickConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                manager.showQuickConnect(getShell());
            }
        });

        new ToolItem(toolBar, SWT.SEPARATOR);

        editConn = new ToolItem(toolBar, SWT.PUSH);
        editConn.setText("&Edit");
        editConn.setImage(ImageSource.getImage(IR_EDIT));
        // Edit, Delete and Clone need a selected row, so they start disabled; setActionsEnabled
        // turns them on once a row is selected.
        editConn.setEnabled(false);
        editConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginEditConnection();
            }
        });

        removeConn = new ToolItem(toolBar, SWT.PUSH);
        removeConn.setText("&Delete");
        removeConn.setImage(ImageSource.getImage(IR_DELETE));
        removeConn.setEnabled(false);
        removeConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginRemoveConnection();
            }
        });

        cloneConn = new ToolItem(toolBar, SWT.PUSH);
        cloneConn.setText("&Clone");
        cloneConn.setImage(ImageSource.getImage(IR_CLONE));
        cloneConn.setEnabled(false);
        cloneConn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginCloneConnection();
            }
        });

        // The table is given its own composite because TableColumnLayout must be the layout of a
        // composite whose only child is the table.
        Composite tablePanel = new Composite(container, SWT.NONE);
        tablePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        connectionTable = new Table(tablePanel, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        connectionTable.setHeaderVisible(true);
        connectionTable.setLinesVisible(true);

        TableColumn col1 = new TableColumn(connectionTable, SWT.NONE);
        col1.setText("Name");

        TableColumn col2 = new TableColumn(connectionTable, SWT.NONE);
        col2.setText("DB Server");

        TableColumn col3 = new TableColumn(connectionTable, SWT.NONE);
        col3.setText("Security");
        TableColumn col4 = null;

        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        // Column widths are shared by weight, 20:10:20 out of 50: Name gets 40%, DB Server 20% and
        // Security 40% of the table width, and the shares are kept when the dialog is resized.
        tableColumnLayout.setColumnData(col1, new ColumnWeightData(20));
        tableColumnLayout.setColumnData(col2, new ColumnWeightData(10));
        tableColumnLayout.setColumnData(col3, new ColumnWeightData(20));
        connectionTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

            }

        });
        connectionTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A double click connects to the selected row; beginConnect does nothing but
                // disable the actions if no row is selected.
                beginConnect();
            }
        });
        connectionTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // Pressing Enter in the table also connects, just as a double click does.
                if (e.keyCode == SWT.CR) {
                    beginConnect();
                }
            }

        });

        tv = new TableViewer(connectionTable);
        TableViewerColumn tvCol1 = new TableViewerColumn(tv, col1);
        TableViewerColumn tvCol2 = new TableViewerColumn(tv, col2);
        TableViewerColumn tvCol3 = new TableViewerColumn(tv, col3);
        // ArrayContentProvider takes the ArrayList given to setInput and shows its elements in
        // list order. This is what lets the row index stand for the list index in every call to
        // the manager.
        tv.setContentProvider(new ArrayContentProvider());
        tvCol1.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                // Each label provider returns an empty string for anything that is not a
                // ConnectionInfo, so the row stays blank instead of failing.
                if (element != null && element instanceof ConnectionInfo) {
                    return ((ConnectionInfo) element).getName();
                }
                else {
                    return "";
                }
            }
        });
        tvCol2.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element != null && element instanceof ConnectionInfo) {
                    ConnectionInfo info = (ConnectionInfo) element;
                    return info.toShortString();
                }
                else {
                    return "";
                }
            }
        });
        tvCol3.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element != null && element instanceof ConnectionInfo) {
                    ConnectionInfo info = (ConnectionInfo) element;
                    // Builds the Security text from parts, each ending in a space. For example,
                    // authentication with user "reader" on database "db1" plus SSL gives "reader @
                    // db1 (SSL) ", and with no options set the cell is empty.
                    String details = "";
                    if (info.isUseAuthentication()) {
                        details += info.getUserName() + " @ " + info.getUserDB() + " ";
                    }
                    if (info.isUseSSL()) {
                        details += "(SSL) ";
                    }
                    if (info.isUseSSH()) {
                        details += "(SSH) ";
                    }

                    return details;
                }
                else {
                    return "";
                }
            }
        });

        // Drag and drop happen inside this same table. The text payload is just the selected row
        // index, so dragging row 3 sends "3", and performDrop parses it back to find the source
        // row.
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
        Transfer[] transferTypes = new Transfer[] {TextTransfer.getInstance()};
        tv.addDragSupport(operations, transferTypes, new DragSourceAdapter() {

            @Override
            public void dragSetData(DragSourceEvent event) {
                // The payload comes from the table's current selection index, not from the row
                // under the pointer. With no selection it is "-1", which performDrop rejects in
                // its range check.
                String selection = String.valueOf(connectionTable.getSelectionIndex());
                if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
                    event.data = selection;
                }
            }
        });

        tv.addDropSupport(operations, transferTypes, new ViewerDropAdapter(tv) {
            // These fields carry state from drop() and validateDrop() into performDrop(), since
            // performDrop only receives the dragged data.
            private ConnectionInfo targetInfo = null;
            private int targetLocation = -1;
            private int targetOperation = -1;

            @Override
            public void drop(DropTargetEvent event) {
                // The target row and its position (before, on or after) are read from the event
                // here, before super.drop calls performDrop.
                Object target = determineTarget(event);
                if (target != null && target instanceof ConnectionInfo) {
                    targetLocation = determineLocation(event);
                    targetInfo = (ConnectionInfo) target;
                }
                super.drop(event);
            }

            @Override
            public boolean performDrop(Object data) {
                // The drop is refused when there is no target row or the payload is not text.
                if (targetInfo == null || data == null || !(data instanceof String)) {
                    return false;
                }

                // Find the index and move the connection.
                int index = -1;
                try {
                    index = Integer.parseInt((String) data);
                }
                catch (NumberFormatException ex) {
                    return false;
                }
                // The parsed index is checked against the handler's count, so stale or foreign
                // text cannot name a row that no longer exists.
                if (index < 0 || index >= manager.getNumberConnectionInfos()) {
                    return false;
                }

                if (targetLocation == LOCATION_NONE) {
                    // Ignore this case for now.
                    return false;
                }

                // Only LOCATION_AFTER places the moved row below the target; dropping on the row
                // itself counts as above it. For example, dragging row 4 onto the upper half of
                // row 1 calls shuffle(row1Info, 4, false, copy), where copy is true only for a
                // DROP_COPY operation.
                boolean below = true;
                if (targetLocation == LOCATION_BEFORE || targetLocation == LOCATION_ON) {
                    below = false;
                }
                manager.shuffle(targetInfo, index, below, targetOperation == DND.DROP_COPY);
                return true;
            } // end perform drop

            @Override
            public boolean validateDrop(Object target, int operation, TransferData transferType) {
                if (target == null) {
                    return false;
                }
                // validateDrop is the only place that receives the operation, so it is stored here
                // for performDrop to read later.
                targetOperation = operation;
                return true;
            }

        });

        // The layout is set after all columns have their weight data, so the first layout pass
        // already uses the weights.
        tablePanel.setLayout(tableColumnLayout);

        // The context menu repeats the row actions of the toolbar. Its items start disabled and
        // setActionsEnabled switches them together with the toolbar items.
        Menu menu = new Menu(connectionTable);
        miConnect = new MenuItem(menu, SWT.PUSH);
        new MenuItem(menu, SWT.SEPARATOR);
        miEdit = new MenuItem(menu, SWT.PUSH);
        miRemove = new MenuItem(menu, SWT.PUSH);
        miClone = new MenuItem(menu, SWT.PUSH);

        miConnect.setText("&Connect");
        miEdit.setText("&Edit...");
        miRemove.setText("&Delete...    ");
        miClone.setText("&Clone...");

        miConnect.setImage(ImageSource.getImage(IR_QUICKCONN_SMALL));
        miEdit.setImage(ImageSource.getImage(IR_EDIT_SMALL));
        miRemove.setImage(ImageSource.getImage(IR_DELETE_SMALL));
        miClone.setImage(ImageSource.getImage(IR_CLONE_SMALL));
        miConnect.setEnabled(false);
        miEdit.setEnabled(false);
        miRemove.setEnabled(false);
        miClone.setEnabled(false);
        // Connect is marked as the default item, so it is shown as the main entry of the menu.
        menu.setDefaultItem(miConnect);

        miConnect.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginConnect();
            }
        });

        miEdit.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginEditConnection();
            }
        });

        miRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginRemoveConnection();
            }
        });

        miClone.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                beginCloneConnection();
            }
        });

        connectionTable.setMenu(menu);

        if (OperatingSystem.isMac()) {
            // Mac only: pack the table, redraw its parent and lay the parent out again afterwards
            connectionTable.pack();
            connectionTable.getParent().redraw();
            // The layout pass is queued with asyncExec, so it runs on the UI thread only after the
            // current work, including the rest of the dialog construction, has finished.
            connectionTable.getDisplay().asyncExec(() -> {
                connectionTable.getParent().layout(true, true);
            });
        }

        return container;
    }

    /**
     * Passes the selected row index to the handler. If nothing is selected, the row actions are
     * disabled instead, so the controls match the table again.
     */
    private void beginEditConnection() {
        int index = connectionTable.getSelectionIndex();
        if (index < 0) {
            setActionsEnabled(false);
            return;
        }

        manager.editConnection(index);
    }

    private void beginRemoveConnection() {
        int index = connectionTable.getSelectionIndex();
        if (index < 0) {
            setActionsEnabled(false);
            return;
        }

        // TableItem.getText() returns the first column, so the confirmation names the connection
        // by its Name cell. The handler is only called if the user confirms.
        boolean confirmed = MessageDialog.openConfirm(getShell(), "Are you sure?",
                String.format("You are about to permanently delete:%n\"%s\"%n%nAre you sure?", connectionTable.getItem(index).getText()));

        if (confirmed) {
            manager.removeConnection(index);
        }

    }

    /**
     * Works like beginEditConnection: it needs a selected row and otherwise only disables the row
     * actions.
     */
    private void beginCloneConnection() {

        int index = connectionTable.getSelectionIndex();
        if (index < 0) {
            setActionsEnabled(false);
            return;
        }

        manager.cloneConnection(index);

    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The Show on startup checkbox is only added when the current tool is DM; for other tools
        // the bar holds just Connect and Close.
        if (App.getCurrentTool().equals(App.T3Tools.DM)) {
            createShowOnStartupButton(parent);
        }

        createButton(parent, IDialogConstants.OK_ID, "Connect", true);
        // Connect starts disabled; createContents enables it if a row is selected once the list
        // has been applied.
        getButton(IDialogConstants.OK_ID).setEnabled(false);

        createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
    }

    private void createShowOnStartupButton(Composite parent) {

        // stretch the button bar across the whole row
        parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // create a checkbox at the beginning of the row
        btnShowOnStartup = new Button(parent, SWT.CHECK);
        btnShowOnStartup.setLayoutData(GridDataFactory.fillDefaults().create());
        btnShowOnStartup.setText("Show on startup");
        // The checkbox shows the stored preference, and each toggle writes it and saves the
        // properties at once, without waiting for the dialog to close.
        btnShowOnStartup.setSelection(AppProperties.INSTANCE.isShowConnectionManagerOnStartup());
        btnShowOnStartup.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                AppProperties.INSTANCE.setShowConnectionManagerOnStartup(btnShowOnStartup.getSelection());
                AppProperties.INSTANCE.save();
            }
        });

        // now create a spacer to force the next buttons toward the right
        Label spacer = new Label(parent, SWT.NONE);
        spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // since we added 2 items to the bar, we have to increase the columns.
        GridLayout layout = (GridLayout) parent.getLayout();
        layout.numColumns += 2;
        // Equal-width columns would make the checkbox and the spacer as wide as the buttons, so
        // the setting is turned off here.
        layout.makeColumnsEqualWidth = false;

    }

    @Override
    protected void okPressed() {
        // Connect does not call super.okPressed, so pressing it starts a connection instead of
        // closing the dialog with OK.
        this.beginConnect();
    }

    @Override
    protected void cancelPressed() {
        // While a connection is in progress, Close acts as Cancel. It stops the request and
        // re-enables the controls that beginConnect turned off, and the dialog stays open.
        if (this.manager.isConnecting()) {
            manager.cancelConnect();
            this.setActionsEnabled(true);
            this.setConnectActionsEnabled(true);
        }
        else {
            super.cancelPressed();
        }
    }

    private void beginConnect() {
        int index = connectionTable.getSelectionIndex();
        if (index < 0) {
            setActionsEnabled(false);
            return;
        }
        // Every action is disabled before the request, so no second connect, edit or new
        // connection can start while one is running.
        setActionsEnabled(false);
        setConnectActionsEnabled(false);

        boolean requestStarted = false;
        try {
            // An exception from the handler is logged and treated the same as a request that never
            // started, so the controls come back.
            requestStarted = manager.connect(manager.getConnectionInfo(index), GUIActionHandler.ConnectionMode.CONNECT);
        }
        catch (Exception ex) {
            Logger.error(ex, "Unexpected Exception while attempting to connect.");
        }

        /* Only allows the window to change actions while connecting (to not mess up the flow.)
         * if this returns false then we bypass the confirmation of a connection completing 
         * and just enable all the controls again to re-allow input.
         */
        if (false == requestStarted) {
            // When the request did start, the controls stay disabled here; cancelPressed is one
            // path shown that turns them back on.
            setActionsEnabled(true);
            connectionTable.setEnabled(true);
            setConnectActionsEnabled(true);
        }

    }

    @SuppressWarnings("deprecation")
    void setConnectionInfoList(ArrayList<ConnectionInfo> connectionInfoList, int selIndex) {
        // The list is cached first, so that a call made before createDialogArea has run (tv still
        // null) is shown later by createContents.
        this.connectionInfoListCache = connectionInfoList;
        if (tv == null) {
            return;
        }

        tv.setInput(connectionInfoList);
        // A negative selIndex leaves the selection alone. The actions are then enabled or disabled
        // to match whatever row is actually selected after the new input.
        if (selIndex >= 0) {
            connectionTable.setSelection(selIndex);
        }

        this.setActionsEnabled(connectionTable.getSelectionIndex() >= 0);
    }

    void setActionsEnabled(boolean enabled) {
        // Returns early once the shell is disposed, so calls that arrive after the dialog has
        // closed do not touch destroyed widgets.
        if (this.getShell().isDisposed()) {
            return;
        }
        editConn.setEnabled(enabled);
        removeConn.setEnabled(enabled);
        cloneConn.setEnabled(enabled);
        getButton(IDialogConstants.OK_ID).setEnabled(enabled);
        miClone.setEnabled(enabled);
        miRemove.setEnabled(enabled);
        miEdit.setEnabled(enabled);
        miConnect.setEnabled(enabled);
    }

    /**
     * New Connection and Quick Connect do not need a selected row, so they are handled apart from
     * setActionsEnabled and are only turned off while a connect is running.
     */
    void setConnectActionsEnabled(boolean enabled) {
        newConn.setEnabled(enabled);
        quickConn.setEnabled(enabled);
    }

}
