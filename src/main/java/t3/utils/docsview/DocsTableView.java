/*
 * Shows a page of documents, or the elements of one array document, in a JFace table. rebuild
 * replays the steps list over the source (docsContainer or arrayDocument) to derive rows,
 * viewLevels, pathOffset, currentArray and elementRows. computeColumns then yields the columns,
 * which are recreated only when they change, and sortAndShow orders a copy of the rows into
 * shownRows as the viewer input. Cells are never stored: getCell finds them from a row by walking
 * the names in viewLevels from pathOffset. In-place edits go to the controller, and the public
 * update methods rerun rebuild, while double-click, keys and menu enablement all consult
 * determineMenuItemStates.
 */
package t3.utils.docsview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTableViewComparator.ColumnType;
import t3.utils.docsview.DocsTableViewComparator.SortInfo;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

/**
 * Shows the documents as a table: a row per document, a column per key. Stepping into a nested
 * object keeps the rows and shows that object's keys; stepping into an array makes its elements
 * the rows (index and value columns). Rows are sorted locally by the comparator's sort state.
 */
public class DocsTableView extends Composite {

    /** One table column: its kind and, for key columns, the key. */
    protected record Column(ColumnType type, String name) {}

    /** One step into a cell, undone by stepOut. */
    protected record Step(String colName, Field target, boolean individually) {}

    protected final DocsView.ActionHandler controller;
    protected final DBValueConverter valueConverter;
    /** Null for read-only views: then nothing can be edited in place. */
    protected final CellEditorProvider cellEditorProvider;
    /**
     * Holds the current and default sort; it is reset whenever the level changes.
     */
    protected final DocsTableViewComparator colComparator;
    protected final T3TableViewer tableViewer;
    protected final TableViewerFocusCellManager focusCellManager;
    protected final Menu popupMenu;
    /**
     * Applied by computeColumns, so a change recreates the columns in the new order.
     */
    protected boolean colsAlphabeticallyOrdered = false;

    protected DocsContainer docsContainer = null;
    protected ArrayDocument arrayDocument = null;
    /**
     * Replayed in order from the top level by every rebuild; no derived state survives between
     * rebuilds.
     */
    protected final List<Step> steps = new ArrayList<>();
    /** Columns the user added that no row has yet; dropped when the level changes. */
    protected final Set<String> addedColumns = new LinkedHashSet<>();

    // the shown level, computed from the documents and the steps by rebuild():
    protected List<Field> rows = new ArrayList<>();
    /**
     * The rows in display order; table row indexes used for selection refer to this list, not to
     * rows.
     */
    protected List<Field> shownRows = new ArrayList<>();
    /** The fields stepped into; the path from a row to the object whose keys are shown is viewLevels[pathOffset..]. */
    protected List<Field> viewLevels = new ArrayList<>();
    /**
     * Number of leading viewLevels already used up by the rows. For example, after stepping into
     * key a of every row and then key b, viewLevels is [a, b] and pathOffset is 0, so each row
     * resolves to row.a.b.
     */
    protected int pathOffset = 0;
    /**
     * Null when the rows are not elements or come from more than one array.
     */
    protected ArrayField currentArray = null;
    /** The rows are array elements shown whole: index and value columns only. */
    protected boolean elementRows = false;
    /**
     * Compared with a fresh computeColumns result to decide whether the table columns must be
     * recreated.
     */
    protected List<Column> columns = new ArrayList<>();

