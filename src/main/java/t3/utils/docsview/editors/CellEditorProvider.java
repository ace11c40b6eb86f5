package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Creates the editors for values of a given type: cell editors for the docs views, standalone
 * editors for the field dialogs and dialog editors behind their "..." buttons. Read-only views get
 * no provider.
 */
public interface CellEditorProvider
{
    CellEditor createCellEditor(FieldType fieldType, Composite parent);

    /**
     * @return null when the type has no editor; the dialog then uses the type's default value
     */
    StandaloneEditor<?> createStandaloneEditor(FieldType fieldType, Composite parent);

    /**
     * @return null when the type has no dialog editor
     */
    DialogEditor createDialogEditor(FieldType fieldType, Shell shell);
}
