/*
 * Lets the user build an ordered list of Field objects: the left tree shows the schema document's
 * sorted fields and the right list holds chosenFields, the one list every add, remove and move
 * action edits. Fields reach the right side by double-click, Enter or the > button (current
 * selection), through the >> popup (all, leaf-only or top-level fields), or typed in by hand as
 * fields of type UNKNOWN. After each such edit the right viewer is given chosenFields again as its
 * input. setChosenFieldNames can seed the list before the dialog opens, updateContents binds both
 * viewers to their inputs, and getChosenFields hands back the live list.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.OperatingSystem;
import t3.utils.docsview.DocumentsTreeContentProvider;
import t3.utils.docsview.TypeIconTreeLabelProvider;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.json.JSONEscapers;

/**
 * Two-column chooser dialog; its only state is chosenFields, read back through getChosenFields,
 * and schemaDoc, which may be null.
 */
public class FieldChooserTwoColsDialog extends SmartSizeDialogBase {

    /**
     * Chosen fields
     */
    protected List<Field> chosenFields = new ArrayList<Field>();
    /**
     * Source of the selectable fields; null leaves the left tree empty and makes the >> menu
     * actions do nothing.
     */
    protected Document schemaDoc;

    protected Text txtFieldName;
    protected Label lblChooseFields;

    /**
     * Stays null until createLeftCol runs, which is how setSchemaDoc tells whether the widgets
     * exist yet.
     */
    protected Tree treeSelectableFields = null;
    protected TreeViewer tvSelectableFields = null;

    /**
     * Flat list shown as a one-column Tree so it can use the same viewer and column layout as the
     * left side.
     */
    protected Tree chosenFieldsTable;
    protected TreeViewer tvChosenFields;

    /**
     * Only stores the schema; no widgets exist until the dialog area is created.
     */
    public FieldChooserTwoColsDialog(Shell parentShell, Document schemaDoc) {
        super(parentShell);
        setShellText("Choose Fields");

        this.schemaDoc = schemaDoc;
    }

