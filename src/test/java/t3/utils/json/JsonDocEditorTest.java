/*
 * Opens the JSON document editor dialog without blocking, with a validator that rejects any text
 * containing "oops", then edits its StyledText, presses Validate and Update, and checks the
 * messages reported, the caret and the final content. Each validation opens a message box that a
 * helper reads into the messages list and closes, so the list gains one entry per press, in order.
 */
package t3.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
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

	/**
	 * The selection bounds become the editor's initial selection, cut to the content length: 3 to
	 * 7 on the 6-character "{a: 1}" gives (3, 6).
	 */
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
		StyledText text = SwtTestSupport.findAll(editor.getShell(), JsonEditor.class).get(0).getViewer().getTextWidget();
		assertEquals("Document JSON Editor", editor.getShell().getText());
		assertEquals("{a: 1}", text.getText());
		assertEquals(new Point(3, 6), text.getSelection());

		text.setText("{\n  a: oops\n}");
		pressAndCloseMessage(editor, "&Validate JSON");
		assertEquals("Unexpected token at line 2, col 6", messages.get(0));
		assertEquals(7, text.getCaretOffset());

		// Replaces the four characters of "oops" at offset 7 with "2".
		text.replaceTextRange(7, 4, "2");
		pressAndCloseMessage(editor, "&Validate JSON");
		assertEquals("JSON is valid.", messages.get(1));

		SwtTestSupport.press(editor.getShell(), "Update");
		assertEquals(Dialog.OK, editor.getReturnCode());
		assertEquals("{\n  a: 2\n}", editor.getContent());
	}

	/** Presses the button and reads and closes the message box it opens. */
	private void pressAndCloseMessage(JsonDocEditor editor, String button) {
		// Collects every non-empty label of the box titled JSON Validation, then closes it;
		// runAnswering must report that the box appeared.
		assertTrue(SwtTestSupport.runAnswering(SwtTestSupport.titled("JSON Validation"), shell -> {
			for (Label label : SwtTestSupport.findAll(shell, Label.class)) {
				if (!label.getText().isEmpty())
					messages.add(label.getText());
			}
			shell.close();
		}, () -> SwtTestSupport.press(editor.getShell(), button)));
	}
}
