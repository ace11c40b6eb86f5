/*
 * Holds the state of one open database-server connection: its settings, the connector that does
 * the server calls, the current server, the version string, the SSH session, the user and a cache
 * of database, collection and index names. The cache fills lazily. The getters that take a
 * callback return what is cached and, on a miss, start a background thread that asks the
 * connector. That thread stores the answer under the collectionsMap lock and then calls the
 * callback. Collection refreshes are numbered per database so that an older, slower refresh cannot
 * overwrite a newer one.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.pmw.tinylog.Logger;

import t3.utils.ssh.Session;
import t3.utils.userrolemanagement.containers.User;

public class Connection {

    protected ConnectionInfo connectionInfo;
    protected Object client;

    protected DBServerConnector connector;
    /**
     * Null until setDatabaseNames is called, so addDatabase and removeDatabase must not run before
     * it.
     */
    protected List<String> databaseNames = null;
    /**
     * Maps database name to collection name to index names. A collection's index list stays null
     * until refreshIndexNames fills it. This object is also the lock that guards both itself and
     * collectionsRefreshId.
     */
    protected Map<String, Map<String, List<String>>> collectionsMap = new LinkedHashMap<>();

    /**
     * Per-database number of the newest collection refresh started. A finished refresh only writes
     * its result if its number still matches this one.
     */
    protected Map<String, Integer> collectionsRefreshId = new HashMap<>();

    protected boolean isConnected;
    protected DBServerDescription currentServer;
    protected String serverVersion = "";
    protected Session sshSession;
    protected User currentUser = null;

    /**
     * @param client Backpointer to the related client.
     */
    public Connection(ConnectionInfo connectionInfo, Object client, DBServerConnector connector) {
        this.connectionInfo = connectionInfo;
        this.client = client;
        this.connector = connector;
        // A new connection starts as connected, and close is the only method here that clears the
        // flag.
        isConnected = true;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The clone gets the same object references, so its database list and collection cache are
        // the very objects the original uses. Changes through either one show in both.
        Connection clone = new Connection(this.connectionInfo, this.client, this.connector);
        clone.isConnected = this.isConnected;
        clone.currentServer = this.currentServer;
        clone.databaseNames = this.databaseNames;
        clone.sshSession = this.sshSession;
        clone.currentUser = this.currentUser;
        clone.serverVersion = this.serverVersion;
        clone.collectionsMap = this.collectionsMap;
        return clone;
    }

    /**
     * Assigns the other connection's fields by reference, so afterwards both connections share one
     * database list and one collection cache.
     */
    public void copyFrom(Connection from) {
        this.connectionInfo = from.connectionInfo;
        this.client = from.client;
        this.connector = from.connector;
        this.databaseNames = from.databaseNames;
        this.collectionsMap = from.collectionsMap;
        this.isConnected = from.isConnected;
        this.serverVersion = from.serverVersion;
        this.sshSession = from.sshSession;
        this.currentServer = from.currentServer;
    }

    public DBServerDescription getCurrentServer() {
        return currentServer;
    }

    public String getCurrentServerShortString() {
        // With no server chosen yet, a placeholder is returned instead of failing on null.
        if (null == currentServer) {
            return "[disconnected]";
        }

        // In replica mode a member description shows the replica set name and state string in
        // brackets after the member text. Any other description just gets an "[RS]" suffix.
        if (connectionInfo.getConnectionMode().equals(ConnectionInfo.CONNECTION_MODES.REPLICA)) {
            if (currentServer instanceof DBReplicaMemberDescription) {
                DBReplicaMemberDescription replicaMemberDescription = (DBReplicaMemberDescription) currentServer;

                return String.format("%s [%s:%s]",
                        replicaMemberDescription.toString(),
                        replicaMemberDescription.getRecentState().replicaSetName,
                        replicaMemberDescription.getRecentState().stateStr
                );
            } else {
                return currentServer.toString() + " [RS]";
            }
        }

        return currentServer.toString();
    }

    public String getCurrentConnectionShortString() {
        // Gives "name (user@server)" when authentication is used and "name (server)" otherwise,
        // with the server part from getCurrentServerShortString.
        return String.format("%s (%s%s)",
                connectionInfo.getName(),
                connectionInfo.isUseAuthentication() ?
                        connectionInfo.getUserName() + "@" :
                        "",
                getCurrentServerShortString());
    }

    public void setCurrentServer(DBServerDescription currentServer) {
        this.currentServer = currentServer;
    }

    public Session getSshSession() {
        return sshSession;
    }

    public void setSshSession(Session sshSession) {
        this.sshSession = sshSession;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public Object getClient() {
        return client;
    }

    public void setDatabaseNames(List<String> databaseNames) {
        this.databaseNames = databaseNames;
        // Any new database list drops every cached collection and index list, so stale entries for
        // removed databases cannot be served.
        synchronized (collectionsMap) {
            collectionsMap.clear();
        }
    }

    public List<String> getDatabaseNames() {
        return databaseNames;
    }

    public void addDatabase(String databaseName) {
        databaseNames.add(databaseName);
    }

    public void removeDatabase(String databaseName) {
        databaseNames.remove(databaseName);
    }

    public List<String> getCollectionNames(String databaseName, boolean includeSystemCollections) {
        synchronized (collectionsMap) {
            Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
            if (allCollections != null) {
                List<String> collections = new ArrayList<>();
                for (String collName : allCollections.keySet()) {
                    // Names starting with "system." are left out unless includeSystemCollections
                    // is true. Each call builds a fresh list, so callers may change it.
                    if (!includeSystemCollections && collName.startsWith("system.")) {
                        continue;
                    }
                    collections.add(collName);
                }

                return collections;
            }
        }

        // Null means the database has no cache entry yet. That differs from an empty list, which
        // is what a failed refresh stores.
        return null;
    }

    public List<String> getCollectionNames(String databaseName, boolean includeSystemCollections, Function<String, Void> asyncCompletedCallback) {
        List<String> collNames = getCollectionNames(databaseName, includeSystemCollections);
        // Only a cache miss starts a refresh. The caller gets null now and learns the result later
        // through the callback, which runs on the worker thread.
        if (collNames == null) {
            refreshCollectionNames(databaseName, asyncCompletedCallback);
        }

        return collNames;
    }

    public void refreshCollectionNames(final String databaseName, final Function<String, Void> asyncCompletedCallback){
        final int refreshId;
        // The counter goes up under the lock before the thread starts. For example, two quick
        // refreshes of one database get numbers 1 and 2; if number 1 finishes last, it sees 2 as
        // current and is dropped.
        synchronized (collectionsMap){
            if(!collectionsRefreshId.containsKey(databaseName)){
                collectionsRefreshId.put(databaseName, 0);
            }

            refreshId = collectionsRefreshId.get(databaseName) + 1;
            collectionsRefreshId.put(databaseName, refreshId);
        }

        Runnable r = new Runnable(
        ) {
            @Override
            public void run() {
                String errMsg = null;
                List<String> collectionNames;
                try {
                    // Runs on its own new thread, so the connector call never blocks the caller.
                    collectionNames = connector.getCollectionNames(Connection.this, databaseName);
                } catch (ConnectionManagerException ex) {
                    Logger.debug(refreshId + ": Couldn't read collection names for " + databaseName);
                    errMsg = ex.getMessage();
                    // On failure an empty list is cached, so the database counts as loaded. The
                    // callback receives the error message instead of null.
                    collectionNames = new ArrayList<>();
                }

                boolean applyCallback = false;
                synchronized (collectionsMap) {
                    Integer currRefreshId = collectionsRefreshId.get(databaseName);
                    // A stale refresh neither writes nor calls its callback. Only the newest one
                    // for the database does both.
                    if (currRefreshId != null && refreshId != currRefreshId) {
                        Logger.debug(databaseName + " " + refreshId + ": collection names have been superseded");
                    } else {
                        // Each collection is entered with a null index list, which also throws
                        // away any index lists cached earlier for this database.
                        Map<String, List<String>> allCollections = new LinkedHashMap<>();
                        for (String collName : collectionNames) {
                            allCollections.put(collName, null);
                        }
                        collectionsMap.put(databaseName, allCollections);
                        applyCallback = true;
                    }
                }

                // The callback runs outside the lock, so it may call back into this connection's
                // getters without blocking the lock.
                if (asyncCompletedCallback != null && applyCallback) {
                    asyncCompletedCallback.apply(errMsg);
                }

                Logger.debug(refreshId + ": Finished reading collection names for " + databaseName + "  callback=" + asyncCompletedCallback);
            }
        };

        (new Thread(r)).start();
    }

    public List<String> getIndexNames(String databaseName, String collectionName) {
        synchronized (collectionsMap) {
            Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
            // Null here means the database itself is not cached. Further down, null means the
            // collection has no loaded index list.
            if (allCollections == null) {
                return null;
            }

            List<String> indices = allCollections.get(collectionName);
            if (indices != null) {
                return indices;
            }
        }

        return null;
    }

    public List<String> getIndexNames(String databaseName, String collectionName, Function<String, Void> asyncCompletedCallback) {
        List<String> indexNames = getIndexNames(databaseName, collectionName);
        // Like the collection lookup, only a miss starts a background refresh, and the caller
        // receives null in that case.
        if (indexNames == null) {
            refreshIndexNames(databaseName, collectionName, asyncCompletedCallback);
        }

        return indexNames;
    }

    public void refreshIndexNames(final String databaseName, final String collectionName, final Function<String, Void> asyncCompletedCallback) {
        Runnable r = new Runnable(
        ) {
            @Override
            public void run() {
                String errMsg = null;
                List<String> indexNames;
                try {
                    indexNames = connector.getIndexNames(Connection.this, databaseName, collectionName);
                } catch (ConnectionManagerException ex) {
                    Logger.debug("Couldn't read index names for " + databaseName + "." + collectionName);
                    errMsg = ex.getMessage();
                    indexNames = new ArrayList<>();
                }

                synchronized (collectionsMap) {
                    Map<String, List<String>> allCollections = collectionsMap.get(databaseName);
                    // The database entry can vanish while the thread runs, for example when
                    // setDatabaseNames clears the cache. The result is then dropped and no
                    // callback is made.
                    if (allCollections == null) {
                        Logger.debug("Couldn't find database to update indexes for: " + databaseName + "." + collectionName);
                        return;
                    }

                    // Adds the collection key if it was not cached yet, or replaces its index list
                    // if it was.
                    allCollections.put(collectionName, indexNames);
                }

                if (asyncCompletedCallback != null) {
                    asyncCompletedCallback.apply(errMsg);
                }

                Logger.debug("Finished reading index names for " + databaseName + "." + collectionName);
            }
        };

        (new Thread(r)).start();
    }

    public void close() {
        // Only clears the flag; the client, connector and SSH session are left as they are.
        isConnected = false;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Tokenize server version from semantic versioning string.
     * Parsing stops at the first part that is not a plain number (such as '0-rc5').
     * @return Major, minor and revision; parts that could not be parsed stay 0.
     */
    protected int[] tokenizeServerVersion(){
        int[] version = {0,0,0};

        // "4.0.3" gives {4, 0, 3}, and "3.6" gives {3, 6, 0}. "4.2.0-rc5" gives {4, 2, 0}, because
        // "0-rc5" fails to parse and stops the loop.
        String[] versionParts = serverVersion.split("\\.");
        loop:
        for(int i = 0; i<3; i++){
            if(i < versionParts.length){
                try{
                    version[i] = Integer.parseInt(versionParts[i]);
                } catch (NumberFormatException ex){
                    break loop;
                }
            } else {
                break loop;
            }
        }

        return version;
    }

    public boolean isVersionOrLater(int major, int minor, int revision) {
        int[] version = tokenizeServerVersion();
        // Compares major, then minor, then revision, and decides at the first part that differs.
        // When all three are equal the result is true, so with "3.6" the call isVersionOrLater(3,
        // 6, 0) returns true.
        if(version[0] < major){
            return false;
        } else if (version[0] > major){
            return true;
        }else if(version[1] < minor){
            return false;
        } else if (version[1] > minor){
            return true;
        } else if(version[2] < revision){
            return false;
        } else if (version[2] > revision){
            return true;
        } else {
            return true;
        }
    }

    public void setServerVersion(String version) {
        this.serverVersion = version;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    @Override
    public String toString() {
        return "Connection{" +
                "connectionInfo=" + connectionInfo +
                ", client=" + client +
                ", databaseNames=" + databaseNames +
                ", collectionsMap=" + collectionsMap +
                ", isConnected=" + isConnected +
                '}';
    }

}
