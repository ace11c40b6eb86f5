/*
 * Supplies the text and icon for each node type. Text is the node's name, and the icons are loaded
 * once per provider through ImageSource. For collections, the order of the checks decides the
 * icon: placeholders get none, then the three system names, then GridFS bucket halves, then new
 * collections, then the plain collection icon.
 */
package t3.utils.connectiontreemodel;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

import t3.utils.gui.ImageSource;

public class ConnectionTreeLabelProvider extends LabelProvider {

  /**
   * Loaded once, when each provider instance is constructed.
   */
  private final Image iconConn = ImageSource
      .getImage("/t3/utils/fc/connection/16x16/database_server.png");
  private final Image iconDB = ImageSource.getImage("/t3/utils/fc/connection/16x16/database.png");
  private final Image iconColl = ImageSource
      .getImage("/t3/utils/fc/connection/16x16/collection.png");
  private final Image iconNewColl = ImageSource
      .getImage("/t3/utils/fc/connection/16x16/new_collection_tz.png");
  private final Image iconServerJs = ImageSource.getImage("/t3/utils/fc/connection/16x16/code.png");
  private final Image iconGridFs = ImageSource.getImage("/t3/utils/fc/connection/16x16/gridfs.png");
  private final Image iconUsers = ImageSource.getImage("/t3/utils/fc/connection/16x16/users.png");
  private final Image iconIndexes = ImageSource.getImage("/t3/utils/fc/connection/16x16/index.png");

  @Override
  public String getText(Object element) {
    if (element instanceof ConnectionNode) {
      return ((ConnectionNode) element).getName();
    }
    if (element instanceof DatabaseNode) {
      return ((DatabaseNode) element).getName();
    }
    if (element instanceof CollectionNode) {
      return ((CollectionNode) element).getName();
    }
    if (element instanceof IndexNode) {
      return ((IndexNode) element).getName();
    }

    // Unknown element types show empty text.
    return "";
  }

  @Override
  public Image getImage(Object element) {
    if (element instanceof ConnectionNode) {
      return iconConn;
    }
    if (element instanceof DatabaseNode) {
      return iconDB;
    }
    if (element instanceof CollectionNode) {
      // A placeholder shows as text only, such as "Loading...".
      if (((CollectionNode) element).isPlaceholder()) {
        return null;
      }
      String collName = ((CollectionNode) element).getName();
      if (collName.equals("system.js")) {
        return iconServerJs;
      }
      if (collName.equals("system.users")) {
        return iconUsers;
      }
      if (collName.equals("system.indexes")) {
        return iconIndexes;
      }
      // Tested before isNew, so a new "fs.files" that has a matching "fs.chunks" still gets the
      // GridFS icon.
      if (((CollectionNode) element).isGridFsBucket()) {
        return iconGridFs;
      }
      if (((CollectionNode) element).isNew()) {
        return iconNewColl;
      }
      return iconColl;
    }
    if (element instanceof IndexNode) {
      if (((IndexNode) element).isPlaceholder()) {
        return null;
      }
      return iconIndexes;
    }

    // Other element types fall back to LabelProvider's default image.
    return super.getImage(element);
  }

}
