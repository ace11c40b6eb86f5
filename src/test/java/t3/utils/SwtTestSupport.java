package t3.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Runs the SWT event loop in tests, always with a time limit, and finds and works the controls of
 * a window as a user would.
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

    /** Dispatches the events already queued, asyncExec runnables included, without waiting. */
    public static void flush() {
        final long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (display().readAndDispatch() && System.currentTimeMillis() < end) {
        }
    }

    /**
     * Runs action, which may open a modal dialog and wait for it; while it runs, answer acts once on
     * the first shell that which matches (a one-step DialogScript). Returns whether one was shown.
     */
    public static boolean runAnswering(Predicate<Shell> which, Consumer<Shell> answer, Runnable action) {
        return new DialogScript().on(which, answer).runWithin(action);
    }

    /** Matches the shell with this title. */
    public static Predicate<Shell> titled(String title) {
        return shell -> title.equals(shell.getText());
    }

    /** The last visible shell that which matches, or null. */
    public static Shell shell(Predicate<Shell> which) {
        Shell found = null;
        for (Shell shell : display().getShells()) {
            if (!shell.isDisposed() && shell.isVisible() && which.test(shell)) {
                found = shell;
            }
        }
        return found;
    }

    /** The last visible shell with this title, or null. */
    public static Shell shell(String title) {
        return shell(titled(title));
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

    /** The first button below root whose text, mnemonics aside, is label, or null. */
    public static Button findButton(Control root, String label) {
        for (Button button : findAll(root, Button.class)) {
            if (button.getText().replace("&", "").equals(label.replace("&", ""))) {
                return button;
            }
        }
        return null;
    }

    /** Clicks the enabled button below root with this label, as a user would; ticks or unticks a check box. */
    public static void press(Control root, String label) {
        final Button button = findButton(root, label);
        assertTrue("No enabled button " + label, button != null && button.isEnabled());
        if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        fire(button, SWT.Selection);
    }

    /** Clicks the tool item below root whose text, mnemonics aside, or tool tip is label. */
    public static void pressTool(Control root, String label) {
        for (ToolBar bar : findAll(root, ToolBar.class)) {
            for (ToolItem item : bar.getItems()) {
                if (item.getText().replace("&", "").equals(label) || label.equals(item.getToolTipText())) {
                    fire(item, SWT.Selection);
                    return;
                }
            }
        }
        fail("No tool item " + label);
    }

    /** The first Text field created after the label with this text. */
    public static Text textAfter(Control root, String label) {
        boolean seen = false;
        for (Control control : findAll(root, Control.class)) {
            if (control instanceof Label && ((Label) control).getText().equals(label)) {
                seen = true;
            } else if (seen && control instanceof Text) {
                return (Text) control;
            }
        }
        fail("No text field after " + label);
        return null;
    }

    /** Selects the item in the combo below root that offers it, as a user would. */
    public static void choose(Control root, String item) {
        Combo combo = find(root, Combo.class, c -> Arrays.asList(c.getItems()).contains(item));
        combo.select(combo.indexOf(item));
        fire(combo, SWT.Selection);
    }

    /** The child of a tree item with this text; fails the test if none. */
    public static TreeItem item(TreeItem parent, String text) {
        for (TreeItem item : parent.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        fail("No tree item " + text);
        return null;
    }

    /** The texts of items (columns, tree items, tabs...). */
    public static List<String> texts(Item[] items) {
        List<String> texts = new ArrayList<>();
        for (Item item : items) {
            texts.add(item.getText());
        }
        return texts;
    }

    /** Sends a key press with these modifiers to a control. */
    public static void key(Control control, int keyCode, int stateMask) {
        Event event = new Event();
        event.keyCode = keyCode;
        event.stateMask = stateMask;
        control.notifyListeners(SWT.KeyDown, event);
    }

    /** Opens a tree item as a click on its expander does: the tree hears of it, then the item opens. */
    public static void expand(TreeItem item) {
        Event event = new Event();
        event.item = item;
        item.getParent().notifyListeners(SWT.Expand, event);
        item.setExpanded(true);
    }

    /** Sends an event of this type to a widget, e.g. SWT.Selection after a programmatic change. */
    public static void fire(Widget widget, int type) {
        widget.notifyListeners(type, new Event());
    }

}
