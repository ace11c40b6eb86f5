package t3.utils.connman;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.SwtTestSupport;

/**
 * Drives modal dialogs from a timer while the code under test blocks in their event loops. Steps
 * run in order, each once its condition holds. After SwtTestSupport.TIMEOUT_MS every shell is
 * disposed so the blocked call returns, and finish() fails.
 */
public final class DialogScript {
	private final Display display = SwtTestSupport.display();
	private record Step(BooleanSupplier ready, Runnable action) {
	}

	private final Deque<Step> steps = new ArrayDeque<>();
	private boolean running;
	private boolean timedOut;
	private Throwable failure;

	public DialogScript when(BooleanSupplier condition, Runnable action) {
		steps.add(new Step(condition, action));
		return this;
	}

	/** Waits for a visible shell with this title, then acts on it. */
	public DialogScript on(String title, Consumer<Shell> action) {
		return when(() -> shell(title) != null, () -> action.accept(shell(title)));
	}

	/** Runs the blocking call while the steps run; a failed step is reported before what the call threw. */
	public <T> T run(Supplier<T> call) {
		start();
		try {
			return call.get();
		} finally {
			finish();
		}
	}

	private void start() {
		running = true;
		display.timerExec(20, this::tick);
		display.timerExec((int) SwtTestSupport.TIMEOUT_MS, () -> {
			if (running) {
				timedOut = true;
				disposeShells();
			}
		});
	}

	private void tick() {
		if (!running || steps.isEmpty()) {
			return;
		}
		display.timerExec(20, this::tick);
		try {
			if (steps.peek().ready().getAsBoolean()) {
				steps.poll().action().run();
			}
		} catch (Throwable ex) {
			if (failure == null) {
				failure = ex;
			}
			running = false;
			disposeShells();
		}
	}

	/** Waits until every step has run, then reports a failed step or a timeout. */
	private void finish() {
		SwtTestSupport.runUntil(() -> steps.isEmpty() || !running);
		running = false;
		if (failure != null) {
			throw new AssertionError("a script step failed", failure);
		}
		assertFalse("timed out", timedOut);
	}

	private void disposeShells() {
		for (Shell shell : display.getShells()) {
			shell.dispose();
		}
	}

	public static Shell shell(String title) {
		Shell found = null;
		for (Shell shell : Display.getDefault().getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
				found = shell;
			}
		}
		return found;
	}

	public static <T extends Control> List<T> find(Composite root, Class<T> type) {
		final List<T> result = new ArrayList<>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Composite) {
				result.addAll(find((Composite) child, type));
			}
		}
		return result;
	}

	public static Button button(Shell shell, String label) {
		for (Button button : find(shell, Button.class)) {
			if (button.getText().replace("&", "").equals(label)) {
				return button;
			}
		}
		throw new AssertionError("no button " + label + " in " + shell.getText());
	}

	/** Clicks a push button; toggles a check box first. */
	public static void press(Shell shell, String label) {
		final Button button = button(shell, label);
		assertTrue(label + " is disabled", button.isEnabled());
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	public static void pressTool(Shell shell, String label) {
		for (ToolBar bar : find(shell, ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (item.getText().replace("&", "").equals(label)) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		throw new AssertionError("no tool item " + label);
	}

	/** The first Text field created after the label with this text. */
	public static Text textAfter(Shell shell, String label) {
		boolean seen = false;
		for (Control control : find(shell, Control.class)) {
			if (control instanceof Label && ((Label) control).getText().equals(label)) {
				seen = true;
			} else if (seen && control instanceof Text) {
				return (Text) control;
			}
		}
		throw new AssertionError("no text field after " + label);
	}
}
