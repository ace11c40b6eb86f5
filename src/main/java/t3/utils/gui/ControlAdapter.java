package t3.utils.gui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * A ControlAdapter is used to set and get text contents of various SWT controls.
 */
public interface ControlAdapter {

	/**
	 * Uniform text access so callers can treat different control types the same; selection is
	 * start and end.
	 */
	public String getControlContents(final Control control);
	
	public void setControlContents(final Control control, final String contents);
	
	public Point getControlSelection(final Control control);

	public void setControlSelection(final Control control, final int start, final int end);
}
