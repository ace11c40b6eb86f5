/*
 * Models one server connection as the tree root, holding its DatabaseNode children. refresh
 * rebuilds the database list from the Connection's names in sorted order and gives each database a
 * "Loading..." placeholder, so its collections are fetched only when it is expanded.
 */
package t3.utils.connectiontreemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import t3.utils.connman.Connection;

public class ConnectionNode {

  private Connection connection;
  private final List<DatabaseNode> databases = new ArrayList<>();
  private boolean includeSystemCollections;

  public ConnectionNode(Connection connection) {
    // Defaults to including system collections.
    this(connection, true);
  }

  /**
   * get databases for a server
   *
   * @param connection
   * @param includeSystemCollections
   */
  public ConnectionNode(Connection connection, boolean includeSystemCollections) {
    refresh(connection, includeSystemCollections);
  }

  public void refresh(Connection connection, boolean includeSystemCollections) {
    // The connection is stored before any DatabaseNode is built, because each DatabaseNode reads
    // it to build its path.
    this.connection = connection;
    this.includeSystemCollections = includeSystemCollections;
    databases.clear();
    
    List<String> dbNames = connection.getDatabaseNames();
    // With null names the list is left empty.
    if (null == dbNames) {
      return;
    }
    
    // The TreeSet sorts the names and drops duplicates, so ["local","admin","admin"] becomes
    // admin, local.
    for (String dbName : new TreeSet<>(dbNames)) { // treeset for sorting
      // The DatabaseNode constructor adds itself via addDatabase.
      DatabaseNode databaseNode = new DatabaseNode(dbName, this);
      databaseNode.addLoadPlaceholder();
    } 
  }

  public String getName() {
    return connection.getCurrentConnectionShortString();
  }

  public List<DatabaseNode> getDatabases() {
    return databases;
  }

  public Connection getConnection() {
    return connection;
  }

  public boolean isIncludeSystemCollections() {
    return includeSystemCollections;
  }

  void addDatabase(DatabaseNode db) {
    databases.add(db);
  }

  public void removeDatabase(DatabaseNode databaseNode) {
    databases.remove(databaseNode);
  }

  public DatabaseNode getDatabase(String databaseName) {
    for (DatabaseNode databaseNode : databases) {
      if (databaseNode.getName().equals(databaseName)) {
        return databaseNode;
      }
    }

    return null;
  }

}
