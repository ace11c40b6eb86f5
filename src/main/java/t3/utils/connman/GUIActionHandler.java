package t3.utils.connman;

import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

/**
 * The contract that the connection dialogs call back into. It starts connections in a given mode,
 * cancels or checks one in progress, and converts between connection infos and URIs. It also shows
 * connection status and manages an indexed list of saved infos: create, edit, clone, remove, count
 * and reorder. It is package-private, so only classes in this package can extend it.
 */
abstract class GUIActionHandler {
	/**
	 * Tells connect what kind of request it is handling; the direct-connect dialog passes
	 * DIRECT_CONNECT.
	 */
	enum ConnectionMode {
		CONNECT, TEST_CONNECTION, QUICK_CONNECT, DIRECT_CONNECT, TEMP_CONNECTION
	}

	abstract ConnectionInfo getConnectionInfo(int selectedIndex);

	abstract boolean connect(ConnectionInfo info, ConnectionMode mode);

	abstract boolean beginDiscoverReplicaSet(ConnectionInfo info);

	abstract Connection showQuickConnect(Shell parentShell);

	abstract void showConnectionStatus(Connection result, ConnectionInfo info, ConnectionManagerException ex,
			Shell parentShell);

	abstract String toUri(ConnectionInfo info, boolean includePasswords, boolean includeExtensions);

	abstract ConnectionInfo fromUri(String text);

	abstract void createNewConnection();

	abstract void removeConnection(int index);

	public abstract Connection showDirectConnectToUUID(UUID connUuid, Shell parentShell);

	abstract void editConnection(int index);

	abstract void cloneConnection(int index);

	abstract void cancelConnect();

	abstract boolean isConnecting();

	abstract int getNumberConnectionInfos();

	/**
	 * Moves or copies the entry at draggedIndex to a position above or below target.
	 */
	abstract void shuffle(ConnectionInfo target, int draggedIndex, boolean placeBelowTarget, boolean copy);
}
