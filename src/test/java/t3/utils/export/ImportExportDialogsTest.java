/*
 * Opens each import, export and copy dialog against a fake server connection, drives its widgets
 * as a user would and checks the choices the dialog reports once closed. setUp connects the fake
 * connector and loads its database names before any dialog opens. Each dialog is opened without
 * blocking so the test can act on its shell. Question dialogs are answered through runAnswering,
 * and the native file chooser, which is no SWT shell, is driven by posted keystrokes.
 */
package t3.utils.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static t3.utils.SwtTestSupport.TIMEOUT_MS;
import static t3.utils.SwtTestSupport.display;
import static t3.utils.SwtTestSupport.expand;
import static t3.utils.SwtTestSupport.find;
import static t3.utils.SwtTestSupport.findButton;
import static t3.utils.SwtTestSupport.choose;
import static t3.utils.SwtTestSupport.item;
import static t3.utils.SwtTestSupport.key;
import static t3.utils.SwtTestSupport.fire;
import static t3.utils.SwtTestSupport.press;
import static t3.utils.SwtTestSupport.pressTool;
import static t3.utils.SwtTestSupport.runUntil;
import static t3.utils.SwtTestSupport.runAnswering;
import static t3.utils.SwtTestSupport.titled;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.FakeDBServerConnector;

public class ImportExportDialogsTest {

