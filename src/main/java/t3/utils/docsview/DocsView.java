package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.properties.AppProperties;

/**
 * Combines the three different views on the documents, i.e. JSON-view, tree-view and table-view
 * into a single control.
 * This also routes actions to methods of the action handler.
 */
public class DocsView extends Composite {
    /** Converts the database-specific value object into its string-representation. */
    protected DBValueConverter valueConverter;
    /** Provides edit-controls for the (tree- and table-) viewer. */
    protected CellEditorProvider cellEditorProvider;
    /** The controller that is handling all the actions. */
    protected ActionHandler controller;
    /** Compares two columns. */
    protected DocsTableViewComparator colComparator;
    /** The different views. */
    protected Composite viewStack = null;
    /**
     * topControl of this layout decides which view is active; it stays null until init().
     */
    protected StackLayout viewStackLayout = null;
    /**
     * Stays null until showDocuments() is called.
     */
    protected DocsContainer docsContainer = null;
    protected DocsTreeView treeView;
    protected DocsTableView tableView;
    protected DocsJsonView jsonView;
    protected FocusListener focusListener = null;

    /** State of the different menu items (that can be enabled/disabled dependant on the
     * selected element). */
    public static class MenuItemStates {
        /**
         * Every flag starts false; a view sets only the items that apply to its selection.
         */
        public boolean mnCollectionRefresh = false;
        public boolean mnCollectionAddDoc = false;
        public boolean mnCollectionRefreshDoc = false;
        public boolean mnCollectionEditJSON = false;
        public boolean mnCollectionDeleteDoc = false;
        public boolean mnCollectionAddKey = false;
        public boolean mnCollectionAddColumn = false;
        public boolean mnCollectionAddElement = false;
        public boolean mnCollectionRemoveField = false;
        public boolean mnCollectionRemoveElement = false;
        public boolean mnCollectionRemoveMultiple = false;
        public boolean mnCollectionRenameKey = false;
        public boolean mnCollectionEditValue = false;
        public boolean mnCollectionAddNewValue = false;
        public boolean mnCollectionStepInto = false;
        public boolean mnCollectionStepIntoIndividually = false;
        public boolean mnCollectionStepOut = false;
        public boolean mnCollectionCopyValue = false;
        public boolean mnCollectionCopyMultiple = false;
        public boolean mnCollectionFind = false;
        public boolean mnCollectionExportDocs = false;
        public boolean mnCollectionFollowId = false;
        public boolean mnExpand = false;
        public boolean mnExpandRecursive = false;
        public boolean mnCollapse = false;
        public boolean mnSyncDocumentToTarget = false;
        public boolean mnSyncDocumentFromTarget = false;
        public boolean mnSyncDocumentToSource = false;
        public boolean mnSyncDocumentFromSource = false;
        public boolean mnSyncFieldToTarget = false;
        public boolean mnSyncFieldFromTarget = false;
        public boolean mnSyncFieldToSource = false;
        public boolean mnSyncFieldFromSource = false;
        public boolean mnSyncAdditionalElementsToTarget = false;
        public boolean mnSyncAdditionalElementsFromTarget = false;
        public boolean mnSyncAdditionalElementsToSource = false;
        public boolean mnSyncAdditionalElementsFromSource = false;
        public boolean mnSyncSelectedToTarget = false;
        public boolean mnSyncSelectedToSource = false;
    }
    
    /**
     * Receives every user action from the three views; the activate methods report whether the
     * switch succeeded.
     */
    public interface ActionHandler {
        public void expandDocument(Document doc, TreeViewer viewer);
        public void expandObject(ObjectField obj, TreeViewer viewer);
        public void expandArray(ArrayField arr, TreeViewer viewer);
        public void collapseDocument(Document doc, TreeViewer viewer);
        public void collapseObject(ObjectField obj, TreeViewer viewer);
        public void collapseArray(ArrayField arr, TreeViewer viewer);

