/*
 * Tests a notification bar that stacks entries and shows the newest one, and a toaster shell that
 * pops up over a parent and disposes itself. The bar's visibility is read from its GridData height
 * hint: 0 while it has nothing to show, -1 (SWT.DEFAULT) while an entry is shown. Entries are
 * closed by firing Selection at the bar's close button, which brings up the next older entry.
 */
package t3.utils.gui.notifications;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.SwtTestSupport;

public class NotificationsTest {

    private Shell shell;
    private NotificationBar bar;

    @Before
    public void setUp() {
        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new GridLayout());
        bar = new NotificationBar(shell, 0);
        shell.setSize(500, 300);
        shell.open();
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    private static NotificationEntry entry(String message, NotificationEntry.NotificationEntryColors color) {
        NotificationEntry e = new NotificationEntry();
        e.message = message;
        e.color = color;
        return e;
    }

    private void close() {
        bar.btnClose.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
    }

    @Test
    public void barShowsNewestEntryAndClosingRevealsTheOneBelow() {
        assertEquals(0, ((GridData) bar.getLayoutData()).heightHint);

        bar.notify(entry("First <a href=\"https://example.org\">link</a>", NotificationEntry.NotificationEntryColors.BLUE));
        bar.notify(entry("Second", NotificationEntry.NotificationEntryColors.RED));
        assertEquals("Second", bar.linkMessage.getText());
        assertEquals(-1, ((GridData) bar.getLayoutData()).heightHint);
        // A red entry is on top, so the bar's background has to differ from the default widget
        // background.
        assertNotEquals(bar.getDisplay().getSystemColor(org.eclipse.swt.SWT.COLOR_WIDGET_BACKGROUND).getRGB(),
                bar.getBackground().getRGB());

        close();
        // The message keeps its link markup, so only its start is compared.
        assertTrue(bar.linkMessage.getText().startsWith("First"));
        close();
        assertEquals("", bar.linkMessage.getText());
        assertEquals(0, ((GridData) bar.getLayoutData()).heightHint);
    }

    @Test
    public void barDropsDuplicatesAndKeepsAtMostSixEntries() {
        // Eight notifications with one duplicate among them leave seven distinct messages for a
        // bar that holds six, so one is dropped.
        for (String m : Arrays.asList("a", "b", "a", "c", "d", "e", "f", "g")) {
            bar.notify(entry(m, NotificationEntry.NotificationEntryColors.BLUE));
        }
        // "a" was moved up by its duplicate, then dropped as the oldest: b went first, then a
        String shown = "";
        for (int i = 0; i < 6; i++) {
            shown += bar.linkMessage.getText();
            close();
        }
        // Read newest first the six entries give "gfedca", and after the sixth close the bar is
        // empty.
        assertEquals("gfedca", shown);
        assertEquals("", bar.linkMessage.getText());
    }

    @Test
    public void toasterShowsOverItsParentAndFadesOut() {
        shell.setLocation(100, 100);
        NotificationToaster.notify("Done", "Export finished", shell, 200);
        Shell toast = toaster();
        assertNotNull(toast);
        assertTrue(toast.isVisible());
        // The expected x puts the toast's left edge 320 + 20 pixels left of the parent's right
        // edge: 100 plus the parent width, minus 340.
        assertEquals(100 + shell.getSize().x - 320 - 20, toast.getLocation().x);

        // A second notification replaces the first one.
        NotificationToaster.notify("Done", "Again", shell, 200);
        // The second notify disposes the first toast before showing its own.
        assertTrue(toast.isDisposed());
        Shell second = toaster();
        // The toast fades and disposes itself; runUntil keeps the event loop going until it has.
        SwtTestSupport.runUntil(second::isDisposed);

        NotificationToaster.notify("Ignored", "no parent", null, 100);
        // No undisposed child shell is left: the second toast has gone and the call without a
        // parent added none under the test shell.
        assertNull(toaster());
    }

    private Shell toaster() {
        // Returns the first child shell of the test shell that is not yet disposed, or null if
        // there is none.
        for (Shell s : shell.getShells()) {
            if (!s.isDisposed()) {
                return s;
            }
        }
        return null;
    }
}
