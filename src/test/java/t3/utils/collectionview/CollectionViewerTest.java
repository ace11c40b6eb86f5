/*
 * Checks the collection viewer's query panel against a recording fake controller. Tests type
 * criteria into the query, projection and sort fields, trigger find, findOne, count, explain,
 * bookmarks, history or the multi-line editor, and compare the arguments the controller recorded.
 * The Connection has null parts and is only passed along, never used to reach a server. Because
 * the controller answers asynchronously, waitIdle polls the viewer's busy flag before results are
 * checked.
 */
package t3.utils.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static t3.utils.FakeDBValueConverter.doc;
import static t3.utils.SwtTestSupport.display;
import static t3.utils.SwtTestSupport.find;
import static t3.utils.SwtTestSupport.fire;
import static t3.utils.SwtTestSupport.press;
import static t3.utils.SwtTestSupport.pressTool;
import static t3.utils.SwtTestSupport.runUntil;
import static t3.utils.SwtTestSupport.runAnswering;
import static t3.utils.SwtTestSupport.titled;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.eclipse.swt.SWT;

import t3.utils.QueryResult;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.docsview.FakeDocsViewController;
import t3.utils.json.JsonParseException;

public class CollectionViewerTest {

    private Shell shell;
    private FakeCollectionViewerApp app;
    private FakeDocsViewController controller;
    private Connection connection;
    private FakeCollectionViewer viewer;

