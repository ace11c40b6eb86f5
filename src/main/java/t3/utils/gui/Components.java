/*
 * Static helpers for small SWT widgets. Info buttons and icons open a popup shell next to the
 * control that was clicked. createInfoPopup finds the monitor under that control, builds and packs
 * the shell through buildInfoPopup, and then tries four placements around the control until one
 * fits. The popup hides when it loses focus and is disposed one second later. Other helpers give
 * labels hover or press feedback and build zero-margin grid layouts.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class Components {
	
	public static String IMG_INFO = "/t3/utils/fi/16x16/information-3t.png"; 
	
	public static ToolBar createInfoButton(final Composite parent, final String message, final int width) {
		
		final ToolBar toolBar = new ToolBar(parent, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		ToolItem tbitNonAdminUserInfo = new ToolItem(toolBar, SWT.PUSH);
		tbitNonAdminUserInfo.setImage(ImageSource.getImage(IMG_INFO));
		tbitNonAdminUserInfo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The popup height is fixed at 200 here, whereas createInfoIcon takes it from its
				// caller.
				final Shell infoPopup = Components.createInfoPopup(parent.getShell(), message, width, 200, toolBar);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
		
		return toolBar;
	}
	
	@Deprecated
	public static Label createIconButton(final Composite parent) {
		return createIconButton(parent, null);
	}
	
	@Deprecated
	public static Label createIconButton(final Composite parent, final Color backgroundColor) {
		

		final Label lbl = new Label(parent, SWT.NONE);

		lbl.addMouseTrackListener(new MouseTrackAdapter(){
			@Override
			public void mouseEnter(MouseEvent e) {
				lbl.setBackground(lbl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			}
			@Override
			public void mouseExit(MouseEvent e) {
				lbl.setBackground(backgroundColor);
				
			}
		});
		
		
		lbl.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDown(MouseEvent e) {
				lbl.setBackground(lbl.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
				// The label's data holds the press state: "md" while pressed, "exited" once the
				// pointer has left while pressed, and null after a normal release.
				lbl.setData("md");
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				// A release after leaving keeps the background reset on exit and leaves the data
				// as "exited" until the next press.
				if("exited".equals(lbl.getData())) {
				    return;
				}
				lbl.setBackground(lbl.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				lbl.setData(null);
			}
		});
		
		lbl.addMouseMoveListener(new MouseMoveListener() {
			
			@Override
			public void mouseMove(MouseEvent e) {
				if("md".equals(lbl.getData())) {
					Point sz = lbl.getSize();
					// The move position is compared with the label size; going beyond its width or
					// height marks the press as exited.
					if(e.x>sz.x || e.y>sz.y) {
						lbl.setData("exited");
						lbl.setBackground(backgroundColor);
					}
				}
				
			}
		});
		
		
		lbl.setBackground(backgroundColor);
		return lbl;
	}
	
	/**
	 * Swaps to pressedImage while the mouse button is held and back to standardImage on release.
	 */
	public static void makeIconButton(final Label lbl, final Image standardImage, final Image pressedImage) {
		
		lbl.setImage(standardImage);
		
		lbl.addMouseListener(new MouseAdapter(){
			
			@Override
			public void mouseDown(MouseEvent e) {
				lbl.setImage(pressedImage);
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				lbl.setImage(standardImage);
			}
			
		});
	}
	
	
	/**
	 * Builds and returns the info popup window
	 * 
	 * @param parent
	 * @param x the top-left corner X coordinate
	 * @param y the top-left corner Y coordinate
	 * @param suggestedWidth the initial popup width, also used as the text width hint
	 * @param suggestedHeight the initial popup height
	 * @param message the text shown in the popup
	 * @return the popup shell, not yet visible
	 */
	private static Shell buildInfoPopup(final Shell parent, int x, int y, final int suggestedWidth, final int suggestedHeight, String message) {
		final Shell shell = new Shell(parent, 4096);
		shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		shell.setLayout(new GridLayout(1, false));
		shell.setSize(suggestedWidth, suggestedHeight);
		// re-align position to align with desired point
		shell.setLocation(x, y);
		final Label info = new Label(shell, SWT.WRAP);
		info.setText(message);
		info.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		final GridData gridData = new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1);
		// Makes the message wrap at the suggested width, which sets the popup width after packing.
		gridData.widthHint = suggestedWidth;
		info.setLayoutData(gridData);
		
		shell.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				shell.setVisible(false);
				// dispose the hidden popup after a short delay

				Display.getDefault().timerExec(1000, new Runnable() {
					
					@Override
					public void run() {
						shell.dispose();
					}
				});
			}
		});
		
		// Resizes the shell to its contents, replacing the size set above; createInfoPopup reads
		// these packed bounds.
		shell.pack(true);
		
		
		return shell;
	}

	
	/**
	 * 
	 * @param parent
	 * @param text the text shown in the popup
	 * @param suggestedWidth
	 * @param suggestedHeight
	 * @param nextTo the control next to which the the popup should be placed
	 * @return the popup shell, not yet visible
	 */
	public static Shell createInfoPopup(final Shell parent, String text, final int suggestedWidth, final int suggestedHeight, final Control nextTo) {
		
		final Rectangle nextToBounds = nextTo.getBounds();
		// The control's location is relative to its parent, so it is converted to display
		// coordinates for comparison with monitor bounds.
		Point nextToOnDisplay = nextTo.getParent().toDisplay(nextTo.getLocation());
		
		Monitor activeMonitor = null;
		Monitor monitors[] = parent.getDisplay().getMonitors();
		for(int i = 0; i<monitors.length; i++) {
			// The first monitor that contains the control's top-left corner is used.
			if(monitors[i].getBounds().contains(nextToOnDisplay)) {
				activeMonitor = monitors[i];
				break;
			} 
		}
		
		
		// Default spot: just right of the control, with tops aligned.
		Point pt = new Point(nextToOnDisplay.x+nextToBounds.width, nextToOnDisplay.y);
		final Shell infoPopup = buildInfoPopup(parent, pt.x, pt.y, suggestedWidth, suggestedHeight, text);
		
		if(null==activeMonitor) {
			// no monitor contains the control, keep the default position
			return infoPopup;
		}
		
		// Packed size of the popup, used to test each candidate placement.
		int realWidth = infoPopup.getBounds().width;
		int realHeight = infoPopup.getBounds().height;
		
		// try the placements around the control until one fits on the monitor
		Point cornerUpLeft = new Point(nextToOnDisplay.x+nextToBounds.width, nextToOnDisplay.y);
		Point cornerDownRight = new Point(cornerUpLeft.x+realWidth, cornerUpLeft.y+realHeight);
		// First choice, right of the control with tops aligned; only the bottom-right corner is
		// checked. With the control at (100,50) sized 20x20 and a 200x80 popup, the top-left is
		// (120,50) and the checked corner is (320,130).
		if(activeMonitor.getBounds().contains(cornerDownRight)) {
			infoPopup.setLocation(cornerUpLeft);
			return infoPopup;
		}
		// Second choice, left of the control with tops aligned; the checked bottom-right corner is
		// the control's x and y plus the height. In the same example that is (100,130), with the
		// top-left at (-100,50).
		cornerDownRight = new Point(nextToOnDisplay.x, nextToOnDisplay.y+realHeight);
		cornerUpLeft = new Point(cornerDownRight.x-realWidth, cornerDownRight.y-realHeight);
		if(activeMonitor.getBounds().contains(cornerDownRight)) {
			infoPopup.setLocation(cornerUpLeft);
			return infoPopup;
		}
		// Third choice, right of the control with the popup's bottom on the control's bottom; the
		// top-right corner is checked, e.g. (320,-10) in the example.
		cornerUpLeft = new Point(nextToOnDisplay.x+nextToBounds.width, nextToOnDisplay.y-realHeight+nextToBounds.height);
		cornerDownRight = new Point(cornerUpLeft.x+realWidth, cornerUpLeft.y);
		if(activeMonitor.getBounds().contains(cornerDownRight)) {
			infoPopup.setLocation(cornerUpLeft);
			return infoPopup;
		}
		// Fourth choice, left of the control with bottoms aligned, again with the popup's bottom
		// on the control's bottom.
		cornerUpLeft = new Point(nextToOnDisplay.x-realWidth, nextToOnDisplay.y-realHeight+nextToBounds.height);
		cornerDownRight = new Point(cornerUpLeft.x, cornerUpLeft.y);
		if(activeMonitor.getBounds().contains(cornerDownRight)) {
			infoPopup.setLocation(cornerUpLeft);
			return infoPopup;
		}
		
		// When no placement fits, the default spot right of the control set during building is
		// kept.
		return infoPopup;
		
		
	}
	
	/**
	 * Only the margins are zeroed; the spacing between cells keeps the GridLayout defaults.
	 */
	public static GridLayout zeroMarginGridLayout(int nCols) {
		final GridLayout gl = new GridLayout(nCols, false);
		gl.marginBottom = 0;
		gl.marginTop = 0;
		gl.marginHeight = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		
		return gl;
	}
	
	/**
	 * Works like createInfoButton but is right-aligned, takes the popup height from the caller and
	 * does not return the toolbar.
	 */
	public static void createInfoIcon(final Composite parent, final String infoText, final int width, final int height) {
		final ToolBar toolbarInfo = new ToolBar(parent, SWT.FLAT);
		toolbarInfo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		ToolItem tbitInfo = new ToolItem(toolbarInfo, SWT.PUSH);
		tbitInfo.setImage(ImageSource.getImage("/t3/utils/fi/16x16/information-3t.png"));
		tbitInfo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell infoPopup = createInfoPopup(parent.getShell(), infoText, width, height, toolbarInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
	}
}
