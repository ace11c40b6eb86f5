/*
 * Keeps the saved connection settings in a list that is loaded from XML at construction and fully
 * rewritten after every add, edit, clone, removal or drag, and then pushed to the manager window
 * when it is open. Connect, test, quick-connect, direct-connect and replica-discovery requests run
 * on a daemon worker thread through runInBackground. Their results come back on the UI thread,
 * where deliver hands them to whichever window or dialog is still open. A per-request token in
 * pending ties each result to its request: cancelConnect, or closing the window or dialog, clears
 * it, so a late connect result is closed instead of delivered. show, showQuickConnect and
 * showDirectConnectToUUID read result fields that are set while their window or dialog is open.
 */
package t3.utils.connman;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import t3.utils.App;
import t3.utils.connman.ConnectionManagerException.ErrType;
import t3.utils.userrolemanagement.containers.User;

/**
 * Owns the saved connection list (stored under the current tool's settings folder) and opens
 * connections through the calling application's DBServerConnector. Connections are made off the
 * UI thread; every result is posted back to the UI thread, to the window or dialog that asked.
 */
public class ConnectionManager extends GUIActionHandler {

	/**
	 * AES key for the passwords and URIs ConnectionInfo stores. It must be the same on every run,
	 * or stored passwords can no longer be read.
	 */
	static final byte[] encryptionKey = "t3.utils.connman".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Resolved against the current tool on every load and save, so the file in use follows
	 * App.getCurrentTool() at the time of each call.
	 */
	private static final String CONNECTIONS_FILE = "connections.xml";

	/**
	 * reconnect always passes null as old and a non-null connection, which is closed and has no
	 * client when the connect failed.
	 */
	public interface RefreshCallback {
		void connectionRefreshed(Connection old, Connection refreshed);
	}

	/**
	 * Like Callable, but limited to the one checked exception that runInBackground hands to
	 * onResult together with the value.
	 */
	private interface Work<T> {
		T run() throws ConnectionManagerException;
	}

	private final DBServerConnector connector;
	private final ArrayList<ConnectionInfo> connectionInfos = new ArrayList<>();

	/**
	 * Non-null only while show is inside window.open(); deliver and showQuickConnect check it
	 * before closing the window.
	 */
	private ConnectionManagerWindow window;
	/**
	 * Set just before the window is closed, and read and reset by show once open() returns.
	 */
	private Connection windowResult;
	/** The open connection dialog (new, edit, clone or quick connect), or null. */
	private ConnectionDialog connectionDialog;
	/**
	 * Non-null only while showDirectConnectToUUID has its dialog open.
	 */
	private DirectConnectDialog directDialog;
	/**
	 * Shared by the quick-connect and direct-connect dialogs; it is reset before each open so a
	 * result from an earlier dialog is never returned.
	 */
	private Connection dialogResult;
	/** Identifies the running dialog request; null when none runs or it was cancelled. */
	private Object pending;

	public ConnectionManager(DBServerConnector connector) {
		this.connector = connector;
		// A missing file leaves the list empty, and so does an unreadable one, because fromXML
		// fails before addAll adds anything.
		load();
	}

	/**
	 * Opens the connection manager window. Returns the connection made from it, or null.
	 */
	public Connection show(Shell parentShell) {
		window = new ConnectionManagerWindow(parentShell, this);
		windowResult = null;
		// Selects the first row, or passes -1 for no selection when the list is empty.
		window.setConnectionInfoList(connectionInfos, connectionInfos.isEmpty() ? -1 : 0);
		try {
			window.open();
		} finally {
			// Clearing window makes a CONNECT result still in flight skip the window, and
			// cancelConnect makes connect() close that result when it arrives.
			window = null;
			cancelConnect();
		}
		final Connection result = windowResult;
		// Reset so that a later call does not return this connection again.
		windowResult = null;
		return result;
	}

	/**
	 * Closes the connection, its client and its SSH session. Null and closed connections are
	 * ignored.
	 */
	public void closeConnection(Connection connection) {
		if (connection == null || !connection.isConnected()) {
			return;
		}
		// The connection is closed first, then its client through the connector, then its SSH
		// session; a second call returns early because isConnected is then false.
		connection.close();
		if (connection.getClient() != null) {
			connector.close(connection.getClient());
		}
		if (connection.getSshSession() != null) {
			connection.getSshSession().close();
		}
	}

