package t3.utils.collectionview;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;

import t3.utils.docsview.T3TableViewer;

/**
 * Edits a bookmark's name in the Bookmark Manager. Each rename is saved at once, since nothing
 * else writes the bookmarks after a rename.
 */
public class BookmarkCellEditor extends EditingSupport {

    private final T3TableViewer viewer;
    private final TextCellEditor editor;

    public BookmarkCellEditor(T3TableViewer viewer) {
        super(viewer);
        this.viewer = viewer;
        this.editor = new TextCellEditor(viewer.getTable());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
        return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
        return element instanceof PreviousQuery;
    }

    @Override
    protected Object getValue(Object element) {
        return ((PreviousQuery) element).name;
    }

    /**
     * Names are trimmed, as when a bookmark is created.
     */
    @Override
    protected void setValue(Object element, Object value) {
        PreviousQuery query = (PreviousQuery) element;
        query.name = value == null ? "" : value.toString().trim();
        viewer.update(query, null);
        PreviousQuery.commitBookmarks();
    }
}
