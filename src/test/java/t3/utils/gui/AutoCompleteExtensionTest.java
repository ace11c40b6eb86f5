/*
 * Checks, on a real SWT Text in a fresh shell, how an auto-completion hooked to it with four
 * candidate words completes a typed prefix and selects the added part, and when it leaves the text
 * alone. Each test types through a helper that inserts text and then drains the display's event
 * queue, so the completion has run before anything is checked.
 */
package t3.utils.gui;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AutoCompleteExtensionTest {

	private Shell shell;
	private Text text;

	@Before
	public void createText() {
		shell = new Shell(Display.getDefault());
		text = new Text(shell, SWT.BORDER);
		new AutoCompleteExtension(text, new TextAdapter(), "true", "false", "yes", "no");
	}

	@After
	public void dispose() {
		shell.dispose();
	}

	private void type(String s) {
		text.insert(s);
		// readAndDispatch returns false once no event is waiting, so this loop ends when the queue
		// is empty.
		while (Display.getDefault().readAndDispatch()) {
		}
	}

	@Test
	public void typedPrefixIsCompletedWithTheRestSelected() {
		type("F");
		assertEquals("False", text.getText());
		// The Point holds the selection's start and end offsets: after "F", offsets 1 to 5 cover
		// the completed "alse".
		assertEquals(new Point(1, 5), text.getSelection());
		// typing on replaces the completed part, also over a whole selected value
		type("a");
		assertEquals("False", text.getText());
		assertEquals(new Point(2, 5), text.getSelection());
		text.selectAll();
		type("y");
		assertEquals("yes", text.getText());
	}

	@Test
	public void deletingOrTypingInTheMiddleDoesNotComplete() {
		type("t");
		// Inserting an empty string over the selected "rue" deletes it as Backspace would, and no
		// new completion follows.
		type(""); // Backspace on the selected completion
		assertEquals("t", text.getText());
		type("x");
		assertEquals("tx", text.getText());
		text.setSelection(0);
		type("n");
		assertEquals("ntx", text.getText());
	}
}
