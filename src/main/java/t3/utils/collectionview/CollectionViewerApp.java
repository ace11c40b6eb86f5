/*
 * Interface through which the collection view reaches its host. It provides the connection
 * manager, the documents-view controller and the background-operation controller, and creates
 * column comparators and value converters. It also validates JSON input into a Document, shows
 * explain results, and handles view-focus and task-cancel callbacks.
 */
package t3.utils.collectionview;

import t3.utils.DBValueConverter;
import t3.utils.QueryResult;
import t3.utils.backgroundoperationui.BackgroundOperationController;
import t3.utils.connman.ConnectionManager;
import t3.utils.docsview.DocsTableViewComparator;
import t3.utils.docsview.DocsViewController;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.docsview.editors.CellEditorProvider;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;

public interface CollectionViewerApp {
    ConnectionManager getConnectionManager();
    DocsViewController getDocsViewController();

    BackgroundOperationController getBackgroundOperationController();

    DocsTableViewComparator createColComparator();

    Document validateJson(String documentAsJson) throws JsonParseException;
    void showExplainResult(QueryResult result);

    DBValueConverter createDBValueConverter();
    CellEditorProvider getCellEditorProvider();

    void collectionViewGotFocus();
    void cancelTask(DocsViewControllerCallbacks callback);
}
