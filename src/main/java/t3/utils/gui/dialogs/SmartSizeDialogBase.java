package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Base functionality for proper resizing behavior of complex dialogs (down to
 * minimum size and window center position)
 */
public abstract class SmartSizeDialogBase extends Dialog {
	/**
	 * Set by every Resize event on the shell, including those caused by setSize in updateLayout,
	 * which saves and restores it around its own resizing.
	 */
	private boolean userControlsSize;
	private String shellText;

	protected SmartSizeDialogBase(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		super.create();

		// Size first, then center, because updatePosition uses the shell's final bounds.
		updateLayout();
		updatePosition();

		// Added after the initial packing, so only later resizes count as the user taking control
		// of the size.
		getShell().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				userControlsSize = true;
			}
		});

		updateContents();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);

		if (null != shellText) {
			newShell.setText(shellText);
		}

		// A top-level dialog has no parent shell and so no images to take over.
		Image[] images = null != getParentShell() ? getParentShell().getImages() : null;
		if (null != images) {
			newShell.setImages(images);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		container.addTraverseListener(new TraverseListener() {
			/**
			 * Keep the return key from triggering the default button unless the MOD1
			 * modifier is held.
			 */
			@Override
			public void keyTraversed(TraverseEvent e) {
				// Plain Return is swallowed; Return with MOD1 held still activates the default
				// button.
				if (SWT.TRAVERSE_RETURN == e.detail && (SWT.MOD1 & e.stateMask) == 0) {
					e.doit = false;
				}
			}
		});

		return container;
	}

	protected void updateContents() {
		// meant to be overridden in implementors
	}

	/**
	 * Appends an empty, horizontally grabbing grid column to the given button bar
	 * composite. This keeps the dialog buttons aligned to the right border.
	 */
	protected void addButtonBarPadding(Composite parent) {
		((GridLayout) parent.getLayout()).numColumns++;
		((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;

		Label padding = new Label(parent, SWT.NONE);
		padding.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}

	/**
	 * @return The visible dialog title
	 */
	public String getShellText() {
		return shellText;
	}

	/**
	 * Set the dialog title - can be set before or after {@code create()} was
	 * called.
	 * 
	 * @param text The visible dialog title
	 */
	public void setShellText(String text) {
		this.shellText = text;
		if (null != getShell()) {
			getShell().setText(text);
		}
	}

	protected void updateLayout() {
		boolean userControlledSize = userControlsSize;

		// Drop the old minimum first, otherwise setSize below could not shrink the shell under a
		// previously larger required size.
		getShell().setMinimumSize(0, 0);
		getShell().layout(true, true);
		Point requiredSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);

		Point currentSize = getShell().getSize();
		if (!userControlledSize) {
			// Pack to the required size of the container after layout
			getShell().setSize(requiredSize);
		} else {
			// If the user has resized the dialog, only grow it where the content needs
			// more space
			Point newSize = new Point(Math.max(requiredSize.x, currentSize.x),
					Math.max(requiredSize.y, currentSize.y));
			// Example: required 400x300, current 500x250, so the new size is 500x300.
			getShell().setSize(newSize);
		}

		// Update the minimum size to allow for hiding/showing different elements
		getShell().setMinimumSize(requiredSize);

		// The setSize calls above fire Resize and set the flag, so it is reset to the value from
		// before this method.
		userControlsSize = userControlledSize; // restore the previous setting
	}

	protected void updatePosition() {
		if (getParentShell() == null || getShell() == null)
			return;

		Rectangle parentBounds = getParentShell().getBounds();
		Rectangle ownBounds = getShell().getBounds();

		// Example: parent at x=100 and 800 wide, dialog 400 wide, giving x=300. A dialog wider
		// than its parent ends up left of the parent's x.
		int locationX = (parentBounds.width - ownBounds.width) / 2 + parentBounds.x;
		int locationY = (parentBounds.height - ownBounds.height) / 2 + parentBounds.y;
		getShell().setLocation(new Point(locationX, locationY));
	}

	/**
	 * Calling setEnabled(false) on composites isn't enough to disable all the
	 * children, so do that here
	 */
	protected void setEnabledRecursive(Composite composite, boolean enabled) {
		Control[] children = composite.getChildren();

		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Composite) {
				setEnabledRecursive((Composite) children[i], enabled);
			} else {
				children[i].setEnabled(enabled);
			}
		}

		// Children are handled first, and the composite itself last.
		composite.setEnabled(enabled);
	}

}
