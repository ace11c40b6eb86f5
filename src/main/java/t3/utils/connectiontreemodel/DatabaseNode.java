/*
 * Models one database under a ConnectionNode and owns its CollectionNode children. The methods
 * that read or change the collection list are synchronized on the node, and getCollections returns
 * an array copy, so callers can iterate without holding the lock. populateCollections rebuilds the
 * children from the Connection's names and gives each collection a "Loading..." placeholder so its
 * indexes load lazily.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.Connection;

public class DatabaseNode {
  private final String name;
  private final String absolutePath;
  private final ConnectionNode parent;
  private final List<CollectionNode> collections = new ArrayList<>();

  public DatabaseNode(String name, ConnectionNode parent) {
    this.name = name;
    this.parent = parent;
    Connection connection = parent.getConnection();
    // Needs the parent's connection to be set already; server "localhost:27017" and name "shop"
    // give "localhost:27017/shop".
    this.absolutePath = connection.getCurrentServer() + "/" + name;

    parent.addDatabase(this);
  }

  public synchronized void addLoadPlaceholder() {
    // The placeholder registers itself through addCollection; as the only child, it makes
    // hasLoadedCollections return false.
    CollectionNode loadPlaceholder = new CollectionNode("Loading...", this);
    loadPlaceholder.setIsPlaceholder(true);
  }

  public String getName() {
    return name;
  }

  public String getAbsolutePath() {
    return absolutePath;
  }

  /**
   * A copy array sized to the list, so later changes to the list do not affect the caller.
   */
  public synchronized CollectionNode[] getCollections() {
    CollectionNode[] collectionNodes = new CollectionNode[collections.size()];
    return collections.toArray(collectionNodes);
  }

  public ConnectionNode getParent() {
    return parent;
  }

  synchronized void addCollection(CollectionNode coll) {
    collections.add(coll);
  }

  public synchronized void removeCollection(CollectionNode collection) {
    collections.remove(collection);
  }

  /**
   * Used by CollectionNode.isGridFsBucket to look for the matching half of a bucket.
   */
  public synchronized boolean contains(String collectionName) {
    for (CollectionNode node : collections) {
      if (node.getName().equals(collectionName)) {
        return true;
      }
    }
    
    return false;
  }
  
  public synchronized CollectionNode getCollection(String collectionName) {
    for (CollectionNode collectionNode : collections) {
      if (collectionNode.getName().equals(collectionName)) {
        return collectionNode;
      }
    }

    return null;
  }

  @Override
  public String toString() {
    return name;
  }

  public synchronized boolean hasLoadedCollections() {
    // An empty list counts as loaded; only a single "Loading..." placeholder child means not yet
    // loaded. The "Couldn't load!" placeholder of a failed refresh stays until the next refresh.
    if (collections.size() == 1 && collections.get(0).isPlaceholder()
        && collections.get(0).getName().equals("Loading...")) {
      return false;
    } else {
      return true;
    }
  }

  public synchronized void clear() {
    collections.clear();
  }

  public Connection getConnection() {
    if (parent == null) {
      return null;
    } else {
      return parent.getConnection();
    }
  }

  public void populateCollections() {
    // Cleared first, so a null connection or null names leaves the database empty, which
    // hasLoadedCollections counts as loaded.
    this.clear();
    Connection connection = this.getConnection();
    if (connection == null) {
      return;
    }

    // The two-argument lookup takes no callback, unlike the call in the content provider.
    List<String> collNames = connection.getCollectionNames(this.getName(), parent.isIncludeSystemCollections());
    if (null == collNames) {
      return;
    }

    for (String collName : collNames) {
      CollectionNode collectionNode = new CollectionNode(collName, this);
      collectionNode.addLoadPlaceholder();
    } 
  }

}