    @Before
    public void setUp() throws Exception {
        PreviousQueryTest.startFresh();
        shell = new Shell(display());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
        app = new FakeCollectionViewerApp();
        controller = app.docsViewController;
        connection = new Connection(new ConnectionInfo(), null, null);
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    private void open(boolean withHistory) {
        viewer = new FakeCollectionViewer(shell, app, connection, withHistory);
        shell.open();
    }

    private void criteria(String query, String projection, String sort) {
        viewer.setQueryBase(query);
        viewer.setQueryFields(projection);
        viewer.setQuerySort(sort);
    }

    private void waitIdle() {
        // Runs the event loop until the viewer's busy flag is cleared.
        runUntil(() -> !viewer.isBusy());
    }

    private Text field(String text) {
        // Finds a text field by its current contents, which is how tests tell the query,
        // projection and sort fields apart.
        return find(viewer, Text.class, t -> text.equals(t.getText()));
    }

    private static JsonParseException parseError(int code, int pos) {
        JsonParseException ex = new JsonParseException("Unexpected character", pos, 1, pos + 1);
        // The error code chooses which field gets the caret, as the JSON error test shows.
        ex.setErrCode(code);
        return ex;
    }

    private static MenuItem menuItem(Menu menu, String text) {
        // Firing Show lets the menu's listener fill in items before they are read.
        fire(menu, SWT.Show);
        for (MenuItem item : menu.getItems()) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("no menu item " + text + " in " + Arrays.toString(menu.getItems()));
    }

    @Test
    public void queryPanelRunsFindFindOneCountAndExplainThroughTheController() {
        open(false);
        criteria("{ total: { $gt: 5 } }", "{ total: 1 }", "{ _id: -1 }");
        controller.documents.add(doc("_id", 1, "total", 7));
        controller.documents.add(doc("_id", 2, "total", 9));

        viewer.queryNext(0, 20);
        assertEquals(Arrays.asList(connection, "shop", "orders", viewer, "{ total: { $gt: 5 } }", "{ total: 1 }",
                "{ _id: -1 }", 0, 20), controller.last("retrieveDocuments").args);
        waitIdle();
        assertEquals(2, viewer.getContainer().size());

        // findOne passes no sort, skip or limit.
        viewer.findOne();
        assertEquals(Arrays.asList(connection, "shop", "orders", viewer, "{ total: { $gt: 5 } }", "{ total: 1 }"),
                controller.last("retrieveOne").args);
        waitIdle();

        // The count passes the sort but no skip or limit.
        viewer.getDocCount();
        assertEquals(Arrays.asList(connection, "shop", "orders", viewer, "{ total: { $gt: 5 } }", "{ total: 1 }",
                "{ _id: -1 }"), controller.last("getDocumentCount").args);
        waitIdle();

        viewer.setFrom(10);
        viewer.setLimit(30);
        // Explain first asks for confirmation; answering Yes sends the from and limit set just
        // before.
        runAnswering(titled("Explain Query"), s -> press(s, "Yes"), viewer::explainQuery);
        assertEquals(Arrays.asList(connection, "shop", "orders", viewer, "{ total: { $gt: 5 } }", "{ total: 1 }",
                "{ _id: -1 }", 10, 30), controller.last("explain").args);
        waitIdle();
        // The explain result is passed to the hosting app.
        assertEquals(QueryResult.Type.EXPLAIN_RESULT, app.explainResults.get(0).getType());
    }

    @Test
    public void aJsonErrorPutsTheCaretAtItsPositionInTheFieldItCameFrom() {
        open(false);
        criteria("{ a: 1 }", "{ b: 1, }", "{ c: -1, }");
        String[] fields = {"{ a: 1 }", "{ b: 1, }", "{ c: -1, }"};
        // Code 0, 1 and 2 point at the query, projection and sort fields; for example, code 1 at
        // position 7 leaves the projection field's caret at (7, 7).
        for (int code = 0; code < 3; code++) {
            controller.parseErrors.add(parseError(code, 6 + code));
            assertTrue(runAnswering(titled("Parse Error"), s -> press(s, "OK"), () -> viewer.queryNext(0, 10)));
            Text text = field(fields[code]);
            assertEquals(new Point(6 + code, 6 + code), text.getSelection());
        }
    }

    @Test
    public void findsAreRecordedInTheHistoryAndBookmarksAreSavedAndUsed() {
        open(true);
        criteria("{ a: 1 }", "{}", "{}");
        viewer.queryNext(0, 10);
        waitIdle();
        criteria("{ b: 1 }", "{ b: 1 }", "{}");
        viewer.queryNext(0, 10);
        waitIdle();
        controller.parseErrors.add(parseError(0, 2));
        criteria("{ c: ", "{}", "{}");
        // A find that fails to parse is not added to the history.
        runAnswering(titled("Parse Error"), s -> press(s, "OK"), () -> viewer.queryNext(0, 10));

        List<Map<String, String>> history = QueryManagersTest.stored("query-history.settings");
        // Only the two successful finds are stored, newest first.
        assertEquals(2, history.size());
        assertEquals("{ b: 1 }", history.get(0).get("query"));
        assertEquals("shop", history.get(0).get("database"));

        // bookmark the current query under a name
        criteria("{ d: 1 }", "{}", "{ d: 1 }");
        runAnswering(titled("Bookmark Query"), s -> {
            // The bookmark name is stored with its surrounding spaces trimmed.
            find(s, Text.class, t -> true).setText(" Latest d ");
            press(s, "OK");
        }, () -> pressTool(viewer, "Bookmark current query"));
        assertEquals("Latest d", QueryManagersTest.stored("bookmarks.settings").get(0).get("name"));

        // use it from the bookmark menu, then an entry of the history menu
        criteria("{}", "{}", "{}");
        fire(menuItem(viewer.bookmarkMenu, "Latest d"), SWT.Selection);
        // Choosing a bookmark restores its query and its sort.
        assertEquals("{ d: 1 }", viewer.getCurrentQuery());
        assertEquals("{ d: 1 }", viewer.getQuerySort());

        runAnswering(titled("History Manager"), s -> {
            Table table = find(s, Table.class, t -> true);
            // Row 1 is the older of the two history entries, the { a: 1 } find.
            table.setSelection(1);
            fire(table, SWT.Selection);
            press(s, "&Use Query");
        }, () -> fire(menuItem(viewer.historyMenu, "&History Manager..."), SWT.Selection));
        assertEquals("{ a: 1 }", viewer.getCurrentQuery());
        assertEquals("{}", viewer.getQueryFields());
    }

    @Test
    public void theQueryEditorEditsAndRunsTheQuery() {
        open(false);
        criteria("{ a: 1 }", "{}", "{}");
        runAnswering(titled("Query JSON Editor"), s -> {
            find(s, StyledText.class, t -> true).setText("{\n  a: 2\n}");
            press(s, "Find");
        }, viewer::openQueryMultilineEditor);
        // The editor's text goes to the controller unchanged, newlines included.
        assertEquals("{\n  a: 2\n}", controller.last("retrieveDocuments").args.get(4));
        // The single-line query field shows the same text with its newlines removed.
        assertEquals("{  a: 2}", viewer.getCurrentQuery());
    }
}
