/*
 * Lets the user pick fields of a schema document, either by typing a name or by selecting entries
 * in a tree of the document's fields. createDialogArea builds a text box above a single-column
 * tree, which a TreeViewer fills from schemaDoc's sorted fields. Enter in either control, a double
 * click in the tree, or the Add button all route to okPressed. okPressed first appends the typed
 * name as a new STRING field, then appends every selected tree Field to selectedFields, and only
 * then closes the dialog. Callers read the result through getSelectedFields once the dialog has
 * closed.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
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
import t3.utils.json.JSONEscapers;

/**
 * dialog for choosing fields from document
 *
 *
 */
public class FieldChooserDialog extends SmartSizeDialogBase {

    /**
     * Appended to on each okPressed and not cleared anywhere in this class; a typed name that
     * matches a selected field's name yields two entries.
     */
    protected List<Field> selectedFields = new ArrayList<>();
    protected final Document schemaDoc;
    protected Tree   treeIndexFields;
    protected Text   txtFieldName;
    protected Label  lblFieldName;
    protected Label  lblChooseFields;

    /**
     * Create the dialog.
     *
     * @param parentShell
     * @param schemaDoc
     */
    public FieldChooserDialog(Shell parentShell, Document schemaDoc) {
        super(parentShell);
        this.schemaDoc = schemaDoc;
        this.setShellText("Choose Field(s)");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite container = (Composite) super.createDialogArea(parent);
        final GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_container.widthHint = 450;
        // Two thirds of the shell's current height, using integer division: a 600-pixel shell
        // gives a hint of 400, and a 500-pixel shell gives 333.
        gd_container.heightHint = this.getShell().getSize().y * 2 / 3;
        container.setLayoutData(gd_container);

        lblFieldName = new Label(container, SWT.NONE);
        lblFieldName.setText("Enter field name:");

        txtFieldName = new Text(container, SWT.BORDER);
        txtFieldName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Enter or keypad Enter in the name box submits at once, the same as pressing Add.
        txtFieldName.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });

        lblChooseFields = new Label(container, SWT.NONE);
        lblChooseFields.setText("Or choose field(s):");

        // The tree gets its own composite because TreeColumnLayout sizes columns only when it is
        // the layout of the tree's direct parent.
        final Composite treeContainer = new Composite(container, SWT.NONE);
        treeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        treeIndexFields = new Tree(treeContainer, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        treeIndexFields.setLinesVisible(true);

        final TreeColumn keyColumn = new TreeColumn(treeIndexFields, SWT.NONE);
        keyColumn.setText("Fields");
        final TreeColumnLayout layout = new TreeColumnLayout();
        // With only one column, this weight simply gives that column the full width of the tree.
        layout.setColumnData(keyColumn, new ColumnWeightData(20));
        treeContainer.setLayout(layout);

        final TreeViewer treeViewerIndexFields = new TreeViewer(treeIndexFields);
        final TreeViewerColumn tvKeyColumn = new TreeViewerColumn(treeViewerIndexFields, keyColumn);
        final DocumentsTreeContentProvider contentProvider = new DocumentsTreeContentProvider();
        contentProvider.setSortKeys(true);
        treeViewerIndexFields.setContentProvider(contentProvider);
        tvKeyColumn.setLabelProvider(new TypeIconTreeLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element == null) {
                    return "";
                } else if (element instanceof Field) {
                    return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Field) element).getName());
                } else {
                    return "";
                }
            }
        });
        treeViewerIndexFields.setInput(schemaDoc.getFieldsSorted());

        // A double click anywhere in the tree submits the current selection, together with any
        // typed name.
        treeIndexFields.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                okPressed();
            }
        });
        treeIndexFields.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                    okPressed();
                }
            }
        });

        // On macOS the tree is packed and redrawn, and the parent's layout is redone through
        // asyncExec, so it runs on the UI thread after the current event processing, once the
        // dialog area has been built.
        if (OperatingSystem.isMac()) {
            treeIndexFields.pack();
            treeIndexFields.getParent().redraw();
            treeIndexFields.getDisplay().asyncExec(() -> treeIndexFields.getParent().layout(true, true));
        }

        // Focus starts in the name box, so the user can type a name and press Enter without
        // clicking first.
        this.txtFieldName.setFocus();

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        this.createButton(parent, IDialogConstants.OK_ID, "Add", true);
        this.createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // A typed name becomes a new STRING Field and is not checked against the schema;
        // whitespace-only text still counts as non-empty.
        if (!this.txtFieldName.getText().isEmpty()) {
            selectedFields.add(new Field(this.txtFieldName.getText(), FieldType.STRING));
        }

        final TreeItem[] selItems = this.treeIndexFields.getSelection();

        // Items whose data is not a Field are skipped; with nothing selected, only the typed name,
        // if there is one, is collected.
        if (selItems != null && selItems.length > 0) {
            for (final TreeItem treeItem : selItems) {
                if (treeItem.getData() instanceof Field) {
                    selectedFields.add((Field) treeItem.getData());
                }
            }
        }

        // Runs after the list has been filled, so callers see the complete selection once the
        // dialog returns.
        super.okPressed();
    }

    /**
     * Returns the live list rather than a copy, so any changes the caller makes also change this
     * dialog's state.
     */
    public List<Field> getSelectedFields() {
        return selectedFields;
    }

}