	/**
	 * Connects in the background and calls back on the UI thread. A failed connect is shown and
	 * reported as a connection without a client.
	 */
	public void reconnect(ConnectionInfo info, Shell parentShell, RefreshCallback callback) {
		// Does not use pending, so a reconnect can run alongside a dialog request and cannot be
		// cancelled.
		runInBackground(() -> open(info), (connection, ex) -> {
			if (ex != null) {
				if (parentShell != null && !parentShell.isDisposed()) {
					showConnectionStatus(null, info, ex, parentShell);
				}
				// Callers always get a connection object; on failure it is built from the info
				// with no client and closed at once.
				connection = new Connection(info, null, connector);
				connection.close();
			}
			callback.connectionRefreshed(null, connection);
		});
	}

	@Override
	ConnectionInfo getConnectionInfo(int selectedIndex) {
		return connectionInfos.get(selectedIndex);
	}

	@Override
	int getNumberConnectionInfos() {
		return connectionInfos.size();
	}

	@Override
	boolean connect(ConnectionInfo info, ConnectionMode mode) {
		// Only one tracked request runs at a time; false tells the caller that nothing was
		// started.
		if (info == null || isConnecting()) {
			return false;
		}
		if (mode == ConnectionMode.QUICK_CONNECT) {
			info.setOneOff(true);
		}
		// A fresh object per request lets the identity check below tell a cancelled request from a
		// later one, even after pending has been set again.
		final Object request = new Object();
		pending = request;
		runInBackground(() -> open(info), (connection, ex) -> {
			// The request was cancelled or replaced; its connection is closed, and closeConnection
			// ignores null.
			if (pending != request) {
				closeConnection(connection);
				return;
			}
			pending = null;
			deliver(mode, info, connection, ex);
		});
		return true;
	}

	private void deliver(ConnectionMode mode, ConnectionInfo info, Connection connection,
			ConnectionManagerException ex) {
		// Each branch returns after handing on a successful connection; every other path falls
		// through to the closeConnection at the end, so a test connection is always closed after
		// testOK, as is any result whose window or dialog is gone.
		switch (mode) {
		case CONNECT:
			if (window == null) {
				break;
			}
			if (connection != null) {
				windowResult = connection;
				window.close();
				return;
			}
			// A failed connect from the window shows the steps dialog and enables the actions
			// again.
			showConnectionStatus(null, info, ex, window.getShell());
			window.setActionsEnabled(true);
			window.setConnectActionsEnabled(true);
			break;
		case TEST_CONNECTION:
			if (connectionDialog != null) {
				if (connection != null) {
					connectionDialog.testOK(connection, info);
				} else {
					connectionDialog.showError(info, ex);
				}
			}
			break;
		case QUICK_CONNECT:
			if (connectionDialog == null) {
				break;
			}
			if (connection != null) {
				dialogResult = connection;
				connectionDialog.close();
				return;
			}
			connectionDialog.showError(info, ex);
			break;
		case DIRECT_CONNECT:
			if (directDialog == null) {
				break;
			}
			if (connection != null) {
				dialogResult = connection;
				directDialog.close();
				return;
			}
			directDialog.showError(info, ex);
			// The direct-connect dialog closes even on failure, after the error is shown, so
			// showDirectConnectToUUID returns null.
			directDialog.close();
			break;
		default:
			break;
		}
		closeConnection(connection);
	}

	@Override
	boolean isConnecting() {
		return pending != null;
	}

	@Override
	void cancelConnect() {
		pending = null;
	}

	@Override
	boolean beginDiscoverReplicaSet(ConnectionInfo info) {
		// Captured so the callback checks the dialog that started the discovery, even if
		// connectionDialog changes meanwhile.
		final ConnectionDialog dialog = connectionDialog;
		if (dialog == null || isConnecting()) {
			return false;
		}
		final Object request = new Object();
		pending = request;
		runInBackground(() -> connector.discoverReplicaSetStatus(info), (description, ex) -> {
			// A stale discovery has nothing to close, so it is simply ignored.
			if (pending != request || dialog.getShell() == null || dialog.getShell().isDisposed()) {
				return;
			}
			pending = null;
			if (ex != null) {
				showConnectionStatus(null, info, ex, dialog.getShell());
			}
			// Also called on error, when description is null, because a failed work leaves the
			// value null.
			dialog.processReplicaDiscoveryResults(description);
		});
		return true;
	}

