/*
 * Adds a query front end and database/collection information to the inherited documents view. The
 * base query text is mirrored into queryJson on every edit. Projection and sort live either in
 * their text fields or, while those are hidden, in string caches. The find, findOne, count,
 * explain and export paths all read these three values and hand them to the docs view controller,
 * and malformed JSON is routed to handleJsonParseException. When the history toolbar exists, find
 * and findOne runs are written to the PreviousQuery history. The history and bookmark menus are
 * rebuilt each time they open and feed the chosen entry back through applyQuery, while showResult
 * and operationDone update the info bar and the projection flag.
 */
package t3.utils.collectionview;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.App;
import t3.utils.OperatingSystem;
import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.docsview.DocsViewContainer;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.export.ExportContainer;
import t3.utils.export.ExportDocumentsDialog;
import t3.utils.export.ExportFormat;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.json.JsonDocEditor;
import t3.utils.json.JsonParseException;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;

/**
 * Extends the docs view with database/ collection navigation and a search box to perform queries.
 *
 */
public abstract class CollectionViewer extends DocsViewContainer {

    /**
     * Object used to cover various auxiliary features for the database
     */
    protected Composite databaseInfoBar = null;
    /**
     * Host description label.
     */
    protected Label lblHostDescription;
    /**
     * Database label.
     */
    protected Label lblDB;
    /**
     * Collection label.
     */
    protected Label lblColl;
    /**
     * Collection image.
     */
    protected Label collImage;
    /**
     * Search box elements
     */
    protected String queryJson = "";
    /**
     * True when queryJson should be returned without reformatting, either because the multi-line
     * editor supplied it or because getQueryJson has already formatted it once. Each edit of the
     * base query field clears it, so the next getQueryJson call formats again.
     */
    protected boolean queryJsonHasUserFormatting = false;
    /**
     * Single-line base query field. Its modify listener copies every change into queryJson, and
     * queries are run with queryJson rather than with this field's text.
     */
    protected Text textQueryBase = null;
    /**
     * Projection and sort fields, with their values cached while the fields are hidden
     */
    private Text textQueryFields = null;
    /**
     * Holds the projection text while textQueryFields is disposed. It is copied into the field
     * when the field is recreated and refreshed from the field when it is hidden. It starts as an
     * empty JSON object.
     */
    private String queryFieldsCache = "{}";
    /**
     * Null whenever the projection and sort rows are hidden. Every getter and setter below checks
     * for null and falls back to the matching cache.
     */
    private Text textQuerySort = null;
    private String querySortCache = "{}";
    /**
     * Taken from the last non-null result in showResult and reset to false by a null result. While
     * it is true, addTableColumn refuses to add columns.
     */
    protected boolean hasProjection = false;
    /**
     * Supplies the value converter, the background and docs view controllers, the connection
     * manager, and the handlers for focus, cancelling and explain results.
     */
    protected final CollectionViewerApp controller;
    /**
     * The group above with all criteria fields
     */
    private Composite searchBox;
    /**
     * Elements used to hide/display the projection and sort text fields
     */
    private boolean showProjectionSort = false;
    /**
     * Clickable icon that toggles the projection and sort rows. Its arrow image follows
     * showProjectionSort: down while the rows are hidden, up while they are shown.
     */
    private Label lblShowProjSort;
    /**
     * Labels for the projection and sort rows. They are created and disposed together with their
     * text fields, so they are null exactly when the fields are.
     */
    private Label lblFields;
    private Label lblSort;
    /**
     * Limit that was in effect when the last findOne ran. runFind restores it when it starts from
     * 0 and the limit it reads is 1.
     */
    private int prevLimit = AppProperties.INSTANCE.getInitNumDocsInDocsView();
    /**
     * Set by a successful findOne and cleared by the next successful queryNext. It tells runFind
     * whether a limit of 1 may have come from findOne.
     */
    private boolean isPrevFindOne = false;

    /**
     * Previous queries - menu to select from
     */
    protected Menu historyMenu;
    /**
     * Bookmarks - like history, with menu to select from
     */
    protected Menu bookmarkMenu;
    /**
     * Whether the history menu includes the "History Manager..." item
     */
    protected boolean isShowHistoryManagerMenuItem = true;
    /**
     * Toolbar bookmark item; its icon shows whether the current query is a selected bookmark
     * or has been changed since.
     */
    private ToolItem tbitBookmark;
    /**
     * Keeps track of the current bookmark selected, if any
     */
    private PreviousQuery currentBookmark = null;
    /**
     * Query history toolbar
     */
    private ToolBar toolbarHistory = null;

