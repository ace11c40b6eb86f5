/*
 * Tests copying to and pasting from the clipboard, and following references, on the shop.orders
 * view set up by EditingTestBase. Copies are checked twice: by the text left on the system
 * clipboard and by the calls the fake controller recorded. Paste and follow-reference open
 * dialogs, so they run under dialog scripts that answer them, and `followed` collects what the
 * view's overridden hook received.
 */
package t3.utils.docsview;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.DialogScript;
import t3.utils.document.Field;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.export.ExportFormat;

public class ClipboardAndReferenceTest extends EditingTestBase {

    /**
     * Reads the clipboard text on the shell's display through the container's own helper.
     */
    private String clipboard() {
        return DocsViewContainer.getClipboardText(shell.getDisplay());
    }

    @Test
    public void valuesFieldsItemsAndDocumentsAreCopiedAndDocumentsPasted() {
        Field name = at(ann, "name");
        view.docsView.setSelection(name);
        // With true only the value is copied ("Ann"); with false the key comes first ("name:
        // Ann").
        view.copySelectionToClipboard(true);
        assertEquals("Ann", clipboard());
        view.copySelectionToClipboard(false);
        assertEquals("name: Ann", clipboard());
        // Each copy is also reported to the controller with the view, the field and the flag, in
        // the order the copies were made.
        assertEquals(List.of(List.of(view, name, true), List.of(view, name, false)), controller.calls.stream()
                .filter(c -> c.method.equals("copySelectedFieldToClipboard")).map(c -> c.args).toList());

        List<Field> items = List.of(at(ann, "age"), bob);
        // A mixed selection of one field and one whole document: the field gives its value and the
        // document gives its JSON, joined by a newline.
        view.docsView.getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(items));
        view.copySelectionToClipboard(true);
        assertEquals("30\n{ \"_id\": 2, \"name\": \"Bob\", \"note\": \"n/a\" }", clipboard());
        view.copyDocumentsToClipboard();
        assertEquals(Arrays.asList(view, items, ExportFormat.JSON_MONGO_SHELL, null, false, shell),
                controller.last("exportSelectedDocumentsToClipboard").args);

        // The clipboard is filled directly and then disposed, so the paste below reads text the
        // view did not put there itself.
        Clipboard cb = new Clipboard(shell.getDisplay());
        cb.setContents(new Object[] { "{ _id: 3 }" }, new Transfer[] { TextTransfer.getInstance() });
        cb.dispose();
        answering("Paste Documents", d -> SwtTestSupport.press(d, "OK"), view::pasteDocuments);
        // The pasted text is passed on unparsed, with the mongo-shell JSON format and a new-id
        // insertion mode, to shop.orders on the fixture's connection.
        assertEquals(Arrays.asList(connection, "shop", "orders", "{ _id: 3 }", view, ExportFormat.JSON_MONGO_SHELL,
                DocumentInsertionMode.INSERT_WITH_NEW_ID), controller.last("importDocumentsFromClipboard").args);
    }

    /**
     * The Follow Reference dialog's first combo lists databases and its second lists collections.
     */
    private static Combo dbs() {
        return combo(SwtTestSupport.shell("Follow Reference"), 0);
    }

    private static Combo collections() {
        return combo(SwtTestSupport.shell("Follow Reference"), 1);
    }

    @Test
    public void aReferenceIsFollowedInTheChosenDatabaseAndCollectionWhichAreRemembered() {
        // Adds a crm database with a customers collection to the fake server, then refreshes the
        // names so that the dialog offers shop, admin and crm.
        connector.server.put("crm", Map.of("customers", List.of("_id_")));
        connector.refreshDatabaseNames(connection, false);
        Field ref = at(ann, "ref");
        view.docsView.setSelection(ref);
        run(new DialogScript()
                .on("Follow Reference", d -> {
                    assertEquals("shop", dbs().getText());
                    assertEquals(List.of("shop", "admin", "crm"), Arrays.asList(dbs().getItems()));
                })
                // the collections are read from the server when not known yet
                .when(() -> collections().getItemCount() > 0, () -> {
                    assertEquals(List.of("orders"), Arrays.asList(collections().getItems()));
                    // Index 2 is crm; SWT's select() sends no Selection event, so the event is
                    // fired by hand to make the dialog load crm's collections.
                    dbs().select(2);
                    dbs().notifyListeners(SWT.Selection, new Event());
                })
                .when(() -> collections().getItemCount() > 0, () -> {
                    collections().select(0);
                    SwtTestSupport.press(SwtTestSupport.shell("Follow Reference"), "Go to");
                }), view::followReference);
        // The overridden hook got the reference field once the dialog's Go to was pressed.
        assertEquals(List.of(ref), followed);

        // the choice is offered again, also while the connection has no database names
        connection.setDatabaseNames(null);
        // The previous choice of crm and customers is preselected even though the database names
        // were just cleared; Cancel follows nothing.
        answering("Follow Reference", d -> {
            assertEquals(List.of("crm", "customers"), List.of(dbs().getText(), collections().getText()));
            SwtTestSupport.press(d, "Cancel");
        }, view::followReference);
        assertEquals(List.of(ref), followed);

        // other values are followed directly
        view.docsView.setSelection(at(ann, "name"));
        // A plain string field opens no dialog and goes straight to the hook.
        view.followReference();
        assertEquals(List.of(ref, at(ann, "name")), followed);
    }
}