	@Override
	Connection showQuickConnect(Shell parentShell) {
		final QuickConnectionDialog dialog = new QuickConnectionDialog(parentShell, this);
		dialog.setConnectionInfo(new ConnectionInfo());
		dialog.setTitle("Quick Connect");
		openDialog(dialog);
		final Connection connection = dialogResult;
		dialogResult = null;
		// A successful quick connect made from inside the manager window also closes the window
		// and becomes the result of show.
		if (connection != null && window != null) {
			windowResult = connection;
			window.close();
		}
		return connection;
	}

	/**
	 * Connects the saved connection with the given id, showing "Connecting..." with Cancel.
	 * Returns null when there is no such connection, it fails or it is cancelled.
	 */
	@Override
	public Connection showDirectConnectToUUID(UUID connUuid, Shell parentShell) {
		ConnectionInfo info = null;
		// The loop does not stop at a match, so if several entries share the id, the last one is
		// used.
		for (ConnectionInfo candidate : connectionInfos) {
			if (candidate.getId().equals(connUuid)) {
				info = candidate;
			}
		}
		if (info == null) {
			return null;
		}
		directDialog = new DirectConnectDialog(parentShell, this);
		directDialog.setConnectionInfo(info);
		directDialog.setTitle(info.getName());
		dialogResult = null;
		try {
			directDialog.open();
		} finally {
			directDialog = null;
			cancelConnect();
		}
		final Connection connection = dialogResult;
		dialogResult = null;
		return connection;
	}

	/**
	 * Lists the connection steps for the info; with an error, the steps before the failed one
	 * succeeded and the failed one shows the message.
	 */
	@Override
	void showConnectionStatus(Connection result, ConnectionInfo info, ConnectionManagerException ex,
			Shell parentShell) {
		// Insertion order is the order of the steps: SSH, replica discovery, connect,
		// authentication, listing. For example, with SSH and authentication on and an
		// AUTHENTICATION_ERROR, the dialog shows SSH and connect as succeeded and authentication
		// as failed with the message, and no listing step.
		final Map<ErrType, String> steps = new LinkedHashMap<>();
		if (info.isUseSSH()) {
			steps.put(ErrType.CONNECTION_SSH_ERROR, "Connect to the SSH server " + info.getSshAddress());
		}
		if (info.getConnectionMode() == ConnectionInfo.CONNECTION_MODES.REPLICA) {
			steps.put(ErrType.REPLICA_DETECTION_ERROR, "Find the replica set members");
		}
		steps.put(ErrType.CONNECTION_ERROR, "Connect to " + info.toShortString());
		if (info.isUseAuthentication()) {
			steps.put(ErrType.AUTHENTICATION_ERROR, "Authenticate " + info.getUserName() + " @ " + info.getUserDB());
		}
		steps.put(ErrType.READ_ERROR, "List the databases");

		final ConnectionStatusDialog dialog = new ConnectionStatusDialog(parentShell);
		// An error type that matches no listed step, such as an SSH error when SSH is off, is
		// shown as a single failed connect line; without an error, every step is shown as
		// succeeded.
		if (ex != null && !steps.containsKey(ex.getErrorType())) {
			dialog.stageStatusMessage(steps.get(ErrType.CONNECTION_ERROR), false, ex.getMessage());
		} else {
			for (Map.Entry<ErrType, String> step : steps.entrySet()) {
				final boolean failed = ex != null && step.getKey() == ex.getErrorType();
				dialog.stageStatusMessage(step.getValue(), !failed, failed ? ex.getMessage() : null);
				if (failed) {
					break;
				}
			}
		}
		dialog.open();
	}

	@Override
	String toUri(ConnectionInfo info, boolean includePasswords, boolean includeExtensions) {
		return connector.toUri(info, includePasswords, includeExtensions);
	}

