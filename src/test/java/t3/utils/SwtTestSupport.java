package t3.utils;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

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

}
