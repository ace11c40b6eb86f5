package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolTip;

/**
 * A couple of convenience static methods for the creation of easy, manual tooltips.
 * <br/>
 * Call {@link ToolTipFactory#updateToolTipPosition(ToolTip, Control)} to place the tooltip below its control.
 */
public class ToolTipFactory {

	/**
	 * Pixel offsets from the control's bottom-left corner.
	 */
	static final int TOOLTIP_OFFSET_X = 5;
	static final int TOOLTIP_OFFSET_Y = 5;
	
	static final int TOOLTIP_HIDE_DELAY = 300;
	static final int TOOLTIP_SHOW_DELAY = 1000;
	
	/**
	 * Returns a fully configured but not visible {@link ToolTip}. It must be made visible at some point in order to be used.
	 * 
	 * @param parent the control the tooltip will be associated to
	 * @param tooltipText the tooltip title
	 * @param tooltipMessage the tooltip body message
	 * @return the tooltip, not auto-hiding
	 */
	public static ToolTip createManualToolTip(final Control parent, String tooltipText, String tooltipMessage) {
		
		
		// The tooltip belongs to the control's shell.
		final ToolTip tooltip = new ToolTip(parent.getShell(), SWT.NONE);
		tooltip.setText(tooltipText);
		tooltip.setMessage(tooltipMessage);
		// Stays visible until the caller hides it.
		tooltip.setAutoHide(false);
		
		updateToolTipPosition(tooltip, parent);	
		
		return tooltip;
	}
	
	
	/**
	 * Places the tooltip below the control. Example: a control at display (100,40) with height 20
	 * gives (105,65).
	 */
	public static void updateToolTipPosition(ToolTip tooltip, Control parent) {
		Point location = parent.getLocation();
		
		Control parentsParent = parent.getParent();
		
		// getLocation is relative to the parent, so the parent converts it to display coordinates.
		if(null!=parentsParent) {
		    location = parent.getParent().toDisplay(location);
		} else {
		    location = parent.toDisplay(location);
		}
		
		location.x = location.x + TOOLTIP_OFFSET_X;
		location.y = location.y + parent.getSize().y + TOOLTIP_OFFSET_Y;
		
		tooltip.setLocation(location);
	}
}