	@Override
	ConnectionInfo fromUri(String text) {
		final ConnectionInfo info = connector.fromUri(text);
		// A null from the connector becomes an exception that carries the text, so callers can
		// show it.
		if (info == null) {
			throw new IllegalArgumentException("This is not a valid connection URI:\n" + text);
		}
		return info;
	}

	@Override
	void createNewConnection() {
		final ConnectionInfo info = editInDialog(new ConnectionInfo(), "New Connection");
		if (info != null) {
			connectionInfos.add(info);
			listChanged(connectionInfos.size() - 1);
		}
	}

	@Override
	void editConnection(int index) {
		final ConnectionInfo old = connectionInfos.get(index);
		final ConnectionInfo info = editInDialog(old, "Edit Connection");
		if (info != null) {
			// The dialog builds a new info with a new id; the connection keeps its own.
			info.setId(old.getId());
			connectionInfos.set(index, info);
			listChanged(index);
		}
	}

	@Override
	void cloneConnection(int index) {
		// The dialog builds a new info, so the clone has its own id; it is inserted just below the
		// source row.
		final ConnectionInfo info = editInDialog(connectionInfos.get(index), "Clone Connection");
		if (info != null) {
			connectionInfos.add(index + 1, info);
			listChanged(index + 1);
		}
	}

	@Override
	void removeConnection(int index) {
		connectionInfos.remove(index);
		// Selects the row that moves into the removed slot, or the new last row. For example,
		// removing index 2 of 3 selects 1; emptying the list gives -1.
		listChanged(Math.min(index, connectionInfos.size() - 1));
	}

	/**
	 * Moves (or, with copy, duplicates under a new id) the row at draggedIndex to just above or
	 * below the target row.
	 */
	@Override
	void shuffle(ConnectionInfo target, int draggedIndex, boolean placeBelowTarget, boolean copy) {
		ConnectionInfo dragged = connectionInfos.get(draggedIndex);
		if (copy) {
			// A copy leaves the source in place; the same-row check applies only to moves, since a
			// move onto itself would change nothing.
			dragged = new ConnectionInfo(dragged);
			dragged.setId(UUID.randomUUID());
		} else if (dragged.equals(target)) {
			return;
		} else {
			connectionInfos.remove(draggedIndex);
		}
		// Computed after the removal. For example, dragging A below C in [A, B, C]: removing A
		// gives [B, C], C is at 1, plus 1 gives 2, so the result is [B, C, A].
		final int index = connectionInfos.indexOf(target) + (placeBelowTarget ? 1 : 0);
		connectionInfos.add(index, dragged);
		listChanged(index);
	}

	private ConnectionInfo editInDialog(ConnectionInfo info, String title) {
		final ConnectionDialog dialog = new ConnectionDialog(window == null ? null : window.getShell(), this);
		dialog.setConnectionInfo(info);
		dialog.setTitle(title);
		if (openDialog(dialog) != Window.OK) {
			return null;
		}
		// Read before the cached passwords are wiped.
		final ConnectionInfo result = dialog.getConnectionInfo();
		dialog.wipeCachedPasswords();
		return result;
	}

	private int openDialog(ConnectionDialog dialog) {
		// While set, deliver and beginDiscoverReplicaSet route results to this dialog; afterwards
		// any request still running is cancelled.
		connectionDialog = dialog;
		dialogResult = null;
		try {
			return dialog.open();
		} finally {
			connectionDialog = null;
			cancelConnect();
		}
	}

	private void listChanged(int selIndex) {
		save();
		if (window != null) {
			window.setConnectionInfoList(connectionInfos, selIndex);
		}
	}

	/**
	 * Runs on a worker thread: connects and fills in what the connector left unset.
	 */
	private Connection open(ConnectionInfo info) throws ConnectionManagerException {
		// Runs on the worker thread, so no widgets are touched here.
		final Connection connection = connector.connect(info);
		try {
			connector.refreshDatabaseNames(connection, true);
			if (connection.getDatabaseNames() == null) {
				// When listing left no names, the info's visible databases are used.
				connection.setDatabaseNames(new ArrayList<>(Arrays.asList(info.getVisibleDatabases())));
			}
			if (connection.getCurrentServer() == null) {
				connection.setCurrentServer(findCurrentServer(connection, info));
			}
			if (connection.getCurrentUser() == null && info.isUseAuthentication()) {
				connection.setCurrentUser(new User(info.getUserName(), info.getUserDB()));
			}
			return connection;
		} catch (ConnectionManagerException | RuntimeException ex) {
			// The half-open connection is closed before the error goes to runInBackground, which
			// then reports only the exception.
			closeConnection(connection);
			throw ex;
		}
	}

