package t3.utils.connman;

import java.util.List;

/**
 * Backend that opens, closes and queries database connections for the connection manager.
 */
public interface DBServerConnector {
	/**
	 * Performs the actual database connection or throws a
	 * ConnectionManagerException on error.
	 * 
	 * @param connectionInfo
	 * @throws ConnectionManagerException
	 */
	public Connection connect(ConnectionInfo connectionInfo) throws ConnectionManagerException;

	public void close(Object connection);

	/**
	 * @param connection
	 * @param allowSelection
	 * @throws ConnectionManagerException
	 */
	public boolean refreshDatabaseNames(Connection connection, boolean allowSelection)
			throws ConnectionManagerException;

	/**
	 * Returns the connection info for this expected mongo uri
	 * 
	 * @param mongoDBUri
	 */
	public ConnectionInfo fromUri(String mongoDBUri);

	/**
	 * The two flags decide whether passwords and extension settings appear in the URI.
	 */
	public String toUri(ConnectionInfo connectionInfo, boolean includePasswords, boolean includeExtensions);

	/**
	 * Contacts the server and expects to find a replicaset. Returns the replicaset
	 * configuration.
	 * 
	 * @param connectionInfo
	 * @throws ConnectionManagerException
	 */
	public DBReplicaSetDescription discoverReplicaSetStatus(ConnectionInfo connectionInfo)
			throws ConnectionManagerException;

	/**
	 * Unlike discoverReplicaSetStatus, this works over a connection that is already open.
	 */
	public DBReplicaSetDescription queryReplicaSetStatus(Connection connection) throws ConnectionManagerException;

	public List<String> getCollectionNames(Connection connection, String databaseName)
			throws ConnectionManagerException;

	public List<String> getIndexNames(Connection connection, String databaseName, String collectionName)
			throws ConnectionManagerException;
}
