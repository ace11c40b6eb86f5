/*
 * Models one collection under a DatabaseNode and holds its IndexNode children. Creating a node is
 * how children are added: this constructor registers with the parent database, and IndexNode's
 * constructor registers with this node. A node may be a placeholder ("Loading..." or "Couldn't
 * load!") rather than a real collection. hasLoadedIndices reads a lone "Loading..." child as not
 * yet loaded, and the content provider uses that to start an index load.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.Connection;

public class CollectionNode {

  private String name;
  private final String absolutePath;
  private final DatabaseNode parent;
  private final List<IndexNode> indices = new ArrayList<>();
  private boolean isNew = false;
  private boolean isPlaceholder = false;

  public CollectionNode(String name, DatabaseNode parent) {
    this.name = name;
    this.parent = parent;
    // Computed once, so a later setName leaves the path unchanged; for a parent path "srv/shop"
    // and name "orders" it is "srv/shop.orders".
    this.absolutePath = parent.getAbsolutePath() + "." + name;

    // Registration comes last, so the parent only ever sees a node whose name and path are already
    // set.
    parent.addCollection(this);
  }

  /**
   * The new placeholder registers itself through IndexNode's constructor; as the only child, it
   * makes hasLoadedIndices return false.
   */
  public void addLoadPlaceholder() {
    IndexNode loadPlaceholder = new IndexNode("Loading...", this);
    loadPlaceholder.setIsPlaceholder(true);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAbsolutePath() {
    return absolutePath;
  }

  public DatabaseNode getParent() {
    return parent;
  }

  /**
   * True only when both halves of the pair exist in the same database: "fs.files" checks for
   * "fs.chunks", and "fs.chunks" checks for "fs.files".
   */
  public boolean isGridFsBucket() {
    if (name.endsWith(".files")) {
      String bucket = name.substring(0, name.length() - ".files".length());
      return parent.contains(bucket + ".chunks");
    } else if (name.endsWith(".chunks")) {
      String bucket = name.substring(0, name.length() - ".chunks".length());
      return parent.contains(bucket + ".files");	  
    } else {
      return false;
    }
  }

  /**
   * Strips either suffix, for example "images.chunks" gives "images"; any other name gives "".
   */
  public String getBucketName() {
    if (name.endsWith(".files")) {
      return name.substring(0, name.length() - ".files".length());
    } else if (name.endsWith(".chunks")) {
      return name.substring(0, name.length() - ".chunks".length());
    } else {
      return "";
    }
  }

  public void addIndex(IndexNode indexNode) {
    indices.add(indexNode);
  }

  public List<IndexNode> getIndices() {
    return indices;
  }

  public void removeIndex(IndexNode indexNode) {
    indices.remove(indexNode);
  }

  public boolean hasIndex(String indexName) {
    // A linear scan by exact name that stops at the first match.
    for (IndexNode indexNode : indices) {
      if (indexNode.getName().equals(indexName)) {
        return true;
      }
    }

    return false;
  }

  public IndexNode getIndex(String indexName) {
    for (IndexNode indexNode : indices) {
      if (indexNode.getName().equals(indexName)) {
        return indexNode;
      }
    }

    return null;
  }

  public boolean isSystemIndexes() {
    return getName().equals("system.indexes");
  }

  @Override
  public String toString() {
    return name;
  }

  public String getDatabaseName() {
    DatabaseNode databaseNode = getParent();
    // A node with no database gives "" instead of failing.
    if (databaseNode == null) {
      return "";
    }
    return databaseNode.getName();
  }

  public Connection getConnection() {
    DatabaseNode databaseNode = getParent();
    if (databaseNode == null) {
      return null;
    }

    ConnectionNode connectionNode = databaseNode.getParent();
    if (connectionNode == null) {
      return null;
    }

    return connectionNode.getConnection();
  }

  /**
   * Compares only collection and database names, so same-named collections under two connections
   * match.
   */
  public boolean matches(CollectionNode other) {
    if (other == null) {
      return false;
    }

    return name.equals(other.getName())
        && getDatabaseName().equals(other.getDatabaseName());
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  public boolean isPlaceholder() {
    return isPlaceholder;
  }

  public void setIsPlaceholder(boolean isLoadPlaceholder) {
    this.isPlaceholder = isLoadPlaceholder;
  }

  /**
   * An empty list counts as loaded; only a single "Loading..." placeholder child means not yet
   * loaded. The "Couldn't load!" placeholder of a failed refresh stays until the next refresh.
   */
  public boolean hasLoadedIndices() {
    if (indices.size() == 1 && indices.get(0).isPlaceholder() && indices.get(0).getName().equals("Loading...")) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Removes every child, placeholders included; callers add the new children or placeholder
   * afterwards.
   */
  public void clear() {
    indices.clear();
  }

}