        public void addNewValue(Field parent, List<Field> docRoots, int docIndex, String key, 
                FieldType newFieldType, Object newFieldEditValue, MultiOption addAsOption);
        public void updateFieldValue(Field field, FieldType newFieldType, Object newFieldEditValue);
        public void updateFieldName(Field field, String newFieldName);
        public void refresh();
        public void refreshDocument();
        public void showQueryBuilder();
        public void addDocument();
        public void deleteDocument();
        public void addKey();
        public void renameKey();
        public void removeField();
        public void removeMultipleItems();
        public void copySelectionToClipboard(boolean valueOnly);
        public void copyDocumentsToClipboard();
        public void pasteDocuments();        
        public void editValue();
        /**
         * The default does nothing, so handlers without this dialog need not implement it.
         */
        public default void showUpdateDialog(boolean preselectQuery) {}
        public default void showRemoveDialog(boolean preselectQuery) {}
        public void editDocumentJson();
        /**
         * The default ignores the selection range and falls back to the plain editDocumentJson().
         */
        public default void editDocumentJson(
                int selStart, int selEnd) {
            editDocumentJson();
        }
        public void addNewValue();
        public void addElementInTableView();
        public void addTableColumn();        
        public void selectionChanged();
        /**
         * Activate the tree-view.
         * @return true if view was successfully activated
         */
        public boolean activateTreeView();
        /**
         * Activate the table-view.
         * @return true if view was successfully activated
         */
        public boolean activateTableView();
        /**
         * Activate the JSON-view.
         * @return true if view was successfully activated
         */
        public boolean activateJsonView();
    }
    
    /**
     * This only stores the collaborators. The child views are created in init(), which must run
     * before any method that uses them.
     */
    public DocsView(Composite parent, ActionHandler controller, 
            DBValueConverter valueConverter, CellEditorProvider cellEditorProvider, 
            DocsTableViewComparator colComparator) {
        super(parent, SWT.NONE);
        this.controller = controller;
        this.valueConverter = valueConverter;
        this.cellEditorProvider = cellEditorProvider;
        this.colComparator = colComparator;
    }
    
    /**
     * Initialize the control by creating all the sub control elements.
     * @param allowMultiSelection if true multiple items can be selected
     * @param initView the view that should be initially activated 
     */
    public void init(boolean allowMultiSelection, AppProperties.CollectionView initView) {
        // Zero margins and spacing let the view stack fill this control edge to edge.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginBottom = 0;
        gridLayout.marginTop = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);
        
        viewStack = new Composite(this, SWT.NONE);
        // The stack grabs all extra space in both directions.
        viewStack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        viewStackLayout = new StackLayout();
        viewStack.setLayout(viewStackLayout);
        
        // create tree-view
        treeView = createTreeView(viewStack, allowMultiSelection);
        // create table-view
        tableView = createTableView(viewStack, allowMultiSelection);
        // (Simple) JSON-view.
        jsonView = createJsonView(viewStack);
        
