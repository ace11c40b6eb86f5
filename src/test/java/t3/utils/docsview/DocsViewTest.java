/*
 * Tests DocsView's tree, table and JSON views on three small people documents. The action handler
 * is a dynamic proxy that records every call as its method name followed by its arguments, so
 * tests can assert on the last call or on a sequence of calls. Each test shows a DocsContainer,
 * then switches views, selects, expands or steps into table levels, and reads widgets back.
 */
package t3.utils.docsview;

import static org.junit.Assert.*;
import static t3.utils.FakeDBValueConverter.arr;
import static t3.utils.FakeDBValueConverter.doc;
import static t3.utils.FakeDBValueConverter.obj;
import static t3.utils.SwtTestSupport.texts;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.FakeDBValueConverter;
import t3.utils.SwtTestSupport;
import t3.utils.document.ArrayDocument;
import t3.utils.document.ArrayField;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.FieldType;
import t3.utils.gui.ImageSource;
import t3.utils.properties.AppProperties;

public class DocsViewTest {

    private Shell shell;
    private DocsView view;
    /** Each handler call as "method" followed by its arguments. */
    private final List<List<Object>> calls = new ArrayList<>();
    /**
     * d1 has a full address and tags, d2 an address with only a city, d3 neither; this spread is
     * what the column tests rely on.
     */
    private Document d1, d2, d3;
    private DocsContainer docs;

    @Before
    public void setUp() {
        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
        // Every handler method lands here; boolean methods answer true, and all others get null.
        DocsView.ActionHandler handler = (DocsView.ActionHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DocsView.ActionHandler.class }, (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
                    // Proxy passes null rather than an empty array for methods without parameters.
                    call.addAll(args == null ? List.of() : Arrays.asList(args));
                    calls.add(call);
                    return method.getReturnType() == boolean.class ? true : null;
                });
        FakeDBValueConverter conv = new FakeDBValueConverter();
        view = new DocsView(shell, handler, conv, null, new DocsTableViewComparator(conv));
        view.init(true, AppProperties.CollectionView.TREE_VIEW);
        shell.open();

