/*
 * Acts as the collection view's host application in tests. It hands out one recording
 * FakeDocsViewController and a FakeDBValueConverter, and records the explain results and cancel
 * requests the view sends back. Fields are public so tests can set a connection manager or
 * background operation controller before opening the view.
 */
package t3.utils.collectionview;

import java.util.ArrayList;
import java.util.List;

import t3.utils.DBValueConverter;
import t3.utils.FakeDBValueConverter;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.FakeDocsViewController;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;

/**
 * The application hosting a collection view in the tests: hands out a recording controller and
 * records what the view asks of its host (explain results, cancel requests).
 */
public class FakeCollectionViewerApp implements CollectionViewerApp {

    public final FakeDocsViewController docsViewController = new FakeDocsViewController();
    /**
     * Null unless a test sets one; the export test installs one that connects to a fake server.
     */
    public ConnectionManager connectionManager = null;
    /** Null: the view handles the operation callbacks itself. */
    public BackgroundOperationController backgroundOperationController = null;
    /**
     * Each explain result the view reports, in order.
     */
    public final List<QueryResult> explainResults = new ArrayList<>();
    public final List<DocsViewControllerCallbacks> cancelled = new ArrayList<>();

    @Override
    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @Override
    public FakeDocsViewController getDocsViewController() {
        return docsViewController;
    }

    @Override
    public BackgroundOperationController getBackgroundOperationController() {
        return backgroundOperationController;
    }

    @Override
    public DocsTableViewComparator createColComparator() {
        return new DocsTableViewComparator(createDBValueConverter());
    }

    @Override
    public Document validateJson(String documentAsJson) {
        // Any JSON is accepted and yields an empty document.
        return new Document();
    }

    @Override
    public void showExplainResult(QueryResult result) {
        explainResults.add(result);
    }

    @Override
    public DBValueConverter createDBValueConverter() {
        return new FakeDBValueConverter();
    }

    @Override
    public CellEditorProvider getCellEditorProvider() {
        return docsViewController.getCellEditorProvider();
    }

    @Override
    public void collectionViewGotFocus() {
    }

    @Override
    public void cancelTask(DocsViewControllerCallbacks callback) {
        // Recorded first, then forwarded so the fake controller also sees the cancellation.
        cancelled.add(callback);
        docsViewController.cancelTask(callback);
    }
}
