/*
 * Checks how ConnectionPool shares connections through attach and detach counts. The connect
 * helper waits on the UI loop for the pool's callback and returns both connections handed to it. A
 * second connect for an info with the same id gets the open connection back without a new
 * connector connect. The last detach closes it, and shutdown closes whatever is still pooled.
 */
package t3.utils.connman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import t3.utils.SwtTestSupport;

public class ConnectionPoolTest {

	private final FakeDBServerConnector connector = new FakeDBServerConnector();
	private final ConnectionPool pool = new ConnectionPool(new ConnectionManager(connector));

	/** Connects through the pool and waits for the callback on the UI thread. */
	private Connection[] connect(ConnectionInfo info) {
		// Slot 0 receives the old connection passed to the callback, slot 1 the refreshed one.
		final Connection[] result = new Connection[2];
		pool.connect(info, null, (old, refreshed) -> {
			result[0] = old;
			result[1] = refreshed;
		});
		SwtTestSupport.runUntil(() -> result[1] != null);
		return result;
	}

	@Test
	public void connectReusesTheOpenConnectionAndTheLastDetachClosesIt() {
		final ConnectionInfo info = new ConnectionInfo();
		final Connection connection = connect(info)[1];
		assertEquals("client-1", connection.getClient());
		assertEquals(List.of("shop", "admin"), connection.getDatabaseNames());

		// A copy of the info, so it carries the same id.
		final ConnectionInfo sameId = new ConnectionInfo(info);
		final Connection[] again = connect(sameId);
		assertSame(connection, again[0]);
		assertSame(connection, again[1]);
		assertEquals(1, connector.connected.size());

		// Two holders exist: the first detach leaves one and keeps the client open, and the second
		// reaches zero and closes it.
		assertEquals(1, pool.detach(connection));
		assertTrue(connection.isConnected());
		assertEquals(0, pool.detach(connection));
		assertFalse(connection.isConnected());
		assertEquals(List.of("client-1"), connector.closed);
	}

	@Test
	public void failedConnectIsNotPooledAndShutdownClosesTheRest() {
		connector.failNext = new ConnectionManagerException("refused", ConnectionManagerException.ErrType.CONNECTION_ERROR);
		// A failed connect still calls back, with a connection that has no client.
		assertNull(connect(new ConnectionInfo())[1].getClient());

		final Connection first = connect(new ConnectionInfo())[1];
		final Connection second = connect(new ConnectionInfo())[1];
		// attach returns the new count: one from the connect plus this one.
		assertEquals(2, pool.attach(first));
		pool.shutdown();
		assertFalse(first.isConnected());
		assertFalse(second.isConnected());
		// Both live connections are closed; the failed one never had a client to close.
		assertEquals(2, connector.closed.size());
	}
}