    public DocsTableView(Composite owner, DocsView.ActionHandler controller, DBValueConverter valueConverter,
            CellEditorProvider cellEditorProvider, boolean allowMultiSelection, DocsTableViewComparator colComparator) {
        super(owner, SWT.NONE);
        this.controller = controller;
        this.valueConverter = valueConverter;
        this.cellEditorProvider = cellEditorProvider;
        // With no comparator given, a default one is built on the same value converter.
        this.colComparator = colComparator != null ? colComparator : new DocsTableViewComparator(valueConverter);
        setLayout(new FillLayout());

        Table table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | (allowMultiSelection ? SWT.MULTI : SWT.SINGLE));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        tableViewer = new T3TableViewer(table);
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        // The table selects whole rows, so the focus cell is the only place the selected column is
        // known; getSelectedColumn reads it.
        focusCellManager = new TableViewerFocusCellManager(tableViewer, new T3FocusCellOwnerDrawHighlighter(tableViewer));
        tableViewer.setFocusCellManager(focusCellManager);
        if (cellEditorProvider != null) {
            // Editors open only on double-click selection, unmodified F2 or a programmatic
            // request; tabbing then moves the editor across cells and rows.
            TableViewerEditor.create(tableViewer, focusCellManager, new ColumnViewerEditorActivationStrategy(tableViewer) {
                @Override
                protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                    return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                            || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                            || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED && event.keyCode == SWT.F2
                                    && (event.stateMask & SWT.MODIFIER_MASK) == 0);
                }
            }, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
                    | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
        }
        tableViewer.addSelectionChangedListener(e -> controller.selectionChanged());
        tableViewer.addDoubleClickListener(e -> {
            // Double-click steps in only when the menu would allow it.
            if (determineMenuItemStates().mnCollectionStepInto) {
                stepInto(false);
            }
        });

        popupMenu = new Menu(table);
        table.setMenu(popupMenu);

        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                DocsView.MenuItemStates states = determineMenuItemStates();
                int mods = e.stateMask & SWT.MODIFIER_MASK;
                boolean enter = e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR;
                // Shared shortcuts are tried first. Otherwise Enter steps into the cell,
                // Shift+Enter steps in individually, and Backspace steps out; doit=false stops the
                // table's own handling of a consumed key.
                if (DocsTreeView.routeShortcut(e, states, controller, true)) {
                    e.doit = false;
                } else if (mods == 0 && enter && states.mnCollectionStepInto) {
                    e.doit = false;
                    stepInto(false);
                } else if (mods == SWT.SHIFT && enter && states.mnCollectionStepIntoIndividually) {
                    e.doit = false;
                    stepInto(true);
                } else if (mods == 0 && e.keyCode == SWT.BS && states.mnCollectionStepOut) {
                    e.doit = false;
                    stepOut();
                }
            }
        });
    }

    public void setColsAlphabeticallyOrdered(boolean colsAlphabeticallyOrdered) {
        this.colsAlphabeticallyOrdered = colsAlphabeticallyOrdered;
        rebuild();
    }

    public void registerFocusListener(FocusListener listener) {
        tableViewer.getTable().addFocusListener(listener);
    }

    public void registerPopupMenuListener(MenuListener listener) {
        popupMenu.addMenuListener(listener);
    }

    public Menu getPopupMenu() {
        return popupMenu;
    }

    /** Shows a page of documents; steps into single fields of the previous page are dropped. */
    public void showDocuments(DocsContainer docs) {
        // Coming from an array document, every step is dropped. Otherwise revalidateSteps(null)
        // drops the individual steps whose document has left the container, together with all
        // steps after them.
        if (arrayDocument != null) {
            steps.clear();
        }
        docsContainer = docs;
        // Cleared before revalidateSteps, so only membership in the new container keeps a step.
        arrayDocument = null;
        revalidateSteps(null);
        rebuild();
    }

    /** Shows the array of the document, an element per row. */
    public void showArrayDocument(ArrayDocument doc) {
        arrayDocument = doc;
        docsContainer = null;
        // All steps are dropped, because they refer to the previous source.
        steps.clear();
        rebuild();
    }

    /** The document is already in the container; steps into its old version move to the new one. */
    public void documentRefreshed(Document newDoc) {
        revalidateSteps(newDoc);
        rebuild();
    }

    /** Shows the field's new value. */
    public void updateField(Field field) {
        // When the column set is unchanged, only the labels are redrawn and the rows keep their
        // order; otherwise a full rebuild runs.
        if (computeColumns().equals(columns)) {
            tableViewer.refresh();
        } else {
            rebuild();
        }
    }

    /** Shows keys or elements added, renamed or removed. */
    public void refreshField(Field field, DocsViewControllerCallbacks.FieldChangeType type) {
        // Always rebuilds, whatever the change type, since keys or elements may have appeared or
        // gone.
        rebuild();
    }

    public void docsContainerChanged(Document focus) {
        revalidateSteps(null);
        rebuild();
        if (focus != null) {
            setSelection(focus);
        }
    }

    /** A new collection: back to the top level, unsorted, without added columns. */
    public void resetCollection(String newCollectionName) {
        steps.clear();
        addedColumns.clear();
        colComparator.setCurrSortInfo(null);
        rebuild();
    }

    /**
     * Steps into the selected object or array cell: individually only into that cell, else into
     * that key of every row. Without a selected cell, element rows step into their objects.
     */
    public void stepInto(boolean individually) {
        Field target = getSelectedField();
        Column col = getSelectedColumn();
        // Only key columns give a name; the index and value columns give null.
        String colName = col != null && (col.type() == ColumnType.FIELD || col.type() == ColumnType.ID_FIELD) ? col.name() : null;
        if (target == null && elementRows && !individually) {
            // With element rows and no cell, the first object element stands in, and rebuild then
            // shows the keys of the elements' objects.
            target = rows.stream().filter(r -> r instanceof ObjectField).findFirst().orElse(null);
        }
        if (!(target instanceof ObjectField || target instanceof ArrayField)) {
            return;
        }
        // A step for every row needs a key to repeat on each row, unless the rows are elements.
        if (!individually && colName == null && !elementRows) {
            return;
        }
        steps.add(new Step(colName, target, individually));
        changeLevel();
    }

    public void stepOut() {
        if (steps.isEmpty()) {
            return;
        }
        // Only the last step is removed; rebuild replays the rest from the top.
        steps.remove(steps.size() - 1);
        changeLevel();
    }

    private void changeLevel() {
        // A new level starts without added columns and unsorted, with the top-left cell selected.
        addedColumns.clear();
        colComparator.setCurrSortInfo(null);
        rebuild();
        tableViewer.selectCell(0, 0);
    }

    /** The array whose elements are the rows, or null. */
    public ArrayField getCurrentArray() {
        return currentArray;
    }

    public List<Field> getViewLevels() {
        return viewLevels;
    }

    public int getCurrentFieldPathOffset() {
        return pathOffset;
    }

    /** Adds an empty key column (for new values) and moves to it. */
    public void addColumn(String colName) {
        addedColumns.add(colName);
        // The selected row's index in display order, or 0 when nothing is selected, since indexOf
        // gives -1.
        int row = Math.max(shownRows.indexOf(getSelectedObject()), 0);
        rebuild();
        tableViewer.selectCell(row, columns.indexOf(new Column(ColumnType.FIELD, colName)));
    }

    /** The key of the selected column; "" for none and for the index and value columns. */
    public String getSelectedColumnName() {
        Column col = getSelectedColumn();
        return col != null && (col.type() == ColumnType.FIELD || col.type() == ColumnType.ID_FIELD) ? col.name() : "";
    }

    /** The type most cells of the key column have; STRING when none has one. */
    public FieldType getColumnType(String colName) {
        // Counts non-null cells per type. A type replaces mostUsed only when its count goes above
        // mostUsed's count, so a tie keeps the type that reached it first. For example, STRING,
        // INT, INT gives INT at its second count of 2 over 1.
        Map<FieldType, Integer> counts = new EnumMap<>(FieldType.class);
        FieldType mostUsed = FieldType.STRING;
        for (Field row : rows) {
            Field cell = child(resolve(row), colName);
            if (cell != null && cell.getType() != FieldType.NULL) {
                int count = counts.merge(cell.getType(), 1, Integer::sum);
                if (count > counts.getOrDefault(mostUsed, 0)) {
                    mostUsed = cell.getType();
                }
            }
        }
        return mostUsed;
    }

    /** The row of the focus cell if selected, else the first selected row. */
    public Field getSelectedObject() {
        List<?> selection = tableViewer.getStructuredSelection().toList();
        ViewerCell focus = focusCellManager.getFocusCell();
        // The focus row counts only if it is selected, so a focus cell left on an unselected row
        // is ignored.
        if (focus != null && selection.contains(focus.getElement())) {
            return (Field) focus.getElement();
        }
        return selection.isEmpty() ? null : (Field) selection.get(0);
    }

    /** The field in the selected cell; null for an empty cell. */
    public Field getSelectedField() {
        Column col = getSelectedColumn();
        Field row = getSelectedObject();
        // Null when no row or column is selected, or when the row has no such key.
        return col == null || row == null ? null : getCell(row, col);
    }

    /** With several rows selected, their row objects, else the selected cell's field or row. */
    public List<Field> getSelectedFields() {
        List<Field> fields = new ArrayList<>();
        // With several rows selected, whole rows are returned, never cells.
        if (getSelectionCount() > 1) {
            for (Object row : tableViewer.getStructuredSelection().toList()) {
                fields.add((Field) row);
            }
        } else if (getSelectedObject() != null) {
            // With one row, this is its selected cell, or the row itself when the cell is empty or
            // no column has focus.
            fields.add(getSelectedField() != null ? getSelectedField() : getSelectedObject());
        }
        return fields;
    }

    /** The documents of the selected rows, each once. */
    public List<Document> getSelectedDocuments() {
        List<Document> docs = new ArrayList<>();
        for (Object row : tableViewer.getStructuredSelection().toList()) {
            // Rows at nested levels can share a document; contains keeps the first occurrence, and
            // rows without a root are skipped.
            Document doc = ((Field) row).getDocRoot();
            if (doc != null && !docs.contains(doc)) {
                docs.add(doc);
            }
        }
        return docs;
    }

    public int getSelectionCount() {
        return tableViewer.getTable().getSelectionCount();
    }

    /** Selects the cell holding the field, or the row it is; null clears the selection. */
    public void setSelection(Field field) {
        if (field == null) {
            tableViewer.setSelection(StructuredSelection.EMPTY);
            return;
        }
        // Matches by identity. A matching row selects its first cell; otherwise cells are scanned
        // row by row and the first match wins. When nothing matches, the selection stays as it is.
        for (int i = 0; i < shownRows.size(); i++) {
            if (shownRows.get(i) == field) {
                tableViewer.selectCell(i, 0);
                return;
            }
            for (int j = 0; j < columns.size(); j++) {
                if (getCell(shownRows.get(i), columns.get(j)) == field) {
                    tableViewer.selectCell(i, j);
                    return;
                }
            }
        }
    }

    public DocsView.MenuItemStates determineMenuItemStates() {
        DocsView.MenuItemStates states = new DocsView.MenuItemStates();
        states.mnCollectionRefresh = true;
        states.mnCollectionAddDoc = true;
        states.mnCollectionFind = true;
        states.mnCollectionExportDocs = !rows.isEmpty();
        states.mnCollectionStepOut = !steps.isEmpty();
        // Adding an element needs a single known array.
        states.mnCollectionAddElement = currentArray != null;
        // Element rows have no key columns to add to.
        states.mnCollectionAddColumn = !elementRows;

        Field row = getSelectedObject();
        Field field = getSelectedField();
        if (getSelectionCount() > 1) {
            states.mnCollectionRemoveMultiple = true;
            states.mnCollectionCopyMultiple = true;
        } else if (row != null) {
            states.mnCollectionRefreshDoc = true;
            states.mnCollectionEditJSON = true;
            states.mnCollectionDeleteDoc = true;
            // An empty cell under a key column can get a value; the index and value columns have
            // no name, so they cannot.
            if (field == null) {
                states.mnCollectionAddNewValue = !getSelectedColumnName().isEmpty();
            } else if (!field.isPadding()) {
                boolean container = field instanceof ObjectField || field instanceof ArrayField;
                states.mnCollectionCopyValue = true;
                states.mnCollectionAddKey = true;
                states.mnCollectionEditValue = !field.isDocId();
                states.mnCollectionRemoveElement = field.isArrayElement();
                states.mnCollectionRemoveField = !field.isArrayElement() && !field.isDocId();
                states.mnCollectionRenameKey = field.getParent() instanceof ObjectField && !field.isDocId();
                states.mnCollectionFollowId = field.getType() == FieldType.OBJECT_ID || field.getType() == FieldType.DBREF;
                // Matches the checks in stepInto: a step for every row needs a key column, unless
                // the rows are elements.
                states.mnCollectionStepInto = container && (elementRows || !getSelectedColumnName().isEmpty());
                states.mnCollectionStepIntoIndividually = container;
            }
        }
        return states;
    }

    protected Column getSelectedColumn() {
        ViewerCell focus = focusCellManager.getFocusCell();
        // A rebuild may leave the focus column index past the new columns, and a focus cell on an
        // unselected row also counts as no column.
        if (focus == null || focus.getColumnIndex() >= columns.size()
                || !tableViewer.getStructuredSelection().toList().contains(focus.getElement())) {
            return null;
        }
        return columns.get(focus.getColumnIndex());
    }

    /** The object whose keys are shown for the row: the row itself or a field below it. */
    protected Field resolve(Field row) {
        Field curr = row;
        // Walks the names in viewLevels from pathOffset. A row that lacks a level, or where a
        // level is not an object, resolves to null. When pathOffset equals the size, the row is
        // its own object.
        for (int i = pathOffset; i < viewLevels.size() && curr != null; i++) {
            curr = child(curr, viewLevels.get(i).getName());
        }
        return curr;
    }

    protected static Field child(Field parent, String name) {
        // Only objects have named children; arrays and scalars give null.
        return parent instanceof ObjectField ? ((ObjectField) parent).getField(name) : null;
    }

    protected Field getCell(Field row, Column col) {
        // The index and value columns both display the row itself.
        return col.type() == ColumnType.ARRAY_INDEX || col.type() == ColumnType.ARRAY_ELEMENT_VALUE ? row : child(resolve(row), col.name());
    }

    /** Steps into single fields of documents no longer shown move to newDoc by path, or are dropped with all after them. */
    protected void revalidateSteps(Document newDoc) {
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            Document doc = step.target().getDocRoot();
            // Only individual steps are tied to one document; a step is kept while that document
            // is still the array document or in the container.
            if (!step.individually() || doc == arrayDocument || (docsContainer != null && docsContainer.getDocumentIndex(doc) >= 0)) {
                continue;
            }
            Field target = newDoc;
            // Follows the path names from the root: inside arrays the element is matched by name
            // (its index), elsewhere by key. A null newDoc finds nothing.
            for (String name : step.target().getPathNameAsList()) {
                target = target instanceof ArrayField ? ((ArrayField) target).getElements().stream()
                        .filter(e -> e.getName().equals(name)).findFirst().orElse(null) : child(target, name);
            }
            if (target == null) {
                // The later steps lie inside this one, so they are dropped with it.
                steps.subList(i, steps.size()).clear();
                return;
            }
            // Replaced by the field at the same path in the new document.
            steps.set(i, new Step(step.colName(), target, true));
        }
    }

    /** Computes the rows of the shown level from the documents and the steps, then shows them. */
    protected void rebuild() {
        // All derived state is reset, and the steps are then replayed over the source from
        // scratch.
        rows = new ArrayList<>();
        viewLevels = new ArrayList<>();
        pathOffset = 0;
        currentArray = null;
        elementRows = false;
        if (arrayDocument != null) {
            currentArray = arrayDocument.getArray();
            rows.addAll(currentArray.getElements());
            elementRows = true;
        } else if (docsContainer != null) {
            rows.addAll(docsContainer.getDocuments());
        }
        for (Step step : steps) {
            Field target = step.target();
            if (step.individually()) {
                viewLevels.add(target);
                // An individual step makes the rows that one field, or its elements, so columns
                // come from the target itself.
                pathOffset = viewLevels.size();
                elementRows = target instanceof ArrayField;
                currentArray = elementRows ? (ArrayField) target : null;
                rows = elementRows ? new ArrayList<>(currentArray.getElements()) : new ArrayList<>(Arrays.asList(target));
            } else if (target instanceof ArrayField) {
                // the elements of that array in every row become the rows
                List<Field> elements = new ArrayList<>();
                List<ArrayField> arrays = new ArrayList<>();
                for (Field row : rows) {
                    // Without a key, as when stepping in through the value column of element rows,
                    // each row that is itself an array adds its elements; rows without an array
                    // there are skipped.
                    Field cell = step.colName() == null ? row : child(resolve(row), step.colName());
                    if (cell instanceof ArrayField) {
                        arrays.add((ArrayField) cell);
                        elements.addAll(((ArrayField) cell).getElements());
                    }
                }
                rows = elements;
                viewLevels.add(target);
                pathOffset = viewLevels.size();
                elementRows = true;
                // Set only when exactly one array contributed, so it is clear where an added
                // element belongs.
                currentArray = arrays.size() == 1 ? arrays.get(0) : null;
            } else if (step.colName() == null) {
                // element rows show their objects' keys
                elementRows = false;
            } else {
                // A key step adds a level without moving pathOffset, so resolve goes one key
                // deeper in every row.
                viewLevels.add(target);
                currentArray = null;
            }
        }

        List<Column> newColumns = computeColumns();
        // Columns are recreated only when they differ, which keeps the user's widths and order;
        // the input is cleared before the old columns are disposed.
        if (!newColumns.equals(columns)) {
            tableViewer.setInput(null);
            for (TableColumn tc : tableViewer.getTable().getColumns()) {
                tc.dispose();
            }
            columns = newColumns;
            for (Column col : columns) {
                createColumn(col);
            }
        }
        sortAndShow();
        for (TableColumn tc : tableViewer.getTable().getColumns()) {
            // Width 0 marks a newly created column. It is packed to its content and clamped to 60
            // to 300 pixels; for example, 420 becomes 300 and 20 becomes 60.
            if (tc.getWidth() == 0) {
                tc.pack();
                tc.setWidth(Math.min(Math.max(tc.getWidth(), 60), 300));
            }
        }
    }

    protected List<Column> computeColumns() {
        List<Column> cols = new ArrayList<>();
        // The index column appears when every row is an array element, including element rows that
        // show their objects' keys.
        if (!rows.isEmpty() && rows.stream().allMatch(Field::isArrayElement)) {
            cols.add(new Column(ColumnType.ARRAY_INDEX, ""));
        }
        // Elements shown whole get only index and value columns.
        if (elementRows) {
            cols.add(new Column(ColumnType.ARRAY_ELEMENT_VALUE, ""));
            return cols;
        }
        Set<String> keys = new LinkedHashSet<>();
        String idName = null;
        for (Field row : rows) {
            Field obj = resolve(row);
            if (obj instanceof ObjectField) {
                ((ObjectField) obj).getFields().forEach(f -> keys.add(f.getName()));
            }
            if (obj instanceof Document) {
                // The id name comes from the last row that resolves to a document. Keys keep the
                // order in which they are first seen across rows, and added columns are appended
                // after them unless a row already has the key.
                idName = ((Document) obj).getIdFieldName();
            }
        }
        keys.addAll(addedColumns);
        List<String> names = new ArrayList<>(keys);
        if (colsAlphabeticallyOrdered) {
            // Case-insensitive, and the id column takes its alphabetical place like any other key.
            names.sort(String.CASE_INSENSITIVE_ORDER);
        }
        for (String name : names) {
            cols.add(new Column(name.equals(idName) ? ColumnType.ID_FIELD : ColumnType.FIELD, name));
        }
        return cols;
    }

    protected void createColumn(final Column col) {
        TableViewerColumn tvc = new TableViewerColumn(tableViewer, SWT.LEFT);
        TableColumn tc = tvc.getColumn();
        tc.setText(col.type() == ColumnType.ARRAY_INDEX ? "#" : col.type() == ColumnType.ARRAY_ELEMENT_VALUE ? "Value" : col.name());
        tc.setMoveable(true);
        // The zero width tells rebuild to size this column once it has rows.
        tc.setWidth(0);
        tc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sortBy(col);
            }
        });
        tvc.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                Field cell = getCell((Field) element, col);
                if (cell == null) {
                    return "";
                }
                // An element's name is its index, so the index column shows that name.
                return col.type() == ColumnType.ARRAY_INDEX ? cell.getName() : valueConverter.convertToDisplayString(cell);
            }

            @Override
            public Image getImage(Object element) {
                Field cell = getCell((Field) element, col);
                return cell == null || col.type() == ColumnType.ARRAY_INDEX ? null : TypeIconTableLabelProvider.getImage(cell.getType());
            }
        });
        // The index column, and every column of a read-only view, cannot be edited.
        if (cellEditorProvider != null && col.type() != ColumnType.ARRAY_INDEX) {
            tvc.setEditingSupport(new EditingSupport(tableViewer) {
                @Override
                protected boolean canEdit(Object element) {
                    Field cell = getCell((Field) element, col);
                    // Objects, arrays, padding, and values the converter rejects cannot be edited
                    // in place.
                    return cell != null && !(cell instanceof ObjectField) && !(cell instanceof ArrayField) && !cell.isPadding()
                            && valueConverter.isEditable(cell.getName(), cell.getType());
                }

                @Override
                protected CellEditor getCellEditor(Object element) {
                    return cellEditorProvider.createCellEditor(getCell((Field) element, col).getType(), tableViewer.getTable());
                }

                @Override
                protected Object getValue(Object element) {
                    Field cell = getCell((Field) element, col);
                    // A null value opens the editor on the converter's default for the cell's
                    // type.
                    return cell.getValue() != null ? cell.getValue() : valueConverter.defaultFieldValue(cell.getType());
                }

                @Override
                protected void setValue(Object element, Object value) {
                    Field cell = getCell((Field) element, col);
                    // The field is not changed here; the controller receives the cell, its type
                    // and the new value.
                    controller.updateFieldValue(cell, cell.getType(), value);
                }
            });
        }
    }

    /** A click on a header cycles that column through unsorted, ascending and descending. */
    protected void sortBy(Column col) {
        SortInfo curr = colComparator.currSortInfo;
        SortInfo info = new SortInfo();
        info.columnType = col.type();
        info.colName = col.name();
        info.fieldPath = new ArrayList<>(viewLevels);
        info.direction = DocsTableViewComparator.toggleDirection(
                curr.columnType == col.type() && curr.colName.equals(col.name()) ? curr.direction : SWT.NONE);
        colComparator.setCurrSortInfo(info);
        sortAndShow();
    }

    /**
     * Shows the rows sorted by the current sort, or the default one when unsorted. SWT.DOWN sorts
     * ascending (values grow downwards), SWT.UP descending; empty cells come first.
     */
    protected void sortAndShow() {
        // An unsorted current state falls back to the comparator's default sort.
        SortInfo sort = colComparator.currSortInfo.direction != SWT.NONE ? colComparator.currSortInfo : colComparator.defaultSortInfo;
        int sortIndex = columns.indexOf(new Column(sort.columnType, sort.colName));
        shownRows = new ArrayList<>(rows);
        Table table = tableViewer.getTable();
        // A sort column missing at this level, found by type and name, leaves the rows unsorted.
        if (sortIndex >= 0 && sort.direction != SWT.NONE) {
            Column col = columns.get(sortIndex);
            // The index column sorts by number, so "10" comes after "9" rather than between "1"
            // and "2".
            Comparator<Field> cmp = col.type() == ColumnType.ARRAY_INDEX
                    ? Comparator.<Field>comparingInt(row -> Integer.parseInt(row.getName()))
                    : (a, b) -> compareCells(getCell(a, col), getCell(b, col));
            shownRows.sort(sort.direction == SWT.UP ? cmp.reversed() : cmp);
            table.setSortColumn(table.getColumn(sortIndex));
            table.setSortDirection(sort.direction);
        } else {
            table.setSortColumn(null);
            table.setSortDirection(SWT.NONE);
        }
        // Sorting works on a copy, so rows keeps the source order.
        tableViewer.setInput(shownRows);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected int compareCells(Field a, Field b) {
        if (a == null || b == null) {
            // Empty cells are smallest, so they come first in ascending order.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Object va = a.getValue();
        Object vb = b.getValue();
        if (va instanceof Number && vb instanceof Number) {
            // Numbers compare by double value across classes; for example, Integer 3 against
            // Double 2.5 is positive.
            return Double.compare(((Number) va).doubleValue(), ((Number) vb).doubleValue());
        }
        if (va instanceof Comparable && vb != null && va.getClass() == vb.getClass()) {
            return ((Comparable) va).compareTo(vb);
        }
        // Values of different or non-comparable classes fall back to their display strings.
        return valueConverter.convertToDisplayString(a).compareTo(valueConverter.convertToDisplayString(b));
    }
}
