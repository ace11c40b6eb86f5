package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Marks the focus cell of a table. Unlike the JFace default, the cell stays marked in a muted
 * colour while the table has no focus (e.g. while its popup menu or a dialog is open), so the user
 * still sees which cell an action applies to.
 */
public class T3FocusCellOwnerDrawHighlighter extends FocusCellOwnerDrawHighlighter {

	public T3FocusCellOwnerDrawHighlighter(ColumnViewer viewer) {
		super(viewer);
	}

	@Override
	protected Color getSelectedCellBackgroundColorNoFocus(ViewerCell cell) {
		return cell.getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
	}

	@Override
	protected Color getSelectedCellForegroundColorNoFocus(ViewerCell cell) {
		return cell.getControl().getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
	}
}