    /**
     * Fixed size hints of 600 by 300 set the area's starting size inside a two-column grid, and
     * the builders below must run in this order because each one adds its controls to the next
     * grid cells.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_container.widthHint = 600;
        gd_container.heightHint = 300;
        container.setLayoutData(gd_container);
        container.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(10, 10).create());

        createHeaders(container);
        createLeftCol(container);
        createRightCol(container);
        createButtonsGroup(container);
        return container;
    }

    protected void createHeaders(Composite parent) {
        lblChooseFields = new Label(parent, SWT.NONE);
        lblChooseFields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        lblChooseFields.setText("Discovered Fields:");

        Label lblSelFields = new Label(parent, SWT.NONE);
        lblSelFields.setText("Chosen Fields:");
    }

    /**
     * Column cells are the field tree and a narrow strip holding the > and >> buttons, which fills
     * vertically but centers its content.
     */
    protected Composite createLeftCol(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(Components.zeroMarginGridLayout(2));

        Composite treeContainer = new Composite(container, SWT.NONE);
        treeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // MULTI lets several fields be added in one action, since addFields walks the whole
        // selection.
        treeSelectableFields = new Tree(treeContainer,
                SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        if (OperatingSystem.isWindows()) {
            treeSelectableFields.setLinesVisible(false);
        } else {
            treeSelectableFields.setLinesVisible(true);
        }

        TreeColumn keyColumn = new TreeColumn(treeSelectableFields, SWT.NONE);
        keyColumn.setText("Fields");

        // set weighted widths for treeColumn
        TreeColumnLayout layout = new TreeColumnLayout();
        // With a single column, the weight only makes that column take the full width of
        // treeContainer.
        layout.setColumnData(keyColumn, new ColumnWeightData(20));
        treeContainer.setLayout(layout);

        tvSelectableFields = new TreeViewer(treeSelectableFields);
        TreeViewerColumn tvKeyColumn = new TreeViewerColumn(tvSelectableFields, keyColumn);
        DocumentsTreeContentProvider contentProvider = new DocumentsTreeContentProvider();
        // Keys are sorted here so nested children also appear in order, not only the top-level
        // list from getFieldsSorted.
        contentProvider.setSortKeys(true); // sort keys
        tvSelectableFields.setContentProvider(contentProvider);

        // Shows only the field name, passed through the display escaper, rather than the full
        // path; any non-Field element gets an empty label.
        tvKeyColumn.setLabelProvider(new TypeIconTreeLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element == null)
                    return "";
                if (element instanceof Field) {
                    return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field) element).getName());
                }
                return "";
            }
        });

        treeSelectableFields.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                addFields();
            }
        });

        // Enter adds the selected fields, the same as double-click and the > button.
        treeSelectableFields.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.CR) {
                    addFields();
                }            
                else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) { // CTRL - A
                    treeSelectableFields.selectAll();
                    e.doit = false;                    
                }
            }
        });

        // default focus
        treeSelectableFields.setFocus();

        if (OperatingSystem.isMac()) {
            treeSelectableFields.pack();
            treeSelectableFields.getParent().redraw();
            // The full layout of the parent and all its descendants is queued with asyncExec, so
            // it runs on the UI thread after the current code returns, not immediately.
            treeSelectableFields.getDisplay().asyncExec(() -> treeSelectableFields.getParent().layout(true, true));
        }

        Composite subContainer = new Composite(container, SWT.NONE);
        subContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
        subContainer.setLayout(Components.zeroMarginGridLayout(1));

        // add selected fields
        Button btnAdd = new Button(subContainer, SWT.PUSH);
        btnAdd.setText(" > ");
        btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));
        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addFields();
            }
        });

        // add special
        final Button btnAddOptions = new Button(subContainer, SWT.PUSH);
        btnAddOptions.setText(">>");
        btnAddOptions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // A new popup menu is built on every click; each item calls one of the bulk-add methods,
        // which append to whatever is already chosen.
        btnAddOptions.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                Menu addOptionsMenu = new Menu(getShell(), SWT.POP_UP);

                MenuItem miAllFields = new MenuItem(addOptionsMenu, SWT.PUSH);
                miAllFields.setText("&Add All Fields");
                miAllFields.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addAllFields(false);
                    }
                });

                MenuItem miAllLeafFields = new MenuItem(addOptionsMenu, SWT.PUSH);
                miAllLeafFields.setText("Add &Leaf Fields Only (omit parent fields)");
                miAllLeafFields.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addAllFields(true);
                    }
                });

                MenuItem miAllTopLevel = new MenuItem(addOptionsMenu, SWT.PUSH);
                miAllTopLevel.setText("Add &Top-Level Fields Only");
                miAllTopLevel.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        addTopLevelFields();
                    }
                });

                // The menu opens at the button's location converted to display coordinates, then
                // is shown at once.
                addOptionsMenu.setLocation(btnAddOptions.toDisplay(btnAddOptions.getLocation().x, btnAddOptions.getLocation().y));
                addOptionsMenu.setVisible(true);

            }
        });

        return container;
    }

    /**
     * The table spans three rows of the first grid column, with up, remove and down stacked in the
     * second column.
     */
    protected Composite createRightCol(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        container.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());

        Composite containerTable = new Composite(container, SWT.NONE);
        containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));

        chosenFieldsTable = new Tree(containerTable,
                SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        chosenFieldsTable.setHeaderVisible(false);

        if (OperatingSystem.isWindows()) {
            chosenFieldsTable.setLinesVisible(false);
        } else {
            chosenFieldsTable.setLinesVisible(true);
        }

        // Delete removes the selected rows, and MOD1+A selects all rows; in both cases doit =
        // false suppresses the default key handling.
        chosenFieldsTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL) {
                    removeFields();
                    e.doit = false;
                }                
                else if (e.keyCode == 'a' && (e.stateMask & SWT.MOD1) > 0) { // CTRL - A
                    chosenFieldsTable.selectAll();
                    e.doit = false;                    
                }                
            }
        });

        TreeColumn colFields = new TreeColumn(chosenFieldsTable, SWT.NONE);
        colFields.setText("Field");

        TreeColumnLayout layout = new TreeColumnLayout();
        layout.setColumnData(colFields, new ColumnWeightData(20));
        containerTable.setLayout(layout);

        tvChosenFields = new TreeViewer(chosenFieldsTable);
        new TreeViewerColumn(tvChosenFields, colFields);
        // Shows the field's path name, so a nested field added from the tree stays distinguishable
        // from a top-level field with the same name.
        tvChosenFields.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element == null || !(element instanceof Field))
                    return "";
                Field field = (Field) element;
                return field.getPathName();
            }
        });

        // Flat content: the input list is returned as an array, any input that is not a List gives
        // no rows, and no element has children.
        tvChosenFields.setContentProvider(new ITreeContentProvider() {

            @Override
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof List) {
                    return ((List) inputElement).toArray();
                } else
                    return new Object[] {};
            }

            @Override
            public void dispose() {
            }

            @Override
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            @Override
            public Object[] getChildren(Object parentElement) {
                return new Object[] {};
            }

            @Override
            public Object getParent(Object element) {
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return false;
            }
        });

        if (OperatingSystem.isMac()) {
            chosenFieldsTable.pack();
            chosenFieldsTable.getParent().redraw();
            chosenFieldsTable.getDisplay().asyncExec(() -> chosenFieldsTable.getParent().layout(true, true));
        }

        // Move field up
        Button btnUp = new Button(container, SWT.PUSH);
        btnUp.setText("\u2191");
        // Up is anchored to the bottom of its grabbing cell and down to the top of its own, so the
        // three buttons sit together near the middle.
        btnUp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, true));
        btnUp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveFieldUp();
            }
        });

        // remove field
        Button btnRemove = new Button(container, SWT.PUSH);
        btnRemove.setText(" \u2715 ");
        btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeFields();
            }
        });

        // Move field down
        Button btnDown = new Button(container, SWT.PUSH);
        btnDown.setText("\u2193");
        btnDown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true));
        btnDown.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveFieldDown();
            }
        });

        // Returns the table's holder, not the outer column composite.
        return containerTable;
    }

    /**
     * Sits below both columns and holds a label, a growing text field and an Add button in three
     * columns.
     */
    private void createButtonsGroup(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        container.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(0, 0, 16, 0).margins(0, 0).create());

        Label infoLabel = new Label(container, SWT.NONE);
        infoLabel.setText("Add a field manually: ");

        txtFieldName = new Text(container, SWT.BORDER);
        txtFieldName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Enter adds the typed field and then clears the box, matching the Add button.
        txtFieldName.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.KEYPAD_CR || e.keyCode == SWT.CR) {
                    addManualField();
                    txtFieldName.setText("");
                }
            }
        });

        Button btnManual = new Button(container, SWT.PUSH);
        btnManual.setText("Add");
        btnManual.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                addManualField();
                txtFieldName.setText("");
            }
        });

    }

    @Override
    protected void updateContents() {
        // getFieldsSorted supplies the top-level input; a null schema gives a null input and so an
        // empty tree.
        tvSelectableFields.setInput(schemaDoc == null ? null : schemaDoc.getFieldsSorted());
        tvChosenFields.setInput(chosenFields);

        tvChosenFields.refresh(true);
        tvSelectableFields.refresh(true);
    }

    /**
     * The text is trimmed only to reject blank input; the Field keeps the raw text, so a typed "
     * id " is stored with its spaces.
     */
    private void addManualField() {
        if (txtFieldName.getText().trim().isEmpty())
            return;

        Field field = new Field(txtFieldName.getText(), FieldType.UNKNOWN);
        chosenFields.add(field);
        tvChosenFields.setInput(chosenFields);
        // Selects the new field and scrolls it into view, so the new entry is visible at the end
        // of a long list.
        tvChosenFields.setSelection(new StructuredSelection(field), true);
    }

    /**
     * Appends without a duplicate check, so adding the same field twice lists it twice; tree items
     * whose data is not a Field are skipped.
     */
    private void addFields() {
        TreeItem[] selFields = treeSelectableFields.getSelection();
        if (selFields == null || selFields.length == 0)
            return;

        for (TreeItem selField : selFields) {
            if (selField.getData() instanceof Field)
                chosenFields.add((Field) selField.getData());
        }
        tvChosenFields.setInput(chosenFields);
        tvChosenFields.refresh(true);
    }

    /**
     * Pulls the schema's embedded fields, leaves only when leafFieldsOnly is true, and appends
     * them all after the current entries.
     */
    private void addAllFields(boolean leafFieldsOnly) {
        if (schemaDoc == null)
            return; // no schema, nothing to add
        List<Field> allFields = schemaDoc.getEmbeddedFields(leafFieldsOnly);
        for (Field field : allFields) {
            chosenFields.add(field);
        }
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Only the schema's direct fields are appended, with no nested ones, again without removing
     * duplicates.
     */
    private void addTopLevelFields() {
        if (schemaDoc == null)
            return; // no schema, nothing to add
        for (Field field : schemaDoc.getFields()) {
            chosenFields.add(field);
        }
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * List.remove(Object) drops only the first entry equal to each selected item, so with
     * duplicates each selected row removes one match.
     */
    private void removeFields() {
        TreeItem[] selFields = chosenFieldsTable.getSelection();
        for (TreeItem selField : selFields) {
            chosenFields.remove(selField.getData());
        }
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Only the first selected row counts, and it is matched by identity, so with repeated entries
     * of the same object the earliest position is returned; -1 means no selection.
     */
    private int getSelectionIndex() {
        TreeItem[] selItems = chosenFieldsTable.getSelection();
        if (selItems == null || selItems.length == 0)
            return -1;

        Field selField = (Field) selItems[0].getData();

        for (int i = 0; i < chosenFields.size(); i++) {
            if (chosenFields.get(i) == selField)
                return i;
        }

        return -1;
    }

    /**
     * Swaps the field with its predecessor: for [a, b, c] with c selected, remove at 2 gives [a,
     * b] and insert at 1 gives [a, c, b].
     */
    private void moveFieldUp() {
        int selIndex = getSelectionIndex();
        if (selIndex < 0)
            return; // nothing selected

        // already on top
        if (selIndex == 0)
            return;

        Field field = chosenFields.get(selIndex);
        chosenFields.remove(selIndex);
        chosenFields.add(selIndex - 1, field);

        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Mirror of moveFieldUp: for [a, b, c] with a selected, remove at 0 gives [b, c] and insert at
     * 1 gives [b, a, c]; the last entry stays put.
     */
    private void moveFieldDown() {
        int selIndex = getSelectionIndex();
        if (selIndex < 0)
            return; // nothing selected

        // already on bottom
        if (selIndex == chosenFields.size() - 1)
            return;

        Field field = chosenFields.get(selIndex);
        chosenFields.remove(selIndex);
        chosenFields.add(selIndex + 1, field);
        tvChosenFields.setInput(chosenFields);
    }

    /**
     * Replaces any current choice with new UNKNOWN-typed fields built only from names; the viewer
     * is not refreshed here, so this is meant for use before the widgets show the list.
     */
    public void setChosenFieldNames(List<String> fieldNames) {
        chosenFields.clear();
        for (String fieldName : fieldNames) {
            chosenFields.add(new Field(fieldName, FieldType.UNKNOWN));
        }
    }

    /**
     * The schema is always stored, but the left tree is refreshed only when it exists and is not
     * disposed.
     */
    public void setSchemaDoc(Document schemaDoc) {
        this.schemaDoc = schemaDoc;

        if (treeSelectableFields == null || treeSelectableFields.isDisposed())
            return;

        tvSelectableFields.setInput(schemaDoc.getFieldsSorted());
    }

    /**
     * OK is the default button.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Returns the live list itself, so later edits in the dialog change what the caller holds.
     */
    public List<Field> getChosenFields() {
        return chosenFields;
    }

}