    /**
     * Gives each test a fresh folder for the export target and for the files to import.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Shell parent;
    private FakeDBServerConnector connector;
    private Connection connection;

    @Before
    public void setUp() throws Exception {
        parent = new Shell(display());
        parent.setBounds(100, 100, 700, 500);
        parent.open();
        connector = new FakeDBServerConnector();
        connection = connector.connect(new ConnectionInfo());
        // Database names are loaded up front because the dialogs list databases of this
        // connection.
        connector.refreshDatabaseNames(connection, false);
    }

    @After
    public void tearDown() {
        parent.dispose();
    }

    @Test
    public void exportCollectionsReturnsTheCollectionsTheFolderItCreatedAndTheFormat() {
        ExportCollectionsDialog dlg = new ExportCollectionsDialog(parent, connection, "shop",
                new ArrayList<>(Arrays.asList("orders", "people")));
        // Without blocking, open returns at once and the test can reach the dialog's shell.
        dlg.setBlockOnOpen(false);
        dlg.open();
        Shell s = dlg.getShell();
        // The manually added audit joins orders and people in the list.
        runAnswering(titled("Add Collection"), a -> {
            find(a, Text.class, t -> true).setText("audit");
            press(a, "OK");
        }, () -> pressTool(s, "Add collection manually"));
        org.eclipse.swt.widgets.List list = find(s, org.eclipse.swt.widgets.List.class, l -> true);
        // Index 1 is people; Delete removes it, leaving orders and audit in that order.
        list.setSelection(1);
        key(list, SWT.DEL, 0);
        choose(s, "JSON - mongoexport");
        File folder = new File(tmp.getRoot(), "dump");
        // The target folder box is the only empty text field at this point, and the folder does
        // not exist yet.
        find(s, Text.class, t -> t.getText().isEmpty()).setText(folder.getPath());

        // Exporting to a missing folder asks whether to create it; answering Yes creates the
        // folder and closes the dialog with OK.
        runAnswering(titled("Target Folder"), q -> press(q, "&Yes"), () -> press(s, "Export"));

        assertEquals(Window.OK, dlg.getReturnCode());
        assertEquals(Arrays.asList("orders", "audit"), dlg.getSelectedCollections());
        assertEquals(folder, dlg.getTargetFolder());
        assertTrue(folder.isDirectory());
        assertEquals(ExportFormat.JSON_MONGOEXPORT, dlg.getExportFormat());
    }

    @Test
    public void importDocumentsReturnsTheSourceAndTheIdPolicy() {
        // show is overridden so that connecting to the source skips the connection manager's own
        // window and returns the test connection.
        ConnectionManager manager = new ConnectionManager(connector) {
            @Override
            public Connection show(Shell parentShell) {
                return connection; // the user connects to the first saved server
            }
        };
        ImportDocumentsDialog dlg = new ImportDocumentsDialog(parent, manager, "localhost:27017", "shop", "orders");
        dlg.setBlockOnOpen(false);
        dlg.open();
        Shell s = dlg.getShell();
        find(s, Text.class, t -> t.getText().isEmpty()).setText("/data/orders.json");
        choose(s, "Abort if _id already exists");
        choose(s, "Another Collection");
        Tree tree = find(s, Tree.class, t -> true);
        // Connecting twice checks that the second connection drops the collection chosen on the
        // first, which keeps Import disabled until a collection is picked again.
        for (int connects = 0; connects < 2; connects++) {
            press(s, "Connect to source ...");
            // connecting again drops the collection picked on the earlier connection
            assertFalse(findButton(s, "Import").isEnabled());
            // The tree fills in over time: one server node with two databases, then shop's
            // collections once it is expanded, so each step waits for its items.
            runUntil(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() == 2);
            TreeItem shop = item(tree.getItem(0), "shop");
            expand(shop);
            runUntil(() -> shop.getItemCount() > 0 && "orders".equals(shop.getItem(0).getText()));
            tree.setSelection(shop.getItem(0));
            // setSelection sends no Selection event in SWT, so one is fired by hand to let the
            // dialog register the choice.
            fire(tree, SWT.Selection);
        }
        press(s, "Import");

        assertEquals(Window.OK, dlg.getReturnCode());
        assertEquals(ExportContainer.COLLECTION, dlg.getImportSource());
        assertEquals(connection, dlg.getSourceConnection());
        assertEquals("shop", dlg.getSourceDatabase());
        assertEquals("orders", dlg.getSourceCollection());
        assertEquals(DocumentInsertionMode.ABORT, dlg.getDuplicateIdPolicy());

        dlg = new ImportDocumentsDialog(parent, manager, "localhost:27017", "shop", "orders");
        dlg.setBlockOnOpen(false);
        dlg.open();
        // With the clipboard as source and nothing else changed, the dialog reports the mongo
        // shell format and overwriting of existing ids as its defaults.
        choose(dlg.getShell(), "Clipboard");
        press(dlg.getShell(), "Import");
        assertEquals(ExportContainer.CLIPBOARD, dlg.getImportSource());
        assertEquals(ExportFormat.JSON_MONGO_SHELL, dlg.getExportFormat());
        assertEquals(DocumentInsertionMode.OVERWRITE_EXISTING, dlg.getDuplicateIdPolicy());
    }

    /**
     * Runs open, which shows the native file chooser, and picks the file there by typing its path
     * (the chooser is no SWT shell). Escape closes a chooser still open after TIMEOUT_MS.
     */
    private static void chooseFileInNativeDialog(Shell owner, String path, Runnable open) {
        // The keystrokes are scheduled on timers before open runs, because that call is expected
        // to last until the chooser closes; returned stops the fallback once it has.
        Display d = display();
        Rectangle b = owner.getBounds();
        boolean[] returned = {false};
        // Moving the pointer to the owner's centre and clicking there gives the chooser keyboard
        // focus.
        Runnable focus = () -> {
            Event move = new Event();
            move.type = SWT.MouseMove;
            move.x = b.x + b.width / 2;
            move.y = b.y + b.height / 2;
            d.post(move);
            post(d, SWT.MouseDown, 0, (char) 0);
            post(d, SWT.MouseUp, 0, (char) 0);
        };
        // As a fallback, after TIMEOUT_MS and then once a second for up to 10 tries, Escape is
        // posted to close a chooser that is still open.
        d.timerExec((int) TIMEOUT_MS, new Runnable() {
            int tries = 0;

            @Override
            public void run() {
                if (!returned[0] && tries++ < 10) {
                    focus.run();
                    post(d, SWT.KeyDown, SWT.ESC, (char) 27);
                    post(d, SWT.KeyUp, SWT.ESC, (char) 27);
                    d.timerExec(1000, this);
                }
            }
        });
        // After one second the chooser is focused; Ctrl+L, the path one character at a time and
        // finally Enter follow in steps of 300, 300 and 500 ms.
        d.timerExec(1000, () -> {
            focus.run();
            d.timerExec(300, () -> {
                post(d, SWT.KeyDown, SWT.CTRL, (char) 0);
                post(d, SWT.KeyDown, 0, 'l');
                post(d, SWT.KeyUp, 0, 'l');
                post(d, SWT.KeyUp, SWT.CTRL, (char) 0);
                d.timerExec(300, () -> {
                    for (char c : path.toCharArray()) {
                        post(d, SWT.KeyDown, 0, c);
                        post(d, SWT.KeyUp, 0, c);
                    }
                    d.timerExec(500, () -> {
                        post(d, SWT.KeyDown, SWT.CR, '\r');
                        post(d, SWT.KeyUp, SWT.CR, '\r');
                    });
                });
            });
        });
        // The pointer position is saved so that it can be restored after the chooser closes.
        Point pointer = d.getCursorLocation();
        try {
            open.run();
        } finally {
            returned[0] = true;
            // put the pointer back: without a window manager the keyboard focus follows it
            Event back = new Event();
            back.type = SWT.MouseMove;
            back.x = pointer.x;
            back.y = pointer.y;
            d.post(back);
        }
    }

