/*
 * Tests the document dialogs opened from the editing view: add, edit as JSON, refresh, delete, and
 * update or remove by query. Each action runs under a dialog script that fills in and presses
 * buttons in the dialogs it opens. Results are checked through the fake controller's recorded
 * calls, either after the connection, database, collection and client arguments or as slices of
 * the arguments.
 */
package t3.utils.docsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.DialogScript;
import t3.utils.editors.json.JsonEditor;
import t3.utils.editors.json.JsonFormattingStrategy;
import t3.utils.json.JsonParseException;

public class DocumentDialogsTest extends EditingTestBase {

    /**
     * Finds JSON editors in widget order under the root; the index picks one of them.
     */
    private static JsonEditor jsonEditor(Control root, int index) {
        return SwtTestSupport.findAll(root, JsonEditor.class).get(index);
    }

    private static StyledText styledText(Control root) {
        return SwtTestSupport.find(root, StyledText.class, t -> true);
    }

    /**
     * Arguments from..to of every call of the method, in call order.
     */
    private List<List<Object>> callsOf(String method, int from, int to) {
        return controller.calls.stream().filter(c -> c.method.equals(method)).map(c -> c.args.subList(from, to)).toList();
    }

    @Test
    public void aDocumentIsAddedFromTheFormWithTheChosenIdType() {
        answering("Add Document", d -> {
            // SWT's select() sends no Selection event, so it is fired by hand to let the form
            // react to the new id type.
            combo(d, 0).select(0); // string
            combo(d, 0).notifyListeners(SWT.Selection, new Event());
            text(d, 2).setText("k1");
            SwtTestSupport.press(d, "Add Document");
        }, view::addDocument);
        // The form's document is sent as JSON with a four-space indent.
        assertEquals(List.of("{\n    \"_id\": \"k1\"\n}"), argsAfterClient("addDocument"));
    }

    @Test
    public void fromTheJsonViewTheDialogOpensOnAValidatedJsonTab() {
        // With the JSON view active, the dialog opens on its second tab, the JSON one.
        view.activateJsonView();
        // The caret later lands at 4, the first number of this queued error.
        controller.parseErrors.add(new JsonParseException("Unexpected token", 4, 2, 3));
        answering("Add Document", d -> {
            assertEquals(1, SwtTestSupport.find(d, TabFolder.class, t -> true).getSelectionIndex());
            assertTrue(SwtTestSupport.findButton(d, "Validate JSON").isVisible());
            StyledText json = styledText(d);
            assertEquals("{\n    \"_id\": \"000000000000000000000001\"\n}", json.getText());
            // The validation message box is closed as soon as it opens.
            SwtTestSupport.runAnswering(s -> "JSON Validation".equals(s.getText()), Shell::close,
                    () -> SwtTestSupport.press(d, "Validate JSON"));
            assertEquals(new Point(4, 4), json.getSelection());
            json.setText("{ _id: 7 }");
            SwtTestSupport.press(d, "Add Document");
        }, view::addDocument);
        // The edited text is sent as typed, without reformatting.
        assertEquals(List.of("{ _id: 7 }"), argsAfterClient("addDocument"));
    }

    @Test
    public void documentJsonIsEditedAgainAtTheErrorUntilItParses() {
        view.docsView.setSelection(at(ann, "name"));
        controller.parseErrors.add(new JsonParseException("Unexpected token", 5, 1, 6));
        // The first Update fails to parse, the error box is closed, and the editor opens again
        // with the caret at 5; the second attempt parses.
        run(new DialogScript()
                .on("Document JSON Editor", e -> {
                    styledText(e).setText("{ _id: 1, x: }");
                    SwtTestSupport.press(e, "Update");
                })
                .on("JSON Parse Error", Shell::close)
                .on("Document JSON Editor", e -> {
                    assertEquals(new Point(5, 5), styledText(e).getSelection());
                    styledText(e).setText("{ _id: 1, x: 2 }");
                    SwtTestSupport.press(e, "Update");
                }), view::editDocumentJson);
        // Both attempts reach updateFromJson; arguments 4 and 5 are the document and the text.
        assertEquals(List.of(List.of(ann, "{ _id: 1, x: }"), List.of(ann, "{ _id: 1, x: 2 }")), callsOf("updateFromJson", 4, 6));
    }

    @Test
    public void theSelectedDocumentIsRefreshedAndDeleted() {
        view.docsView.setSelection(at(ann, "age"));
        view.refreshDocument();
        SwtTestSupport.runUntil(() -> !view.isBusy);
        // Refreshing sends the document that holds the selected field, followed by null.
        assertEquals(Arrays.asList(ann, null), argsAfterClient("refreshDocument"));

        view.docsView.setSelection(at(bob, "name"));
        answering("Delete document", d -> SwtTestSupport.press(d, "Delete Document"), view::deleteDocument);
        assertEquals(List.of(bob), argsAfterClient("deleteDocument"));
    }

    @Test
    public void updateAndRemoveByQueryArePresetFromTheSelectionOrTheCurrentQuery() {
        // Selecting two whole documents presets the filter to their ids.
        view.docsView.getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(List.of(ann, bob)));
        run(new DialogScript()
                .on("Update Documents", d -> {
                    assertEquals(JsonFormattingStrategy.quickFormat("{ _id: { $in: [1,2] } }"), jsonEditor(d, 0).getDocument().get());
                    jsonEditor(d, 1).getDocument().set("{ $set: { vip: true } }");
                    SwtTestSupport.press(d, "Update");
                })
                .on("Update Documents", Shell::close), () -> view.showUpdateDialog(false));
        // Arguments 3 to 7 of updateAll: the formatted filter, the typed update, two flags as
        // passed and the view.
        assertEquals(List.of(List.of(JsonFormattingStrategy.quickFormat("{ _id: { $in: [1,2] } }"), "{ $set: { vip: true } }", false, true, view)),
                callsOf("updateAll", 3, 8));

        run(new DialogScript()
                .on("Remove Documents", d -> SwtTestSupport.press(d, "Remove"))
                .on("Remove Documents", Shell::close), () -> view.showRemoveDialog(true));
        assertEquals(List.of(List.of(JsonFormattingStrategy.quickFormat(view.getCurrentQuery()), view)), callsOf("removeAll", 3, 5));
        // The remove targets shop.orders on the fixture's connection.
        assertEquals(List.of(connection, "shop", "orders"), controller.calls.stream().filter(c -> c.method.equals("removeAll")).findFirst().get().args.subList(0, 3));
    }
}
