/*
 * Builds an SWT tree of connections, databases, collections and indexes, wiring a TreeViewer to
 * the content and label providers and to a pop-up menu whose items subclasses rebuild in
 * fillPopupMenu each time it opens. A focus listener keeps hasFocus in step with the tree widget.
 * The two refresh methods act on the first selected item only. They ask that node's Connection to
 * reload names and pass a callback; the callback hands the model update and viewer refresh to
 * display.asyncExec. On an error message, the node's children are replaced by a single "Couldn't
 * load!" placeholder.
 */
package t3.utils.connectiontreemodel;

import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;

public abstract class AbstractConnectionsTree {

  protected Tree connTree;
  protected TreeViewer connTreeViewer;
  /**
   * Final and shared with setPreviousSelection, so a selection remembered here is applied by the
   * provider when collections finish loading.
   */
  protected final ConnectionTreeContentProvider connTreeContents; // implements content over tree
  protected final Menu connTreeMenu ;
  protected boolean hasFocus = false;

  public AbstractConnectionsTree(Composite parent) {
    connTree = new Tree(parent, getTreeStyle());
    // The viewer must exist before the content provider, which keeps it in order to refresh and
    // select nodes after async loads.
    connTreeViewer = new TreeViewer(connTree);
    connTreeContents = new ConnectionTreeContentProvider(connTreeViewer, connTree.getDisplay());
    connTreeViewer.setContentProvider(connTreeContents);
    ConnectionTreeLabelProvider labelProvider = new ConnectionTreeLabelProvider();
    connTreeViewer.setLabelProvider(labelProvider);
    // With level 2, each top element opens one level when input is set, so a connection shows its
    // databases straight away.
    connTreeViewer.setAutoExpandLevel(2);

    // The menu hangs off the shell and is attached to the tree; it starts empty and gets its items
    // each time menuShown fires.
    connTreeMenu = new Menu(connTree.getShell(), SWT.POP_UP);
    connTree.setMenu(connTreeMenu);
    connTreeMenu.addMenuListener(new MenuAdapter() {
      @Override
      public void menuShown(MenuEvent e) {
        fillPopupMenu();
      }
    });
    connTree.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        hasFocus = true;
      }

      @Override
      public void focusLost(FocusEvent e) {
        hasFocus = false;
      }
    });

  }

  public boolean hasFocus() {
    return hasFocus;
  }

  /**
   * Called from the constructor before a subclass's own fields are set, so an override must not
   * read its instance fields.
   */
  protected int getTreeStyle() {
    return SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
  }

  protected abstract void fillPopupMenu();

  /**
   * used to remember previous selection
   *
   * @param databaseName
   * @param collectionName
   */
  public void setPreviousSelection(String databaseName, String collectionName) {
    connTreeContents.setPreviousSelection(databaseName, collectionName);
  }

  /**
   * Refresh list of collections for a database. If a database is selected, then this
   * does the refresh
   */
  public void refreshDatabase() {
    // An empty selection does nothing; only element 0 is examined even when several items are
    // selected.
    TreeItem[] sel = connTree.getSelection();
    if (null == sel || sel.length == 0) {
      return;
    }
    // get the database that should be refreshed
    final Display display = connTree.getDisplay();
    if (sel[0].getData() instanceof DatabaseNode) {
      final DatabaseNode databaseNode = (DatabaseNode) sel[0].getData();
      Connection connection = databaseNode.getParent().getConnection();
      // An errMsg that is null or empty means success; the callback's return value is not used
      // here, so it returns null.
      connection.refreshCollectionNames(databaseNode.getName(), (errMsg) -> {
        display.asyncExec(() -> {
          if (!Strings.isNullOrEmpty(errMsg)) {
            // The CollectionNode constructor registers itself with databaseNode, so after clear()
            // the placeholder is the database's only child.
            databaseNode.clear();
            CollectionNode placeholder = new CollectionNode("Couldn't load!", databaseNode);
            placeholder.setIsPlaceholder(true);
            connTreeViewer.refresh(databaseNode, true);
          } else {
            // remove any previously-expanded collections, in case they were removed or renamed
            databaseNode.populateCollections();
            connTreeViewer.refresh(databaseNode, true);
          }
        });
        return null;
      });
    }
  }

  /**
   * refresh indexes. If a collection is selected, then this finds and shows its indexes
   */
  public void refreshCollection() {
    TreeItem[] sel = connTree.getSelection();
    if (null == sel || sel.length == 0) {
      return;
    }

    // get the collection that should be refreshed
    final Display display = connTree.getDisplay();
    if (sel[0].getData() instanceof CollectionNode) {
      final CollectionNode collectionNode = (CollectionNode) sel[0].getData();
      // Placeholder rows such as "Loading..." have no real collection behind them, so there is
      // nothing to refresh.
      if (collectionNode.isPlaceholder()) {
        return;
      }

      Connection connection = collectionNode.getParent().getParent().getConnection();
      connection.refreshIndexNames(collectionNode.getDatabaseName(), collectionNode.getName(),
          (errMsg) -> {
            display.asyncExec(() -> {
              // Cleared in both branches, so old index rows never stay next to the placeholder or
              // the new list.
              collectionNode.clear();

              if (!Strings.isNullOrEmpty(errMsg)) {
                IndexNode placeholder = new IndexNode("Couldn't load!", collectionNode);
                placeholder.setIsPlaceholder(true);
                connTreeViewer.refresh(collectionNode, true);
              } else {
                // On success the names are read again through the two-argument lookup, and each
                // IndexNode adds itself to collectionNode.
                List<String> indexNames = connection.getIndexNames(collectionNode.getDatabaseName(),
                    collectionNode.getName());
                if (null == indexNames) {
                  return;
                }

                for (String indexName : indexNames) {
                  new IndexNode(indexName, collectionNode);
                }

                connTreeViewer.refresh(collectionNode, true);
              }
            });
            return null;
          });
    }
  }

  /**
   * Walks up from the selected node to its ConnectionNode. IndexNode, placeholder-free checks
   * aside, and any other type give null.
   */
  public ConnectionInfo getConnectionInfo(Object selectionData) {
    ConnectionInfo connectionInfo = null;
    if (selectionData instanceof CollectionNode) {
      connectionInfo =
          ((CollectionNode) selectionData).getParent().getParent().getConnection()
              .getConnectionInfo();
    } else if (selectionData instanceof DatabaseNode) {
      connectionInfo = ((DatabaseNode) selectionData).getParent().getConnection().getConnectionInfo();
    } else if (selectionData instanceof ConnectionNode) {
      connectionInfo = ((ConnectionNode) selectionData).getConnection().getConnectionInfo();
    }
    return connectionInfo;
  }

  public TreeViewer getConnTreeViewer() {
    return connTreeViewer;
  }

  public Tree getConnTree() {
    return connTree;
  }

}
