/*
 * Answers DBServerConnector calls from fixed in-memory data: databases shop and admin, their
 * collections and indexes, and three replica set members rs1 to rs3 on port 27017, with rs2
 * primary. Connect, both replica-set status calls and the collection and index reads all pass
 * through failIfAsked. So a test arms failNext once, and only the next of those calls throws;
 * connect can also be held on gate. Connects and closes go into lists that tests read afterwards,
 * and each connection's client name comes from the running connect count. URIs use the schemes
 * fake and fake-rs, read by fromUri and written by toUri.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the calling application's DBServerConnector: a server with fixed databases, collections,
 * indexes and replica set members. Records what it was asked; connect can be held or made to fail.
 */
public class FakeDBServerConnector implements DBServerConnector {

	/** Database name to collection name to index names. */
	public final Map<String, Map<String, List<String>>> server = new LinkedHashMap<>();
	public final List<DBReplicaMemberDescription> replicaMembers = new ArrayList<>();
	/**
	 * The info of each successful connect, in order; its size also numbers the client names.
	 */
	public final List<ConnectionInfo> connected = Collections.synchronizedList(new ArrayList<>());
	/**
	 * The argument of each close, in order; both lists are synchronized wrappers so they can be
	 * appended to and read from different threads.
	 */
	public final List<Object> closed = Collections.synchronizedList(new ArrayList<>());
	/** Thrown by the next connect, discovery or collection/index name read, then cleared. */
	public volatile ConnectionManagerException failNext;
	/** When set, connect waits for it (at most 10 s) before answering. */
	public volatile CountDownLatch gate;

	public FakeDBServerConnector() {
		// shop keeps orders before system.views, and the outer LinkedHashMap keeps shop before
		// admin, so names come back in that order.
		final Map<String, List<String>> shop = new LinkedHashMap<>();
		shop.put("orders", List.of("_id_", "customer_1"));
		shop.put("system.views", List.of("_id_"));
		server.put("shop", shop);
		server.put("admin", new LinkedHashMap<>(Map.of("system.users", List.of("_id_"))));
		for (int i = 1; i <= 3; i++) {
			final DBReplicaMemberDescription member = new DBReplicaMemberDescription();
			member.setHost("rs" + i);
			member.setPort(27017);
			// Only rs2 is primary; rs1 and rs3 report SECONDARY.
			member.getRecentState().primary = i == 2;
			member.getRecentState().stateStr = i == 2 ? "PRIMARY" : "SECONDARY";
			replicaMembers.add(member);
		}
	}

	private void failIfAsked() throws ConnectionManagerException {
		// The armed exception is read and cleared before it is thrown, so one armed failure fails
		// only one call.
		final ConnectionManagerException ex = failNext;
		failNext = null;
		if (ex != null) {
			throw ex;
		}
	}

	@Override
	public Connection connect(ConnectionInfo connectionInfo) throws ConnectionManagerException {
		final CountDownLatch latch = gate;
		if (latch != null) {
			try {
				// A timeout is not treated as a failure: after 10 seconds the connect simply goes
				// on.
				latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and carries on connecting.
				Thread.currentThread().interrupt();
			}
		}
		// Checked after the wait, so a failure armed while connect is held still applies; checked
		// before recording, so failed connects are not counted.
		failIfAsked();
		connected.add(connectionInfo);
		// The name uses the count after adding: the first connect gives client-1, the second
		// client-2.
		final Connection connection = new Connection(connectionInfo, "client-" + connected.size(), this);
		connection.setServerVersion("4.0.3");
		return connection;
	}

	@Override
	public void close(Object connection) {
		closed.add(connection);
	}

	@Override
	public boolean refreshDatabaseNames(Connection connection, boolean allowSelection) {
		// Always succeeds, setting the names in map order: shop, admin.
		connection.setDatabaseNames(new ArrayList<>(server.keySet()));
		return true;
	}

	/** Reads "fake://host:port" and "fake-rs://host:port,host:port" (the first member preferred). */
	@Override
	public ConnectionInfo fromUri(String uri) {
		final ConnectionInfo info = new ConnectionInfo();
		if (uri.startsWith("fake://")) {
			final DBServerDescription server = DBServerDescription.fromString(uri.substring(7));
			info.setServer(server.getHost());
			info.setPort(Integer.toString(server.getPort()));
			return info;
		}
		if (uri.startsWith("fake-rs://")) {
			final List<DBReplicaMemberDescription> members = new ArrayList<>();
			for (String address : uri.substring(10).split(",")) {
				members.add(DBReplicaMemberDescription.fromDBServerDescription(DBServerDescription.fromString(address)));
			}
			members.get(0).setPreferred(true);
			info.setConnectionMode(ConnectionInfo.CONNECTION_MODES.REPLICA);
			info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.PREFERRED);
			info.setReplicaMembers(members.toArray(new DBReplicaMemberDescription[0]));
			return info;
		}
		// Any other scheme gives null.
		return null;
	}

	@Override
	public String toUri(ConnectionInfo info, boolean includePasswords, boolean includeExtensions) {
		String user = "";
		if (info.isUseAuthentication()) {
			// With authentication, user bob and password pw give "bob:pw@", or "bob@" when
			// passwords are left out.
			user = info.getUserName() + (includePasswords ? ":" + new String(info.getUserPassword()) : "") + "@";
		}
		return "fake://" + user + info.getServer() + ":" + info.getPort() + (includeExtensions ? "?ssh=" + info.isUseSSH() : "");
	}

	@Override
	public DBReplicaSetDescription discoverReplicaSetStatus(ConnectionInfo connectionInfo)
			throws ConnectionManagerException {
		failIfAsked();
		final DBReplicaSetDescription description = new DBReplicaSetDescription();
		// The same member objects are added on each call, not copies.
		description.getMembers().addAll(replicaMembers);
		return description;
	}

	@Override
	public DBReplicaSetDescription queryReplicaSetStatus(Connection connection) throws ConnectionManagerException {
		// Delegates, so an armed failNext fails this call too.
		return discoverReplicaSetStatus(connection.getConnectionInfo());
	}

	@Override
	public List<String> getCollectionNames(Connection connection, String databaseName) throws ConnectionManagerException {
		failIfAsked();
		// Returns a new list, so callers that change it leave the fake's map untouched.
		return new ArrayList<>(server.get(databaseName).keySet());
	}

	@Override
	public List<String> getIndexNames(Connection connection, String databaseName, String collectionName)
			throws ConnectionManagerException {
		failIfAsked();
		return new ArrayList<>(server.get(databaseName).get(collectionName));
	}
}
