package t3.utils;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Runs the SWT event loop in tests, always with a time limit.
 */
public final class SwtTestSupport {

    public static final long TIMEOUT_MS = 10000;

    private SwtTestSupport() {
    }

    public static Display display() {
        return Display.getDefault();
    }

    /** Dispatches events until the condition holds; fails the test after TIMEOUT_MS. */
    public static void runUntil(BooleanSupplier condition) {
        final Display display = display();
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the UI");
            }
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /** Dispatches events for the given time. */
    public static void spin(long millis) {
        final Display display = display();
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /** The first button below root whose text is text, or null. */
    public static Button findButton(Control root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                Button found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the button below root whose text is text, as a click would; fails if there is none. */
    public static void pressButton(Control root, String text) {
        Button button = findButton(root, text);
        if (button == null) {
            fail("No button " + text);
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Runs action, which may open a modal dialog and wait for it; while it runs, answer is applied
     * once to the first new shell that matches. Returns whether one was shown. After TIMEOUT_MS the
     * shells the action opened are closed, so a wrong answer cannot hang the test.
     */
    public static boolean runAnswering(Predicate<Shell> which, Consumer<Shell> answer, Runnable action) {
        final Display display = display();
        final List<Shell> before = Arrays.asList(display.getShells());
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        final boolean[] shownAndDone = {false, false};
        final Throwable[] failure = {null};
        display.timerExec(20, new Runnable() {
            @Override
            public void run() {
                if (shownAndDone[1]) {
                    return;
                }
                for (Shell shell : display.getShells()) {
                    if (!shownAndDone[0] && !before.contains(shell) && shell.isVisible() && which.test(shell)) {
                        shownAndDone[0] = true;
                        try {
                            answer.accept(shell);
                        } catch (RuntimeException | AssertionError e) {
                            // a modal loop would swallow it and this timer would stop: report it later
                            failure[0] = e;
                        }
                    } else if (System.currentTimeMillis() > end && !before.contains(shell)) {
                        shell.close();
                    }
                }
                display.timerExec(20, this);
            }
        });
        try {
            action.run();
        } finally {
            shownAndDone[1] = true;
        }
        if (failure[0] != null) {
            throw new AssertionError("Answering the dialog failed", failure[0]);
        }
        return shownAndDone[0];
    }

    /** Matches the shell with this title, for runAnswering. */
    public static Predicate<Shell> titled(String title) {
        return shell -> title.equals(shell.getText());
    }

    /** The controls of a type below root, depth first (root included). */
    public static <T extends Control> List<T> findAll(Control root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                found.addAll(findAll(child, type));
            }
        }
        return found;
    }

    /** The first control of a type below root that passes the test; fails the test if none. */
    public static <T extends Control> T find(Control root, Class<T> type, Predicate<T> test) {
        for (T control : findAll(root, type)) {
            if (test.test(control)) {
                return control;
            }
        }
        fail("No " + type.getSimpleName() + " found");
        return null;
    }

    /** Sends an event of this type to a widget, e.g. SWT.Selection after a programmatic change. */
    public static void fire(Widget widget, int type) {
        widget.notifyListeners(type, new Event());
    }

}
