/*
 * Drives the field dialogs of the documents view end to end: a test selects a field or items,
 * triggers a view action while answering handles the dialog that opens, then checks what the fake
 * controller recorded. Expected arguments are compared against argsAfterClient, which tests use to
 * get a call's arguments from the field onward, so the connection, names and client are not
 * compared. The tests rely on the base class's ann and bob documents with fields name, age and a
 * tags array of at least three elements.
 */
package t3.utils.docsview;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

public class FieldDialogsTest extends EditingTestBase {

    private void select(Field field) {
        view.docsView.setSelection(field);
    }

    /** Types the key and value, picks the scope and presses the button. */
    private static void fill(Shell dialog, String key, String value, int scope, String button) {
        // A null key or value leaves that text box with its preset content. The scope index
        // follows the combo's order as the assertions below show it: 0 current document, 1 result
        // set, 2 all documents.
        if (key != null)
            text(dialog, 1).setText(key);
        if (value != null)
            text(dialog, 2).setText(value);
        combo(dialog, 1).select(scope);
        SwtTestSupport.press(dialog, button);
    }

    @Test
    public void fieldsAreAddedRenamedAndEditedInTheChosenScope() {
        String query = view.getCurrentQuery();
        select(ann);
        answering("Add Field/Value", d -> {
            // the preset name is selected, so typing replaces it
            assertEquals(new Point(0, "new_field".length()), text(d, 1).getSelection());
            assertEquals(3, combo(d, 1).getItemCount());
            fill(d, "city", "Paris", 2, "Add Field/Value");
        }, view::addKey);
        // The query is captured before any dialog opens, and the controller must receive the same
        // text; "Paris" arrives typed as STRING.
        assertEquals(Arrays.asList(ann, query, FieldType.STRING, "city", "Paris", MultiOption.ALL_DOCUMENTS), argsAfterClient("addKey"));

        Field name = at(ann, "name");
        select(name);
        answering("Rename Field", d -> {
            // The selection covers the 4 characters of "name", the current field name.
            assertEquals(new Point(0, 4), text(d, 1).getSelection());
            text(d, 1).setText("fullName");
            combo(d, 0).select(1);
            SwtTestSupport.press(d, "Rename");
        }, view::renameKey);
        assertEquals(Arrays.asList(name, query, "fullName", MultiOption.RESULT_SET), argsAfterClient("renameField"));

        Field age = at(ann, "age");
        select(age);
        answering("Edit Value", d -> fill(d, null, "31", 0, "Set Value"), view::editValue);
        // The typed text "31" reaches the controller as the number 31, not as a string.
        assertEquals(Arrays.asList(age, query, 31, MultiOption.CURRENT_DOCUMENT), argsAfterClient("editValue"));
    }

    @Test
    public void insideAnArrayOnlyTheCurrentDocumentIsOffered() {
        select(at(ann, "tags.1"));
        answering("Edit Value", d -> {
            // An array element offers a single scope, so choices that would update other documents
            // are never shown.
            assertEquals(List.of("Current document only"), Arrays.asList(combo(d, 1).getItems()));
            SwtTestSupport.press(d, "Cancel");
        }, view::editValue);
        // Cancelling must leave no editValue call behind at all.
        assertEquals(List.of(), controller.calls.stream().filter(c -> c.method.equals("editValue")).toList());
    }

    @Test
    public void elementsAndNewTableValuesAreAddedWithTheirType() {
        Field tags = at(ann, "tags");
        select(tags);
        answering("Add Element", d -> {
            assertEquals("string", combo(d, 0).getText().toLowerCase());
            text(d, 1).setText("d");
            SwtTestSupport.press(d, "Add Element");
        }, view::addKey);
        assertEquals(Arrays.asList(tags, FieldType.STRING, "d"), argsAfterClient("addElement"));

        // an empty cell of an added column in the table
        view.activateTableView();
        DocsTableView table = view.docsView.getDocsTableView();
        table.setSelection(ann);
        table.addColumn("zip");
        // Scope 1 selects the result set, which the final assertion checks at index 4.
        answering("Add New Value", d -> fill(d, null, "00100", 1, "Set Value"), view::addNewValue);
        List<Object> args = argsAfterClient("addNewValue");
        // The new value is added to the root document with an empty field path and offset 0; the
        // field itself comes next.
        assertEquals(Arrays.asList(ann, List.of(), 0), args.subList(0, 3));
        Field added = (Field) args.get(3);
        assertEquals(Arrays.asList("zip", FieldType.STRING, "00100"), Arrays.asList(added.getName(), added.getType(), added.getValue()));
        assertEquals(Arrays.asList(MultiOption.RESULT_SET, view.getCurrentQuery()), args.subList(4, 6));
    }

    @Test
    public void removalsAskWhereOrWhatAndReachTheController() {
        Field name = at(ann, "name");
        select(name);
        answering("Remove Field", d -> SwtTestSupport.press(d, "Remove from all documents"), view::removeField);
        assertEquals(Arrays.asList(name, true), argsAfterClient("removeField"));
        // The fake's answer calls the client's removeField, which must take the field out of the
        // document itself.
        assertEquals(null, ann.getField("name"));

        Field tags = at(ann, "tags");
        select(at(ann, "tags.1"));
        answering("Remove element", d -> SwtTestSupport.press(d, "Remove Element"), view::removeField);
        select(at(ann, "tags.2"));
        answering("Remove element", d -> SwtTestSupport.press(d, "Remove Element"), view::removeField);
        // The first removal goes through the key overload with "1", the second through the isLast
        // overload with true.
        assertEquals(List.of(List.of(tags, "1"), List.of(tags, true)), controller.calls.stream()
                .filter(c -> c.method.equals("removeElement")).map(c -> c.args.subList(4, 6)).toList());

        List<Field> items = List.of(at(ann, "age"), at(ann, "tags.0"), bob);
        view.docsView.getDocsTreeView().getTreeViewer().setSelection(new StructuredSelection(items));
        String[] message = new String[1];
        answering("Remove Selected Items", d -> {
            message[0] = SwtTestSupport.find(d, Label.class, l -> l.getText().startsWith("You are")).getText();
            SwtTestSupport.press(d, "Remove Items");
        }, view::removeMultipleItems);
        // bob counts as one full document, while age and tags.0 count as 2 fields from the single
        // document ann.
        assertEquals("You are about to remove\n1 full document(s)\n2 field(s) or element(s) from 1 document(s)!", message[0]);
        // Index 1 follows the confirm function at index 0, and the selected items must arrive in
        // selection order.
        assertEquals(items, argsAfterClient("removeMultipleItems").get(1));
    }
}