        // Any value other than TABLE_VIEW or JSON_VIEW starts in the tree-view. A null initView
        // throws a NullPointerException in the switch.
        switch(initView) {
        case TABLE_VIEW:
            viewStackLayout.topControl = tableView;
            break;
        case JSON_VIEW:
            viewStackLayout.topControl = jsonView;
            break;
        case TREE_VIEW:
            // falls through
        default:
            viewStackLayout.topControl = treeView;
            break;
        }
    }

    /** Initialize the table-view with sorting sequence of columns and the default view */
    public void init(boolean allowMultiSelection, AppProperties.CollectionView initView, 
            boolean isAlphaSortOrder, ExportFormat jsonViewFormat) {
        // The base init runs first because the views configured below only exist after it.
        init(allowMultiSelection, initView);
        treeView.setSortKeys(isAlphaSortOrder);
        tableView.setColsAlphabeticallyOrdered(isAlphaSortOrder);
        jsonView.setJsonFormat(jsonViewFormat);
        Logger.debug("init with " + jsonViewFormat);
    }
    
    public void init(boolean allowMultiSelection) {
        init(allowMultiSelection, AppProperties.CollectionView.TREE_VIEW);
    }

    public void init() {
        init(false);
    }

    /**
     * Create the tree-view.
     * Overwrite this to provide a different tree-view implementation.
     * @param viewOwner the component that will hold the tree-view component
     * @param allowMultiSelection TRUE if multiple items can be selected
     * @return the tree-view widget
     */
    protected DocsTreeView createTreeView(Composite viewOwner, boolean allowMultiSelection) {
        // The field is assigned here and again by init() from the return value. An override only
        // needs to return the new view.
        treeView = new DocsTreeView(
                viewOwner,
                controller,
                valueConverter,
                cellEditorProvider,
                allowMultiSelection
        );
        return treeView;
    }
    
    /**
     * Create the table-view.
     * Overwrite this to provide a different table-view implementation.
     * @param viewOwner the component that will hold the table-view component
     * @param allowMultiSelection TRUE if multiple items can be selected
     * @return the table-view widget
     */
    protected DocsTableView createTableView(Composite viewOwner, boolean allowMultiSelection) {
        tableView = new DocsTableView(
                viewOwner, 
                controller, 
                valueConverter, 
                cellEditorProvider, 
                allowMultiSelection,
                colComparator);
        return tableView;
    }
    
    /**
     * Create the JSON-view.
     * Overwrite this to provide a different JSON-view implementation.
     * @param viewOwner the component that will hold the JSON-view component
     * @return the JSON-view widget
     */
    protected DocsJsonView createJsonView(Composite viewOwner) {
        // Unlike the other factories this does not set the field; init() stores the returned view.
        return new DocsJsonView(viewOwner, SWT.NONE, controller, valueConverter);
    }

    public ActionHandler getController() {
        return controller;
    }
    public void setController(ActionHandler controller) {
        this.controller = controller;
    }
    public DocsContainer getDocsContainer() {
        return docsContainer;
    }

    public void registerFocusListener(FocusListener listener) {
        // The same listener goes to all three views and replaces any earlier one. Requires init()
        // to have run.
        focusListener = listener;
        treeView.registerFocusListener(listener);
        tableView.registerFocusListener(listener);
        jsonView.registerFocusListener(listener);
    }
    
    public void showDocuments(DocsContainer docs) {
        docsContainer = docs;
        treeView.showDocuments(docs);
        // Only the first document decides the table mode: if it is an array-document, the table
        // shows that single document instead of the whole container.
        if (docsContainer.getDocument(0) instanceof ArrayDocument) {
            // the container may hold an array-document
            tableView.showArrayDocument((ArrayDocument) docsContainer.getDocument(0));
        } else {
            tableView.showDocuments(docs);
        }
        // The JSON view is rebuilt only while visible; activateJsonView refills it from
        // docsContainer on activation.
        if (isJsonViewActive()) {
            jsonView.showDocuments(docs, false);
        }
    }

    public DocsTreeView getDocsTreeView() { return treeView; }
    public DocsTableView getDocsTableView() { return tableView; }
    public DocsJsonView getDocsJsonView() { return jsonView; }

    /** Whether documents are shown as tree. */
    public boolean isTreeViewActive() {
        // A disposed view counts as inactive, so the dispatching getters fall through to the next
        // view or to their empty result.
        if (treeView.isDisposed()) return false;
        return viewStackLayout.topControl == treeView; 
    }
    /** Whether documents are shown in table-view. */
    public boolean isTableViewActive() {
        if (tableView.isDisposed()) return false;
        return viewStackLayout.topControl == tableView; 
    }
    /** Whether documents are shown as JSON. */
    public boolean isJsonViewActive() {
        if (jsonView.isDisposed()) return false;
        return viewStackLayout.topControl == jsonView;        
    }
    public void activateTreeView() {
        // Returning early avoids a needless re-layout and a selectionChanged callback when nothing
        // changes.
        if (isTreeViewActive()) return;
        
        viewStackLayout.topControl = treeView;
        treeView.getTree().setFocus();
        // Changing topControl of a StackLayout has no visible effect until the stack is laid out
        // again.
        viewStack.layout(true);
        // The menu states depend on the active view, so the controller is notified after every
        // switch.
        controller.selectionChanged();
    }
    public void activateTableView() {
        if (isTableViewActive()) return;
        
        viewStackLayout.topControl = tableView;
        viewStack.layout(true);
        controller.selectionChanged();
    }
    public void activateJsonView() {
        if (isJsonViewActive()) return;
        
        // The JSON view is filled before it becomes the top control because the other update paths
        // skip it while it is inactive, so its content may be stale until now; there is nothing
        // to fill before the first showDocuments.
        if (docsContainer != null) {
            jsonView.showDocuments(docsContainer, true);
        }
        viewStackLayout.topControl = jsonView;
        viewStack.layout(true);
        controller.selectionChanged();
    }
    
    /** 
     * Replace the given document with the refreshed document.
     * @param doc the document to refresh
     * @param refreshedDoc the refreshed document that should be shown instead
     */
    public void refreshDocument(Document doc, Document refreshedDoc) {
        int index = docsContainer.getDocumentIndex(doc);
        // A negative index means the document is not in the container; nothing is replaced and no
        // view is touched.
        if (index < 0) {
            MessageDialog.openError(getShell(), "Refresh error", "Failed to refresh document"); 
            return;
        }
        Logger.debug("Replacing document at " + index);
        // The container is updated before the views are told, so views reading the container
        // already see the refreshed document.
        docsContainer.replaceDocument(index, refreshedDoc);
        treeView.documentRefreshed(doc, refreshedDoc);
        tableView.documentRefreshed(refreshedDoc);
        if (isJsonViewActive()) {
            jsonView.documentRefreshed(docsContainer, refreshedDoc);
        }
    }

    /**
     * Update the given field and/or its children in the table- and tree-view.
     * @param field (root) field to update
     */
    public void updateField(Field field) {
        // Only the tree and table are updated; the JSON view is not touched here.
        treeView.updateField(field);
        tableView.updateField(field);
    }

    /**
     * Update the given field and/or its children taking into account the type of change.
     * @param field the field to update
     * @param type the type of change to handle
     */
    public void fieldChanged(Field field, DocsViewControllerCallbacks.FieldChangeType type) {
        treeView.refreshField(field);
        tableView.refreshField(field, type);
    }
    
    /**
     * Refresh the views after the documents container changed and set focus to the given document.
     * @param focus the document to which the focus should be set
     */
    public void docsContainerChanged(Document focus) {
        // Tree and table are always updated, even when hidden; the JSON view only while active.
        treeView.docsContainerChanged(focus);
        tableView.docsContainerChanged(focus);
        if (isJsonViewActive()) {
            jsonView.showDocuments(docsContainer, true);
            // The focus document may be null, in which case nothing is revealed.
            if (focus != null) {
                jsonView.revealDocument(focus);
            }
        }
    }
    
    /** Get the currently selected field. */
    public Field getSelectedField() {
        // There is no field selection in the JSON view, so this returns null there.
        if (isTreeViewActive()) {
            return treeView.getSelectedField();
        } else if (isTableViewActive()) {
            return tableView.getSelectedField();
        }
        return null;
    }
    /** 
     * Get the selected object.
     * In tree-view this will be the selected field.
     * In table-view this will be the selected object of the table.
     * In JSON-view this will be the selected document.
     * @return the selected object
     */
    public Field getSelectedObject() {
        if (isTreeViewActive()) {
            return treeView.getSelectedField();
        } else if (isTableViewActive()) {
            return tableView.getSelectedObject();
        } else if (isJsonViewActive()) {
            // in JSON View "object" means document
            return jsonView.getSelectedDocument();
        }
        // no view active
        return null;
    }
    /** Get the document that contains the currently selected element. */
    public Document getSelectedDocument() {
        // The JSON view is checked first because getSelectedField() returns null in that view.
        if (isJsonViewActive()) {
            return jsonView.getSelectedDocument();
        }
        
        Field selField = getSelectedField();
        if (selField != null) {
            // The selected field may be nested; its document root is what gets returned.
            return selField.getDocRoot();
        }
        
        return null;
    }
    
    /**
     * Find all documents that contain the selected elements.
     * @return the documents list
     */
    public List<Document> getSelectedDocuments() {
        if (isTreeViewActive()) {
            return treeView.getSelectedDocuments();
        } else if (isTableViewActive()) {
            return tableView.getSelectedDocuments();
        } else if (isJsonViewActive()) {
            return jsonView.getSelectedDocuments();
        }
        // An empty list rather than null when no view is active, so callers can iterate without a
        // check.
        return new ArrayList<>();
    }
    
    /** Find all selected fields. */
    public List<Field> getSelectedFields() {
        if (isTreeViewActive()) {
            return treeView.getSelectedFields();
        } else if (isTableViewActive()) {
            return tableView.getSelectedFields();
        } else if (isJsonViewActive()) {
            return jsonView.getSelectedFields();
        }
        // An empty list rather than null when no view is active.
        return new ArrayList<>();
    }
    
    /**
     * Get the number of selected elements in the active view.
     * @return the count
     */
    public int getSelectionCount() {
        if (isTreeViewActive()) {
            return treeView.getSelectionCount();
        } else if (isTableViewActive()) {
            return tableView.getSelectionCount();
        } else if (isJsonViewActive()) {
            return jsonView.getSelectionCount();
        }
        // Zero when no view is active.
        return 0;
    }
    
    public MenuItemStates determineMenuItemStates()
    {
        if (isTreeViewActive()) {
            return treeView.determineMenuItemStates();
        } else if (isTableViewActive()) {
            return tableView.determineMenuItemStates();
        } else if (isJsonViewActive()) {
            return jsonView.determineMenuItemStates();
        }
        // A fresh instance has every flag false, so all menu items are disabled.
        return new MenuItemStates();
    }
    
    /**
     * Select the given field.
     * @param field field to select
     */
    public void setSelection(Field field) {
        // In the JSON view, or with no active view, this does nothing.
        if (isTreeViewActive()) {
            treeView.setSelection(field);
        } else if (isTableViewActive()) {
            tableView.setSelection(field);
        } 
    }
	
	public void resetCollection(String newCollectionName) {
		// Only the table-view is reset.
		tableView.resetCollection(newCollectionName);
	}
}
