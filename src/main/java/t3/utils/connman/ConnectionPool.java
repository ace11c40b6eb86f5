package t3.utils.connman;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * Reference-counted set of open connections. Each attach must be matched by one detach. A
 * connection is closed when its count reaches zero.
 */
public class ConnectionPool {

    // keeps a map of all the open connections and the number of interested parties
    private Map<Connection, Integer> pool = new HashMap<>();

    private final ConnectionManager connectionManager;

    public ConnectionPool(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    /**
     * Increase the count on the given connection meaning that there is another object with an interest in the given connection
     * 
     * @param connection
     * @return the number of attached objects to the given connection.
     */
    public int attach(Connection connection) {
        if (connection == null) {
            return 0;
        }
        // The first attach stores 1; attaching the same connection again gives 2.
        Integer count = pool.get(connection);
        if (count == null) {
            count = 1;
        }
        else {
            count++;
        }
        pool.put(connection, count);
        return count;
    }

    /**
     * Decreases the count on the given connection meaning that there is one less object with an interest in the given connection. If count hits 0 then it will be removed and closed
     * 
     * @param connection
     * @return the number of attached objects to the given connection
     */
    public int detach(Connection connection) {
        if (connection == null) {
            return 0;
        }
        Integer count = pool.get(connection);
        // A connection not held by the pool is still closed, and 0 is returned. A count of 2 drops
        // to 1 and stays open; a count of 1 is removed and closed.
        if (count == null || count == 1) {
            pool.remove(connection);
            count = 0;
            connectionManager.closeConnection(connection);
        }
        else {
            count--;
            pool.put(connection, count);
        }
        return count;

    }

    /**
     * Reuses a pooled connection for the given info if there is one, otherwise calls the connection manager to reconnect and adds the new connection to this pool.
     * 
     * @param connectionInfo
     * @param parentShell
     * @param refreshCallback
     */
    public void connect(ConnectionInfo connectionInfo, Shell parentShell, ConnectionManager.RefreshCallback refreshCallback) {
        // A null info reports (null, null) to the callback at once, without connecting.
        if (connectionInfo == null) {
            refreshCallback.connectionRefreshed(null, null);
            return;
        }
        // Matching is by ConnectionInfo id, not by Connection identity. A match counts as a new
        // attach and reports the same connection as both old and refreshed.
        for (Connection connection : pool.keySet()) {
            if (connection.getConnectionInfo().getId().equals(connectionInfo.getId())) {
                attach(connection);
                refreshCallback.connectionRefreshed(connection, connection);
                return;
            }
        }

        connectionManager.reconnect(connectionInfo, parentShell, new ConnectionManager.RefreshCallback() {

            @Override
            public void connectionRefreshed(Connection old, Connection refreshed) {
                // Only a refreshed connection with a client enters the pool, with a count of 1 for
                // this caller. The callback runs either way.
                if (refreshed.getClient() != null) {
                    pool.put(refreshed, 1);
                }
                refreshCallback.connectionRefreshed(old, refreshed);
            }
        });

    }

    /**
     * Closes and removes all connections stored in the pool.
     */
    public void shutdown() {
        // Closes every pooled connection regardless of its count.
        for (Connection connection : pool.keySet()) {
            connectionManager.closeConnection(connection);
        }
        pool.clear();
    }

}
