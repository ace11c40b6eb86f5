/*
 * Opens the two field chooser dialogs without blocking on a small schema document built by hand,
 * presses their buttons by label, and checks which Field objects each dialog hands back once
 * closed. Fields picked from the schema tree come back as the schema's own objects, while names
 * typed into the text box come back as fields with their own type. Because open() does not block,
 * each test that closes a dialog waits with runUntil for its shell to be gone before reading the
 * result.
 */
package t3.utils.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static t3.utils.SwtTestSupport.press;
import static t3.utils.SwtTestSupport.runUntil;
import static t3.utils.SwtTestSupport.texts;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;

public class FieldChooserDialogsTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own parent shell, disposed in
     * disposeShell.
     */
    private final Shell parent = new Shell(SwtTestSupport.display());

    @After
    public void disposeShell() {
        parent.dispose();
    }

    /** A schema document as a scan builds it: name, Age, address { zip, city }, _id */
    private static Document schema() {
        Document schema = new Document();
        for (String name : new String[] {"name", "Age", "address", "_id"}) {
            // Each top-level field starts as an ObjectField; only address is given children below.
            schema.addField(new ObjectField(schema, name));
        }
        ObjectField address = (ObjectField) schema.getField("address");
        address.addField(new ObjectField(address, "zip"));
        address.addField(new ObjectField(address, "city"));
        return schema;
    }

    @Test
    public void fieldChooserReturnsTheTypedNameAndTheChosenSchemaField() {
        Document schema = schema();
        FieldChooserDialog dialog = new FieldChooserDialog(parent, schema);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Tree tree = dialog.treeIndexFields;
        // The tree does not keep the insertion order: names are sorted without regard to case, so
        // Age falls between address and name.
        assertEquals(Arrays.asList("_id", "address", "Age", "name"), texts(tree.getItems()));

        dialog.txtFieldName.setText("address.street");
        // Index 2 in that order is Age.
        tree.setSelection(tree.getItem(2));
        press(dialog.getShell(), "Add");
        // Add closes the dialog; with blocking off, runUntil keeps the event loop going until the
        // shell is gone.
        runUntil(() -> dialog.getShell() == null);

        List<Field> chosen = dialog.getSelectedFields();
        assertEquals(2, chosen.size());
        assertEquals("address.street", chosen.get(0).getName());
        // The typed name becomes a STRING field and is listed before the tree selection.
        assertEquals(FieldType.STRING, chosen.get(0).getType());
        // A tree pick is returned as the schema's own object, not an equal one.
        assertSame(schema.getField("Age"), chosen.get(1));
    }

    @Test
    public void twoColumnChooserKeepsPresetNamesAndAddsPicksAndTypedNamesInTheChosenOrder() {
        Document schema = schema();
        FieldChooserTwoColsDialog dialog = new FieldChooserTwoColsDialog(parent, schema);
        // Names set before open() show up in the chosen table as soon as it opens.
        dialog.setChosenFieldNames(Arrays.asList("name"));
        dialog.setBlockOnOpen(false);
        dialog.open();
        Shell shell = dialog.getShell();
        assertEquals(Arrays.asList("name"), texts(dialog.chosenFieldsTable.getItems()));

        dialog.tvSelectableFields.expandAll();
        // Item 1 is address once sorted; its children read city, zip even though zip was added
        // first.
        TreeItem address = dialog.treeSelectableFields.getItem(1);
        assertEquals(Arrays.asList("city", "zip"), texts(address.getItems()));
        dialog.treeSelectableFields.setSelection(address.getItem(0));
        press(shell, " > ");
        press(shell, "Add");
        dialog.txtFieldName.setText("extra.x");
        press(shell, "Add");
        // The up-arrow button moves extra.x, the entry just added, one row up above address.city.
        press(shell, "\u2191");
        assertEquals(Arrays.asList("name", "extra.x", "address.city"), texts(dialog.chosenFieldsTable.getItems()));

        press(shell, "OK");
        runUntil(() -> dialog.getShell() == null);
        List<Field> chosen = dialog.getChosenFields();
        assertEquals(3, chosen.size());
        // The preset "name" is not matched to the schema's name field: like the typed extra.x it
        // comes back with type UNKNOWN, and only the tree pick keeps its schema object.
        assertEquals(FieldType.UNKNOWN, chosen.get(0).getType());
        assertEquals(FieldType.UNKNOWN, chosen.get(1).getType());
        assertSame(((ObjectField) schema.getField("address")).getField("city"), chosen.get(2));
    }

    @Test
    public void twoColumnChooserOpensWithoutParentOrSchemaAndAddsNothingFromItsMenu() {
        // Both a null parent shell and a null schema must still let the dialog open.
        FieldChooserTwoColsDialog dialog = new FieldChooserTwoColsDialog(null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        Menu[] shown = {null};
        Listener onShow = e -> {
            if (e.widget instanceof Menu) {
                shown[0] = (Menu) e.widget;
            }
        };
        // A display filter on SWT.Show catches the popup menu that ">>" opens, the only handle the
        // test gets on it; removing it in finally keeps it from reaching later tests.
        parent.getDisplay().addFilter(SWT.Show, onShow);
        try {
            press(dialog.getShell(), ">>");
            runUntil(() -> shown[0] != null);
        } finally {
            parent.getDisplay().removeFilter(SWT.Show, onShow);
        }
        // The menu is hidden first, then each item is fired as a selection; with no schema none of
        // them may add a row.
        shown[0].setVisible(false);
        for (MenuItem addOption : shown[0].getItems()) {
            SwtTestSupport.fire(addOption, SWT.Selection);
        }
        assertEquals(0, dialog.chosenFieldsTable.getItemCount());
        dialog.close();
    }
}
