/*
 * Shared fixture for the editing tests: a LiveCollectionView over shop.orders with the default
 * cell editors, two documents served by the fake controller, and a fake server connection. Setup
 * fills the controller, connects, builds and opens the view, then runs the first query and waits
 * for it. The helpers run actions under dialog scripts, wait for the view to go idle, read
 * recorded controller calls, and find fields and widgets by position.
 */
package t3.utils.docsview;

import static t3.utils.FakeDBValueConverter.arr;
import static t3.utils.FakeDBValueConverter.doc;
import static t3.utils.FakeDBValueConverter.obj;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import t3.utils.FakeDBValueConverter;
import t3.utils.SwtTestSupport;
import t3.utils.ToolStartup;
import t3.utils.collectionview.FakeCollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.DialogScript;
import t3.utils.connman.FakeDBServerConnector;
import t3.utils.docsview.editors.DefaultCellEditorProvider;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.properties.AppProperties;

/**
 * A calling application's collection view over shop.orders with the library's editors: the
 * recording controller answers, a fake server connection, and a followReference hook that records.
 */
public abstract class EditingTestBase {

    protected Shell shell;
    protected final FakeCollectionViewerApp app = new FakeCollectionViewerApp();
    protected final FakeDocsViewController controller = app.docsViewController;
    protected final FakeDBServerConnector connector = new FakeDBServerConnector();
    protected Connection connection;
    protected LiveCollectionView view;
    /**
     * Every field passed to the overridden followReference, in call order.
     */
    protected final List<Field> followed = new ArrayList<>();
    protected Document ann;
    protected Document bob;

    @BeforeClass
    public static void startTool() throws Exception {
        ToolStartup.start();
    }

    @Before
    public void showDocuments() throws Exception {
        // Set before the view is built so that its editors come from this provider.
        controller.cellEditorProvider = new DefaultCellEditorProvider(new FakeDBValueConverter());
        // ann covers one value of each common type, including null, an array and a nested object.
        ann = doc("_id", 1, "name", "Ann", "age", 30, "big", 5L, "score", 1.5, "ok", true, "born", new Date(0),
                "note", null, "tags", arr("tags", "a", "b", "c"), "address", obj("address", "city", "Rome"));
        // Added after the helper call as an explicitly OBJECT_ID-typed field.
        ann.addField(new Field("ref", FieldType.OBJECT_ID, "5f01"));
        bob = doc("_id", 2, "name", "Bob", "note", "n/a");
        controller.documents.add(ann);
        controller.documents.add(bob);
        // The names are refreshed so that dialogs can list the fake server's databases.
        connection = connector.connect(new ConnectionInfo());
        connector.refreshDatabaseNames(connection, false);

        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
        // The anonymous subclass records a followed reference instead of acting on it.
        view = new LiveCollectionView(shell, app, initialView()) {
            @Override
            protected void followReference(Field refField) {
                followed.add(refField);
            }
        };
        shell.open();
        view.showQueryResult(connection, "shop", "orders", List.of());
        // The first query finishes asynchronously; tests start only after it has shown ann and
        // bob.
        SwtTestSupport.runUntil(() -> !view.isBusy);
    }

    /**
     * Subclasses override this to start in another view.
     */
    protected AppProperties.CollectionView initialView() {
        return AppProperties.CollectionView.TREE_VIEW;
    }

    @After
    public void disposeShell() {
        shell.dispose();
    }

    /** A field of a document by its dot path. */
    protected static Field at(Document doc, String path) {
        // Walks the dot path from the document: object fields by name, array elements by number,
        // e.g. "tags.1" on ann gives "b"; a scalar in the middle of a path ends in a
        // ClassCastException.
        Field field = doc;
        for (String name : path.split("\\.")) {
            field = field instanceof ObjectField ? ((ObjectField) field).getField(name)
                    : ((ArrayField) field).getElements().get(Integer.parseInt(name));
        }
        return field;
    }

    /**
     * The arguments of the controller's only call of the method after connection, database,
     * collection and client (which must be the connection, shop, orders and the view).
     */
    protected List<Object> argsAfterClient(String method) {
        // More or fewer than one call fails, and the message lists every recorded call.
        List<FakeDocsViewController.Call> found = controller.calls.stream().filter(c -> c.method.equals(method)).toList();
        if (found.size() != 1) {
            throw new AssertionError("expected one call of " + method + ": " + controller.calls);
        }
        List<Object> args = found.get(0).args;
        // The first four arguments must be the fixture's connection, shop, orders and the view.
        if (!args.subList(0, 4).equals(List.of(connection, "shop", "orders", view))) {
            throw new AssertionError("wrong target of " + found.get(0));
        }
        return args.subList(4, args.size());
    }

    /** Runs the action while the script answers the dialogs it opens, then waits for the view. */
    protected void run(DialogScript script, Runnable action) {
        // The script runs the action as a callable returning null, answering dialogs while it
        // runs.
        script.run(() -> {
            action.run();
            return null;
        });
        // Waits for any background work the action started before the test checks results.
        SwtTestSupport.runUntil(() -> !view.isBusy);
    }

    /** Runs the action, answering the dialog with this title that it opens. */
    protected void answering(String title, Consumer<Shell> answer, Runnable action) {
        run(new DialogScript().on(title, answer), action);
    }

    /**
     * Text fields in the order findAll finds them in the dialog.
     */
    protected static Text text(Shell dialog, int index) {
        return SwtTestSupport.findAll(dialog, Text.class).get(index);
    }

    /**
     * Combos in the order findAll finds them in the dialog.
     */
    protected static Combo combo(Shell dialog, int index) {
        return SwtTestSupport.findAll(dialog, Combo.class).get(index);
    }
}
