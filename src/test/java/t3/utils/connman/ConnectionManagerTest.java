/*
 * Exercises the connection manager window and its dialogs end to end. It covers saving, cloning,
 * editing, deleting and reordering connections; failed and repeated connects; quick and direct
 * connects; connection tests; URI import and export; and replica-set member choice. Dialog steps
 * are scripted with DialogScript, keyed by window title or, with when, by a condition. Its run
 * returns what the blocking call returned: null when the window is simply closed, or the
 * Connection made. Each test begins with the tool's connections.xml deleted, so the saved list
 * starts empty, and FakeDBServerConnector answers the server calls and records connects and
 * closes.
 */
package t3.utils.connman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static t3.utils.SwtTestSupport.findAll;
import static t3.utils.SwtTestSupport.findButton;
import static t3.utils.SwtTestSupport.fire;
import static t3.utils.SwtTestSupport.key;
import static t3.utils.SwtTestSupport.press;
import static t3.utils.SwtTestSupport.pressTool;
import static t3.utils.SwtTestSupport.shell;
import static t3.utils.SwtTestSupport.textAfter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.App;
import t3.utils.DialogScript;
import t3.utils.SwtTestSupport;
import t3.utils.ToolStartup;
import t3.utils.connman.ConnectionManagerException.ErrType;

public class ConnectionManagerTest {

	/**
	 * Label used to find the name field in the New, Edit and Clone dialogs.
	 */
	private static final String NAME_LABEL = "Enter a name for this connection:";

	private FakeDBServerConnector connector;
	private ConnectionManager manager;
	private Path file;
	private Shell parent;

	@Before
	public void setUp() throws Exception {
		parent = new Shell(SwtTestSupport.display());
		parent.open();
		ToolStartup.start();
		file = App.getPathToolSettings(App.T3Tools.DM, "connections.xml");
		// Deleting the saved list gives every test an empty start; the quick-connect test later
		// relies on the file still being absent.
		Files.deleteIfExists(file);
		connector = new FakeDBServerConnector();
		manager = new ConnectionManager(connector);
	}

	@After
	public void tearDown() {
		parent.dispose();
		// Resets the current tool so the next test does not inherit the one set during startup.
		App.setCurrentTool(App.T3Tools.Unknown);
	}

	/** A script that starts with the window's New Connection button. */
	private static DialogScript newConnection() {
		return new DialogScript().on("Connection Manager", s -> pressTool(s, "New Connection"));
	}

	/** Adds closing the window to the script and runs the window. */
	private void runWindow(DialogScript script) {
		// Closing the window without connecting makes show return null, which is asserted here.
		assertNull(script.on("Connection Manager", s -> press(s, "Close")).run(() -> manager.show(parent)));
	}

	/** Saves a connection through the New Connection dialog; more fills the dialog first. */
	private void addConnection(String name, Consumer<Shell> more) {
		runWindow(newConnection().on("New Connection", s -> {
			textAfter(s, NAME_LABEL).setText(name);
			more.accept(s);
			press(s, "Save");
		}));
	}

	private static Table table() {
		// The window's connection list is its first Table.
		return findAll(shell("Connection Manager"), Table.class).get(0);
	}

	private static String[] rows() {
		return Arrays.stream(table().getItems()).map(TableItem::getText).toArray(String[]::new);
	}

	private static void useAuthentication(Shell s, String user, String password) {
		press(s, "Use authentication");
		textAfter(s, "User name:").setText(user);
		textAfter(s, "Password:").setText(password);
	}

	@Test
	public void windowNewEditCloneDeleteAndDragChangeTheList() {
		addConnection("alpha", s -> { });
		addConnection("beta", s -> { });
		// Alpha's id is kept to check at the end which row still holds the original entry rather
		// than a copy.
		final UUID alphaId = manager.getConnectionInfo(0).getId();

		assertNull(new DialogScript().on("Connection Manager", s -> {
			assertArrayEquals(new String[] { "alpha", "beta" }, rows());
			table().setSelection(0);
			pressTool(s, "Clone");
		}).on("Clone Connection", s -> {
			textAfter(s, NAME_LABEL).setText("alpha copy");
			press(s, "Save");
		}).on("Connection Manager", s -> {
			table().setSelection(2);
			pressTool(s, "Edit");
		}).on("Edit Connection", s -> {
			textAfter(s, NAME_LABEL).setText("gamma");
			press(s, "Save");
		}).on("Connection Manager", s -> {
			assertArrayEquals(new String[] { "alpha", "alpha copy", "gamma" }, rows());
			table().setSelection(1);
			// Deleting row 1 asks for confirmation; after OK the list is alpha, gamma.
			pressTool(s, "Delete");
		}).on("Are you sure?", s -> press(s, "OK")).on("Connection Manager", s -> {
			// what the drop adapter asks for: gamma dragged above alpha, then alpha copied below gamma
			manager.shuffle(manager.getConnectionInfo(0), 1, false, false);
			manager.shuffle(manager.getConnectionInfo(0), 1, true, true);
			assertArrayEquals(new String[] { "gamma", "alpha", "alpha" }, rows());
			press(s, "Close");
		}).run(() -> manager.show(parent)));

		// The row with alpha's original id ends at index 2, while index 1 has a new id, so the
		// copy is the upper of the two alpha rows.
		assertEquals(alphaId, manager.getConnectionInfo(2).getId());
		assertNotEquals(alphaId, manager.getConnectionInfo(1).getId());
	}

