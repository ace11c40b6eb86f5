/*
 * Reads and writes the text and selection of a Text control for callers that work through
 * ControlAdapter. Each method casts the Control to Text, so only Text instances can be passed.
 */
package t3.utils.gui;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A standard ControlAdapter implementation for SWT Text controls.
 */
public class TextAdapter implements ControlAdapter {

	@Override
	public String getControlContents(Control control) {
		return ((Text)control).getText();
	}
	
	@Override
	public Point getControlSelection(Control control) {
		// The returned point holds the selection's start in x and its end in y.
		return ((Text)control).getSelection();
	}
	
	@Override
	public void setControlContents(Control control, String string) {
		((Text)control).setText(string);
	}
	
	@Override
	public void setControlSelection(Control control, int start, int end) {
		((Text)control).setSelection(new Point(start, end));
	}

}
