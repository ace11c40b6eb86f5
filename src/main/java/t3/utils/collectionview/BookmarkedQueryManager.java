/*
 * Dialog that lists the bookmarked queries in a four-column table (name, query, projection, sort),
 * where only the name can be edited in place. Selecting exactly one row enables the Use Bookmark
 * button. okPressed stores that row's PreviousQuery, which the caller reads through
 * getSelectedQuery after the dialog closes. Removing rows with Delete or the popup marks each
 * selected bookmark deleted, commits once, refreshes the viewer and checks the button state again.
 * The popup menu is rebuilt on every showing so it reflects the current selection.
 */
package t3.utils.collectionview;

import java.util.EventObject;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import t3.utils.OperatingSystem;
import t3.utils.docsview.T3FocusCellOwnerDrawHighlighter;
import t3.utils.docsview.T3TableViewer;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class BookmarkedQueryManager extends SmartSizeDialogBase {

    private Table bookmarkTable;
    /**
     * Stays null unless okPressed ran with a row selected, for example when the dialog is closed
     * with Close.
     */
    private PreviousQuery selectedQuery = null;
    private T3TableViewer tvBookmarks;

    public BookmarkedQueryManager(Shell parentShell) {
        super(parentShell);
        setShellText("Bookmark Manager");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Starts disabled because nothing is selected when the dialog opens; selectionChanged
        // turns it on.
        createButton(parent, IDialogConstants.OK_ID, "&Use Bookmark", true).setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, "&Close", false);
    }

    @Override
    protected void okPressed() {
        // The Enter key and the popup also reach here. With no selection the dialog stays open;
        // with several rows selected, only the first one is used.
        TableItem [] sel = bookmarkTable.getSelection();
        if(sel == null || sel.length == 0) return;
        selectedQuery = (PreviousQuery)sel[0].getData();
        super.okPressed();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        // Asks for a 500x250 dialog area that does not shrink below 400x100.
        GridData gd_container = new GridData(GridData.FILL, GridData.FILL, true, true);
        gd_container.widthHint = 500;
        gd_container.heightHint = 250;
        gd_container.minimumHeight = 100;
        gd_container.minimumWidth = 400;
        container.setLayoutData(gd_container);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 10;
        layout.marginWidth = 10;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 10;
        container.setLayout(layout);

        // Create table

        Composite containerTable = new Composite(container, SWT.NONE);
        GridData gridLayoutData = new GridData(GridData.FILL, GridData.FILL, true, true);
        containerTable.setLayoutData(gridLayoutData);

        // SWT.MULTI allows removing several bookmarks at once, but using a bookmark requires
        // exactly one selected row.
        bookmarkTable = new Table(containerTable, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
        bookmarkTable.setHeaderVisible(true);
        if(OperatingSystem.isWindows()) bookmarkTable.setLinesVisible(false);
        else bookmarkTable.setLinesVisible(true);
        bookmarkTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectionChanged();
            }
        });

        TableColumn col1, col2, col3, col4;

        col1 = new TableColumn(bookmarkTable, SWT.NULL);
        col1.setText("Name");

        col2 = new TableColumn(bookmarkTable, SWT.NULL);
        col2.setText("Query");

        col3 = new TableColumn(bookmarkTable, SWT.NULL);
        col3.setText("Projection");

        col4 = new TableColumn(bookmarkTable, SWT.NULL);
        col4.setText("Sort");

        // Weights of 2:2:1:1 give Name and Query a third of the width each and Projection and Sort
        // a sixth each, for example 200, 200, 100 and 100 pixels out of 600. The layout is set on
        // containerTable, the table's own parent, as TableColumnLayout requires.
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableColumnLayout.setColumnData(col1, new ColumnWeightData(2));
        tableColumnLayout.setColumnData(col2, new ColumnWeightData(2));
        tableColumnLayout.setColumnData(col3, new ColumnWeightData(1));
        tableColumnLayout.setColumnData(col4, new ColumnWeightData(1));

        containerTable.setLayout(tableColumnLayout);

        tvBookmarks = new T3TableViewer(bookmarkTable);

        TableViewerColumn tvCol1 = new TableViewerColumn(tvBookmarks, col1);
        tvCol1.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Rows that are not PreviousQuery objects show an empty cell.
                if(!(element instanceof PreviousQuery)) return "";
                return ((PreviousQuery)element).name;
            }
        });

        TableViewerColumn tvCol2 = new TableViewerColumn(tvBookmarks, col2);
        tvCol2.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if(!(element instanceof PreviousQuery)) return "";
                return ((PreviousQuery)element).query;
            }
        });

        TableViewerColumn tvCol3 = new TableViewerColumn(tvBookmarks, col3);
        tvCol3.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if(!(element instanceof PreviousQuery)) return "";
                return ((PreviousQuery)element).projection;
            }
        });

        TableViewerColumn tvCol4 = new TableViewerColumn(tvBookmarks, col4);
        tvCol4.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if(!(element instanceof PreviousQuery)) return "";
                return ((PreviousQuery)element).sort;
            }
        });

        // Only the Name column has editing support; the other columns are read-only.
        tvCol1.setEditingSupport(new BookmarkCellEditor(tvBookmarks));

        // Tracks which cell has keyboard focus and paints its highlight, which the editor
        // activation below depends on.
        TableViewerFocusCellManager focusCellManager = new TableViewerFocusCellManager(tvBookmarks,
          new T3FocusCellOwnerDrawHighlighter(tvBookmarks));
        tvBookmarks.setFocusCellManager(focusCellManager);

        ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(tvBookmarks) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                // A double-click opens the editor unless it came from mouse button 3, the right
                // button.
                if(event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION) {
                    EventObject source = event.sourceEvent;

                    //prevent editor activation on right-clicks
                    if (source instanceof MouseEvent && ((MouseEvent) source).button == 3)
                        return false;

                    return true;
                }
                else{
                    // Keyboard, programmatic and traversal activation work only when exactly one
                    // row is selected. Enter is also handled by the table's key listener, which
                    // calls okPressed.
                    boolean singleSelect = ((IStructuredSelection) tvBookmarks.getSelection()).size() == 1;
                    return singleSelect && (event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                            || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2)
                            || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.CR)
                            || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL);
                }
            }
        };

        // KEYBOARD_ACTIVATION lets key presses reach the strategy above, and TABBING_HORIZONTAL
        // moves the editor across columns with Tab.
        TableViewerEditor.create(tvBookmarks, focusCellManager, activationSupport, ColumnViewerEditor.TABBING_HORIZONTAL
                | ColumnViewerEditor.KEYBOARD_ACTIVATION);

        tvBookmarks.setContentProvider(new ArrayContentProvider());
        // Later calls to refresh read this same input object again, so removals appear only
        // through changes to that object.
        tvBookmarks.setInput(PreviousQuery.getBookmarks());

        bookmarkTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.keyCode == SWT.DEL) {
                    removeQuery();
                } else if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    // Enter or keypad Enter uses the selected bookmark at once, with the same
                    // checks as the button.
                    okPressed();
                } else if(e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) {
                    // Ctrl-A
                    bookmarkTable.selectAll();
                    selectionChanged(); // selectAll fires no selection event
                }
            }
        });

        // On Mac the table is packed and a full relayout is deferred with asyncExec until the
        // current event has finished.
        if(OperatingSystem.isMac()) {
            bookmarkTable.pack();
            bookmarkTable.getParent().redraw();
            bookmarkTable.getDisplay().asyncExec(() -> {
                bookmarkTable.getParent().layout(true, true);
            });
        }

        addPopup();

        return container;
    }

    private void selectionChanged() {
        TableItem [] sel = bookmarkTable.getSelection();
        // Zero or several selected rows disable the button. This runs after selection events,
        // Ctrl-A, removal and clearing.
        getButton(IDialogConstants.OK_ID).setEnabled(sel != null && sel.length == 1);
    }

    private void addPopup() {
        final Menu popupMenu = new Menu(bookmarkTable);
        bookmarkTable.setMenu(popupMenu);

        popupMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                MenuItem[] items = popupMenu.getItems();
                for(MenuItem item : items)
                    item.dispose();

                TableItem[] sel = bookmarkTable.getSelection();
                // With nothing selected the menu stays empty, so Clear Bookmarks is only offered
                // when a row is selected.
                if(sel == null || sel.length == 0) return;

                {
                    AccMenuItem mnRun = new AccMenuItem(popupMenu, SWT.NONE);
                    mnRun.setText("&Use Bookmark");
                    mnRun.setAccelerator(SWT.CR);
                    // Shown but disabled when several rows are selected, matching the OK button
                    // rule.
                    mnRun.setEnabled(sel.length == 1);
                    mnRun.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            okPressed();
                        }
                    });
                    popupMenu.setDefaultItem(mnRun);
                }

                {
                    AccMenuItem mnRemove = new AccMenuItem(popupMenu, SWT.NONE);
                    mnRemove.setText("&Remove");
                    mnRemove.setAccelerator(SWT.DEL);
                    mnRemove.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            removeQuery();
                        }
                    });
                }

                {
                    new MenuItem(popupMenu, SWT.SEPARATOR);
                }

                {
                    AccMenuItem mnRemoveAll = new AccMenuItem(popupMenu, SWT.NONE);
                    mnRemoveAll.setText("Clear &Bookmarks");
                    mnRemoveAll.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Clears every bookmark whatever is selected, then refreshes the table
                            // and the button state.
                            PreviousQuery.clearBookmarks();
                            tvBookmarks.refresh(true, true);
                            selectionChanged();
                        }
                    });
                }
            }
        });
    }

    private void removeQuery() {
        TableItem [] sel = bookmarkTable.getSelection();
        if(sel == null || sel.length == 0) return;
        // Rows whose data is not a PreviousQuery are skipped. commitBookmarks runs once after the
        // loop, so all deletions are committed together.
        for(TableItem item: sel) {
            if(item.getData() instanceof PreviousQuery) {
                ((PreviousQuery)item.getData()).deleteFromBookmarks();
            }
        }
        PreviousQuery.commitBookmarks();

        tvBookmarks.refresh(true, true);
        selectionChanged();
    }

    /**
     * Returns null when the dialog was closed without using a bookmark.
     */
    public PreviousQuery getSelectedQuery() {
        return selectedQuery;
    }
}