	@Test
	public void failedConnectShowsTheErrorAndTheWindowConnectsAgain() {
		addConnection("local", s -> { });
		// The next connect throws a connection error that carries a host and a port.
		connector.failNext = new ConnectionManagerException("localhost", "27017", "refused", ErrType.CONNECTION_ERROR);

		final Connection connection = new DialogScript().on("Connection Manager", s -> {
			table().setSelection(0);
			// A double-click on the selected row starts the connect.
			fire(table(), SWT.MouseDoubleClick);
		}).on("Connection Status", s -> {
			assertEquals("Failed", findAll(s, Table.class).get(0).getItem(0).getText(1));
			// The shown error is the host and port in brackets, followed by the message.
			assertEquals("[localhost:27017] refused", findAll(s, Text.class).get(0).getText());
			press(s, "OK");
		}).when(() -> findButton(shell("Connection Manager"), "Connect").isEnabled(), () -> key(table(), SWT.CR, 0))
				.run(() -> manager.show(parent));

		assertEquals(List.of("shop", "admin"), connection.getDatabaseNames());
		assertEquals("localhost:27017", connection.getCurrentServer().toString());
		// The fake reports version 4.0.3, which passes a 4.0.0 check.
		assertTrue(connection.isVersionOrLater(4, 0, 0));
		// The failed attempt threw before the fake recorded it, so only the successful connect is
		// counted.
		assertEquals(1, connector.connected.size());
	}

	@Test
	public void savedListKeepsEncryptedPasswordsAndTheEditedId() throws Exception {
		addConnection("prod", s -> useAuthentication(s, "admin", "s3cret"));
		final UUID id = manager.getConnectionInfo(0).getId();
		runWindow(new DialogScript().on("Connection Manager", s -> pressTool(s, "Edit"))
				.on("Edit Connection", s -> {
					textAfter(s, NAME_LABEL).setText("production");
					press(s, "Save");
				}));
		// After saving, the file must not contain the plain password.
		assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("s3cret"));

		// A new manager reads the list back from the file: one entry, still with the id it had
		// before the rename.
		manager = new ConnectionManager(connector);
		assertEquals(1, manager.getNumberConnectionInfos());
		assertEquals(id, manager.getConnectionInfo(0).getId());
		final Connection connection = new DialogScript().on("Connection Manager", s -> {
			assertArrayEquals(new String[] { "production" }, rows());
			press(s, "Connect");
		}).run(() -> manager.show(parent));