	private DBServerDescription findCurrentServer(Connection connection, ConnectionInfo info)
			throws ConnectionManagerException {
		// SHARD uses the configured shard address. REPLICA takes members in order and returns the
		// first that matches the preference: primary, secondary, or otherwise a saved preferred
		// member equal to it. If none matches, it returns the first member, or null when there are
		// none. Other modes use server:port.
		switch (info.getConnectionMode()) {
		case SHARD:
			return new DBServerDescription(info.getShardServer(), info.getShardPort());
		case REPLICA:
			final List<DBReplicaMemberDescription> members = connector.queryReplicaSetStatus(connection).getMembers();
			for (DBReplicaMemberDescription member : members) {
				switch (info.getReplicaConnectionPrefs()) {
				case PRIMARY:
					if (member.getRecentState().isPrimary()) {
						return member;
					}
					break;
				case SECONDARY:
					if (member.getRecentState().isSecondary()) {
						return member;
					}
					break;
				default:
					for (DBReplicaMemberDescription saved : info.getReplicaMembers()) {
						if (saved.isPreferred() && saved.equals(member)) {
							return member;
						}
					}
				}
			}
			return members.isEmpty() ? null : members.get(0);
		default:
			return DBServerDescription.fromString(info.getServer() + ":" + info.getPort());
		}
	}

	/**
	 * Runs the work on a new thread and hands its result or error to onResult on the UI thread.
	 */
	private <T> void runInBackground(Work<T> work, BiConsumer<T, ConnectionManagerException> onResult) {
		// Looked up on the calling thread, so results are posted to that display.
		final Display display = Display.getDefault();
		final Thread thread = new Thread(() -> {
			T value = null;
			ConnectionManagerException error = null;
			try {
				value = work.run();
			} catch (ConnectionManagerException ex) {
				error = ex;
			} catch (RuntimeException ex) {
				Logger.error(ex, "Unexpected exception while connecting");
				// Runtime failures are logged and wrapped as a CONNECTION_ERROR, so onResult only
				// ever sees one error type; String.valueOf turns a null message into "null".
				error = new ConnectionManagerException(String.valueOf(ex.getMessage()), ErrType.CONNECTION_ERROR);
			}
			final T result = value;
			final ConnectionManagerException resultError = error;
			try {
				// asyncExec throws SWTException once the display is disposed; the result is then
				// dropped.
				display.asyncExec(() -> onResult.accept(result, resultError));
			} catch (SWTException ex) {
				Logger.warn("The display is gone; dropping a connection result");
			}
		}, "ConnectionManager worker");
		// As a daemon, a connect that hangs does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
	}

	private Path getStoragePath() {
		return App.getPathToolSettings(App.getCurrentTool(), CONNECTIONS_FILE);
	}

	private static XStream createXStream() {
		final XStream xstream = new XStream();
		// XStream's type permissions must allow these classes for fromXML to read them back.
		xstream.allowTypes(new Class[] { ConnectionInfo.class, DBReplicaMemberDescription.class });
		ConnectionInfo.activateConverters(xstream);
		ConnectionInfo.activateSerializationObfuscation(xstream);
		return xstream;
	}

	@SuppressWarnings("unchecked")
	private void load() {
		final Path path = getStoragePath();
		if (path == null || !Files.exists(path)) {
			return;
		}
		try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			// The root element must be the list that save writes.
			connectionInfos.addAll((List<ConnectionInfo>) createXStream().fromXML(in));
		} catch (Exception ex) {
			Logger.error(ex, "Unable to load the connections from " + path);
		}
	}

	private void save() {
		final Path path = getStoragePath();
		if (path == null) {
			Logger.error("Unable to save the connections: no settings folder for " + App.getCurrentTool());
			return;
		}
		try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			// The whole list is written each time, replacing the file.
			createXStream().toXML(connectionInfos, out);
		} catch (Exception ex) {
			Logger.error(ex, "Unable to save the connections to " + path);
		}
	}
}
