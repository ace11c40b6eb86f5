package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.logic.EditorLogicBoolean;
import t3.utils.docsview.editors.logic.EditorLogicDate;
import t3.utils.docsview.editors.logic.EditorLogicNumber;
import t3.utils.docsview.editors.logic.EditorLogicNumberInt;
import t3.utils.docsview.editors.logic.EditorLogicNumberLong;
import t3.utils.docsview.editors.logic.EditorLogicString;
import t3.utils.docsview.editors.logic.TextValueEditorLogic;
import t3.utils.docsview.editors.standalone.StandaloneDialogCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextCellEditor;
import t3.utils.docsview.editors.standalone.StandaloneTextDialogCellEditor;
import t3.utils.document.FieldType;

/**
 * The library's editors per type: strings, booleans, numbers and dates are typed as text and read
 * back through their EditorLogic; strings also open a multi-line text dialog. Every other type is
 * edited only through the dialog editor of its type, which callers supply by overriding
 * createDialogEditor.
 */
public class DefaultCellEditorProvider implements CellEditorProvider {

    protected final DBValueConverter valueConverter;

    public DefaultCellEditorProvider(DBValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }

    /**
     * @return the logic converting between a value of this type and its text, or null when the
     *         type has no text form
     */
    protected TextValueEditorLogic<?> createEditorLogic(FieldType fieldType) {
        switch (fieldType) {
        case STRING:
            return new EditorLogicString();
        case BOOLEAN:
            return new EditorLogicBoolean();
        case NUMBER_INT:
            return new EditorLogicNumberInt();
        case NUMBER_LONG:
            return new EditorLogicNumberLong();
        case NUMBER:
            return new EditorLogicNumber();
        case DATE:
            return new EditorLogicDate();
        default:
            return null;
        }
    }

    @Override
    public CellEditor createCellEditor(final FieldType fieldType, Composite parent) {
        // createEditorLogic() runs inside the CellEditor constructor. An anonymous class gets its
        // captured variables before its super constructor runs, so fieldType is already there.
        if (fieldType == FieldType.STRING) {
            return new TraversableTextDialogCellEditor(parent, fieldType, this);
        }
        // A logic made here only tells whether the type has a text form; the editor makes its own.
        if (null != createEditorLogic(fieldType)) {
            return new TraversableTextCellEditor(parent) {
                @Override
                protected TextValueEditorLogic createEditorLogic() {
                    return DefaultCellEditorProvider.this.createEditorLogic(fieldType);
                }
            };
        }
        return new TraversableDialogCellEditor(parent) {
            @Override
            protected Object openDialog(Control cellEditorWindow) {
                DialogEditor dialog = createDialogEditor(fieldType, cellEditorWindow.getShell());
                if (null == dialog) {
                    return null;
                }
                dialog.setContent(getValue());
                return Window.OK == dialog.open() ? dialog.getContent() : null;
            }
        };
    }

    @Override
    public StandaloneEditor<?> createStandaloneEditor(FieldType fieldType, Composite parent) {
        TextValueEditorLogic<?> logic = createEditorLogic(fieldType);
        if (null == logic) {
            return new StandaloneDialogCellEditor<Object>(parent, fieldType, valueConverter, this);
        }
        if (fieldType == FieldType.STRING) {
            return new StandaloneTextDialogCellEditor<Object>(parent, logic, fieldType, valueConverter, this);
        }
        return new StandaloneTextCellEditor<Object>(parent, logic, valueConverter, this);
    }

    @Override
    public DialogEditor createDialogEditor(FieldType fieldType, Shell shell) {
        if (fieldType == FieldType.STRING) {
            return new TextDialogEditor(shell);
        }
        return null;
    }
}
