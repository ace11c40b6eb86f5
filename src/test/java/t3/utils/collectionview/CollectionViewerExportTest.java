/*
 * Drives the collection viewer's export dialog from end to end. Each test opens a
 * FakeCollectionViewer on shop.orders with a fixed query, projection and sort. While
 * exportDocuments runs, the test answers the "Export Documents" dialog and then checks the
 * arguments the fake controller recorded for the export call that was chosen. The connection
 * manager is overridden so that "Connect to target..." opens a new fake server connection with its
 * database names loaded. SampleScanner stands in for the schema scanner, so the CSV field choices
 * come from a fixed two-document sample.
 */
package t3.utils.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static t3.utils.FakeDBValueConverter.doc;
import static t3.utils.FakeDBValueConverter.obj;
import static t3.utils.SwtTestSupport.display;
import static t3.utils.SwtTestSupport.expand;
import static t3.utils.SwtTestSupport.find;
import static t3.utils.SwtTestSupport.findButton;
import static t3.utils.SwtTestSupport.choose;
import static t3.utils.SwtTestSupport.flush;
import static t3.utils.SwtTestSupport.item;
import static t3.utils.SwtTestSupport.fire;
import static t3.utils.SwtTestSupport.press;
import static t3.utils.SwtTestSupport.pressTool;
import static t3.utils.SwtTestSupport.runUntil;
import static t3.utils.SwtTestSupport.runAnswering;
import static t3.utils.SwtTestSupport.texts;
import static t3.utils.SwtTestSupport.titled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.backgroundoperationui.BackgroundOperation;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.backgroundoperationui.BackgroundOperationTree;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.FakeDBServerConnector;
import t3.utils.docsview.FakeDocsViewController;
import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;
import t3.utils.schemascanner.SchemaScanner;

public class CollectionViewerExportTest {

    /**
     * Dialog title used to recognise the export dialog among opened shells.
     */
    private static final String EXPORT = "Export Documents";

    private Shell shell;
    private FakeCollectionViewerApp app;
    private FakeDocsViewController controller;
    private FakeDBServerConnector connector;
    private Connection connection;
    private FakeCollectionViewer viewer;

    /** The caller's schema scanner: answers from a fixed sample on a worker thread. */
    static class SampleScanner extends SchemaScanner {
        @Override
        public void readAndScanDocuments(Connection cxn, String db, String collection, int sampleSize,
                boolean ignoreArrayElements, Callback callback) {
            // Per the later CSV test, these two documents yield three fields: _id, customer.name
            // and total.
            scanAsync(Arrays.asList(doc("_id", 1, "customer", obj("customer", "name", "Ann")),
                    doc("_id", 2, "total", 7)), ignoreArrayElements, callback);
        }

