/*
 * Builds a collection view for tests: it calls the viewer's builder methods in sequence, lays the
 * document view out to fill the remaining space and opens it on database shop, collection orders.
 * Tests reach internal state through the accessors for the document view, the busy flag and the
 * cancel label.
 */
package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.connman.Connection;
import t3.utils.docsview.DocsView;
import t3.utils.document.Field;
import t3.utils.properties.AppProperties;
import t3.utils.schemascanner.SchemaScanner;

/**
 * A host's collection view: builds the parts in the documented order (navigation bar, database
 * bar, search box with projection and sort, optional history toolbar, toolbar, tree view, status
 * bar) on collection shop.orders.
 */
public class FakeCollectionViewer extends CollectionViewer {

    /**
     * Null until a test sets one; getSchemaScanner returns whatever is here when called.
     */
    public SchemaScanner schemaScanner = null;

    public FakeCollectionViewer(Composite parent, FakeCollectionViewerApp app, Connection connection,
            boolean withHistory) {
        super(parent, SWT.NONE, app, connection);
        setLayout(new GridLayout(1, false));
        createNavigationBar(this);
        createDatabaseInfoBar();
        createSearchBox(this, false, true);
        showProjectionAndSort(true);
        // The history toolbar is optional so tests that do not use it have a simpler layout.
        if (withHistory) {
            createHistoryToolbar(toolBar);
        }
        createToolBar();
        // The document view takes the remaining space, as its fill layout data shows.
        docsView = new DocsView(this, this, valueConverter, app.getCellEditorProvider(), app.createColComparator());
        docsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        docsView.init(true, AppProperties.CollectionView.TREE_VIEW, AppProperties.INSTANCE.isKeysSortOrderAlpha(),
                AppProperties.INSTANCE.getJsonViewFormat());
        docsView.registerFocusListener(focusAdapter);
        setViewSelection(AppProperties.CollectionView.TREE_VIEW);
        addPopupHandler();
        createBottomStatusBar();
        // Database and collection are set only after all parts exist.
        setDatabase("shop");
        setCollection("orders");
    }

    @Override
    protected SchemaScanner getSchemaScanner() {
        return schemaScanner;
    }

    @Override
    protected void followReference(Field refField) {
    }

    public DocsView getDocsView() {
        return docsView;
    }

    /**
     * Tests poll this flag to wait until an asynchronous request has been answered.
     */
    public boolean isBusy() {
        return isBusy;
    }

    public Label cancelButton() {
        return lblCancel;
    }
}
