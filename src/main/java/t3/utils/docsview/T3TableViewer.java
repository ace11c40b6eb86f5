/*
 * Extends a JFace TableViewer so code can get a cell by item and column, and select and focus a
 * cell by row and column. setFocusCellManager stores the manager and uses reflection to get the
 * non-public setFocusCell method declared in the manager's superclass. selectCell does nothing
 * until that lookup has succeeded. Rows and columns outside the table are clamped to its edges.
 */
package t3.utils.docsview;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

/**
 * Table viewer that helps with access to cells and allows
 * selecting and focusing a cell programmatically.
 */
public class T3TableViewer extends TableViewer {
	/**
	 * Stays null if the lookup fails or setFocusCellManager is never called; in either case
	 * selectCell returns at once.
	 */
	private Method setFocusCell = null;
	private TableViewerFocusCellManager focusCellManager = null;
	
	public T3TableViewer(Table table) {
		super(table);
	}

	/**
	 * index is a column index inside the row that belongs to item.
	 */
	public ViewerCell getCurrentViewCell(Widget item, int index) {
		ViewerRow row = getViewerRowFromItem (item);
		return row.getCell (index);
	}
	
	public void setFocusCellManager(TableViewerFocusCellManager focusCellManager) {
		this.focusCellManager = focusCellManager;
		try {
			// JFace declares setFocusCell on SWTFocusCellManager, the superclass, and does not
			// make it public; this is why getDeclaredMethod and setAccessible are used.
			setFocusCell = TableViewerFocusCellManager.class.getSuperclass().getDeclaredMethod("setFocusCell", ViewerCell.class);
		} catch (NoSuchMethodException e) {
			Logger.error("Failed to get handle on setFocusCell!");
			return;
		}
		setFocusCell.setAccessible(true);
	}
		
	public void selectCell(int row, int col) {
		
		// Returns without doing anything before setup, or when the table has no columns or no
		// rows.
		if(setFocusCell == null) {
			return;
		}
		
		if(getTable().getColumnCount() == 0) {
			return;
		}
		
		if(getTable().getItemCount() == 0) {
			return;
		}
	
		// Clamps the row, so row 9 in a 4-row table becomes 3 and -2 becomes 0. Columns are
		// clamped the same way.
		if(row < 0) {
			row = 0;
		}
		else if( row >= getTable().getItemCount()) {
			row = getTable().getItemCount()-1;
		}
	
		ViewerRow  viewerRow = getViewerRowFromItem (getTable().getItem(row));
		// Selects the row's data element; true also scrolls it into view.
		setSelection(new StructuredSelection (viewerRow.getItem().getData()), true);
		
		if(col < 0) {
			col = 0;
		}
		else if( col >= getTable().getColumnCount()) {
			col = getTable().getColumnCount()-1;
		}
		
		// Failures are only logged, so the row stays selected even when focusing the cell fails.
		try {			
			setFocusCell.invoke(focusCellManager,viewerRow.getCell(col));
		} catch (IllegalAccessException e) {
			Logger.error(e.getMessage());
		} catch (InvocationTargetException e) {
			Logger.error(e.getMessage());
		} catch(Exception ex) {
			Logger.error(ex.getMessage());
		}		
	}
}