    private static void post(Display d, int type, int keyCode, char character) {
        Event e = new Event();
        e.type = type;
        e.keyCode = keyCode;
        e.character = character;
        // Mouse events use button 1, and key events carry no button.
        e.button = type == SWT.MouseDown || type == SWT.MouseUp ? 1 : 0;
        d.post(e);
    }

    @Test
    public void importCollectionsReturnsEveryChosenFileOnce() throws Exception {
        Path orders = Files.createFile(tmp.getRoot().toPath().resolve("orders.json"));
        Path people = Files.createFile(tmp.getRoot().toPath().resolve("people.json"));
        ImportCollectionsDialog dlg = new ImportCollectionsDialog(parent, connection, "shop");
        dlg.setBlockOnOpen(false);
        dlg.open();
        Shell s = dlg.getShell();
        // Choosing orders a second time must not add it again; the list keeps the first order,
        // orders then people.
        for (Path file : new Path[] {orders, people, orders}) {
            chooseFileInNativeDialog(s, file.toString(), () -> pressTool(s, "Add Source Files"));
        }
        choose(s, "Drop collection first if it already exists");
        Button validate = find(s, Button.class, b -> b.getText().equals("&Validate JSON before import"));
        validate.setSelection(true);
        // The dialog only sees the checkbox change through its Selection event, which setSelection
        // does not send.
        fire(validate, SWT.Selection);
        press(s, "Import");

        assertEquals(Window.OK, dlg.getReturnCode());
        assertEquals(Arrays.asList(orders.toString(), people.toString()), dlg.getSourceFiles());
        assertEquals(DocumentInsertionMode.DROP_EXISTING_COLLECTION, dlg.getInsertionMode());
        assertTrue(dlg.isVerifyJsonSelected());
        // The import format was never changed, so this is its default.
        assertEquals(ExportFormat.JSON_MONGO_SHELL, dlg.getImportFormat());
    }

    private CopyCollectionDialog openCopyDialog() {
        CopyCollectionDialog dlg = new CopyCollectionDialog(parent, "orders", true);
        // Source and target share the same connection, so this copies shop.orders into the archive
        // database.
        dlg.setDatabaseInfo(connection, "shop", "orders", connection, "archive");
        dlg.setBlockOnOpen(false);
        dlg.open();
        return dlg;
    }

    @Test
    public void copyCollectionReturnsTheClashChoice() {
        CopyCollectionDialog dlg = openCopyDialog();
        choose(dlg.getShell(), "Skip documents with existing _id");
        // The first check box in the dialog is the apply-to-all option.
        find(dlg.getShell(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0).setSelection(true);
        press(dlg.getShell(), "Copy Collection");
        // Skipping documents with an existing id appends to the target collection instead of
        // replacing it.
        assertEquals(CopyMode.APPEND, dlg.getCopyMode());
        assertEquals(DocumentInsertionMode.SKIP, dlg.getIdPolicy());
        assertTrue(dlg.isApplyToAll());
    }

    @Test
    public void aNewTargetNameIsNeverAppliedToAllClashes() {
        CopyCollectionDialog dlg = openCopyDialog();
        Button applyToAll = find(dlg.getShell(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
        applyToAll.setSelection(true);
        choose(dlg.getShell(), "Create new target collection");
        // Picking a new target collection disables apply-to-all, and the dialog reports it as off
        // even though the box was checked before.
        assertFalse(applyToAll.isEnabled());
        // The target name box is found by its prefilled text, the source name orders.
        find(dlg.getShell(), Text.class, t -> t.getText().equals("orders")).setText("orders_copy");
        press(dlg.getShell(), "Copy Collection");
        assertEquals(CopyMode.CREATE_NEW_TARGET, dlg.getCopyMode());
        assertEquals("orders_copy", dlg.getTargetName());
        assertFalse(dlg.isApplyToAll());
    }
}
