package t3.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.editors.json.JsonEditor;

public class JsonDocEditorTest {

	private final Display display = SwtTestSupport.display();
	private final Shell parent = new Shell(display);
	private final List<String> messages = new ArrayList<>();

	@After
	public void disposeShell() {
		parent.dispose();
	}

	/** Reports "oops" in the text as an error at its position. */
	private final JsonValidationCallback validator = json -> {
		if (json.contains("oops"))
			throw new JsonParseException("Unexpected token", json, json.indexOf("oops"));
		return true;
	};

	private JsonDocEditor open(int selStart, int selEnd, String content) {
		JsonDocEditor editor = new JsonDocEditor(parent, validator, selStart, selEnd);
		editor.setTitle("Document JSON Editor");
		editor.setOkTitle("Update");
		editor.setContent(content);
		editor.setBlockOnOpen(false);
		editor.open();
		return editor;
	}

	@Test
	public void editsValidatesAndReturnsTheTextOnOk() {
		JsonDocEditor editor = open(3, 7, "{a: 1}");
		StyledText text = find(editor.getShell(), JsonEditor.class).getViewer().getTextWidget();
		assertEquals("Document JSON Editor", editor.getShell().getText());
		assertEquals("{a: 1}", text.getText());
		assertEquals(new Point(3, 6), text.getSelection());

		text.setText("{\n  a: oops\n}");
		pressAndCloseMessage(editor, "&Validate JSON");
		assertEquals("Unexpected token at line 2, col 6", messages.get(0));
		assertEquals(7, text.getCaretOffset());

		text.replaceTextRange(7, 4, "2");
		pressAndCloseMessage(editor, "&Validate JSON");
		assertEquals("JSON is valid.", messages.get(1));

		SwtTestSupport.pressButton(editor.getShell(), "Update");
		assertEquals(Dialog.OK, editor.getReturnCode());
		assertEquals("{\n  a: 2\n}", editor.getContent());
	}

	/** Presses the button; the message box it opens is read and closed from a timer. */
	private void pressAndCloseMessage(JsonDocEditor editor, String button) {
		int before = messages.size();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && "JSON Validation".equals(shell.getText())) {
						for (Label label : findAll(shell, Label.class)) {
							if (!label.getText().isEmpty())
								messages.add(label.getText());
						}
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		SwtTestSupport.pressButton(editor.getShell(), button);
		SwtTestSupport.runUntil(() -> messages.size() > before);
	}

	private static <T> T find(Control root, Class<T> type) {
		List<T> found = findAll(root, type);
		assertTrue("no " + type.getSimpleName(), !found.isEmpty());
		return found.get(0);
	}

	private static <T> List<T> findAll(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) root).getChildren())
				found.addAll(findAll(child, type));
		}
		return found;
	}
}
