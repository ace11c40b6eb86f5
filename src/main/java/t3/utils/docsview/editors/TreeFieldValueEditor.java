/*
 * Editing support for the value column of the documents tree; it picks a cell editor by field type
 * and writes edits back through the view. getCellEditor records the chosen type in editorType, and
 * getValue and setValue then use it for null-typed fields, so they depend on getCellEditor having
 * run first for the same element. Fields of type NULL borrow the type most used at their path
 * across the loaded documents, falling back to STRING.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.DBValueConverter;
import t3.utils.docsview.DocsTreeView;
import t3.utils.document.ArrayField;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class TreeFieldValueEditor extends EditingSupport {

    protected final DocsTreeView docsTreeView;
    protected final TreeViewer viewer;
    protected final DBValueConverter valueConverter;
    protected final CellEditorProvider cellEditorProvider;
    /**
     * Type of the editor last returned by getCellEditor; null until its first call.
     */
    protected FieldType editorType = null;

    public TreeFieldValueEditor(DocsTreeView docsTreeView, DBValueConverter valueConverter, CellEditorProvider cellEditorProvider) {
        super(docsTreeView.getTreeViewer());
        this.docsTreeView = docsTreeView;
        this.viewer = docsTreeView.getTreeViewer();
        this.valueConverter = valueConverter;
        this.cellEditorProvider = cellEditorProvider;
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        if (!(element instanceof Field))
            return null;

        Field field = (Field) element;

        if (field.getType() == FieldType.NULL) {
            FieldType mostUsed = docsTreeView.getDocsContainer().getMostUsedType(field.getPathName());
            // Example: for a NULL field whose path mostly holds a type the converter marks as not
            // editable for this name, a STRING editor is returned and the edit is saved as STRING.
            if (!valueConverter.isEditable(field.getName(), mostUsed))
                mostUsed = FieldType.STRING;
            editorType = mostUsed;
            return cellEditorProvider.createCellEditor(mostUsed, viewer.getTree());
        }

        if (!valueConverter.isEditable(field.getName(), field.getType()))
            return null;

        editorType = field.getType();
        return cellEditorProvider.createCellEditor(field.getType(), viewer.getTree());
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof ObjectField)
            return false;

        if (element instanceof ArrayField)
            return false;

        if (element instanceof Field) {
            Field field = (Field) element;
            if (field.isPadding())
                return false;
            // NULL fields are editable because getCellEditor can fall back to STRING.
            if (field.getType() == FieldType.NULL)
                return true;
            return valueConverter.isEditable(field.getName(), field.getType());
        }

        return false;
    }

    @Override
    protected Object getValue(Object element) {
        if (!(element instanceof Field)) {
            return "";
        }

        Field field = (Field) element;
        Object value = field.getValue();
        // A missing value or a NULL type shows the converter's default for editorType instead of
        // null.
        if (null == value || field.getType() == FieldType.NULL) {
            return valueConverter.defaultFieldValue(editorType);
        } else {
            return value;
        }
    }

    @Override
    protected void setValue(Object element, Object value) {
        if (!(element instanceof Field)) {
            return;
        }

        Field field = (Field) element;

        // Non-NULL fields are checked against the converter again, and a rejected one is left
        // unchanged.
        if (field.getType() == FieldType.NULL)
            docsTreeView.updateFieldValue(field, editorType, value);
        else if (valueConverter.isEditable(field.getName(), field.getType()))
            docsTreeView.updateFieldValue(field, field.getType(), value);
    }
}