        @Override
        public void cancel() {
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears stored history and bookmarks and the loaded lists so queries from earlier tests
        // do not leak in.
        PreviousQueryTest.startFresh();
        shell = new Shell(display());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
        app = new FakeCollectionViewerApp();
        controller = app.docsViewController;
        connector = new FakeDBServerConnector();
        connection = connector.connect(new ConnectionInfo());
        app.connectionManager = new ConnectionManager(connector) {
            @Override
            public Connection show(Shell parentShell) {
                // the user picks the first saved server
                try {
                    // Loads the database names at once so the dialog's target tree has databases
                    // to expand.
                    Connection target = connector.connect(new ConnectionInfo());
                    connector.refreshDatabaseNames(target, false);
                    return target;
                } catch (Exception ex) {
                    // show cannot throw the checked exceptions of connect, so a failure ends the
                    // test as an assertion error.
                    throw new AssertionError(ex);
                }
            }
        };
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    private void open() {
        // false: no history toolbar, which the export tests do not need.
        viewer = new FakeCollectionViewer(shell, app, connection, false);
        // Set after construction; the viewer reads it through getSchemaScanner when the dialog
        // needs fields.
        viewer.schemaScanner = new SampleScanner();
        shell.open();
        // These criteria reappear in the recorded arguments of exports that use the current query.
        viewer.setQueryBase("{ total: { $gt: 5 } }");
        viewer.setQueryFields("{ total: 1 }");
        viewer.setQuerySort("{ _id: -1 }");
    }

    /** Runs exportDocuments with the dialog filled by the steps, then pressing Export. */
    private boolean export(Consumer<Shell> steps) {
        // A one-element array lets the lambda hand back exportDocuments' result.
        boolean[] exported = {false};
        assertTrue(runAnswering(titled(EXPORT), s -> {
            steps.accept(s);
            press(s, "Export");
        }, () -> exported[0] = viewer.exportDocuments()));
        return exported[0];
    }

    @Test
    public void currentQueryGoesToAFileAsShellJson() {
        open();
        // The only empty Text in the dialog is taken as the file path; the expected arguments have
        // null CSV options and skip and limit 0.
        assertTrue(export(s -> find(s, Text.class, t -> t.getText().isEmpty()).setText("/tmp/orders.json")));
        assertEquals(Arrays.asList(connection, "shop", "orders", viewer, "/tmp/orders.json",
                ExportFormat.JSON_MONGO_SHELL, null, "{ total: { $gt: 5 } }", "{ total: 1 }", "{ _id: -1 }", 0, 0),
                controller.last("exportDocumentsToFile").args);
    }

    @Test
    public void wholeCollectionGoesToTheClipboardAsCsvWithTheScannedFields() {
        open();
        assertTrue(export(s -> {
            choose(s, "Entire collection");
            choose(s, "CSV");
            choose(s, "Clipboard");
            // The scan answers on another thread, so the test polls the event loop until the label
            // reports all three fields.
            runUntil(() -> find(s, Label.class, l -> l.getText().endsWith("field(s) chosen")).getText()
                    .equals("3 field(s) chosen"));
            find(s, Combo.class, c -> c.getText().equals(",")).setText(";");
            Button headers = find(s, Button.class, b -> b.getText().equals("Add column headers"));
            headers.setSelection(false);
            // Setting the selection in code sends no SWT event, so Selection is fired by hand for
            // the dialog to read the change.
            fire(headers, SWT.Selection);
        }));
        List<Object> args = controller.last("exportDocumentsToClipboard").args;
        assertEquals(Arrays.asList(connection, "shop", "orders", viewer, ExportFormat.CSV), args.subList(0, 5));
        // An entire-collection export passes empty query, projection and sort, then 0 and 0, then
        // the parent shell.
        assertEquals(Arrays.asList("", "", "", 0, 0, shell), args.subList(6, 12));
        CsvOptions options = (CsvOptions) args.get(5);
        assertEquals(';', options.delimiter);
        assertFalse(options.isAddColHeaders);
        // Only the set of fields is checked, not their order.
        assertEquals(Arrays.asList("_id", "customer.name", "total"), sorted(options.selectedFields));
    }

    @Test
    public void aSchemaScanEndingAfterItsCsvOptionsOrItsDialogClosedIsIgnored() {
        open();
        // The scanner keeps callbacks instead of answering, so the test decides when a scan ends.
        List<SchemaScanner.Callback> pending = new ArrayList<>();
        viewer.schemaScanner = new SampleScanner() {
            @Override
            public void readAndScanDocuments(Connection cxn, String db, String collection, int sampleSize,
                    boolean ignoreArrayElements, Callback callback) {
                pending.add(callback);
            }
        };
        assertTrue(runAnswering(titled(EXPORT), s -> {
            choose(s, "Entire collection");
            choose(s, "CSV");
            choose(s, "JSON - mongoexport");
            // This scan ends after the format has already changed from CSV to JSON.
            pending.get(0).schemaScanDone(doc("_id", 1), false);
            flush();
            press(s, "Cancel");
        }, () -> viewer.exportDocuments()));
        // This scan ends after the dialog was cancelled; the test passes when neither late answer
        // throws.
        pending.get(0).schemaScanDone(doc("_id", 1), false);
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    @Test
    public void selectedDocumentsGoToTheClipboard() {
        open();
        Document first = doc("_id", 1, "total", 7);
        controller.documents.add(first);
        controller.documents.add(doc("_id", 2, "total", 9));
        viewer.queryNext(0, 10);
        // queryNext returns at once, so the test waits until both fake documents are in the
        // container.
        runUntil(() -> viewer.getContainer() != null && viewer.getContainer().size() == 2);
        viewer.getDocsView().getDocsTreeView().setSelection(first);

        assertTrue(export(s -> {
            choose(s, "Selected document(s)");
            choose(s, "JSON - mongoexport");
            choose(s, "Clipboard");
        }));
        // Only the selected document is passed, with null options.
        assertEquals(Arrays.asList(viewer, Arrays.asList(first), ExportFormat.JSON_MONGOEXPORT, null, true, shell),
                controller.last("exportSelectedDocumentsToClipboard").args);
    }

    /**
     * Expands the database shop in the target tree until its collections are loaded, selects it
     * and adds a collection there in the dialog.
     */
    private static void addCollectionToShop(Shell s, String name) {
        Tree tree = find(s, Tree.class, t -> true);
        // Waits until the tree has one root with two children before looking for shop.
        runUntil(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() == 2);
        TreeItem shop = item(tree.getItem(0), "shop");
        expand(shop);
        // Collections load after expanding, so the test waits for orders to appear.
        runUntil(() -> texts(shop.getItems()).contains("orders"));
        tree.setSelection(shop);
        // setSelection sends no event; firing Selection makes the dialog take shop as the chosen
        // database.
        fire(tree, SWT.Selection);
        runAnswering(titled("New Collection"), n -> {
            find(n, Text.class, t -> true).setText(name);
            press(n, "OK");
        }, () -> pressTool(s, "Add new collection"));
    }

    @Test
    public void aCollectionAddedInTheDialogBecomesTheTarget() {
        open();
        assertTrue(export(s -> {
            choose(s, "Another Collection");
            choose(s, "Skip documents with existing _id");
            Button ok = findButton(s, "Export");
            press(s, "Connect to target...");
            addCollectionToShop(s, "drafts");
            // The Export button is enabled only while a target collection is chosen, as the
            // following checks show.
            assertTrue("the added collection is the target", ok.isEnabled());
            pressTool(s, "Remove collection");
            assertFalse("a removed collection is no target", ok.isEnabled());
            addCollectionToShop(s, "drafts");
            press(s, "Connect to target...");
            assertFalse("another connection drops the target", ok.isEnabled());
            addCollectionToShop(s, "drafts");
            runAnswering(titled("Rename Collection"), n -> {
                find(n, Text.class, t -> true).setText("archive");
                press(n, "OK");
            }, () -> pressTool(s, "Rename collection"));
        }));
        List<Object> args = controller.last("exportDocumentsToCollection").args;
        assertEquals(Arrays.asList("{ total: { $gt: 5 } }", "{ total: 1 }", "{ _id: -1 }", 0, 0), args.subList(4, 9));
        // The renamed collection archive in shop is the target, with SKIP insertion and the app's
        // connection manager.
        assertEquals(Arrays.asList("shop", "archive", true, DocumentInsertionMode.SKIP, app.connectionManager, false),
                args.subList(10, 16));
    }

    @Test
    public void cancelAfterAnExportEndedCancelsTheNextQuery() {
        // A real controller is used, with a cancel callback that does nothing and a tree in a
        // second shell.
        app.backgroundOperationController = new BackgroundOperationController(op -> null);
        Shell opsShell = new Shell(display());
        try {
            app.backgroundOperationController.setBackgroundOperationTree(
                    new BackgroundOperationTree(opsShell, app.backgroundOperationController));
            open();
            assertTrue(export(s -> {
                choose(s, "Entire collection");
                choose(s, "Clipboard");
            }));
            // The export's BackgroundOperation is the fourth argument of the recorded clipboard
            // call.
            BackgroundOperation exportOp = (BackgroundOperation) controller.last("exportDocumentsToClipboard").args.get(3);
            runUntil(() -> exportOp.getState() == BackgroundOperation.State.DONE);

            controller.answer = false; // the next query keeps running
            viewer.queryNext(0, 10);
            Event down = new Event();
            down.button = 1;
            // Button 1 on the cancel label must cancel the running query, not the export that has
            // already ended.
            viewer.cancelButton().notifyListeners(SWT.MouseDown, down);
            assertEquals(Arrays.asList(viewer), app.cancelled);
        } finally {
            // tearDown disposes only the main shell, so the operations shell is disposed here.
            opsShell.dispose();
        }
    }
}