		// After the reload, the connection gets back the original plain password and user.
		assertEquals("s3cret", new String(connection.getConnectionInfo().getUserPassword()));
		assertEquals("admin", connection.getCurrentUser().getName());
	}

	@Test
	public void quickConnectFromTheWindowConnectsWithoutSaving() {
		final Connection connection = new DialogScript().on("Connection Manager", s -> {
			key(table(), SWT.CR, 0); // nothing selected: nothing happens, the table stays usable
			assertTrue("the table stays enabled", table().getEnabled());
			// Opens the Quick Connect dialog from the toolbar.
			pressTool(s, "Quick Connect");
		}).on("Quick Connect", s -> {
			textAfter(s, "Server:").setText("db.example");
			press(s, "Connect");
		}).run(() -> manager.show(parent));

		// Only the server was typed, so the port shown is 27017.
		assertEquals("db.example:27017", connection.getCurrentServer().toString());
		// A quick connect is marked one-off, is not added to the list and never creates the
		// settings file.
		assertTrue(connection.getConnectionInfo().isOneOff());
		assertEquals(0, manager.getNumberConnectionInfos());
		assertFalse(Files.exists(file));
	}

	@Test
	public void directConnectByIdCanBeCancelledAndConnects() {
		addConnection("direct", s -> { });
		final UUID id = manager.getConnectionInfo(0).getId();
		// The gate holds the fake's connect until it is counted down, so the direct-connect dialog
		// is still waiting when Cancel is pressed.
		connector.gate = new CountDownLatch(1);

		assertNull(new DialogScript().on("direct", s -> press(s, "Cancel"))
				.run(() -> manager.showDirectConnectToUUID(id, parent)));
		// Releasing the gate lets the held connect finish after the cancel; the wait checks that
		// the client it made, client-1, is then closed.
		connector.gate.countDown();
		SwtTestSupport.runUntil(() -> connector.closed.contains("client-1"));

		connector.gate = null;
		// With no gate the connect completes without any window step, and the returned connection
		// belongs to the saved entry.
		final Connection connection = new DialogScript().run(() -> manager.showDirectConnectToUUID(id, parent));
		assertEquals(id, connection.getConnectionInfo().getId());
		assertTrue(connection.isConnected());
	}

	@Test
	public void connectionTestReportsItsResultAndMembersFromAUriAreEditedAndDiscovered() {
		// The first test succeeds and shows OK in row 1 of the status table; the next, with an
		// authentication failure armed, shows Failed in row 0.
		runWindow(newConnection().on("New Connection", s -> press(s, "Test Connection")).on("Connection Status", s -> {
			assertEquals("OK", findAll(s, Table.class).get(0).getItem(1).getText(1));
			press(s, "OK");
		}).when(() -> findButton(shell("New Connection"), "Test Connection").isEnabled(), () -> {
			connector.failNext = new ConnectionManagerException("bad auth", ErrType.AUTHENTICATION_ERROR);
			press(shell("New Connection"), "Test Connection");
		}).on("Connection Status", s -> {
			assertEquals("Failed", findAll(s, Table.class).get(0).getItem(0).getText(1));
			press(s, "OK");
		}).when(() -> findButton(shell("New Connection"), "Test Connection").isEnabled(), () -> {
			press(shell("New Connection"), "From URI...");
		}).on("Import URI", s -> {
			// Two members are read; the fake's fromUri marks the first as preferred, and the list
			// shows it with a "(preferred)" suffix.
			findAll(s, Text.class).get(0).setText("fake-rs://rs1:27017,rs9:1");
			press(s, "OK");
		}).on("New Connection", s -> {
			final org.eclipse.swt.widgets.List members = findAll(s, org.eclipse.swt.widgets.List.class).get(0);
			assertArrayEquals(new String[] { "rs1:27017  (preferred)", "rs9:1 " }, members.getItems());
			members.setSelection(0);
			// Default selection on a member opens its edit dialog.
			fire(members, SWT.DefaultSelection);
		}).on("Edit Replica Set Member", s -> {
			textAfter(s, "Port:").setText("27018");
			press(s, "OK");
		}).on("New Connection", s -> {
			final org.eclipse.swt.widgets.List members = findAll(s, org.eclipse.swt.widgets.List.class).get(0);
			assertEquals("rs1:27018  (preferred)", members.getItem(0));
			// The script then waits until the member list holds three entries, and checks the
			// fake's primary rs2 at index 1.
			press(s, "Discover");
		}).when(() -> findAll(shell("New Connection"), org.eclipse.swt.widgets.List.class).get(0).getItemCount() == 3,
				() -> {
					final Shell s = shell("New Connection");
					assertEquals("rs2:27017 [PRIMARY]", findAll(s, org.eclipse.swt.widgets.List.class).get(0).getItem(1));
					// Cancelling discards the new connection, so nothing is saved.
					press(s, "Cancel");
				}));
		assertEquals(0, manager.getNumberConnectionInfos());
	}

	@Test
	public void toUriShowsTheConnectorsUriWithAndWithoutPasswords() {
		runWindow(newConnection().on("New Connection", s -> {
			useAuthentication(s, "bob", "pw");
			press(s, "To URI...");
		}).on("Export URI", s -> {
			final Text uri = findAll(s, Text.class).get(0);
			// The fake's URI holds the user, the password, the default server localhost:27017 and
			// the ssh flag.
			assertEquals("fake://bob:pw@localhost:27017?ssh=false", uri.getText());
			// Pressing the option once drops the password, so it starts switched on.
			press(s, "Include passwords");
			assertEquals("fake://bob@localhost:27017?ssh=false", uri.getText());
			press(s, "Close");
		}).on("New Connection", s -> press(s, "Cancel")));
	}

	private Connection reconnect(ConnectionInfo info) {
		// A one-element array lets the callback lambda store its result.
		final Connection[] result = new Connection[1];
		manager.reconnect(info, parent, (old, refreshed) -> result[0] = refreshed);
		// reconnect answers through the callback, so the event loop runs until the result arrives.
		SwtTestSupport.runUntil(() -> result[0] != null);
		return result[0];
	}

	@Test
	public void replicaSetConnectionIsOnTheMemberItAskedFor() {
		// Only rs3 is given; with the PRIMARY preference the connection lands on rs2, the fake's
		// primary, and with PREFERRED it stays on rs3, the member fromUri marked preferred.
		final ConnectionInfo info = connector.fromUri("fake-rs://rs3:27017");
		info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.PRIMARY);
		assertEquals("rs2:27017 [:PRIMARY]", reconnect(info).getCurrentServerShortString());
		info.setReplicaConnectionPrefs(ConnectionInfo.REPLICA_CONNECTION_PREFS.PREFERRED);
		assertEquals("rs3:27017 [:SECONDARY]", reconnect(info).getCurrentServerShortString());
	}

	@Test
	public void anErrorArrivingAfterTheDialogClosedIsIgnored() {
		final ConnectionManagerException ex = new ConnectionManagerException("late", ErrType.CONNECTION_ERROR);
		// Neither dialog is opened or given a parent; showError must return without throwing,
		// which is all this test checks.
		new DirectConnectDialog(null, manager).showError(new ConnectionInfo(), ex);
		new ConnectionDialog(null, manager).showError(new ConnectionInfo(), ex);
	}
}
