/*
 * Drives the bookmark and query-history manager dialogs through their SWT widgets, and checks both
 * the table shown and the settings file written after each action. Each test first records queries
 * through PreviousQueryTest helpers and commits them. It then opens a dialog without blocking, so
 * it can keep acting on the dialog's shell. Rows are driven by select, and the file is re-read
 * through stored after every change, so each edit must be written before the dialog closes.
 */
package t3.utils.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static t3.utils.SwtTestSupport.display;
import static t3.utils.SwtTestSupport.find;
import static t3.utils.SwtTestSupport.fire;
import static t3.utils.SwtTestSupport.key;
import static t3.utils.SwtTestSupport.press;
import static t3.utils.SwtTestSupport.runUntil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.SettingsReaderWriter;

public class QueryManagersTest {

    /**
     * Owner shell for the dialogs, made anew for each test and disposed after it, which also
     * disposes any dialog shell still open under it.
     */
    private Shell parent;

    @Before
    public void setUp() throws Exception {
        PreviousQueryTest.startFresh();
        parent = new Shell(display());
    }

    @After
    public void tearDown() {
        parent.dispose();
    }

    /** The entries of a settings file as written, in order. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> stored(String file) {
        List<Map<String, String>> entries = new ArrayList<>();
        // Each value of the map read from the roamed file is one entry, cast to a map of field
        // names to strings; the map's keys are dropped.
        for (Object entry : SettingsReaderWriter.read(PreviousQueryTest.roamed(file), null).values()) {
            entries.add((Map<String, String>) entry);
        }
        return entries;
    }

    /**
     * In SWT setSelection does not notify listeners, so the Selection event is fired by hand to
     * let the dialog's listeners react as they would to a user click.
     */
    private static void select(Table table, int row) {
        table.setSelection(row);
        fire(table, SWT.Selection);
    }

    @Test
    public void bookmarkManagerRenamesRemovesAndUsesBookmarks() {
        // Loads and commits the bookmark list before the three bookmarks are added; the later
        // count of three rows relies on no others being present.
        PreviousQuery.getBookmarks();
        PreviousQuery.commitBookmarks();
        PreviousQueryTest.query("shop", "orders", "{ a: 1 }").bookmark();
        PreviousQueryTest.query("shop", "orders", "{ b: 1 }").bookmark();
        PreviousQueryTest.query("shop", "orders", "{ c: 1 }").bookmark();
        PreviousQuery.commitBookmarks();

        BookmarkedQueryManager dlg = new BookmarkedQueryManager(parent);
        dlg.setBlockOnOpen(false);
        dlg.open();
        Table table = find(dlg.getShell(), Table.class, t -> true);
        // The double-click below is aimed at pixel coordinates taken from the first cell's bounds,
        // so the wait also needs that cell laid out with a non-zero width.
        runUntil(() -> table.getItemCount() == 3 && table.getItem(0).getBounds(0).width > 0);

        // double-click the name of the first row, type a new one, Enter
        select(table, 0);
        Rectangle cell = table.getItem(0).getBounds(0);
        Event click = new Event();
        // Five pixels inside the left edge and half the row height down puts the click inside the
        // name cell; a count of 2 makes it a double-click.
        click.x = cell.x + 5;
        click.y = cell.y + cell.height / 2;
        click.button = 1;
        click.count = 2;
        table.notifyListeners(SWT.MouseDoubleClick, click);
        // The cell editor is found as the table's visible Text child.
        Text editor = find(table, Text.class, Text::isVisible);
        editor.setText("  Recent orders ");
        fire(editor, SWT.DefaultSelection);
        // The surrounding spaces are trimmed both in the row and in the saved entry.
        assertEquals("Recent orders", table.getItem(0).getText(0));
        assertEquals("Recent orders", stored("bookmarks.settings").get(0).get("name"));

        // The assertions imply newest-first rows, c then b then a, with c renamed; deleting row 1
        // removes b and leaves a at row 1.
        select(table, 1);
        key(table, SWT.DEL, 0);
        assertEquals(2, table.getItemCount());
        assertEquals(2, stored("bookmarks.settings").size());

        select(table, 1);
        PreviousQuery chosen = (PreviousQuery) table.getItem(1).getData();
        // The button closes the dialog with OK and hands back the very PreviousQuery object held
        // as the selected row's data.
        press(dlg.getShell(), "&Use Bookmark");
        assertEquals(Window.OK, dlg.getReturnCode());
        assertSame(chosen, dlg.getSelectedQuery());
        assertEquals("{ a: 1 }", chosen.query);
    }

    @Test
    public void historyManagerRemovesAndClearsStoredEntries() {
        for (String q : new String[] {"{ a: 1 }", "{ b: 1 }", "{ c: 1 }"}) {
            PreviousQueryTest.query("shop", "orders", q).addToHistory();
        }
        PreviousQuery.commitHistory();

        QueryHistoryManager dlg = new QueryHistoryManager(parent);
        dlg.setBlockOnOpen(false);
        dlg.open();
        Table table = find(dlg.getShell(), Table.class, t -> true);
        // History rows are newest first, so the last query added is at row 0.
        assertEquals("{ c: 1 }", table.getItem(0).getText(0));

        select(table, 0);
        key(table, SWT.DEL, 0);
        List<Map<String, String>> stored = stored("query-history.settings");
        assertEquals(2, stored.size());
        // Deleting c leaves b first in the file, so the file keeps the same newest-first order as
        // the table.
        assertEquals("{ b: 1 }", stored.get(0).get("query"));

        // Clearing empties the table and the stored file together.
        press(dlg.getShell(), "Clear &History");
        assertEquals(0, table.getItemCount());
        assertEquals(0, stored("query-history.settings").size());
        dlg.close();
    }
}
