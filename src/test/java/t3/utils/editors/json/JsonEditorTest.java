/*
 * Exercises the JSON text editor widget: syntax partitions and their colours, formatting, search
 * and replace, clipboard and undo, the read-only shell output mode and the example main method.
 * Each test opens one editor on a shared shell, which is disposed after the test. The open helper
 * sets the text before showing the shell and flushes pending events before the test looks at the
 * widget.
 */
package t3.utils.editors.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

import t3.utils.SwtTestSupport;

public class JsonEditorTest {

	private final Display display = SwtTestSupport.display();
	private final Shell shell = new Shell(display);

	@After
	public void disposeShell() {
		shell.dispose();
	}

	private JsonEditor open(int flags, String text) {
		shell.setLayout(new FillLayout());
		JsonEditor editor = new JsonEditor(shell, SWT.NONE, flags);
		editor.getDocument().set(text);
		shell.setSize(600, 400);
		shell.open();
		SwtTestSupport.flush();
		return editor;
	}

	private Color foreground(JsonEditor editor, String part) {
		StyledText widget = editor.getViewer().getTextWidget();
		int offset = widget.getText().indexOf(part);
		// A position with no style range has no colour of its own, so the helper returns null.
		return widget.getStyleRangeAtOffset(offset) == null ? null : widget.getStyleRangeAtOffset(offset).foreground;
	}

