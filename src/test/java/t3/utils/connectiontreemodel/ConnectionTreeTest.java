/*
 * Builds a connection tree on a real shell against the fake connector and checks what its lazily
 * filled nodes show. setUp connects once through ConnectionManager.reconnect and runs the event
 * loop until the callback delivers the connection. The shop helper then sets a single
 * ConnectionNode as the viewer's input, expands the shop database and waits until the "Loading..."
 * placeholder has been replaced. Arming the fake's failNext makes the next collection or index
 * read throw, which is how the failure test reaches "Couldn't load!" and then recovers with a
 * plain refresh.
 */
package t3.utils.connectiontreemodel;

import static org.junit.Assert.assertEquals;
import static t3.utils.SwtTestSupport.texts;

import java.util.List;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.ConnectionManagerException;
import t3.utils.connman.FakeDBServerConnector;

public class ConnectionTreeTest {

	/** The calling application's tree: no menu items. */
	private static class Tree extends AbstractConnectionsTree {
		Tree(Composite parent) {
			super(parent);
			connTreeContents.setShowIndexes(true);
		}

		@Override
		protected void fillPopupMenu() {
		}
	}

	private final FakeDBServerConnector connector = new FakeDBServerConnector();
	private Shell shell;
	private Tree tree;
	private Connection connection;

	@Before
	public void setUp() {
		shell = new Shell(SwtTestSupport.display());
		shell.setLayout(new FillLayout());
		tree = new Tree(shell);
		shell.setSize(400, 400);
		shell.open();
		new ConnectionManager(connector).reconnect(new ConnectionInfo(), shell,
				(old, refreshed) -> connection = refreshed);
		SwtTestSupport.runUntil(() -> connection != null);
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	/** Shows the connection, expands "shop" and waits for its collections. */
	private TreeItem shop(boolean includeSystemCollections) {
		tree.getConnTreeViewer().setInput(List.of(new ConnectionNode(connection, includeSystemCollections)));
		final TreeItem root = tree.getConnTree().getItem(0);
		// The fake holds shop before admin, yet the tree shows admin first, so shop is child 1.
		assertEquals(List.of("admin", "shop"), texts(root.getItems()));
		final DatabaseNode shop = (DatabaseNode) root.getItem(1).getData();
		tree.getConnTreeViewer().expandToLevel(shop, 1);
		// Expansion first shows a "Loading..." child; the wait ends only when the node reports
		// loaded collections and a real child has taken the placeholder's place.
		SwtTestSupport.runUntil(() -> shop.hasLoadedCollections() && root.getItem(1).getItemCount() > 0
				&& !"Loading...".equals(root.getItem(1).getItem(0).getText()));
		return root.getItem(1);
	}

	@Test
	public void treeLoadsCollectionsWithoutSystemCollectionsAndIndexes() {
		final TreeItem shop = shop(false);
		// With system collections left out, the fake's system.views is hidden and only orders
		// remains.
		assertEquals(List.of("orders"), texts(shop.getItems()));

		final CollectionNode orders = (CollectionNode) shop.getItem(0).getData();
		tree.getConnTreeViewer().expandToLevel(orders, 1);
		SwtTestSupport.runUntil(() -> orders.hasLoadedIndices() && shop.getItem(0).getItemCount() == 2
				&& !"Loading...".equals(shop.getItem(0).getItem(0).getText()));
		// These are the fake's two index names for orders, in the fake's order.
		assertEquals(List.of("_id_", "customer_1"), texts(shop.getItem(0).getItems()));
	}

	@Test
	public void aFailedRefreshShowsCouldNotLoadUntilARefreshSucceeds() {
		final TreeItem shop = shop(false);
		tree.getConnTree().setSelection(shop);
		// The armed failure is consumed by the collection read that this refresh triggers.
		connector.failNext = new ConnectionManagerException("down", ConnectionManagerException.ErrType.READ_ERROR);
		tree.refreshDatabase();
		SwtTestSupport.runUntil(() -> List.of("Couldn't load!").equals(texts(shop.getItems())));
		// Flushing pending events and checking again shows that the error row stays and is not
		// overwritten by a later update.
		SwtTestSupport.flush();
		assertEquals(List.of("Couldn't load!"), texts(shop.getItems()));
		// The failed read cleared failNext, so this refresh succeeds and orders comes back.
		tree.refreshDatabase();
		SwtTestSupport.runUntil(() -> List.of("orders").equals(texts(shop.getItems())));

		final TreeItem orders = shop.getItem(0);
		tree.getConnTreeViewer().expandToLevel(orders.getData(), 1);
		SwtTestSupport.runUntil(() -> List.of("_id_", "customer_1").equals(texts(orders.getItems())));
		tree.getConnTree().setSelection(orders);
		// The same cycle for indexes: a failed collection refresh shows the error under orders,
		// and a second refresh brings both indexes back.
		connector.failNext = new ConnectionManagerException("down", ConnectionManagerException.ErrType.READ_ERROR);
		tree.refreshCollection();
		SwtTestSupport.runUntil(() -> List.of("Couldn't load!").equals(texts(orders.getItems())));
		SwtTestSupport.flush();
		assertEquals(List.of("Couldn't load!"), texts(orders.getItems()));
		tree.refreshCollection();
		SwtTestSupport.runUntil(() -> List.of("_id_", "customer_1").equals(texts(orders.getItems())));
	}

	@Test
	public void treeShowsSystemCollectionsWhenAsked() {
		// Asked to include system collections, the tree lists system.views after orders.
		assertEquals(List.of("orders", "system.views"), texts(shop(true).getItems()));
	}
}
