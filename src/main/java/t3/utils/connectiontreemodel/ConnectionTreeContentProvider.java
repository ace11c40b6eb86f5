/*
 * Feeds the JFace tree viewer from the node model: a connection yields its databases, a database
 * its collections, and a collection its indexes when showIndexes is set. getCollections and
 * getIndices start a load only while a node holds just its "Loading..." placeholder. If the
 * Connection returns names at once, the model is filled on the spot. When the callback fires, the
 * work is posted through display.asyncExec to rebuild the children and refresh the viewer; for
 * collections it also reselects the item recorded by setPreviousSelection.
 */
package t3.utils.connectiontreemodel;

import com.google.common.base.Strings;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;

/**
 * Supplies tree children on demand. Expanding a database, or a collection when indexes are shown,
 * starts a load if only the "Loading..." placeholder is present.
 */
public class ConnectionTreeContentProvider implements ITreeContentProvider {

  protected boolean showIndexes = false;
  protected TreeViewer tv;
  protected Display display;
  /**
   * Holds "db.collection", or just "db"; empty means nothing to reselect.
   */
  private String prevSelectedPath = "";

  public ConnectionTreeContentProvider(TreeViewer tv, Display display) {
    this.tv = tv;
    this.display = display;
  }

  public void setShowIndexes(boolean showIndexes) {
    this.showIndexes = showIndexes;
  }

  /**
   * Select previously selected path after refreshing
   *
   * @param databaseName
   * @param collectionName
   */
  public void setPreviousSelection(String databaseName, String collectionName) {
    // ("shop","orders") gives "shop.orders"; with an empty collection it stays "shop", which the
    // "db.name" comparison in getCollections never matches.
    prevSelectedPath = databaseName;
    if (!Strings.isNullOrEmpty(collectionName)) {
      prevSelectedPath += '.' + collectionName;
    }
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    if (parentElement instanceof ConnectionNode) {
      return ((ConnectionNode) parentElement).getDatabases().toArray();
    } else if (parentElement instanceof DatabaseNode) {
      DatabaseNode databaseNode = (DatabaseNode) parentElement;
      return getCollections(databaseNode);
    } else if (showIndexes && parentElement instanceof CollectionNode) {
      return getIndices((CollectionNode) parentElement);
    } else {
      return new Object[0];
    }
  }

  protected Object[] getCollections(DatabaseNode databaseNode) {
    Connection connection = databaseNode.getParent().getConnection();
    // Only the lone "Loading..." placeholder triggers a load, so repeated expansion does not
    // refetch.
    if (!databaseNode.hasLoadedCollections()) {
      Logger.debug("CTCP: Loading collection names for " + databaseNode.getName());
      // The three-argument call may return names immediately, which are handled below, and it also
      // calls back later.
      List<String> collectionNames = connection.getCollectionNames(databaseNode.getName(),
          databaseNode.getParent().isIncludeSystemCollections(),
          (errMsg) -> {
            // async load complete
            display.asyncExec(() -> {
              // Rebuilds the children from the two-argument lookup, which replaces whatever the
              // immediate result added.
              databaseNode.populateCollections();
              CollectionNode selection = null;
              if (!prevSelectedPath.isEmpty()) {
                for (CollectionNode collectionNode : databaseNode.getCollections()) {
                  if (prevSelectedPath.equals(databaseNode.getName() + '.' + collectionNode.getName())) {
                    Logger.debug("re-selecting previously selected item");
                    // Reset on the first match, so the remembered item is reselected once and not
                    // on every later load.
                    prevSelectedPath = "";
                    selection = collectionNode;
                    break;
                  }
                }
              }
              // The viewer is refreshed before setSelection, so the selected node already has a
              // tree item.
              tv.refresh(databaseNode, true);
              if (selection != null) {
                tv.setSelection(new StructuredSelection(selection));
              }
            });
            return null;
          });

      if (collectionNames != null) {
        // add collections to model.
        databaseNode.clear();
        for (String collName : collectionNames) {
          CollectionNode collectionNode = new CollectionNode(collName, databaseNode);
          collectionNode.addLoadPlaceholder();
        }
      }
    }

    return databaseNode.getCollections();
  }

  protected Object[] getIndices(CollectionNode collectionNode) {
    Connection connection = collectionNode.getParent().getParent().getConnection();
    if (!collectionNode.hasLoadedIndices()) {
      Logger.debug("Loading index names");
      List<String> indexNames = connection
          .getIndexNames(collectionNode.getParent().getName(), collectionNode.getName(),
              (errMsg) -> {
                // async load complete
                display.asyncExec(() -> {
                  // Same sequence as for collections, but with no reselection step.
                  collectionNode.clear();
                  List<String> idxNames = connection
                      .getIndexNames(collectionNode.getParent().getName(),
                          collectionNode.getName());
                  if (idxNames != null) {
                    for (String indexName : idxNames) {
                      new IndexNode(indexName, collectionNode);
                    }
                  }                  
                  tv.refresh(collectionNode, true);
                });
                return null;
              });

      if (indexNames != null) {
        // add indexes to model.
        collectionNode.clear();
        for (String indexName : indexNames) {
          new IndexNode(indexName, collectionNode);
        }
      }
    }

    // Returned as a new array, placeholders included.
    return collectionNode.getIndices().toArray();
  }

  @Override
  public Object getParent(Object element) {
    if (element instanceof CollectionNode) {
      return ((CollectionNode) element).getParent();
    } else if (element instanceof DatabaseNode) {
      return ((DatabaseNode) element).getParent();
    } else if (element instanceof IndexNode) {
      return ((IndexNode) element).getParent();
    } else {
      return null;
    }
  }

  @Override
  public boolean hasChildren(Object element) {
    if (element instanceof ConnectionNode) {
      // Placeholders count, so an unloaded database still shows an expand arrow.
      return ((ConnectionNode) element).getDatabases().size() > 0;
    } else if (element instanceof DatabaseNode) {
      return ((DatabaseNode) element).getCollections().length > 0;
    } else if (showIndexes && element instanceof CollectionNode) {
      return ((CollectionNode) element).getIndices().size() > 0;
    } else {
      return false;
    }
  }

  @Override
  public Object[] getElements(Object inputElement) {
    // Only a List input gives top-level elements; any other input gives an empty tree.
    if (inputElement instanceof List) {
      try {
        return ((List) inputElement).toArray();
      } catch (ClassCastException ex) {
        return new Object[0];
      }
    }

    return new Object[0];
  }

  @Override
  public void dispose() {
  }

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
  }

}
