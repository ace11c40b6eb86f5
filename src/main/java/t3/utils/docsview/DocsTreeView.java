/*
 * Shows a container of documents in an SWT tree with key, value and type columns, backed by a
 * JFace TreeViewer and a content provider this view keeps hold of. User actions such as expanding
 * nodes, changing the selection, editing cells in place and pressing shortcut keys are turned into
 * calls on the action handler. After the handler has changed the data, it calls the refresh and
 * update methods here. determineMenuItemStates works out from the current selection which actions
 * apply. The key listener reuses those states, so a shortcut only fires when its menu item would
 * be enabled. The docsContainer field is set by showDocuments and is read when those states are
 * computed.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.docsview.editors.TreeFieldNameEditor;
import t3.utils.docsview.editors.TreeFieldValueEditor;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Shows the documents as a key/value tree with type icons. Expand/collapse, edits and selection
 * changes go to the action handler; the popup menu is filled by whoever listens to it.
 */
public class DocsTreeView extends Composite {

    /**
     * Receives every expansion, selection, edit and shortcut action; the view itself only redraws
     * and never changes documents.
     */
    protected final DocsView.ActionHandler controller;
    protected final TreeViewer treeViewer;
    /**
     * Kept as a field so the sort flag can be switched later, and so that expand and
     * determineMenuItemStates can ask it for children directly instead of going through the
     * viewer.
     */
    protected final DocumentsTreeContentProvider contentProvider = new DocumentsTreeContentProvider();
    protected final Menu popupMenu;
    /**
     * Stays null until showDocuments is called; determineMenuItemStates treats null like an empty
     * container, so export is disabled.
     */
    protected DocsContainer docsContainer = null;

    public DocsTreeView(Composite owner, DocsView.ActionHandler controller, DBValueConverter valueConverter,
            CellEditorProvider cellEditorProvider, boolean allowMultiSelection) {
        super(owner, SWT.NONE);
        this.controller = controller;
        setLayout(new FillLayout());

        // The MULTI or SINGLE style decides whether getSelectedFields can return more than one
        // field, which is what enables the multi-remove and multi-copy states.
        Tree tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | (allowMultiSelection ? SWT.MULTI : SWT.SINGLE));
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        treeViewer = new TreeViewer(tree);
        treeViewer.setContentProvider(contentProvider);

        // fonts for false positives, emphasized names and the "loading..." placeholder:
        final Font fontItalic = FontDescriptor.createFrom(tree.getFont()).setStyle(SWT.ITALIC).createFont(getDisplay());
        final Font fontBold = FontDescriptor.createFrom(tree.getFont()).setStyle(SWT.BOLD).createFont(getDisplay());
        // SWT fonts hold native handles that the garbage collector does not free, so the fonts
        // built above are owned by this composite and released only when it is disposed.
        addDisposeListener(e -> {
            fontItalic.dispose();
            fontBold.dispose();
        });

