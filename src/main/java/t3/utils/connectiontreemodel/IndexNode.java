/*
 * Models one index of a collection. Constructing it registers it with its parent CollectionNode,
 * and its placeholder flag marks the "Loading..." and "Couldn't load!" rows.
 */
package t3.utils.connectiontreemodel;

public class IndexNode {

  private String name;
  private final CollectionNode parent;
  private boolean isPlaceholder = false;

  public IndexNode(String name, CollectionNode parent) {
    this.name = name;
    this.parent = parent;

    parent.addIndex(this);
  }

  public String getName() {
    return name;
  }

  public CollectionNode getParent() {
    return parent;
  }

  public boolean isIdIndex() {
    return name.equals("_id_");
  }

  @Override
  public String toString() {
    return name;
  }

  public boolean isPlaceholder() {
    return isPlaceholder;
  }

  public void setIsPlaceholder(boolean isPlaceholder) {
    this.isPlaceholder = isPlaceholder;
  }
}