        d1 = doc("_id", 1, "name", "b", "address", obj("", "city", "Paris", "zip", 75001), "tags", arr("", "x", "y"));
        d2 = doc("_id", 2, "name", "a", "address", obj("", "city", "Rome"));
        d3 = doc("_id", 3, "name", "c");
        docs = new DocsContainer("people");
        for (Document d : List.of(d1, d2, d3)) {
            docs.addDocument(d);
        }
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    /**
     * Collects one column's text from every row, in display order.
     */
    private static List<String> column(Table table, int col) {
        List<String> texts = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            texts.add(item.getText(col));
        }
        return texts;
    }

    private List<Object> lastCall() {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void treeShowsDocumentsNestedFieldsTypeIconsAndOptionallySortedKeys() {
        view.showDocuments(docs);
        DocsTreeView treeView = view.getDocsTreeView();
        Tree tree = treeView.getTree();
        assertEquals(3, tree.getItemCount());

        // Level 2 opens d1's own fields and their children, so address and tags show their
        // contents.
        treeView.getTreeViewer().expandToLevel(d1, 2);
        assertEquals(List.of("_id", "name", "address", "tags"), texts(tree.getItem(0).getItems()));
        // Column 1 holds values: the first child of address is city, "Paris".
        assertEquals("Paris", tree.getItem(0).getItem(2).getItem(0).getText(1));
        assertEquals("y", tree.getItem(0).getItem(3).getItem(1).getText(1));
        assertSame(ImageSource.getImage("/t3/utils/type-icons/tree-type-object-12.png"), tree.getItem(0).getItem(2).getImage(0));
        assertSame(ImageSource.getImage("/t3/utils/type-icons/tree-type-array-12.png"), tree.getItem(0).getItem(3).getImage(0));

        // Sorted keys put address before name; _id stays first as it sorts before letters.
        treeView.setSortKeys(true);
        assertEquals(List.of("_id", "address", "name", "tags"), texts(tree.getItem(0).getItems()));
    }

    @Test
    public void tableShowsAColumnPerKeySortsByAColumnAndStepsIntoObjectsAndArrays() {
        view.showDocuments(docs);
        view.activateTableView();
        DocsTableView tableView = view.getDocsTableView();
        Table table = tableView.tableViewer.getTable();
        // The table shows one column per key in first-seen order, and the names read b, a, c in
        // insertion order.
        assertEquals(List.of("_id", "name", "address", "tags"), texts(table.getColumns()));
        assertEquals(List.of("b", "a", "c"), column(table, 1));
        assertSame(TypeIconTableLabelProvider.getImage(FieldType.NUMBER_INT), table.getItem(0).getImage(0));

        // The first click on the name header sorts ascending, and a second click reverses it.
        table.getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("a", "b", "c"), column(table, 1));
        table.getColumn(1).notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("c", "b", "a"), column(table, 1));

        // into the address of every document, and out again
        tableView.setSelection(d1.getField("address"));
        // Stepping into address with false shows the address of every document; d3 has none and
        // gets an empty cell.
        tableView.stepInto(false);
        assertEquals(List.of("city", "zip"), texts(table.getColumns()));
        assertEquals(List.of("Paris", "Rome", ""), column(table, 0));
        assertEquals(List.of(d1.getField("address")), tableView.getViewLevels());
        tableView.stepOut();
        assertEquals(List.of("_id", "name", "address", "tags"), texts(table.getColumns()));

        // into one array: its elements are the rows
        ArrayField tags = (ArrayField) d1.getField("tags");
        tableView.setSelection(tags);
        // With true only the selected array is opened, and its elements become rows under # and
        // Value.
        tableView.stepInto(true);
        assertEquals(List.of("#", "Value"), texts(table.getColumns()));
        assertEquals(List.of("x", "y"), column(table, 1));
        // The opened array is reported as current until stepOut clears it to null.
        assertSame(tags, tableView.getCurrentArray());
        tableView.stepOut();
        assertNull(tableView.getCurrentArray());
    }

    @Test
    public void anArrayDocumentIsShownAsItsElements() {
        DocsContainer container = new DocsContainer("array");
        // An ArrayDocument wraps an array of two objects; the tree shows it as one item named
        // after the array.
        container.addDocument(new ArrayDocument(arr("list", obj("", "a", 1), obj("", "a", 2))));
        view.showDocuments(container);

        assertEquals(List.of("list"), texts(view.getDocsTreeView().getTree().getItems()));
        DocsTableView tableView = view.getDocsTableView();
        Table table = tableView.tableViewer.getTable();
        // In the table each element is a row keyed by its index.
        assertEquals(List.of("0", "1"), column(table, 0));
        // Stepping in opens the elements' objects, giving a column for key a beside the index
        // column.
        tableView.stepInto(false);
        assertEquals(List.of("#", "a"), texts(table.getColumns()));
        assertEquals(List.of("1", "2"), column(table, 1));
    }

    @Test
    public void switchingViewsKeepsTheDataAndSelectionGivesFieldDocumentsAndMenuStates() {
        view.showDocuments(docs);
        view.activateJsonView();
        StyledText text = view.getDocsJsonView().getJsonEditor().getViewer().getTextWidget();
        // The JSON view writes one document per line, each ending with a newline.
        assertEquals(FakeDBValueConverter.toJson(d1) + "\n" + FakeDBValueConverter.toJson(d2) + "\n"
                + FakeDBValueConverter.toJson(d3) + "\n", text.getText());
        view.activateTableView();
        assertEquals(3, view.getDocsTableView().tableViewer.getTable().getItemCount());
        view.activateTreeView();
        assertEquals(3, view.getDocsTreeView().getTree().getItemCount());
        // Switching views ends with a selectionChanged call that has no arguments.
        assertEquals(List.of("selectionChanged"), lastCall());

        view.setSelection(d2.getField("name"));
        assertSame(d2.getField("name"), view.getSelectedField());
        assertEquals(List.of(d2), view.getSelectedDocuments());
        assertEquals(List.of("selectionChanged"), lastCall());
        // A single value field enables edit, rename and copy, but not removing several items or an
        // array element.
        DocsView.MenuItemStates states = view.determineMenuItemStates();
        assertTrue(states.mnCollectionEditValue && states.mnCollectionRenameKey && states.mnCollectionCopyValue);
        assertFalse(states.mnCollectionRemoveMultiple || states.mnCollectionRemoveElement);

        // the shown accelerator of "Copy Value" works in the tree
        SwtTestSupport.key(view.getDocsTreeView().getTree(), 'c', SWT.MOD1);
        assertEquals(List.of("copySelectionToClipboard", true), lastCall());
    }

    @Test
    public void expandAndCollapseOneOrAllLevelsAreReportedAndAnUnloadedDocumentShowsLoading() {
        Document unloaded = new Document();
        // A document marked as not populated has its fields loaded on expansion, as the next
        // checks show.
        unloaded.setPopulated(false);
        docs.addDocument(unloaded);
        view.showDocuments(docs);
        DocsTreeView treeView = view.getDocsTreeView();

        treeView.setSelection(unloaded);
        treeView.expandItems(true, false);
        assertEquals(List.of("expandDocument", unloaded, treeView.getTreeViewer()), lastCall());
        // Item 3 is the added fourth document; until its fields arrive it shows a "loading..."
        // child.
        assertEquals("loading...", treeView.getTree().getItem(3).getItem(0).getText(0));

        treeView.setSelection(d1);
        // Cleared so the calls of the full expansion can be read by position.
        calls.clear();
        // Expanding all levels reports the document first, then its object, then its array, each
        // with the tree viewer.
        treeView.expandItems(true, true);
        assertEquals(List.of("expandDocument", d1, treeView.getTreeViewer()), calls.get(0));
        assertEquals(List.of("expandObject", d1.getField("address"), treeView.getTreeViewer()), calls.get(1));
        assertEquals(List.of("expandArray", d1.getField("tags"), treeView.getTreeViewer()), calls.get(2));
        assertTrue(treeView.getTreeViewer().getExpandedState(d1.getField("tags")));

        // Collapsing one level reports only the document.
        treeView.expandItems(false, false);
        assertEquals(List.of("collapseDocument", d1, treeView.getTreeViewer()), lastCall());
        assertFalse(treeView.getTreeViewer().getExpandedState(d1));

        // a click on the tree's expander is reported the same way
        Event expand = new Event();
        // Item 1 is d2; the event carries the item as a real expander click would.
        expand.item = treeView.getTree().getItem(1);
        treeView.getTree().notifyListeners(SWT.Expand, expand);
        assertEquals(List.of("expandDocument", d2, treeView.getTreeViewer()), lastCall());
    }

    @Test
    public void theJsonViewCanBeActivatedBeforeAnyDocumentsAreShown() {
        view.activateJsonView();
        assertTrue(view.isJsonViewActive());
    }

    @Test
    public void aCaretOrAWholeLineSelectsOneDocumentInTheJsonView() {
        view.showDocuments(docs);
        view.activateJsonView();
        DocsJsonView jsonView = view.getDocsJsonView();
        StyledText text = jsonView.getJsonEditor().getViewer().getTextWidget();
        int secondStart = text.getOffsetAtLine(1);

        text.setSelection(secondStart);
        assertEquals(List.of(d2), jsonView.getSelectedDocuments());
        assertSame(d2, jsonView.getSelectedDocument());

        // A selection that ends exactly at the start of the next line still covers a single
        // document.
        text.setSelection(0, secondStart);
        assertEquals(List.of(d1), jsonView.getSelectedDocuments());
        assertFalse(jsonView.isMultiSelection());
        // One more character reaches into d2, so the selection spans two documents.
        text.setSelection(0, secondStart + 1);
        assertTrue(jsonView.isMultiSelection());
    }
}
