/*
 * Drives the cell editors of the documents view as a user would, then checks what reaches the
 * controller. Each edit opens an editor on a field in the tree, or on a document row in the table.
 * It types text, commits it with Enter and waits for the view to finish. The assertions then
 * compare the arguments of the matching controller call with the parsed value and the field's
 * type. Parse failures and a failing rename are answered through their error dialogs.
 */
package t3.utils.docsview;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

public class InPlaceEditingTest extends EditingTestBase {

    /** Opens the cell editor of the element's column, types the text and presses Enter. */
    private void edit(ColumnViewer viewer, Object element, int column, String typed) {
        // Recorded calls are cleared first so that the assertions only see calls made by this
        // edit.
        controller.calls.clear();
        viewer.editElement(element, column);
        // The open cell editor is looked up as the visible Text inside the viewer's control.
        Text text = SwtTestSupport.find((Composite) viewer.getControl(), Text.class, Text::isVisible);
        text.setText(typed);
        // Enter sends a DefaultSelection event, which commits the edit; the wait for isBusy to
        // clear lets the update finish before anything is asserted.
        text.notifyListeners(SWT.DefaultSelection, new Event());
        SwtTestSupport.runUntil(() -> !view.isBusy);
    }

    private void editInTree(String path, int column, String typed) {
        edit(view.docsView.getDocsTreeView().getTreeViewer(), at(ann, path), column, typed);
    }

    private void assertUpdate(String path, FieldType type, Object value) {
        assertEquals(Arrays.asList(at(ann, path), type, value), argsAfterClient("updateFieldValue"));
    }

    @Test
    public void namesAndValuesEditedInTheTreeAreParsedByTheirTypeAndReachTheController() {
        // The Java literal types Eve \"E\"; the escaped quotes come back as plain quotes in the
        // parsed value.
        editInTree("name", 1, "Eve \\\"E\\\"");
        assertUpdate("name", FieldType.STRING, "Eve \"E\"");
        editInTree("age", 1, "31");
        assertUpdate("age", FieldType.NUMBER_INT, 31);
        // 3000000000 is above the int maximum of 2147483647, so it is expected back as a long.
        editInTree("big", 1, "3000000000");
        assertUpdate("big", FieldType.NUMBER_LONG, 3000000000L);
        editInTree("score", 1, "2.25");
        assertUpdate("score", FieldType.NUMBER, 2.25);
        editInTree("ok", 1, "no");
        assertUpdate("ok", FieldType.BOOLEAN, false);
        editInTree("born", 1, "2020-01-02T03:04:05.000Z");
        assertUpdate("born", FieldType.DATE, new DateTime(2020, 1, 2, 3, 4, 5, DateTimeZone.UTC).toDate());
        // a null field is edited as the type its key has in the other documents
        editInTree("note", 1, "x");
        assertUpdate("note", FieldType.STRING, "x");

        Field age = at(ann, "age");
        // Column 0 holds the key, so this edit renames the field instead of changing its value.
        editInTree("age", 0, "years");
        assertEquals(List.of(age, "years"), argsAfterClient("updateFieldName"));
    }

    @Test
    public void aLongStringIsEditedInItsDialogFromTheCell() {
        controller.calls.clear();
        view.docsView.getDocsTreeView().getTreeViewer().editElement(at(ann, "name"), 1);
        Label button = SwtTestSupport.find(view.docsView.getDocsTreeView().getTree(), Label.class, Label::isVisible);
        answering("Edit Text", d -> {
            assertEquals("Ann", text(d, 0).getText());
            text(d, 0).setText("Ann\nMarie");
            SwtTestSupport.press(d, "OK");
        }, () -> button.notifyListeners(SWT.MouseUp, new Event()));
        assertUpdate("name", FieldType.STRING, "Ann\nMarie");
    }

    @Test
    public void aValueThatDoesNotParseKeepsTheOldOne() {
        // Eve\q holds an escape that does not parse, so the error dialog is closed and the update
        // still goes out, carrying the old value Ann.
        answering("Input Parse Error", shell -> shell.close(), () -> editInTree("name", 1, "Eve\\q"));
        assertUpdate("name", FieldType.STRING, "Ann");
        // A number that does not parse shows no dialog here, and the update carries the previous
        // 30.
        editInTree("age", 1, "thirty");
        assertUpdate("age", FieldType.NUMBER_INT, 30);
    }

    @Test
    public void aFailedRenameRestoresTheNameAndEndsTheOperation() {
        controller.failure = "duplicate key";
        Field age = at(ann, "age");
        answering("Rename error", shell -> shell.close(), () -> editInTree("age", 0, "years"));
        // The edit helper only returns once the view has left its busy state, and the field keeps
        // its old name.
        assertEquals("age", age.getName());
    }

    @Test
    public void cellsEditedInTheTableAreParsedAndReachTheController() {
        view.activateTableView();
        T3TableViewer viewer = view.docsView.getDocsTableView().tableViewer;
        Table table = viewer.getTable();
        // The score column is found by its header text instead of a fixed index.
        int score = Arrays.asList(table.getColumns()).stream().map(TableColumn::getText).toList().indexOf("score");
        // In the table the edited element is the document itself, and the column picks the field.
        edit(viewer, ann, score, "-0.5");
        assertUpdate("score", FieldType.NUMBER, -0.5);
    }
}