    /**
     * Constructor
     *
     * @param parent       parent control
     * @param swtOptions   SWT options used for the control
     * @param controller   controller
     * @param connection   connection
     */
    public CollectionViewer(Composite parent, int swtOptions, CollectionViewerApp controller, Connection connection) {
        // The superclass constructor runs before any field here is assigned, so the value
        // converter must come straight from the controller argument.
        super(parent, swtOptions, controller.createDBValueConverter());
        this.controller = controller;
        // These inherited fields are used later by queryNext, createBackgroundOperation and
        // cancelTask. backgroundOperationController may be null, and then this view serves as its
        // own callback target.
        this.backgroundOperationController = controller.getBackgroundOperationController();
        this.docsViewController = controller.getDocsViewController();
        this.connection = connection;

        // On dispose, the background operation controller stops forwarding callbacks to this view,
        // so operations that finish later no longer reach disposed widgets.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (backgroundOperationController != null) {
                    backgroundOperationController.releaseCallbackForward(CollectionViewer.this);
                }
            }
        });

        // make sure query history and bookmarks are loaded
        if (App.getCurrentTool() == App.T3Tools.DM) {
            // The returned lists are discarded. Only the DM tool touches the history and bookmark
            // stores while the view is being built.
            PreviousQuery.getHistory();
            PreviousQuery.getBookmarks();
        }
    }

    /**
     * Utility method to change icon for the bookmark toolbar item
     *
     * @param bookmark bookmark
     */
    private void updateBookmarkIcon(PreviousQuery bookmark) {
        // Without the history toolbar, tbitBookmark has not been created, so the call does nothing
        // and currentBookmark keeps its value.
        if (toolbarHistory == null) {
            return;
        }

        // currentBookmark decides what a plain click on the star does. Only while it is null does
        // the click offer to save a new bookmark.
        currentBookmark = bookmark;

        tbitBookmark.setToolTipText("Bookmark current query");
        // An empty star marks a query that is unsaved or has been edited; a full star marks fields
        // that still hold a chosen or just-saved bookmark. Any edit in the three query fields
        // passes null here.
        if (currentBookmark == null) {
            tbitBookmark.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/star_empty_tz.png"));
        } else {
            tbitBookmark.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/star.png"));
        }
    }

    /**
     * Copies a stored query into the three fields. Setting the base text fires its modify
     * listener, which updates queryJson and resets the star, so callers that apply a bookmark must
     * call updateBookmarkIcon afterwards.
     */
    protected void applyQuery(PreviousQuery query) {
        setQueryBase(query.query);
        setQueryFields(query.projection);
        setQuerySort(query.sort);

        // The values were set before this step, so while the rows are hidden they go into the
        // caches, and showProjectionAndSort then copies them into the new fields. The rows are
        // only ever opened here, never closed.
        if (query.hasProjection() || query.hasSort()) {
            showProjectionAndSort(true);
        }

        // Moves the caret to the end of each text; for example, a 12-character query leaves the
        // caret at offset 12. The projection and sort fields are skipped when they are hidden.
        textQueryBase.setSelection(query.query.length());
        if (textQueryFields != null) {
            textQueryFields.setSelection(query.projection.length());
        }
        if (textQuerySort != null) {
            textQuerySort.setSelection(query.sort.length());
        }
    }

    /**
     * Call this from your composition to lay out an area that can be used to
     * cover various auxiliary features for the database.
     *
     * Expected to cover a row.
     */
    protected void createDatabaseInfoBar() {
        // A row of icon/label pairs for the host, database and collection. The labels stay empty
        // until showResult fills them from a query result.
        databaseInfoBar = new Composite(this, SWT.NONE);
        databaseInfoBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        GridLayout gridLayout = new GridLayout(8, false);
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 4;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = 5;
        gridLayout.marginRight = 5;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 2;
        databaseInfoBar.setLayout(gridLayout);

        Label hostImage = new Label(databaseInfoBar, SWT.NONE);
        hostImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database_server.png"));

        lblHostDescription = new Label(databaseInfoBar, SWT.NONE);
        lblHostDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        Label dbImage = new Label(databaseInfoBar, SWT.NONE);
        dbImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png"));

        lblDB = new Label(databaseInfoBar, SWT.NONE);
        lblDB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        collImage = new Label(databaseInfoBar, SWT.NONE);
        collImage.setImage(ImageSource.getImage("/t3/utils/fc/connection/16x16/collection.png"));

        lblColl = new Label(databaseInfoBar, SWT.NONE);
        // This is the only widget in the row that grabs horizontal space, so it absorbs the spare
        // width and long collection names have room.
        lblColl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    }

    /**
     * Creates the toolbar with the query history and bookmark menus.
     * @param parent   parent control
     */
    protected void createHistoryToolbar(Composite parent) {
        // Its items are disposed and rebuilt on every show, so the menu always lists the current
        // history without any separate bookkeeping.
        historyMenu = new Menu(getShell(), SWT.POP_UP);
        historyMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                MenuItem[] items = historyMenu.getItems();
                for (MenuItem item : items) {
                    item.dispose();
                }

                // Whoever opened the menu sets this flag: it is true from the toolbar button and
                // false from the Down-arrow key in a query field.
                if (isShowHistoryManagerMenuItem) {
                    MenuItem itemManage = new MenuItem(historyMenu, SWT.NONE);
                    itemManage.setText("&History Manager...");
                    itemManage.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            openHistoryManager();
                        }
                    });
                    new MenuItem(historyMenu, SWT.SEPARATOR);       // separator
                }

                // with the queries, make sure to update the query base
                if (PreviousQuery.getHistory().size() == 0) {
                    MenuItem item = new MenuItem(historyMenu, SWT.NONE);
                    item.setText("<no query history yet>");
                    item.setEnabled(false);
                } else {
                    // Each item captures its own PreviousQuery in the lambda, so selecting it
                    // applies exactly that entry.
                    PreviousQuery.getHistory().forEach(prevQuery -> {
                        MenuItem item = new MenuItem(historyMenu, SWT.NONE);
                        item.setText(prevQuery.toString());
                        item.addSelectionListener(new SelectionAdapter() {
                            @Override
                            public void widgetSelected(SelectionEvent e) {
                                // set focus on base query only when the menu was opened from the toolbar
                                if (isShowHistoryManagerMenuItem) {
                                    textQueryBase.setFocus();
                                }
                                applyQuery(prevQuery);
                            }
                        });
                    });
                }
            }
        });

        // Rebuilt on every show like the history menu: the manager entry comes first, then a
        // separator and one item per bookmark.
        bookmarkMenu = new Menu(getShell(), SWT.POP_UP);
        bookmarkMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                MenuItem[] items = bookmarkMenu.getItems();
                for (MenuItem item : items) {
                    item.dispose();
                }

                MenuItem itemManager = new MenuItem(bookmarkMenu, SWT.NONE);
                itemManager.setText("&Bookmark Manager...");
                itemManager.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        PreviousQuery.reloadBookmarks();

                        BookmarkedQueryManager dlg = new BookmarkedQueryManager(getShell());
                        int res = dlg.open();
                        // Cancel or an empty selection leaves the query fields untouched.
                        // Otherwise the chosen bookmark is applied and marked as current, which
                        // fills the star.
                        if (res != Dialog.OK) {
                            return;
                        }

                        PreviousQuery selectedQuery = dlg.getSelectedQuery();
                        if (selectedQuery == null) {
                            return;
                        }

                        textQueryBase.setFocus();
                        applyQuery(selectedQuery);
                        updateBookmarkIcon(selectedQuery);
                    }
                });

                // The separator is added only when at least one bookmark follows the manager
                // entry. With no bookmarks, the menu holds the manager entry alone.
                if (PreviousQuery.getBookmarks().size() > 0) {
                    new MenuItem(bookmarkMenu, SWT.SEPARATOR);       // separator
                }

                PreviousQuery.getBookmarks().forEach(bookmark -> {
                    MenuItem item = new MenuItem(bookmarkMenu, SWT.NONE);
                    item.setText(bookmark.toString());
                    item.addSelectionListener(new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Focus moves first, then the bookmark is applied, and finally the
                            // star is updated. The update must come last, because applying fires
                            // the modify listener, which clears the current bookmark.
                            textQueryBase.setFocus();
                            applyQuery(bookmark);
                            updateBookmarkIcon(bookmark);
                        }
                    });
                });
            }
        });

        // make room for the history toolbar
        ((GridLayout) parent.getLayout()).numColumns++;

        // The parent must use a GridLayout, or the cast above fails. Its column count was raised
        // by one, so this toolbar takes a new cell in the same row instead of wrapping.
        toolbarHistory = new ToolBar(parent, SWT.FLAT);
        toolbarHistory.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        ToolItem tbitHistory = new ToolItem(toolbarHistory, SWT.PUSH);
        tbitHistory.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/history.png"));
        tbitHistory.setToolTipText("Show query history");
        tbitHistory.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The menu is anchored at the bottom-left corner of the tool item, converted from
                // toolbar coordinates to display coordinates.
                Rectangle rect = tbitHistory.getBounds();
                Point pt = new Point(rect.x, rect.y + rect.height);
                pt = toolbarHistory.toDisplay(pt);
                // A toolbar opening always includes the manager entry, overriding a false value
                // left behind by a keyboard opening.
                isShowHistoryManagerMenuItem = true;
                historyMenu.setLocation(pt.x, pt.y);
                historyMenu.setVisible(true);
            }
        });

        tbitBookmark = new ToolItem(toolbarHistory, SWT.DROP_DOWN);
        tbitBookmark.setToolTipText("Bookmark current query");
        tbitBookmark.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT.ARROW means the drop-down part was clicked. A click on the star itself saves
                // a new bookmark when none is current and does nothing while one is current.
                if (e.detail == SWT.ARROW) {
                    Rectangle rect = tbitBookmark.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolbarHistory.toDisplay(pt);
                    bookmarkMenu.setLocation(pt.x, pt.y);
                    bookmarkMenu.setVisible(true);
                } else if (currentBookmark == null) {
                    // Snapshot of the database, collection, queryJson, projection and sort as they
                    // stand when the star is clicked.
                    PreviousQuery currQuery = grabCurrentQuery();

                    InputDialog dlg = new InputDialog(getShell(), "Bookmark Query",
                            "Enter a name for this bookmark:", "", null);
                    int res = dlg.open();
                    if (res != Dialog.OK) {
                        return;
                    }

                    currQuery.name = dlg.getValue();
                    // Cancel saves nothing. A null value becomes an empty name and other names are
                    // trimmed, so "  recent ones " is stored as "recent ones". The stored
                    // bookmarks are then reread, this one is added, and the list is committed.
                    currQuery.name = currQuery.name == null ? "" : currQuery.name.trim();
                    PreviousQuery.reloadBookmarks();
                    currQuery.bookmark();
                    PreviousQuery.commitBookmarks();
                    // Marks the new bookmark as current, so the star stays full until the next
                    // edit in any query field.
                    updateBookmarkIcon(currQuery);
                }
            }
        });

        // The toolbar starts with an empty star and no current bookmark.
        updateBookmarkIcon(null);
    }

    /**
     * The app with the doc view and some search capabilities would need to call this.
     *
     * @param parent root parent
     * @param showQueryBuilder if set to TRUE, the query builder button would be displayed
     * @param showExplainOption   if set to TRUE, the "Explain" option would be included with the
     *   options displayed for the toolbar/ search button
     */
    protected void createSearchBox(Composite parent, boolean showQueryBuilder, boolean showExplainOption) {
        // A four-column grid. The first row holds the Query label block and a query container
        // spanning three columns, and the projection and sort widgets later form a second row of
        // label, field, label, field.
        searchBox = new Composite(parent, SWT.NONE);
        searchBox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 5;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = 3;
        gridLayout.marginRight = 3;
        gridLayout.marginWidth = 0;
        // On Mac there is no vertical gap between the query row and the projection/sort row; other
        // platforms use 5 pixels.
        gridLayout.verticalSpacing = OperatingSystem.isMac() ? 0 : 5;
        gridLayout.horizontalSpacing = 2;
        searchBox.setLayout(gridLayout);

        // composite that includes the "Query" label and the show projection/ sort options
        Composite queryLabelContainer = new Composite(searchBox, SWT.NONE);
        queryLabelContainer.setLayout(Components.zeroMarginGridLayout(2));

        // switcher for showing/ hiding the projection/ sort options
        Label lblQuery = new Label(queryLabelContainer, SWT.NONE);
        lblQuery.setText("Query");

        // The saved toggle state is loaded here, but the icon starts as the down arrow and no rows
        // are created. The rows appear only when showProjectionAndSort(true) is called.
        showProjectionSort = AppProperties.INSTANCE.isShowProjectionSort();
        lblShowProjSort = Components.createIconButton(queryLabelContainer);
        lblShowProjSort.setImage(
                ImageSource.getImage("/t3/utils/fc/16x16/bullet_arrow_down.png"));
        lblShowProjSort.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // The release is ignored while the label's data is the string "exited". Otherwise
                // the state flips, is saved to the properties, and the rows are created or
                // removed.
                if ("exited".equals(lblShowProjSort.getData())) {
                    return;
                }

                showProjectionSort = !showProjectionSort;
                AppProperties.INSTANCE.setShowProjectionSort(showProjectionSort);
                showProjectionAndSort(showProjectionSort);
                AppProperties.INSTANCE.save();
            }
        });
        lblShowProjSort.setToolTipText("Shows/Hides the projection and sort query criteria");

        Composite qContainer = new Composite(searchBox, SWT.NONE);
        qContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // Three columns when the Query Builder button is shown, otherwise two: the text field and
        // the run toolbar.
        final GridLayout gdLayout = new GridLayout(showQueryBuilder ? 3 : 2, false);
        gdLayout.marginBottom = 0;
        gdLayout.marginTop = 0;
        gdLayout.marginHeight = 0;
        gdLayout.marginRight = 0;
        gdLayout.marginLeft = 0;
        gdLayout.marginWidth = 0;
        qContainer.setLayout(gdLayout);

        textQueryBase = new Text(qContainer, SWT.BORDER);
        textQueryBase.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Enter runs the query from the first document with the current limit. The Down
                // arrow opens the history menu without the manager entry.
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    queryNext(0, getLimit());
                } else if (e.keyCode == SWT.ARROW_DOWN) {
                    showHistoryMenu(textQueryBase, false);
                }
            }
        });
        // The inherited focusAdapter is shared with the projection and sort fields.
        textQueryBase.addFocusListener(focusAdapter);
        textQueryBase.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // queryJson follows every keystroke, and any edit discards the kept formatting and
                // the current bookmark.
                queryJson = textQueryBase.getText();
                queryJsonHasUserFormatting = false;
                updateBookmarkIcon(null);
            }
        });
        textQueryBase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
        // Setting "{}" fires the modify listener, so queryJson starts as "{}" rather than as the
        // empty string.
        textQueryBase.setText("{}");

        // Options for the run button's drop-down. find is the default item, and a plain click on
        // the button runs the same runFind.
        Menu findMenu = new Menu(getShell(), SWT.POP_UP);
        MenuItem miFind = new MenuItem(findMenu, SWT.PUSH);
        miFind.setText("Run \"find(...)\"");
        miFind.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                runFind();
            }
        });
        findMenu.setDefaultItem(miFind);

        MenuItem miFindOne = new MenuItem(findMenu, SWT.PUSH);
        miFindOne.setText("Run \"findOne(...)\"");
        miFindOne.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                findOne();
            }
        });

        MenuItem miCount = new MenuItem(findMenu, SWT.PUSH);
        miCount.setText("Run \"count(...)\"");
        miCount.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                getDocCount();
            }
        });

        // explain is offered only when the caller asks for it; find, findOne and count are always
        // present.
        if (showExplainOption) {
            MenuItem miExplain = new MenuItem(findMenu, SWT.PUSH);
            miExplain.setText("Run \"explain(...)\"");
            miExplain.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    explainQuery();
                }
            });
        }

        ToolBar toolBarFind = new ToolBar(qContainer, SWT.FLAT);
        toolBarFind.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        ToolItem tbitMultiLine = new ToolItem(toolBarFind, SWT.PUSH);
        tbitMultiLine.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page-edit.png"));
        tbitMultiLine.setToolTipText("Open multi-line query editor");
        tbitMultiLine.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openQueryMultilineEditor();
            }
        });

        // spacer between the multi-line editor and the run buttons
        ToolItem tbitFeedbackSeparator = new ToolItem(toolBarFind, SWT.SEPARATOR);
        // A separator holding a disabled, zero-size label produces a fixed 10-pixel gap in the
        // toolbar.
        tbitFeedbackSeparator.setWidth(10);
        Label dummyLabel = new Label(toolBarFind, SWT.NONE);
        dummyLabel.setEnabled(false);
        dummyLabel.setSize(0, 0);
        tbitFeedbackSeparator.setControl(dummyLabel);

        ToolItem tbitFind = new ToolItem(toolBarFind, SWT.DROP_DOWN);
        tbitFind.setImage(ImageSource.getImage("/t3/utils/fc/16x16/execute.png"));
        tbitFind.setToolTipText(
                "(Re-)Run query (" + (OperatingSystem.isMac() ? "\u2318R" : "Ctrl+R") + ")");
        // A plain click goes through runFind, which may restore the limit that was in effect
        // before a findOne. The arrow opens findMenu under the item.
        tbitFind.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.detail == SWT.ARROW) {
                    Rectangle rect = tbitFind.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolBarFind.toDisplay(pt);
                    findMenu.setLocation(pt.x, pt.y);
                    findMenu.setVisible(true);
                } else {
                    runFind();
                }
            }
        });

        if (showQueryBuilder) {
            // show/hides the embedded query builder
            Button btnQueryBuilder = new Button(qContainer, SWT.PUSH);
            btnQueryBuilder.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
            btnQueryBuilder.setText("Query Builder");
            btnQueryBuilder.setToolTipText(
                    "Shows/hides the visual query builder (" + (OperatingSystem.isMac() ? "\u2318F"
                            : "Ctrl+F") + ")");
            btnQueryBuilder.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Shows or hides the query builder, which is provided outside this class.
                    showQueryBuilder();
                }
            });
        }
    }

    /**
     * Opens the query history window.
     */
    protected void openHistoryManager() {
        // History is reloaded before the dialog opens. Cancel or an empty selection leaves the
        // fields unchanged.
        PreviousQuery.reloadHistory();

        QueryHistoryManager dlg = new QueryHistoryManager(getShell());
        int res = dlg.open();
        if (res != Dialog.OK) {
            return;
        }

        // shows query from history selected from the history window
        PreviousQuery selectedQuery = dlg.getSelectedQuery();
        if (selectedQuery == null) {
            return;
        }

        // Focus moves to the base query before the stored query is applied, as in the bookmark
        // paths.
        textQueryBase.setFocus();
        applyQuery(selectedQuery);
    }

    /**
     * Shows the history menu for input
     *
     * @param control        control used to compute the location for the history menu to show up
     * @param isIncludeManager if set to TRUE, the "History Manager..." menu option is also included
     */
    protected void showHistoryMenu(Control control, boolean isIncludeManager) {
        // do nothing when the history toolbar wasn't created
        if (toolbarHistory == null) {
            return;
        }

        // don't reopen the menu while it's already showing
        if (historyMenu.isVisible()) {
            return;
        }

        // Stored for the menu's show listener, which reads it while rebuilding to decide whether
        // to add the manager entry.
        isShowHistoryManagerMenuItem = isIncludeManager;

        Rectangle rect = control.getBounds();
        // The menu opens one and a half control heights below the control's top edge. For y=10 and
        // height=20, y becomes 40. getBounds is relative to the parent, so the parent converts the
        // point to display coordinates.
        Point pt = new Point(rect.x, rect.y + rect.height + rect.height / 2);
        pt = control.getParent().toDisplay(pt);
        historyMenu.setLocation(pt.x, pt.y);
        historyMenu.setVisible(true);
    }

    /**
     * Runs "find"
     */
    private void runFind() {
        // For example, with a limit of 50 a findOne stores prevLimit=50. If the view then reads
        // from 0 and limit 1, the find runs with 50 again. Any other combination is used as read.
        int from = getFrom();
        int limit = getLimit();

        // restore the limit previously specified if the last query was a "find one"
        if (from == 0 && limit == 1 && isPrevFindOne) {
            limit = prevLimit;
        }

        queryNext(from, limit);
    }

    /**
     * Shows the projection and sort query text fields, or hides them - according to value specified.
     *
     * @param visible  visibility flag to use
     */
    public void showProjectionAndSort(boolean visible) {
        // Hiding disposes the widgets but keeps their texts in the caches, so a hidden projection
        // or sort still applies to every query.
        showProjectionSort = visible;
        if (showProjectionSort) {
            lblShowProjSort.setImage(
                    ImageSource.getImage("/t3/utils/fc/16x16/bullet_arrow_up.png"));
        } else {
            lblShowProjSort.setImage(
                    ImageSource.getImage("/t3/utils/fc/16x16/bullet_arrow_down.png"));
        }

        // Widgets are created only when the rows should be visible and do not exist yet, so
        // repeated calls with true add nothing.
        if (visible && textQueryFields == null) {
            lblFields = new Label(searchBox, SWT.NONE);
            lblFields.setText("Projection");

            textQueryFields = new Text(searchBox, SWT.BORDER);
            // The field comes back with the cached text. A projection such as "{name: 1}" that was
            // hidden earlier reappears unchanged.
            textQueryFields.setText(queryFieldsCache);
            textQueryFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            textQueryFields.addFocusListener(focusAdapter);
            // The same keys as the base field: Enter runs from the first document, and Down opens
            // the history menu.
            textQueryFields.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        queryNext(0, getLimit());
                    } else if (e.keyCode == SWT.ARROW_DOWN) {
                        showHistoryMenu(textQueryFields, false);
                    }
                }
            });
            // Projection and sort edits only reset the star. Unlike the base field, they keep no
            // mirrored copy, because their texts are read again at run time.
            textQueryFields.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateBookmarkIcon(null);
                }
            });

            lblSort = new Label(searchBox, SWT.NONE);
            lblSort.setText("Sort");

            textQuerySort = new Text(searchBox, SWT.BORDER);
            textQuerySort.setText(querySortCache);
            textQuerySort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            textQuerySort.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        queryNext(0, getLimit());
                    } else if (e.keyCode == SWT.ARROW_DOWN) {
                        showHistoryMenu(textQuerySort, false);
                    }
                }
            });
            textQuerySort.addFocusListener(focusAdapter);
            textQuerySort.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    updateBookmarkIcon(null);
                }
            });

            // On Mac, the inherited toolBar's GridLayout gets a top margin of 5 while the rows are
            // shown and 0 while they are hidden.
            if (OperatingSystem.isMac()) {
                GridLayout gl = (GridLayout) toolBar.getLayout();
                gl.marginTop = 5;
            }
        } else if (!visible) {
            // Texts are saved to the caches before disposal, so getQueryFields and getQuerySort
            // keep returning them while the rows are hidden.
            if (textQueryFields != null) {
                queryFieldsCache = textQueryFields.getText();
                textQueryFields.dispose();
                textQueryFields = null;
            }

            if (textQuerySort != null) {
                querySortCache = textQuerySort.getText();
                textQuerySort.dispose();
                textQuerySort = null;
            }

            if (lblFields != null) {
                lblFields.dispose();
                lblFields = null;
            }

            if (lblSort != null) {
                lblSort.dispose();
                lblSort = null;
            }

            if (OperatingSystem.isMac()) {
                GridLayout gl = (GridLayout) toolBar.getLayout();
                gl.marginTop = 0;
            }
        }

        // lay out everything again, the content size has changed
        layout(true, true);
    }

    /**
     * Merely adds some buttons specific to document editing.
     */
    protected void createToolBar() {
        // Five columns: a separator followed by four icon buttons for add, edit, update and
        // remove.
        toolBarSpace.setLayout(Components.zeroMarginGridLayout(5));

        Label lblSep = new Label(toolBarSpace, SWT.SEPARATOR | SWT.VERTICAL);
        lblSep.setLayoutData(
                GridDataFactory.fillDefaults().hint(8, 16).align(SWT.CENTER, SWT.CENTER).
                        grab(false, false).create());

        Label lblBtnAddDoc = Components.createIconButton(toolBarSpace);
        // Each icon button gets a fixed 24x24 cell, centred in its column.
        GridData gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 24;
        gd.widthHint = 24;
        lblBtnAddDoc.setLayoutData(gd);
        lblBtnAddDoc.setImage(
                ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_add.png"));
        lblBtnAddDoc.setAlignment(SWT.CENTER);
        lblBtnAddDoc.setToolTipText(
                "Add Document (" + (OperatingSystem.isMac() ? "\u2318D" : "Ctrl+D") + ")");
        lblBtnAddDoc.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // The same "exited" check as the projection toggle. After it, the view reports
                // focus to the controller before acting.
                if ("exited".equals(lblBtnAddDoc.getData())) {
                    return;
                }
                // gotOverallFocus runs first, so the controller treats this view as active before
                // the document action starts.
                gotOverallFocus();
                addDocument();
            }
        });

        Label lblBtnEditDoc = Components.createIconButton(toolBarSpace);
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 24;
        gd.widthHint = 24;
        lblBtnEditDoc.setLayoutData(gd);
        lblBtnEditDoc.setImage(
                ImageSource.getImage("/t3/utils/fc/docsview/16x16/page_white_edit.png"));
        lblBtnEditDoc.setAlignment(SWT.CENTER);
        lblBtnEditDoc.setToolTipText(
                "Edit Document (" + (OperatingSystem.isMac() ? "\u2318J" : "Ctrl+J") + ")");
        lblBtnEditDoc.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                if ("exited".equals(lblBtnEditDoc.getData())) {
                    return;
                }
                gotOverallFocus();

                // Editing goes ahead only when the inherited menu-state check enables JSON
                // editing. Otherwise an information box asks the user to select a document.
                DocsView.MenuItemStates states = determineMenuOptions();
                if (!states.mnCollectionEditJSON) {
                    MessageDialog.openInformation(getShell(), "Remove",
                            "Please select the specific document to edit.");
                    return;
                }

                editDocumentJson();
            }
        });

        Label lblBtnUpdate = Components.createIconButton(toolBarSpace);
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 24;
        gd.widthHint = 24;
        lblBtnUpdate.setLayoutData(gd);
        lblBtnUpdate.setImage(
                ImageSource.getImage("/t3/utils/fc/docsview/16x16/update_tz.png"));
        lblBtnUpdate.setAlignment(SWT.CENTER);
        lblBtnUpdate.setToolTipText(
                "Show update dialog (" + (OperatingSystem.isMac() ? "\u2318U" : "Ctrl+U") + ")");
        lblBtnUpdate.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                if ("exited".equals(lblBtnUpdate.getData())) {
                    return;
                }
                gotOverallFocus();
                showUpdateDialog(false);
            }
        });

        Label lblBtnDelete = Components.createIconButton(toolBarSpace);
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd.heightHint = 24;
        gd.widthHint = 24;
        lblBtnDelete.setLayoutData(gd);
        lblBtnDelete.setImage(
                ImageSource.getImage("/t3/utils/fc/docsview/16x16/remove_tz.png"));
        lblBtnDelete.setAlignment(SWT.CENTER);
        lblBtnDelete.setToolTipText("Show remove dialog");
        lblBtnDelete.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                if ("exited".equals(lblBtnDelete.getData())) {
                    return;
                }
                gotOverallFocus();
                showRemoveDialog(false);
            }
        });
    }

    @Override
    public void gotOverallFocus() {
        // Forwards the focus to the controller, which every toolbar button calls before acting.
        controller.collectionViewGotFocus();
    }

    @Override
    protected void cancelTask() {
        // An operation created by the background controller that is still running is cancelled
        // directly. Otherwise the controller is asked to cancel this view's own task.
        if (currBackgroundOp != null && !currBackgroundOp.isDone()) {
            controller.cancelTask(currBackgroundOp);
        } else {
            controller.cancelTask(this);
        }
    }

    /*
     * Prevents column add when projection is set
     */
    @Override
    public void addTableColumn() {
        // hasProjection reflects the last result passed to showResult.
        if (hasProjection) {
            MessageDialog.openInformation(getShell(), "Add Column",
                    "You're currently viewing a result set with projection.\n"
                            + "Adding columns is currently not possible.");
            return;
        }

        super.addTableColumn();
    }

    @Override
    protected String getCurrentQuery() {
        // Returns the visible single-line text. After multi-line editing it lacks the line breaks
        // that queryJson keeps.
        return textQueryBase.getText();
    }

    protected void openQueryMultilineEditor() {
        // The editor starts with getQueryJson, which formats the query once unless the user's own
        // layout is being kept.
        JsonDocEditor editor = new JsonDocEditor(getShell(), this, 1);
        editor.setTitle("Query JSON Editor");
        editor.setOkTitle("Find");
        editor.setContent(getQueryJson());

        int res = editor.open();
        if (res != Dialog.OK) {
            return;
        }

        // Line breaks are stripped for the single-line field, so "{\n a: 1\n}" becomes "{ a: 1}".
        // setText fires the modify listener, so queryJson and the flag are assigned again
        // afterwards to keep the editor's multi-line text.
        textQueryBase.setText(editor.getContent().replaceAll("(\\r|\\n|\\r\\n)+", ""));
        queryJson = editor.getContent();
        queryJsonHasUserFormatting = true;

        // Runs right away from the first document, as Enter does.
        queryNext(0, getLimit());
    }

    @Override
    protected String getQueryJson() {
        // Formats lazily. Typing {a:1} clears the flag, and the next call stores the formatted
        // text and sets the flag, so later calls return that text unchanged until the next edit.
        if (!queryJsonHasUserFormatting) {
            // format once, unless the user's own formatting is kept
            queryJson = JsonFormattingStrategy.quickFormat(queryJson);
            queryJsonHasUserFormatting = true;
        }

        return queryJson;
    }

    @Override
    protected void handleJsonParseException(JsonParseException ex) {
        // Error codes 0, 1 and 2 select the base query, the projection or the sort; any other code
        // shows nothing.
        switch (ex.getErrCode()) {
            case 0:
                MessageDialog.openInformation(getShell(), "Parse Error",
                        "Invalid search criteria: " + ex.getMessage() + " at line " + ex.getErrRow()
                                + ", col " + ex.getErrCol());

                textQueryBase.setFocus();
                // A negative position means no location is known. Otherwise the caret is placed at
                // the error offset and the field scrolls there.
                if (ex.getErrPos() >= 0) {
                    textQueryBase.setSelection(ex.getErrPos(), ex.getErrPos());
                    textQueryBase.setTopIndex(ex.getErrPos());
                }
                break;

            case 1:
                MessageDialog.openInformation(getShell(), "Parse Error",
                        "Invalid projection: " + ex.getMessage() + " at line " + ex.getErrRow()
                                + ", col " + ex.getErrCol());

                // The projection and sort fields may be hidden and therefore null. The message
                // still appears, but focus does not move.
                if (textQueryFields != null) {
                    textQueryFields.setFocus();
                    if (ex.getErrPos() >= 0) {
                        textQueryFields.setSelection(ex.getErrPos(), ex.getErrPos());
                        textQueryFields.setTopIndex(ex.getErrPos());
                    }
                }
                break;
            case 2:
                MessageDialog.openInformation(getShell(), "Parse Error",
                        "Invalid sort options: " + ex.getMessage() + " at line " + ex.getErrRow()
                                + ", col " + ex.getErrCol());

                if (textQuerySort != null) {
                    textQuerySort.setFocus();
                    if (ex.getErrPos() >= 0) {
                        textQuerySort.setSelection(ex.getErrPos(), ex.getErrPos());
                        textQuerySort.setTopIndex(ex.getErrPos());
                    }
                }
                break;
        }
    }

    /**
     * The visible field takes priority, and the cache is used only while the row is hidden. The
     * same rule holds for getQuerySort.
     */
    protected String getQueryFields() {
        if (textQueryFields != null) {
            return textQueryFields.getText();
        }

        return queryFieldsCache;
    }

    protected String getQuerySort() {
        if (textQuerySort != null) {
            return textQuerySort.getText();
        }

        return querySortCache;
    }

    @Override
    public void queryNext(int from, int limit) {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        // A JsonParseException from the request skips the history entry, the status update and the
        // findOne reset, so the view stays as it was apart from the error message.
        try {
            docsViewController.retrieveDocuments(connection, database, collection,
                    CollectionViewer.this, queryJson, getQueryFields(), getQuerySort(),
                    from, limit);

            // History is written only when the history toolbar exists and the request started
            // without a parse error. The entry is committed at once.
            if (toolbarHistory != null) {
                PreviousQuery thisQuery = new PreviousQuery();

                thisQuery.database = database;
                thisQuery.collection = collection;
                thisQuery.query = queryJson;
                thisQuery.projection = getQueryFields();
                thisQuery.sort = getQuerySort();
                thisQuery.addToHistory();

                PreviousQuery.commitHistory();
            }
        } catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        // the last query is no longer a "find one"
        isPrevFindOne = false;

        showOperationStatus("Reading documents", false, false);
        isQueryOp = true;
    }

    @Override
    protected DocsViewControllerCallbacks createBackgroundOperation(
            DocsViewControllerCallbacks callbackForward,
            Function<String, Void> completionCallback,
            Function<String, Void> failureCallback,
            boolean isIndeterminate,
            String title,
            String... description) {
        // The created operation is remembered in currBackgroundOp, so cancelTask can cancel it
        // while it is still running.
        if (backgroundOperationController != null) {
            currBackgroundOp = backgroundOperationController.createBackgroundOperation(
                    callbackForward, completionCallback, failureCallback, isIndeterminate, title,
                    description);
            return currBackgroundOp;
        } else {
            // no background operation controller, this view handles the callbacks itself
            return this;
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        // Results can arrive after the view is disposed; such results are dropped before any
        // widget is touched.
        if (isDisposed()) {
            return;
        }

        // explain() results are displayed in a tab other than the one showing
        // the collection queried
        if (result != null && result.getType() == QueryResult.Type.EXPLAIN_RESULT) {
            controller.showExplainResult(result);
            return;
        }

        // The base class shows the documents first, and then the info bar and the projection flag
        // are updated.
        super.showResult(result, displayDocsCount);

        if (result != null) {
            lblHostDescription.setText(result.getServerDescription());
            lblDB.setText(result.getDatabase());
            // A null or empty collection name hides the collection icon and clears its label, so
            // only the host and database remain.
            if (result.getCollection() != null && !result.getCollection().isEmpty()) {
                collImage.setVisible(true);
                lblColl.setText(result.getCollection());
            } else {
                collImage.setVisible(false);
                lblColl.setText("");
            }

            // Lays the info bar out again so the labels resize to fit their new texts.
            databaseInfoBar.layout(true, true);

            hasProjection = result.hasProjection();
        } else {
            hasProjection = false;
        }
    }

    @Override
    public void operationDone() {
        if (isDisposed()) {
            return;
        }

        // Runs only on a live view, like showResult. The base class finishes first, and the
        // warning below may then replace its status text.
        super.operationDone();

        // once data was modified while query criteria is set, the shown documents
        // may no longer match that criteria: tell the user
        if (textQueryBase != null) {
            // The pattern matches text made only of braces and whitespace, such as "{}" or "{ }",
            // which counts as no criteria. "{a: 1}" does not match, so after a data change the
            // warning is shown.
            String q = queryJson.trim();
            if (isDataModified
                    && !q.isEmpty()
                    && !q.matches("(\\s*\\{*\\s*)*\\s*(\\s*\\}*\\s*)*")) {

                // The progress area and the cancel label are collapsed to zero width so the
                // warning gets the room, and then the status bar is laid out again.
                lblStatus.setText("Shown documents may no longer match search criteria");
                GridData gridData = (GridData) progressContainer.getLayoutData();
                gridData.widthHint = 0;
                progressContainer.setLayoutData(gridData);
                gridData = (GridData) lblCancel.getLayoutData();
                gridData.widthHint = 0;
                lblCancel.setLayoutData(gridData);
                bottomStatusBar.layout(true);
            }
        }
    }

    /**
     * Schema scanner passed to the export dialog.
     *
     * @return the schema scanner, or null if none is available
     */
    protected SchemaScanner getSchemaScanner() {
        // subclasses may provide a scanner
        return null;
    }

    /**
     * Opens up the dialog used to export documents.
     *
     * @return a boolean value indicating whether the operation completed successfully
     */
    public boolean exportDocuments() {
        // The dialog receives a function that reads the inherited result field each time it is
        // called, so it sees the result current at that moment.
        ExportDocumentsDialog dlg = new ExportDocumentsDialog(getShell(),
                controller.getConnectionManager(),
                getSchemaScanner(),
                connection,
                database, collection, ignored -> result);
        int res = dlg.open();

        if (res != Dialog.OK) {
            return false;
        }

        // The busy check comes after the dialog, so the user can fill in the export settings while
        // another operation runs but cannot start the export then.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return false;
        }

        ExportContainer target = dlg.getTarget();
        ExportFormat format = dlg.getExportFormat();
        ExportDocumentsDialog.ExportSource source = dlg.getExportSource();
        // The target and source together pick one controller call. Each branch first creates a
        // background operation whose description lines name the source, the filter and the target.
        if (target == ExportContainer.FILE) {
            try {
                // The entire-collection source passes empty query, projection and sort strings and
                // zero for both numeric arguments.
                if (source == ExportDocumentsDialog.ExportSource.ENTIRE_COLLECTION) {
                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            String.format("Target: %s", dlg.getTargetFilePath()));

                    docsViewController.exportDocumentsToFile(connection, database, collection,
                            callbacks, dlg.getTargetFilePath(), format, dlg.getFormatOptions(),
                            "", "", "", 0, 0);
                    return true;
                } else if (source == ExportDocumentsDialog.ExportSource.CURRENT_QUERY) {
                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            String.format("-> result from: %s, %s", queryJson,
                                    getQueryFields()),
                            String.format("Target: %s", dlg.getTargetFilePath()));

                    docsViewController.exportDocumentsToFile(connection, database, collection,
                            callbacks, dlg.getTargetFilePath(), format, dlg.getFormatOptions(),
                            queryJson, getQueryFields(),
                            getQuerySort(), 0, 0);
                    return true;
                } else if (source == ExportDocumentsDialog.ExportSource.SELECTED_DOCS) {
                    // With no selected fields, the method returns false before creating any
                    // background operation.
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1) {
                        // nothing selected to export
                        return false;
                    }

                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            "-> selected documents only",
                            String.format("Target: %s", dlg.getTargetFilePath()));

                    docsViewController.exportSelectedDocumentsToFile(selFields, callbacks,
                            dlg.getTargetFilePath(), format, dlg.getFormatOptions());
                    return true;
                }
            } catch (JsonParseException ex) {
                handleJsonParseException(ex);
                return false;
            }
        } else if (target == ExportContainer.COLLECTION) {
            try {
                // Collection exports also pass the target connection, database and collection, the
                // dialog's duplicate id policy and the connection manager.
                if (source == ExportDocumentsDialog.ExportSource.ENTIRE_COLLECTION) {
                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            String.format("Target: %s.%s @ %s",
                                    dlg.getTargetDatabase(), dlg.getTargetCollection(),
                                    dlg.getTargetConnection().getConnectionInfo().toShortString()));

                    docsViewController.exportDocumentsToCollection(connection, database, collection,
                            callbacks, "", "", "", 0, 0,
                            dlg.getTargetConnection(), dlg.getTargetDatabase(),
                            dlg.getTargetCollection(), true, dlg.getDuplicateIdPolicy(),
                            controller.getConnectionManager(), false);
                    return true;
                } else if (source == ExportDocumentsDialog.ExportSource.CURRENT_QUERY) {
                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            String.format("-> result from: %s, %s", queryJson,
                                    getQueryFields()),
                            String.format("Target: %s.%s @ %s",
                                    dlg.getTargetDatabase(), dlg.getTargetCollection(),
                                    dlg.getTargetConnection().getConnectionInfo().toShortString()));

                    docsViewController.exportDocumentsToCollection(connection, database, collection,
                            callbacks, queryJson, getQueryFields(),
                            getQuerySort(), 0, 0,
                            dlg.getTargetConnection(), dlg.getTargetDatabase(),
                            dlg.getTargetCollection(), true, dlg.getDuplicateIdPolicy(),
                            controller.getConnectionManager(), false);
                    return true;
                } else if (source == ExportDocumentsDialog.ExportSource.SELECTED_DOCS) {
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1) {
                        // nothing selected to export
                        return false;
                    }

                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            "-> selected documents only",
                            String.format("Target: %s.%s @ %s",
                                    dlg.getTargetDatabase(), dlg.getTargetCollection(),
                                    dlg.getTargetConnection().getConnectionInfo().toShortString()));

                    docsViewController.exportSelectedDocumentsToCollection(selFields, callbacks,
                            dlg.getTargetConnection(), dlg.getTargetDatabase(),
                            dlg.getTargetCollection(), dlg.getDuplicateIdPolicy(), controller.getConnectionManager());
                    return true;
                }
            } catch (JsonParseException ex) {
                handleJsonParseException(ex);
                return false;
            }
        } else if (target == ExportContainer.CLIPBOARD) {
            try {
                // Clipboard exports pass the shell; the variant for selected documents takes the
                // fields first and an extra true flag.
                if (source == ExportDocumentsDialog.ExportSource.ENTIRE_COLLECTION) {
                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            "Target: clipboard");

                    docsViewController.exportDocumentsToClipboard(connection, database, collection,
                            callbacks, format, dlg.getFormatOptions(),
                            "", "", "", 0, 0, getShell());
                    return true;
                } else if (source == ExportDocumentsDialog.ExportSource.CURRENT_QUERY) {
                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            String.format("-> result from: %s, %s", queryJson,
                                    getQueryFields()),
                            "Target: clipboard");

                    docsViewController.exportDocumentsToClipboard(connection, database, collection,
                            callbacks,
                            format, dlg.getFormatOptions(), queryJson, getQueryFields(),
                            getQuerySort(), 0, 0, getShell());
                    return true;
                } else if (source == ExportDocumentsDialog.ExportSource.SELECTED_DOCS) {
                    List<Field> selFields = docsView.getSelectedFields();
                    if (selFields == null || selFields.size() < 1) {
                        // nothing selected to export
                        return false;
                    }

                    DocsViewControllerCallbacks callbacks = createBackgroundOperation(null, null,
                            null, false,
                            "Export Collection",
                            String.format("Source: %s.%s @ %s", database, collection,
                                    connection.getConnectionInfo().toShortString()),
                            "-> selected documents only",
                            "Target: clipboard");

                    docsViewController.exportSelectedDocumentsToClipboard(callbacks,
                            selFields, format, dlg.getFormatOptions(), true,
                            getShell());

                    return true;
                }
            } catch (JsonParseException ex) {
                handleJsonParseException(ex);
                return false;
            }
        }

        return true;
    }

    public void setQueryBase(String json) {
        // Fires the modify listener, so queryJson follows and the star resets to empty.
        textQueryBase.setText(json);
    }

    public void setQuerySort(String json) {
        // Writes to the visible field, or to the cache while the row is hidden. setQueryFields
        // below follows the same rule.
        if (textQuerySort != null) {
            textQuerySort.setText(json);
        } else {
            querySortCache = json;
        }
    }

    public void setQueryFields(String json) {
        if (textQueryFields != null) {
            textQueryFields.setText(json);
        } else {
            queryFieldsCache = json;
        }
    }

    /**
     * Performs a findOne operation according to user's settings
     */
    protected void findOne() {
        // Like queryNext, but it fetches a single document with the query and projection only; no
        // sort, skip or limit is passed.
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        try {
            docsViewController.retrieveOne(connection, database, collection,
                    CollectionViewer.this, queryJson, getQueryFields());

            // stores the limit value specified, since the findOne doesn't actually use it...
            prevLimit = getLimit();
            // Lets runFind bring back the stored limit on the next plain find.
            isPrevFindOne = true;

            if (toolbarHistory != null) {
                // Unlike queryNext, this uses grabCurrentQuery, so the history entry also records
                // the sort text, although the request did not send it.
                PreviousQuery thisQuery = grabCurrentQuery();
                thisQuery.addToHistory();
                PreviousQuery.commitHistory();
            }
        } catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        showOperationStatus("Reading document", false, false);
        isQueryOp = true;
    }

    protected PreviousQuery grabCurrentQuery() {
        // Snapshot of database, collection, queryJson rather than the field text, and the
        // projection and sort, whether visible or cached.
        PreviousQuery thisQuery = new PreviousQuery();

        thisQuery.database = database;
        thisQuery.collection = collection;
        thisQuery.query = queryJson;
        thisQuery.projection = getQueryFields();
        thisQuery.sort = getQuerySort();

        return thisQuery;
    }

    /**
     * Shows the number of documents for the currently selected collection/ display filtering predicate
     */
    protected void getDocCount() {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        try {
            // Counting sends the projection and sort as well. No history entry is written, and
            // isPrevFindOne is left as it is.
            docsViewController.getDocumentCount(connection, database, collection,
                    CollectionViewer.this,
                    queryJson, getQueryFields(), getQuerySort());
        } catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        showOperationStatus("Counting documents", false, false);
        isQueryOp = true;
    }

    /**
     * Performs the explain(...) operation on the selected collection with user's filtering criteria -
     * queryJson and queryFields
     */
    protected void explainQuery() {
        if (isBusy) {
            MessageDialog.openInformation(getShell(), "Busy", "Previous operation still running!");
            return;
        }

        int skip, limit;
        int res = MessageDialogs.openDialog(getShell(), "Explain Query",
                "Apply skip and limit to explain() ?", MessageDialog.QUESTION,
                "Yes", "No", "Cancel", true);
        // Index 0 (Yes) uses the view's from and limit, 1 (No) uses 0 and 0, and any other value,
        // such as Cancel or closing the dialog, aborts.
        if (res == 0) {
            skip = getFrom();
            limit = getLimit();
        } else if (res != 1) {
            // user decided not to complete the operation...
            return;
        } else {
            skip = 0;
            limit = 0;
        }

        try {
            // An explain result that reaches showResult with the EXPLAIN_RESULT type is passed to
            // the controller instead of being shown in this view.
            docsViewController.explain(connection, database, collection, CollectionViewer.this,
                    queryJson, getQueryFields(), getQuerySort(), skip, limit);
        } catch (JsonParseException ex) {
            handleJsonParseException(ex);
            return;
        }

        // The status is shown and the operation is marked as a query only after the request
        // started without a parse error.
        showOperationStatus("Gathering query information", false, false);
        isQueryOp = true;
    }
}