        TreeViewerColumn keyColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
        keyColumn.getColumn().setText("Key");
        keyColumn.getColumn().setWidth(250);
        keyColumn.setLabelProvider(new DocsTreeViewKeyLabelProvider(true, getDisplay(), fontItalic, fontBold, fontItalic));
        TreeViewerColumn valueColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
        valueColumn.getColumn().setText("Value");
        valueColumn.getColumn().setWidth(300);
        valueColumn.setLabelProvider(new DocsTreeViewValueLabelProvider(getDisplay(), valueConverter));
        TreeViewerColumn typeColumn = new TreeViewerColumn(treeViewer, SWT.LEFT);
        typeColumn.getColumn().setText("Type");
        typeColumn.getColumn().setWidth(120);
        typeColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Elements that are not Fields get an empty type cell rather than a failed cast.
                return element instanceof Field ? valueConverter.convertFieldTypeToDisplayString((Field) element) : "";
            }
        });

        // read-only views have no provider: nothing is edited in place
        if (cellEditorProvider != null) {
            keyColumn.setEditingSupport(new TreeFieldNameEditor(this));
            valueColumn.setEditingSupport(new TreeFieldValueEditor(this, valueConverter, cellEditorProvider));
            // In-place editors open only on a double click of an already selected cell or through
            // editElement, such as the F2 path below. The tabbing flags let Tab move between
            // editable cells and on to neighbouring rows.
            TreeViewerEditor.create(treeViewer, new ColumnViewerEditorActivationStrategy(treeViewer) {
                @Override
                protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                    return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                            || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
                }
            }, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
                    | ColumnViewerEditor.TABBING_VERTICAL);
        }

        // Expansion toggled by the user in the tree arrives here; the expand and collapse code
        // further down calls fireExpansion itself after setExpandedState.
        treeViewer.addTreeListener(new ITreeViewerListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                fireExpansion(event.getElement(), true);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                fireExpansion(event.getElement(), false);
            }
        });
        // The handler gets no event details; it reads the selection back through the getSelected
        // methods.
        treeViewer.addSelectionChangedListener(e -> controller.selectionChanged());

        // No items are created here; listeners added through registerPopupMenuListener fill the
        // menu.
        popupMenu = new Menu(tree);
        tree.setMenu(popupMenu);

        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // States are recomputed on every key press, so each shortcut checks the selection
                // as it is at that moment.
                DocsView.MenuItemStates states = determineMenuItemStates();
                // Masking keeps only modifier bits, and the plain-key branches require mods to be
                // 0. Shift+Right, for example, therefore keeps its default tree behaviour instead
                // of expanding.
                int mods = e.stateMask & SWT.MODIFIER_MASK;
                if (routeShortcut(e, states, controller, false)) {
                    e.doit = false;
                } else if (mods == 0 && e.keyCode == SWT.F2 && cellEditorProvider != null && getSelectedField() != null) {
                    e.doit = false;
                    // Column index 1 is the value column, because the columns were created in the
                    // order key, value, type.
                    treeViewer.editElement(getSelectedField(), 1);
                } else if (mods == 0 && e.keyCode == SWT.ARROW_RIGHT && states.mnExpand) {
                    e.doit = false;
                    expandItems(true, false);
                } else if (mods == SWT.ALT && e.keyCode == SWT.ARROW_RIGHT && states.mnExpandRecursive) {
                    e.doit = false;
                    expandItems(true, true);
                } else if (mods == 0 && e.keyCode == SWT.ARROW_LEFT && states.mnCollapse) {
                    e.doit = false;
                    expandItems(false, false);
                }
            }
        });
    }

    /**
     * Runs the action of a shortcut the popup menus show; on Linux their accelerators are only label
     * text. Tree and table share this; inTable picks the table's "Add Element".
     * @return true if the key was a shortcut whose menu item applies to the selection
     */
    static boolean routeShortcut(KeyEvent e, DocsView.MenuItemStates states, DocsView.ActionHandler c, boolean inTable) {
        int mods = e.stateMask & SWT.MODIFIER_MASK;
        // Character codes are folded to lower case so that a letter reported in upper case still
        // matches, for example 'C' becomes 'c'. Codes with KEYCODE_BIT set, such as F2 and F8, are
        // compared unchanged.
        int key = (e.keyCode & SWT.KEYCODE_BIT) == 0 ? Character.toLowerCase(e.keyCode) : e.keyCode;
        // MOD1+Alt chords come first; switching views does not depend on the selection.
        if (mods == (SWT.MOD1 | SWT.ALT) && key == '1') {
            c.activateTreeView();
        } else if (mods == (SWT.MOD1 | SWT.ALT) && key == '2') {
            c.activateTableView();
        } else if (mods == (SWT.MOD1 | SWT.ALT) && key == '3') {
            c.activateJsonView();
        } else if (mods == (SWT.MOD1 | SWT.ALT) && key == 'c' && states.mnCollectionCopyValue) {
            c.copySelectionToClipboard(false);
        } else if (mods == (SWT.MOD1 | SWT.SHIFT) && key == 'c' && (states.mnCollectionCopyValue || states.mnCollectionCopyMultiple)) {
            c.copyDocumentsToClipboard();
        } else if (mods == (SWT.MOD1 | SWT.SHIFT) && key == 'r' && states.mnCollectionRefreshDoc) {
            c.refreshDocument();
        } else if (mods == SWT.SHIFT && key == SWT.DEL && states.mnCollectionDeleteDoc) {
            c.deleteDocument();
        } else if (mods == SWT.SHIFT && key == SWT.F2 && states.mnCollectionRenameKey) {
            c.renameKey();
        } else if (mods == 0 && key == SWT.DEL && states.mnCollectionRemoveMultiple) {
            c.removeMultipleItems();
        } else if (mods == 0 && key == SWT.DEL && (states.mnCollectionRemoveField || states.mnCollectionRemoveElement)) {
            c.removeField();
        } else if (mods == 0 && key == SWT.F8) {
            c.showRemoveDialog(false);
        } else if (mods != SWT.MOD1) {
            return false;
        } else if (key == 'e' && states.mnCollectionEditValue) {
            c.editValue();
        } else if (key == 'e' && states.mnCollectionAddNewValue) {
            c.addNewValue();
        } else if (key == 'k' && states.mnCollectionAddElement && inTable) {
            c.addElementInTableView();
        } else if (key == 'k' && (states.mnCollectionAddElement || states.mnCollectionAddKey)) {
            c.addKey();
        } else if (key == 'k' && states.mnCollectionAddColumn) {
            c.addTableColumn();
        } else if (key == 'd') {
            c.addDocument();
        } else if (key == 'j' && states.mnCollectionEditJSON) {
            c.editDocumentJson();
        } else if (key == 'c' && states.mnCollectionCopyValue) {
            c.copySelectionToClipboard(true);
        } else if (key == 'c' && states.mnCollectionCopyMultiple) {
            c.copySelectionToClipboard(false);
        } else if (key == 'v') {
            c.pasteDocuments();
        } else if (key == 'f' && states.mnCollectionFind) {
            c.showQueryBuilder();
        } else if (key == 'r' && states.mnCollectionRefresh) {
            c.refresh();
        } else if (key == 'u') {
            c.showUpdateDialog(false);
        } else {
            return false;
        }
        // Only reached after one of the branches above has run an action.
        return true;
    }

    /** Tells the handler that a document, object or array was expanded or collapsed. */
    protected void fireExpansion(Object element, boolean expanded) {
        // Document is tested first, so a document goes to the document callbacks even if it also
        // matches a later type; elements of any other type are ignored.
        if (element instanceof Document) {
            if (expanded) {
                controller.expandDocument((Document) element, treeViewer);
            } else {
                controller.collapseDocument((Document) element, treeViewer);
            }
        } else if (element instanceof ObjectField) {
            if (expanded) {
                controller.expandObject((ObjectField) element, treeViewer);
            } else {
                controller.collapseObject((ObjectField) element, treeViewer);
            }
        } else if (element instanceof ArrayField) {
            if (expanded) {
                controller.expandArray((ArrayField) element, treeViewer);
            } else {
                controller.collapseArray((ArrayField) element, treeViewer);
            }
        }
    }

    public void setSortKeys(boolean isSortKeys) {
        contentProvider.setSortKeys(isSortKeys);
        // Before any input is set, the flag is only stored and takes effect when showDocuments
        // sets the input.
        if (treeViewer.getInput() != null) {
            treeViewer.refresh();
        }
    }

    public boolean isSortKeys() {
        return contentProvider.isSortKeys();
    }

    public void registerFocusListener(FocusListener listener) {
        getTree().addFocusListener(listener);
    }

    public void registerPopupMenuListener(MenuListener listener) {
        popupMenu.addMenuListener(listener);
    }

    public Menu getPopupMenu() {
        return popupMenu;
    }

    public void showDocuments(DocsContainer docs) {
        docsContainer = docs;
        treeViewer.setInput(docs);
    }

    public DocsContainer getDocsContainer() {
        return docsContainer;
    }

    public Tree getTree() {
        return treeViewer.getTree();
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    /**
     * The container already holds the refreshed document; it takes the old one's place, expanded
     * and selected as that was.
     */
    public void documentRefreshed(Document oldDoc, Document refreshedDoc) {
        // Both states are read before the refresh, because after it the old document is no longer
        // in the tree.
        boolean expanded = treeViewer.getExpandedState(oldDoc);
        boolean selected = getSelectedDocuments().contains(oldDoc);
        treeViewer.refresh();
        if (expanded) {
            treeViewer.setExpandedState(refreshedDoc, true);
        }
        if (selected) {
            setSelection(refreshedDoc);
        }
    }

    /** Shows the field's new value (and its children). */
    public void updateField(Field field) {
        // Refreshes the field and its whole subtree, including labels.
        treeViewer.refresh(field, true);
    }

    /** Shows fields added to or removed from the given field. */
    public void refreshField(Field field) {
        treeViewer.refresh(field);
    }

    /**
     * The whole tree is refreshed; a null focus leaves whatever selection remains after the
     * refresh.
     */
    public void docsContainerChanged(Document focus) {
        treeViewer.refresh();
        if (focus != null) {
            setSelection(focus);
        }
    }

    /** Forwards an in-place rename to the action handler. */
    public void updateFieldName(Field field, String newName) {
        controller.updateFieldName(field, newName);
    }

    /** Forwards an in-place value edit to the action handler. */
    public void updateFieldValue(Field field, FieldType newType, Object newValue) {
        controller.updateFieldValue(field, newType, newValue);
    }

    public Field getSelectedField() {
        // Only the first selected element counts; with a multiple selection the rest are ignored,
        // and a non-Field first element gives null.
        Object element = treeViewer.getStructuredSelection().getFirstElement();
        return element instanceof Field ? (Field) element : null;
    }

    public List<Field> getSelectedFields() {
        List<Field> fields = new ArrayList<>();
        for (Object element : treeViewer.getStructuredSelection().toList()) {
            if (element instanceof Field) {
                fields.add((Field) element);
            }
        }
        return fields;
    }

    /** The documents holding the selected fields, each once, in selection order. */
    public List<Document> getSelectedDocuments() {
        List<Document> docs = new ArrayList<>();
        for (Field field : getSelectedFields()) {
            // Fields without a document root are skipped. For example, two fields from the same
            // document add that document only once.
            Document doc = field.getDocRoot();
            if (doc != null && !docs.contains(doc)) {
                docs.add(doc);
            }
        }
        return docs;
    }

    public int getSelectionCount() {
        // Counts every selected element, including any that are not Fields, so it can be larger
        // than getSelectedFields().size().
        return treeViewer.getStructuredSelection().size();
    }

    /** Selects and reveals the field; null clears the selection. */
    public void setSelection(Field field) {
        // The true argument scrolls the field into view.
        treeViewer.setSelection(field == null ? StructuredSelection.EMPTY : new StructuredSelection(field), true);
    }

    /**
     * Expands (one level or all levels) or collapses the selected items and reports each change to
     * the handler like a click on the tree would.
     */
    public void expandItems(boolean expand, boolean recursive) {
        // Only items that are actually expanded get collapsed, so the handler is never told of a
        // collapse that did not happen; collapsing works on one level only.
        for (Object element : ((IStructuredSelection) treeViewer.getSelection()).toList()) {
            if (expand) {
                expand(element, recursive);
            } else if (treeViewer.getExpandedState(element)) {
                treeViewer.setExpandedState(element, false);
                fireExpansion(element, false);
            }
        }
    }

    private void expand(Object element, boolean recursive) {
        // Leaves are skipped. An item that is already expanded is not reported again, but when
        // recursive is true its children are still visited, so Alt+Right on an open node opens the
        // collapsed levels below it.
        if (!contentProvider.hasChildren(element)) {
            return;
        }
        if (!treeViewer.getExpandedState(element)) {
            treeViewer.setExpandedState(element, true);
            fireExpansion(element, true);
        }
        if (recursive) {
            for (Object child : contentProvider.getChildren(element)) {
                expand(child, true);
            }
        }
    }

    public DocsView.MenuItemStates determineMenuItemStates() {
        DocsView.MenuItemStates states = new DocsView.MenuItemStates();
        // These three apply whatever the selection is.
        states.mnCollectionRefresh = true;
        states.mnCollectionAddDoc = true;
        states.mnCollectionFind = true;
        states.mnCollectionExportDocs = docsContainer != null && docsContainer.size() > 0;

        List<Field> selFields = getSelectedFields();
        // Flags are OR-ed over the selection. For example, one collapsed object plus one leaf
        // gives mnExpand true and mnCollapse false.
        for (Field field : selFields) {
            boolean expanded = treeViewer.getExpandedState(field);
            states.mnExpand |= contentProvider.hasChildren(field) && !expanded;
            // Recursive expand stays enabled on an expanded item, because its descendants may
            // still be collapsed.
            states.mnExpandRecursive |= contentProvider.hasChildren(field);
            states.mnCollapse |= expanded;
        }
        // The multi and single branches exclude each other, so the multi-item flags and the
        // single-item flags are never set together.
        if (selFields.size() > 1) {
            states.mnCollectionRemoveMultiple = true;
            states.mnCollectionCopyMultiple = true;
        } else if (selFields.size() == 1) {
            Field field = selFields.get(0);
            states.mnCollectionCopyValue = true;
            states.mnCollectionRefreshDoc = true;
            states.mnCollectionEditJSON = true;
            states.mnCollectionDeleteDoc = true;
            // A selected document only gets add-key, on top of the document-level actions above.
            if (field instanceof Document) {
                states.mnCollectionAddKey = true;
            } else if (!field.isPadding()) {
                boolean container = field instanceof ObjectField || field instanceof ArrayField;
                // The document id cannot be edited, renamed or removed as a field.
                states.mnCollectionEditValue = !field.isDocId();
                states.mnCollectionRemoveElement = field.isArrayElement();
                states.mnCollectionRemoveField = !field.isArrayElement() && !field.isDocId();
                // Renaming applies only to keys of an object, never to array elements.
                states.mnCollectionRenameKey = field.getParent() instanceof ObjectField && !field.isDocId();
                // a scalar in an array gets a sibling element, anything else a key (an array: an element)
                states.mnCollectionAddElement = field instanceof ArrayField || (field.isArrayElement() && !container);
                // Add-key is the exact complement of add-element. For example, a scalar in an
                // array gives add-element true and add-key false, while an object inside an array
                // is a container, so it gives add-key true.
                states.mnCollectionAddKey = !states.mnCollectionAddElement;
                // Following an id applies only to ObjectId and DBRef values.
                states.mnCollectionFollowId = field.getType() == FieldType.OBJECT_ID || field.getType() == FieldType.DBREF;
            }
        }
        return states;
    }
}
