/*
 * Text cell editor with an icon button beside the text that opens a dialog for the field type,
 * obtained from the CellEditorProvider. createControl wraps the inherited Text and the button in a
 * two-column container and returns the container as the editor's control. While the dialog is
 * open, isSuppressFocusLost is set so that focusLost skips its default handling. On OK, the dialog
 * content becomes the editor value and is applied.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.OperatingSystem;
import t3.utils.document.FieldType;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

public class TraversableTextDialogCellEditor extends TraversableTextCellEditor {


    protected Label button;
    protected final CellEditorProvider cellEditorProvider;
    protected final FieldType fieldType;

    /**
     * This is necessary to prevent focus loss when opening table cell dialog editors.
     */
    protected boolean isSuppressFocusLost = false;

    public TraversableTextDialogCellEditor(Composite parent, FieldType fieldType, CellEditorProvider cellEditorProvider) {
        super(parent);
        this.cellEditorProvider = cellEditorProvider;
        this.fieldType = fieldType;
    }

    @Override
    protected Control createControl(final Composite parent) {
        // step 1: setup table cell container
        Composite container = new Composite(parent, SWT.NONE);

        // step 2: setup layout
        GridLayout gl = Components.zeroMarginGridLayout(2);
        gl.horizontalSpacing = 0; // between button and text
        container.setLayout(gl);
        container.setFont(parent.getFont());
        container.setBackground(parent.getBackground());

        // Creates the inherited Text as the container's first child, so it takes the left column
        // and the button, created next, takes the right.
        super.createControl(container);

        // all positioning depends on the order of creation.
        // step 3: set text layout
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        // The text and the button both get the text's line height as their height hint, which
        // keeps the row one line tall.
        gd.heightHint = text.getLineHeight();
        text.setLayoutData(gd);

        // step 4: set button layout and create button
        button = Components.createIconButton(container);
        button.setImage(ImageSource.getImage("/t3/utils/fc/docsview/16x16/page-edit.png"));
        button.setAlignment(SWT.LEFT);
        gd = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd.heightHint = text.getLineHeight();
        if (OperatingSystem.isMac())
            gd.widthHint = 20;
        button.setLayoutData(gd);

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                DialogEditor dialog = cellEditorProvider.createDialogEditor(fieldType, parent.getShell());

                // When the provider has no dialog for this field type, the click does nothing.
                if (null == dialog)
                    return;

                dialog.setContent(getValue());
                // Set only around open, so focus leaving for the dialog does not end the edit.
                isSuppressFocusLost = true;
                int dialogResult = dialog.open();
                isSuppressFocusLost = false;
                if (Window.OK == dialogResult) {
                    setValue(dialog.getContent());
                    // Applying right away commits the dialog result without waiting for the user
                    // to leave the cell.
                    fireApplyEditorValue();
                }
            }
        });

        return container;
    }

    @Override
    protected void focusLost() {
        if (!this.isSuppressFocusLost) {
            super.focusLost();
        }
    }
}
