/*
 * Builds the read-only document and array views on a bare shell and checks their paging, menus,
 * shortcuts and layout. The tool starts once for the class, and each test gets a fresh 900 by 600
 * shell that is disposed afterwards. The documents test pages 120 documents locally and records
 * which controller calls the shortcuts make. The array test shows one array both in the tree and
 * in the table.
 */
package t3.utils.docsview;

import static org.junit.Assert.*;
import static t3.utils.FakeDBValueConverter.arr;
import static t3.utils.FakeDBValueConverter.doc;
import static t3.utils.FakeDBValueConverter.obj;
import static t3.utils.SwtTestSupport.key;
import static t3.utils.SwtTestSupport.texts;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import t3.utils.FakeDBValueConverter;
import t3.utils.SwtTestSupport;
import t3.utils.ToolStartup;
import t3.utils.collectionview.FakeCollectionViewerApp;
import t3.utils.document.Document;
import t3.utils.properties.AppProperties;

public class StaticViewsTest {

    private Shell shell;
    private final FakeCollectionViewerApp app = new FakeCollectionViewerApp();

    @BeforeClass
    public static void startTool() throws Exception {
        ToolStartup.start();
    }

    @Before
    public void setUp() {
        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    @Test
    public void documentsViewPagesLocallyAndOffersCopyOnly() {
        List<Document> documents = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            documents.add(doc("_id", i, "n", "v" + i));
        }
        StaticDocumentsView view = new StaticDocumentsView(shell, app, AppProperties.CollectionView.TREE_VIEW, true);
        shell.open();
        view.showDocuments(documents);
        // With 120 documents a page holds 50, so Next starts at document 50 and End starts at 120
        // - 50 = 70, which also shows in the From box.
        assertEquals(50, view.container.size());
        view.btnNext.notifyListeners(SWT.MouseUp, new Event());
        assertSame(documents.get(50), view.container.getFirst());
        view.btnEnd.notifyListeners(SWT.MouseUp, new Event());
        assertSame(documents.get(70), view.container.getFirst());
        assertEquals("70", view.txtFrom.getText());

        Tree tree = view.docsView.getDocsTreeView().getTree();
        view.docsView.setSelection(documents.get(70).getField("n"));
        Menu popup = view.docsView.getDocsTreeView().getPopupMenu();
        popup.notifyListeners(SWT.Show, new Event());
        List<String> items = new ArrayList<>();
        for (MenuItem item : popup.getItems()) {
            // The pattern strips a trailing bracketed part and anything after a tab, leaving only
            // the item label.
            items.add(item.getText().replaceAll("\\s*\\(.*\\)$|\t.*$", ""));
        }
        assertEquals(List.of("Copy Value To Clipboard", "Copy Field To Clipboard", "Copy Document To Clipboard"), items);

        // MOD1 is Ctrl, or Command on macOS, so this copies the selected value v70.
        key(tree, 'c', SWT.MOD1);
        assertEquals("v70", DocsViewContainer.getClipboardText(shell.getDisplay()));
        // editing shortcuts do nothing, the JSON view's Ctrl+J included
        key(tree, 'e', SWT.MOD1);
        view.activateJsonView();
        key(view.docsView.getDocsJsonView().getJsonEditor().getViewer().getTextWidget(), 'j', SWT.MOD1);
        // Only the copy shortcut reaches the controller; neither Ctrl+E in the tree nor Ctrl+J in
        // the JSON view adds a call.
        assertEquals(List.of("copySelectedFieldToClipboard"), app.docsViewController.calls.stream().map(c -> c.method).toList());
    }

    @Test
    public void arrayViewShowsOneArrayExpandedInTheTreeAndItsObjectsAsTableRows() {
        StaticArrayView view = new StaticArrayView(shell, app, AppProperties.CollectionView.TREE_VIEW, new FakeDBValueConverter());
        shell.open();
        // The two objects have the keys a and b, and a only.
        view.showArray(arr("items", obj("", "a", 1, "b", true), obj("", "a", 2)));

        Tree tree = view.docsView.getDocsTreeView().getTree();
        // The array is the single root item, shown expanded with one child per element.
        assertEquals(1, tree.getItemCount());
        assertTrue(tree.getItem(0).getExpanded());
        assertEquals(2, tree.getItem(0).getItemCount());

        Table table = view.docsView.getDocsTableView().tableViewer.getTable();
        // The columns are # followed by the union of the elements' keys, so the second object
        // simply has no b cell; row 0 shows true under b.
        assertEquals(List.of("#", "a", "b"), texts(table.getColumns()));
        assertEquals("true", table.getItem(0).getText(2));
    }
}