	@Test
	public void jsonEditorColoursStringsAndCommentsAndFormats() throws Exception {
		JsonEditor editor = open(13, "{a: \"text\", /* note */ b: [1,2]}");
		IDocument doc = editor.getDocument();

		assertEquals(JsonPartitionScanner.JSON_STRING, doc.getContentType(doc.get().indexOf("text")));
		assertEquals(JsonPartitionScanner.JSON_COMMENT, doc.getContentType(doc.get().indexOf("note")));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, doc.getContentType(doc.get().indexOf("b:")));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_BLUE), foreground(editor, "text"));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_GREEN), foreground(editor, "note"));
		assertNull(foreground(editor, "b:"));

		// Formatting puts each member and array element on its own line with four spaces per level
		// and keeps the comment in front of b; the string colour survives the rewrite.
		editor.format();
		assertEquals("{\n    a: \"text\",\n    /* note */ b: [\n        1,\n        2\n    ]\n}", doc.get());
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_BLUE), foreground(editor, "text"));
	}

	@Test
	public void searchAndReplaceFollowMatchCase() {
		JsonEditor editor = open(13, "Foo foo FOO foo");
		StyledText widget = editor.getViewer().getTextWidget();
		editor.showSearchBox(true, true);

		// Typing into the search box already selects the first match, Foo at 0, because the search
		// ignores case.
		editor.txtSearch.setText("foo");
		assertEquals(0, widget.getSelection().x);
		// Down from 0 finds 4 and up goes back to 0; the last step leaves foo at 4 selected for
		// the replace.
		editor.search("foo", SWT.DOWN, false);
		assertEquals(4, widget.getSelection().x);
		editor.search("foo", SWT.UP, false);
		assertEquals(0, widget.getSelection().x);
		editor.search("foo", SWT.DOWN, false);
		assertEquals(4, widget.getSelection().x);

		// typing the replacement keeps the match found; Replace replaces it and finds the next
		editor.txtReplace.setText("bar");
		// Replace swaps foo at 4 for bar and moves on to FOO at 8, which matches only while case
		// is ignored.
		press(editor.btnReplace);
		assertEquals("Foo bar FOO foo", editor.getDocument().get());
		assertEquals(8, widget.getSelection().x);
		editor.btnMatchCase.setSelection(true);
		// With Match Case on, the next exact foo after 8 is at 12.
		editor.search("foo", SWT.DOWN, true);
		assertEquals(12, widget.getSelection().x);

		editor.txtReplace.setText("x");
		press(editor.btnReplaceAll);
		assertEquals("Foo bar FOO x", editor.getDocument().get());
		editor.btnMatchCase.setSelection(false);
		// With case ignored, Replace All catches Foo, FOO and foo alike, and a single undo then
		// reverts the whole Replace All.
		press(editor.btnReplaceAll);
		assertEquals("x bar x x", editor.getDocument().get());

		editor.undo();
		assertEquals("Foo bar FOO x", editor.getDocument().get());
	}

	@Test
	public void copyCutPasteUndoAndRedoEditTheDocument() {
		JsonEditor editor = open(13, "{a: 1}");
		StyledText widget = editor.getViewer().getTextWidget();

		// setSelection takes a start and an end: 1 to 5 covers a: 1, so cutting leaves {}.
		editor.setSelection(1, 5);
		editor.cut(widget);
		assertEquals("{}", editor.getDocument().get());
		widget.setSelection(1);
		editor.paste(widget);
		assertEquals("{a: 1}", editor.getDocument().get());
		editor.setSelection(1, 2);
		editor.copy(widget);
		// Offset 5 sits before the closing brace, so the copied a lands there.
		widget.setSelection(5);
		editor.paste(widget);
		assertEquals("{a: 1a}", editor.getDocument().get());

		// Each paste is its own undo step: two undos go back to {}, and redo brings back the first
		// paste.
		editor.undo();
		assertEquals("{a: 1}", editor.getDocument().get());
		editor.undo();
		assertEquals("{}", editor.getDocument().get());
		editor.redo();
		assertEquals("{a: 1}", editor.getDocument().get());
	}

	@Test
	public void shellOutputIsReadOnlyWithStringsColoured() throws Exception {
		JsonEditor editor = open(JsonEditor.EDITOR_FLAG_SHELL_OUTPUT | JsonEditor.EDITOR_FLAG_DISABLE_EDIT,
				"> db.c.findOne()\n{ \"_id\" : 1, \"name\" : \"it's\" }\n");
		StyledText widget = editor.getViewer().getTextWidget();
		IDocument doc = editor.getDocument();

		// The quoted key and the quoted value holding an apostrophe are both treated as strings,
		// while the prompt line stays in the default partition.
		assertEquals(MegaShellPartitionScanner.SHELL_STRING, doc.getContentType(doc.get().indexOf("name")));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, doc.getContentType(doc.get().indexOf("findOne")));
		assertEquals(display.getSystemColor(SWT.COLOR_DARK_BLUE), foreground(editor, "it's"));
		assertFalse(widget.getEditable());

		editor.setSelection(0, 2);
		editor.copy(widget);
		// The widget is not editable, so the paste leaves the text as it was.
		editor.paste(widget);
		assertEquals("> db.c.findOne()\n{ \"_id\" : 1, \"name\" : \"it's\" }\n", doc.get());
	}

	@Test
	public void shellOutputArrowKeysAtTheEndOfTheTextDoNotThrow() {
		JsonEditor editor = open(JsonEditor.EDITOR_FLAG_SHELL_OUTPUT | JsonEditor.EDITOR_FLAG_DISABLE_EDIT, "> 1\n");
		StyledText widget = editor.getViewer().getTextWidget();

		widget.setCaretOffset(widget.getCharCount());
		// Arrow keys at the very end of the text, and on an empty text, must leave the caret in
		// range.
		pressKey(widget, SWT.ARROW_RIGHT);
		assertEquals(widget.getCharCount(), widget.getCaretOffset());
		editor.getDocument().set("");
		pressKey(widget, SWT.ARROW_LEFT);
		assertEquals(0, widget.getCaretOffset());
	}

	private static void pressKey(StyledText widget, int keyCode) {
		Event event = new Event();
		event.keyCode = keyCode;
		widget.notifyListeners(SWT.KeyDown, event);
	}

	private static void press(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs the README example in its own JVM, which disposes its display when the window closes. */
	@Test
	public void exampleMainShowsTheEditorWindow() throws Exception {
		// MainLauncher starts in its own process with the same Java home and classpath; its output
		// and exit code are checked once it ends within 30 seconds.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MainLauncher.class.getName()).redirectErrorStream(true).start();
		assertTrue("example did not finish", process.waitFor(30, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(output, output.contains("shown: JsonEditor"));
		assertEquals(output, 0, process.exitValue());
	}

	/** Starts JsonEditor.main and closes its window once it is visible. */
	public static class MainLauncher {
		public static void main(String[] args) {
			Display display = Display.getDefault();
			// Every 100 ms the poll looks for a visible shell whose first child is a JsonEditor,
			// prints that child's class name and closes the shell; otherwise it schedules itself
			// again.
			Runnable closeWhenShown = new Runnable() {
				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if (shell.isVisible() && shell.getChildren().length > 0 && shell.getChildren()[0] instanceof JsonEditor) {
							System.out.println("shown: " + shell.getChildren()[0].getClass().getSimpleName());
							shell.close();
							return;
						}
					}
					display.timerExec(100, this);
				}
			};
			// The poll is armed before JsonEditor.main is called to open the window.
			display.timerExec(100, closeWhenShown);
			JsonEditor.main(args);
		}
	}
}
