/*
 * Tests LiveCollectionView's paging bar, status label and cancel link against the fake
 * application's controller, which holds 120 numbered documents. Queries finish asynchronously, so
 * every step waits for isBusy to drop before it reads the last recorded retrieveDocuments call. A
 * last test builds a bare DocsViewContainer to check that refresh without a bar repeats the last
 * skip and limit.
 */
package t3.utils.docsview;

import static org.junit.Assert.*;
import static t3.utils.FakeDBValueConverter.doc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.ToolStartup;
import t3.utils.collectionview.FakeCollectionViewerApp;
import t3.utils.properties.AppProperties;

public class DocsViewContainerTest {

    private Shell shell;
    private final FakeCollectionViewerApp app = new FakeCollectionViewerApp();
    private final FakeDocsViewController controller = app.docsViewController;
    private LiveCollectionView view;

    @BeforeClass
    public static void startTool() throws Exception {
        ToolStartup.start();
    }

    @Before
    public void setUp() {
        // 120 documents with a page size of 50 give full pages plus a 20-document tail, so the
        // last page starts at 70.
        for (int i = 0; i < 120; i++) {
            controller.documents.add(doc("_id", i, "n", i));
        }
        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new FillLayout());
        shell.setSize(900, 600);
        view = new LiveCollectionView(shell, app, AppProperties.CollectionView.TREE_VIEW);
        shell.open();
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    /** Clicks a navigation button and waits for the page; returns the skip and limit queried. */
    private List<Object> click(Control button) {
        SwtTestSupport.fire(button, SWT.MouseUp);
        SwtTestSupport.runUntil(() -> !view.isBusy);
        List<Object> args = controller.last("retrieveDocuments").args;
        // Skip and limit are the last two arguments of retrieveDocuments.
        return args.subList(args.size() - 2, args.size());
    }

    @Test
    public void navigationBarQueriesPagesWithSkipAndLimitAndShowsTheCount() {
        view.showQueryResult(null, "db", "coll", List.of());
        SwtTestSupport.runUntil(() -> !view.isBusy);
        assertEquals("0", view.txtFrom.getText());
        assertEquals("50", view.txtLimit.getText());
        assertEquals("Displaying 50 documents", view.lblStatus.getText());

        // Next moves from 0 to 50; End asks for skip -1 and the view then shows 70 (120 - 50);
        // Prev from 70 gives 20; Start gives 0.
        assertEquals(List.of(50, 50), click(view.btnNext));
        assertEquals(List.of(-1, 50), click(view.btnEnd));
        assertEquals("70", view.txtFrom.getText());
        assertEquals(List.of(20, 50), click(view.btnPrev));
        assertEquals(List.of(0, 50), click(view.btnStart));

        // the fields take digits only; Enter queries with them
        view.txtLimit.setText("1x");
        assertEquals("50", view.txtLimit.getText());
        view.txtLimit.setText("10");
        SwtTestSupport.key(view.txtLimit, SWT.CR, 0);
        SwtTestSupport.runUntil(() -> !view.isBusy);
        // Arguments 3 to 6 are the view, the empty query list, skip 0 and limit 10.
        assertEquals(List.of(view, List.of(), 0, 10), controller.last("retrieveDocuments").args.subList(3, 7));
        assertEquals("Displaying 10 documents", view.lblStatus.getText());
    }

    @Test
    public void statusBarShowsProgressAndCancelReachesTheApplication() {
        // The status is read right after the query starts, with no wait for the view to become
        // idle.
        controller.answer = false;
        view.showQueryResult(null, "db", "coll", List.of());
        assertEquals("Reading documents", view.lblStatus.getText());
        assertTrue(view.lblCancel.getVisible());
        // Progress is shown after the status as read/total, here 40 of 200.
        view.updateProgress(40, 200);
        assertEquals("Reading documents (40/200)", view.lblStatus.getText());

        // Mouse-down on the cancel label reports the view to the application's cancel list.
        SwtTestSupport.fire(view.lblCancel, SWT.MouseDown);
        assertEquals(List.of(view), app.cancelled);
        view.operationDone();
        assertFalse(view.lblCancel.getVisible());
    }

    @Test
    public void anEmptySelectionClearsTheStatus() {
        view.showQueryResult(null, "db", "coll", List.of());
        SwtTestSupport.runUntil(() -> !view.isBusy);
        // Selecting one field of the first document reports one item; a null selection empties the
        // label.
        view.docsView.setSelection(controller.documents.get(0).getField("n"));
        assertEquals("1 item selected", view.lblStatus.getText());
        view.docsView.setSelection(null);
        assertEquals("", view.lblStatus.getText());
    }

    @Test
    public void withoutANavigationBarARefreshQueriesTheLastSkipAndLimit() {
        List<Object> queried = new ArrayList<>();
        // A container with no navigation bar; queryNext is overridden to record its arguments, and
        // cancelTask does nothing.
        DocsViewContainer barless = new DocsViewContainer(shell, SWT.NONE, app.createDBValueConverter()) {
            @Override
            public void queryNext(int from, int limit) {
                queried.addAll(List.of(from, limit));
            }

            @Override
            protected void cancelTask() {
            }
        };
        // Refresh repeats skip 20 with the default limit of 50.
        barless.setFrom(20);
        barless.refresh();
        assertEquals(List.of(20, 50), queried);
    }
}
