/*
 * Base for JFace dialog cell editors that controls how keyboard traversal leaves the cell and
 * keeps the editor open while its dialog is shown. On Mac the cell shows a read-only Text that
 * takes focus, turns Return into Ctrl+Tab, opens the dialog on space and cancels on Escape.
 * Elsewhere the default contents are kept and only the button's traversal is filtered. Subclasses
 * supply the dialog through openDialog, which openDialogBox wraps by detaching the text's focus
 * listener for as long as the dialog is open. The one focus listener is created lazily and shared,
 * so it can be added and removed by reference.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import t3.utils.OperatingSystem;

public abstract class TraversableDialogCellEditor extends DialogCellEditor {

    /**
     * Set only on Mac by createContents and null elsewhere, which is why every use outside a
     * Mac-only branch checks it first.
     */
    protected Text textLabel;
    protected Button editButton;
    private FocusListener textBoxFocusListener;

    public TraversableDialogCellEditor(Composite parent) {
        super(parent);
    }

    @Override
    protected final Object openDialogBox(Control cellEditorWindow) {
        // Detaching first stops focus moving into the dialog from reaching focusLost, which would
        // end the edit before a value is chosen.
        if (null != textLabel)
            textLabel.removeFocusListener(getTextBoxFocusListener());

        Object value = openDialog(cellEditorWindow);

        // Re-attached after the dialog returns, so a later loss of focus ends the edit again.
        if (null != textLabel)
            textLabel.addFocusListener(getTextBoxFocusListener());

        return value;
    }

    protected abstract Object openDialog(Control cellEditorWindow);

    @Override
    protected Button createButton(Composite parent) {
        editButton = super.createButton(parent);
        // On Mac the button is returned unchanged, because traversal there is handled on textLabel
        // instead.
        if (OperatingSystem.isMac())
            return editButton;

        editButton.addTraverseListener(new TraverseListener() {
            @Override
            public void keyTraversed(TraverseEvent e) {
                // only Ctrl+Tab / Ctrl+Shift+Tab move on; other traversals are blocked
                if ((e.detail == SWT.TRAVERSE_TAB_NEXT 
                        || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
                        && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
                    // Traverses from the whole cell-editor control rather than the button, so
                    // Ctrl+Tab leaves the cell.
                    getControl().traverse(e.detail, e);
                    e.doit = false;
                }
                e.doit = false;
            }
        });
        return editButton;
    }

    @Override
    protected Control createContents(Composite cell) {
        if (!OperatingSystem.isMac())
            return super.createContents(cell);

        textLabel = new Text(cell, SWT.NONE);

        textLabel.setFont(cell.getFont());
        textLabel.setBackground(cell.getBackground());
        textLabel.setEditable(false);

        textLabel.setDoubleClickEnabled(false);
        textLabel.addTraverseListener(new TraverseListener() {

            @Override
            public void keyTraversed(TraverseEvent e) {
                // turn return into Ctrl+Tab (Ctrl+Shift+Tab when shift is held)
                if (e.detail == SWT.TRAVERSE_RETURN) {
                    // Example: Shift+Return becomes TAB_PREVIOUS with CTRL added, so the check
                    // below traverses backwards out of the cell. Character and keyCode are cleared
                    // so the event no longer carries the Return key.
                    e.detail = SWT.TRAVERSE_TAB_NEXT;
                    e.stateMask |= SWT.CTRL;
                    e.character = '\0';
                    e.keyCode = SWT.NULL;

                    // Checked after CTRL has been added, so only SHIFT decides the direction.
                    if ((e.stateMask & SWT.SHIFT) == SWT.SHIFT)
                        e.detail = SWT.TRAVERSE_TAB_PREVIOUS;
                }

                if ((e.detail == SWT.TRAVERSE_TAB_NEXT 
                        || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
                        && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
                    getControl().traverse(e.detail, e);
                    e.doit = false;
                }

                e.doit = false;
                
            }
        });
        // space opens the dialog, escape cancels editing
        textLabel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                if (keyEvent.keyCode == ' ') {
                    // trigger event on the button
                    Event selectionEvent = new Event();
                    selectionEvent.type = SWT.Selection;
                    selectionEvent.widget = editButton;
                    for (Listener l : editButton
                            .getListeners(SWT.Selection)) {
                        // Reset before each listener, since one listener may clear doit and the
                        // next should still see it set.
                        selectionEvent.doit = true;
                        l.handleEvent(selectionEvent);
                    }
                    keyEvent.doit = false;
                }
                if (keyEvent.character == SWT.ESC) {
                    fireCancelEditor();
                    keyEvent.doit = false;
                }

                super.keyPressed(keyEvent);
            }
        });

        return textLabel;
    }

    @Override
    protected void updateContents(Object value) {
        if (OperatingSystem.isMac()) {
            if (null == value) {
                textLabel.setText("");
            } else {
                textLabel.setText(value.toString());
            }
        } else
            super.updateContents(value);
    }

    @Override
    protected void doSetFocus() {
        if (OperatingSystem.isMac()) {
            textLabel.setFocus();
            // Attached on every focus request. From then on, losing focus in the text calls
            // focusLost and ends the edit.
            textLabel.addFocusListener(getTextBoxFocusListener());
        } else
            super.doSetFocus();
    }

    /**
     * A single lazily built instance, because removeFocusListener matches by reference and so
     * every add and remove must use the same object.
     */
    private FocusListener getTextBoxFocusListener() {
        if (textBoxFocusListener == null) {
            textBoxFocusListener = new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {

                }

                @Override
                public void focusLost(FocusEvent e) {
                    TraversableDialogCellEditor.this.focusLost();
                }
            };
        }
        return textBoxFocusListener;
    }

    /*
     * Checks for null, as textLabel is only created on Mac.
     */
    @Override
    public void deactivate() {
        if (textLabel != null && !textLabel.isDisposed()) {
            // Removed so that a later loss of focus in the text no longer reaches focusLost once
            // the editor is deactivated.
            textLabel.removeFocusListener(getTextBoxFocusListener());
        }
        super.deactivate();
    }

}
