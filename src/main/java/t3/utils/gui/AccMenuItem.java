/*
 * Wraps an SWT menu item so that its visible label carries a readable shortcut suffix on Windows
 * and Linux. The plain label and the accelerator are kept in fields. setText stores the label and
 * re-runs setAccelerator, and setAccelerator rebuilds the shown text from both. On Linux the
 * native accelerator is registered only when the caller asks for a global one. For example, "Save"
 * with SWT.CTRL | 'S' shows as "Save\tCtrl+S" on Windows and "Save     (Ctrl+S)" on Linux.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.OperatingSystem;

/**
 * An enhanced {@link MenuItem} that displays icons also on Linux when instructed to do so,
 * and shows the accelerator text next to the item label on Windows and Linux.
 */
public class AccMenuItem extends MenuItem {
	
	/**
	 * Plain label without the shortcut suffix; setAccelerator builds the shown text from it.
	 */
	private String text = "";
	/**
	 * Last accelerator given, including modifier bits; SWT.NULL means none, which setText checks
	 * before re-running setAccelerator.
	 */
	private int accelerator = SWT.NULL;

	public AccMenuItem(Menu parent, int style) {
		super(parent, style);
	}

	public AccMenuItem(Menu parent, int style, boolean isPopup) {
		this(parent, style);
	}
	
	/**
	 * SWT rejects subclasses of its widgets through this check; overriding it with an empty body
	 * lets this subclass be created.
	 */
	protected void checkSubclass() {
		return;
	}
	
	public void setImageBlank() {
		
		// Only non-Windows platforms get the blank 16x16 image.
		if(!OperatingSystem.isWindows()) {
			setImage(ImageSource.getImage("/t3/utils/blank-16x16.png"));
		}
	}
	
	@Override
	public void setAccelerator(int accelerator) {
		setAccelerator(accelerator, false);
	}
	
	public void setAccelerator(int accelerator, boolean isGlobal) {
		
		this.accelerator = accelerator;
		
		// On Linux the key binding is registered with SWT only when isGlobal is true; otherwise
		// the shortcut appears only as text in the label.
		if(isGlobal || !OperatingSystem.isLinux()) {
			super.setAccelerator(accelerator);
		}
		
		// SWT.NULL means no accelerator, so the plain label is shown again.
		if(accelerator == SWT.NULL || (!OperatingSystem.isWindows() && !OperatingSystem.isLinux())) {
			super.setText(text);
			return;
		}
		
		// Starts from the stored plain label, so repeated calls never stack suffixes.
		StringBuilder mnText = new StringBuilder(text);
		
		
		if(OperatingSystem.isWindows()) {
			mnText.append('\t');
		} else if(OperatingSystem.isLinux()) {
			mnText.append("     (");
		}
		
		// Modifiers are always written in the order Ctrl, Shift, Alt, Cmd, whatever order the bits
		// were combined in.
		if ((accelerator & SWT.CTRL) != 0)
			mnText.append("Ctrl+");
		if ((accelerator & SWT.SHIFT) != 0)
			mnText.append("Shift+");
		if ((accelerator & SWT.ALT) != 0)
			mnText.append("Alt+");
		if ((accelerator & SWT.COMMAND) != 0)
			mnText.append("Cmd+");
		// Drops the modifier bits and keeps only the key, so the comparisons below see e.g. SWT.F5
		// rather than SWT.CTRL | SWT.F5.
		accelerator = accelerator & SWT.KEY_MASK;
		// Keys flagged with KEYCODE_BIT are special keys; one not in this list adds no key name,
		// leaving a suffix such as "Ctrl+".
		if ((accelerator & SWT.KEYCODE_BIT) != 0) {
			if (accelerator == SWT.F1) {
				mnText.append("F1");
			} else if (accelerator == SWT.F2) {
				mnText.append("F2");
			} else if (accelerator == SWT.F3) {
				mnText.append("F3");
			} else if (accelerator == SWT.F4) {
				mnText.append("F4");
			} else if (accelerator == SWT.F5) {
				mnText.append("F5");
			} else if (accelerator == SWT.F6) {
				mnText.append("F6");
			} else if (accelerator == SWT.F7) {
				mnText.append("F7");
			} else if (accelerator == SWT.F8) {
				mnText.append("F8");
			} else if (accelerator == SWT.F9) {
				mnText.append("F9");
			} else if (accelerator == SWT.F10) {
				mnText.append("F10");
			} else if (accelerator == SWT.F11) {
				mnText.append("F11");
			} else if (accelerator == SWT.F12) {
				mnText.append("F12");
			} else if (accelerator == SWT.PAGE_UP) {
				mnText.append("PgUp");
			} else if (accelerator == SWT.PAGE_DOWN) {
				mnText.append("PgDn");
			} else if (accelerator == SWT.ARROW_LEFT) {
				mnText.append("Left");
			} else if (accelerator == SWT.ARROW_RIGHT) {
				mnText.append("Right");
			}
		} else if (accelerator == SWT.BS) {
			mnText.append("Backspace");
		} else if (accelerator == SWT.DEL) {
			mnText.append("Del");
		} else if (accelerator == SWT.ESC) {
			mnText.append("Esc");
		} else if (accelerator == SWT.SPACE) {
			mnText.append("Space");
		} else if (accelerator == SWT.TAB) {
			mnText.append("Tab");
		} else if (accelerator == SWT.CR) {
			mnText.append("Enter");
		} else {
			// Any other key is shown as the character in its low 8 bits, e.g. 's' appears as "s".
			accelerator = accelerator & 0xff;
			char c = (char) accelerator;
			mnText.append(c);
		} 

		if(OperatingSystem.isLinux()) {
			mnText.append(')');
		}
		super.setText(mnText.toString());
	}
	
	@Override
	public void setText(String string) {
		super.setText(string);
		this.text = string;
		// The text field is updated first because setAccelerator reads it; re-running rebuilds the
		// suffix on the new label.
		if(accelerator!=SWT.NULL) {
            setAccelerator(accelerator);
        }
	}
}
