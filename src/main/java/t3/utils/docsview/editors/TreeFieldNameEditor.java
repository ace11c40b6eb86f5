/*
 * Editing support for the field-name column of the documents tree, with one TextCellEditor shared
 * by all rows. canEdit admits only plain Field elements, and setValue hands a non-empty new name
 * to the view's updateFieldName.
 */
package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.docsview.DocsTreeView;
import t3.utils.document.Document;
import t3.utils.document.Field;

public class TreeFieldNameEditor extends EditingSupport {

    private final DocsTreeView docsView;
    private final TextCellEditor textCellEditor;
    private final TreeViewer viewer;

    public TreeFieldNameEditor(DocsTreeView docsView) {
        super(docsView.getTreeViewer());
        this.docsView = docsView;
        viewer = docsView.getTreeViewer();
        // One editor instance is created up front and reused for every element.
        textCellEditor = new TextCellEditor(viewer.getTree());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return textCellEditor;
    }

    @Override
    protected boolean canEdit(Object element) {
        if (element instanceof Document)
            return false;

        if (!(element instanceof Field))
            return false;

        Field field = (Field) element;
        // Example: a top-level field whose name equals its document root's id field name is
        // rejected. A field with the same name nested deeper stays editable, because
        // isTopLevelField must also hold.
        if (field.isTopLevelField() && field.getDocRoot() != null
                && field.getName().equals(field.getDocRoot().getIdFieldName()))
            return false; // don't allow renaming id fields, that is, fields with the same name as
                          // docRoot.idFieldName
        
        if (field.isPadding())
            return false;
        
        if (field.isArrayElement())
            return false;
        
        return true;
    }

    @Override
    protected Object getValue(Object element) {
        if (element == null || !(element instanceof Field))
            return null;

        return ((Field) element).getName();
    }

    @Override
    protected void setValue(Object element, Object value) {
        if (element == null || !(element instanceof Field))
            return;

        if (value == null || !(value instanceof String))
            return;

        String newName = (String) value;
        // An empty name is dropped silently, so clearing the text leaves the old name in place.
        if (newName.isEmpty())
            return;

        docsView.updateFieldName((Field) element, newName);
        
    }

}
