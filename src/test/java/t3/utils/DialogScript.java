package t3.utils;

import static org.junit.Assert.assertFalse;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Drives modal dialogs from a timer while the code under test blocks in their event loops. Steps
 * run in order, each once its condition holds. After SwtTestSupport.TIMEOUT_MS every shell is
 * disposed so the blocked call returns, and the run fails.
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
		return on(SwtTestSupport.titled(title), action);
	}

	/** Waits for a visible shell that which matches, then acts on it. */
	public DialogScript on(Predicate<Shell> which, Consumer<Shell> action) {
		return when(() -> SwtTestSupport.shell(which) != null, () -> action.accept(SwtTestSupport.shell(which)));
	}

	/**
	 * Runs the blocking call while the steps run, then waits for the steps left; a failed step is
	 * reported before what the call threw.
	 */
	public <T> T run(Supplier<T> call) {
		start();
		try {
			return call.get();
		} finally {
			finish(true);
		}
	}

	/** Runs the call while the steps run; returns whether all of them ran before it returned. */
	public boolean runWithin(Runnable call) {
		start();
		try {
			call.run();
		} finally {
			finish(false);
		}
		return steps.isEmpty();
	}

	private void start() {
		running = true;
		display.timerExec(20, this::tick);
		display.timerExec((int) SwtTestSupport.TIMEOUT_MS, () -> {
			if (running) {
				timedOut = true;
				running = false;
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

	/** Waits until every step has run if asked, then reports a failed step or a timeout. */
	private void finish(boolean waitForSteps) {
		if (waitForSteps) {
			SwtTestSupport.runUntil(() -> steps.isEmpty() || !running);
		}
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
}
