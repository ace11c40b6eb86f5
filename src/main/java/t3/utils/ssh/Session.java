/*
 * Wraps a Ganymed SSH connection and hands out local port forwards to remote hosts through it.
 * Factory.createSession connects and authenticates by password or private key. Its private
 * getSession reuses a still-open Session cached under address, port and user name. Each Session
 * caches one forwarder per remote host and port; both caches are synchronized maps that are also
 * locked explicitly around check-then-put. close shuts every forwarder before the connection
 * itself, and secrets read during authentication are overwritten with spaces whatever the outcome.
 */
package t3.utils.ssh;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.ConnectionMonitor;
import ch.ethz.ssh2.LocalPortForwarder;
import ch.ethz.ssh2.crypto.PEMDecryptException;
import ch.ethz.ssh2.log.Logger;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

import t3.utils.FileHelpers;
import t3.utils.MongoChef;
import t3.utils.connman.ConnectionInfo;
import t3.utils.ssh.extensions.PuTTYKey;

/**
 * An SSH Session wrapper for the Ganymed-SSH
 */
public class Session {

	/**
	 * Set only by createSession after authentication succeeds; while it is null, isOpen returns
	 * false and close does nothing.
	 */
	private Connection ganymedConnection;

	private final Map<String, LocalPortForwarder> knownForwarders = Collections.synchronizedMap(new HashMap<String, LocalPortForwarder>());

	private Session() {
		// Logger.enabled is a static library flag, so the DEBUG.SSH system property turns on SSH
		// logging for all sessions.
		if (Boolean.getBoolean("DEBUG.SSH")) {
			Logger.enabled = true;
		}
	}

	/**
	 * Returns the local port that tunnels to remoteHost:remotePort. The forwarder is created on
	 * the first request and taken from the cache on later ones.
	 */
	public int getPortForwarding(String remoteHost, int remotePort) throws SshException {
		// TODO: does it make sense if it's cached?
		String key = String.format("%s:%d", remoteHost, remotePort);
		try {
			// Holding the map's lock makes lookup and creation one step, so two threads asking for
			// the same target cannot both create a forwarder.
			synchronized (knownForwarders) {
				if (knownForwarders.containsKey(key)) {
					LocalPortForwarder localPortForwarder = knownForwarders.get(key);
					if (null != localPortForwarder) {
						return localPortForwarder.getLocalSocketAddress().getPort();
					}

					// null was found, remove it from the collection (clean-up)
					knownForwarders.remove(key);
				}

				// Port 0 lets the operating system choose a free local port, which is then read
				// back from the forwarder's socket address.
				LocalPortForwarder newLocalPortForwarder = ganymedConnection.createLocalPortForwarder(
						0,   // any local port
						remoteHost,
						remotePort);
				knownForwarders.put(key, newLocalPortForwarder);
				return newLocalPortForwarder.getLocalSocketAddress().getPort();
			}
		} catch (IOException e) {
			// An IOException becomes an SshException naming both the target and the SSH server;
			// any other exception gets a generic message.
			org.pmw.tinylog.Logger.error(e, "Failed to create the SSH tunnel. {}", e.getMessage());
			String message = String.format(
					"Failed to create the SSH tunnel to %s:%d via %s:%d", remoteHost, remotePort, ganymedConnection.getHostname(), ganymedConnection.getPort());
			SshException se = new SshException(message);
			se.initCause(e);
			throw se;
		} catch (Exception ex) {
			org.pmw.tinylog.Logger.error(ex, "SSH. Unexpected exception.");
			SshException se = new SshException("Failed to connect to the SSH Server.");
			se.initCause(ex);
			throw se;
		}
	}

	public static class Factory {
		// keep track of known Sessions
		private static final Map<String, Session> knownSessions = Collections.synchronizedMap(new HashMap<String, Session>());

		/**
		 * The key is plain concatenation, so host "h", port "22" and user "u" give "h22u". A
		 * cached Session is returned only while isOpen holds; otherwise it is dropped and replaced
		 * by a new one.
		 */
		private static Session getSession(ConnectionInfo connInfo) throws SshException {
			// TODO: better use a HASH here?
			String key = connInfo.getSshAddress() + connInfo.getSshPort() + connInfo.getSshUserName();

			synchronized (knownSessions) {
				if (knownSessions.containsKey(key)) {
					Session knownSession = knownSessions.get(key);
					if (null != knownSession && knownSession.isOpen()) {
						return knownSession;
					}

					// null was found, remove it from the collection (clean-up)
					knownSessions.remove(key);
				}

				Session newSession = createSession(connInfo);
				knownSessions.put(key, newSession);
				return newSession;
			}
		}


		/**
		 * Returns null when the connection info does not ask for SSH. On any failure it closes the
		 * partly opened connection and throws SshException.
		 */
		public static Session createSession(final ConnectionInfo connInfo) throws SshException {
			if (!connInfo.isUseSSH()) {
				return null;
			}

			Connection newConnection = null;
			boolean isAuthenticated = true;
			char[] sshPasswordChars = null;
			char[] sshPrivateKeyPasswordChars = null;
			char[] privateKeyChars = null;  // this is the authentication key

			try {
				int sshPort = Integer.parseInt(connInfo.getSshPort());
				newConnection = new Connection(connInfo.getSshAddress(), sshPort, "3TSoftwareLabs-SSH");
				// Both the connect timeout and the key exchange timeout are 30 seconds.
				newConnection.connect(null, 30000, 30000); // connect and key exchange timeouts in ms

				switch (connInfo.getSshAuthMode()) {
					case PASSWORD:
						sshPasswordChars = connInfo.getSSHPassword();
						isAuthenticated = newConnection.authenticateWithPassword(connInfo.getSshUserName(), new String(sshPasswordChars));
						break;

					case PRIVATE_KEY:
						// An empty array means no key passphrase, and it still reaches conversion
						// and authentication as an empty string.
						sshPrivateKeyPasswordChars = new char[0];
						if (connInfo.isUseSshPrivateKeyPassword()) {
							sshPrivateKeyPasswordChars = connInfo.getSshPrivateKeyPassword();
						}
						// A leading tilde in the key path is resolved first, and the file is read
						// in the platform default charset.
						String privateKey = Files.toString(new File(FileHelpers.resolveTilde(connInfo.getSshPrivateKeyPath())), Charset.defaultCharset());

						// PuTTY needs special treatment
						if (PuTTYKey.isPuTTYKeyFile(new StringReader(privateKey))) {
							final PuTTYKey puttyKey = new PuTTYKey(new StringReader(privateKey), new String(sshPrivateKeyPasswordChars));
							privateKeyChars = puttyKey.toOpenSSH();
						} else {
							privateKeyChars = privateKey.toCharArray();
						}

						isAuthenticated = newConnection.authenticateWithPublicKey(connInfo.getSshUserName(), privateKeyChars, new String(sshPrivateKeyPasswordChars));
						break;
				}
			} catch (NumberFormatException nfe) {
				org.pmw.tinylog.Logger.error(nfe, "SSH. Failed to convert the provided SSH port to a number.");
				if (null != newConnection) {
					newConnection.close();
				}
				SshException se = new SshException("The provided SSH port number is invalid.");
				se.initCause(nfe);
				throw se;
			} catch (SshException se) {
				org.pmw.tinylog.Logger.error(se, "SSH. Most likely issues with the PuTTY key conversion.");
				if (null != newConnection) {
					newConnection.close();
				}
				throw se;
			} catch (SocketTimeoutException e) {
				org.pmw.tinylog.Logger.error(e, "SSH. Timeout");
				if (null != newConnection) {
					newConnection.close();
				}
				SshException se = new SshException("Timeout. " + e.getMessage());
				se.initCause(e);
				throw se;
			} catch (IOException e) {
				org.pmw.tinylog.Logger.error(e, "SSH. IOException");
				if (null != newConnection) {
					newConnection.close();
				}

				String message = "Failed to connect to the SSH server. " + e.getMessage();
				// When key decryption failed, the cause's message is appended so the user sees why
				// the key could not be read.
				if (null != e.getCause() && e.getCause() instanceof PEMDecryptException) {
					message += " " + e.getCause().getMessage();
				}
				SshException se = new SshException(message);
				se.initCause(e);
				throw se;
			} catch (Exception ex) {
				org.pmw.tinylog.Logger.error(ex, "SSH. Unexpected exception.");
				if (null != newConnection) {
					newConnection.close();
				}
				SshException se = new SshException("Failed to connect to the SSH Server.");
				se.initCause(ex);
				throw se;
			} finally {
				// wipe out the password(s) immediately
				if (null != sshPasswordChars) {
					Arrays.fill(sshPasswordChars, ' ');
				}
				if (null != privateKeyChars) {
					Arrays.fill(privateKeyChars, ' ');
				}
				if (null != sshPrivateKeyPasswordChars) {
					Arrays.fill(sshPrivateKeyPasswordChars, ' ');
				}
			}

			// A rejected login returns false rather than throwing, so it is handled here after the
			// secrets have been wiped.
			if (false == isAuthenticated) {
				if (null != newConnection) {
					// clean up any resources used
					newConnection.close();
				}
				throw new SshException("Authentication failed.");
			}

			// Reached only after a successful connect and authentication, so every Session built
			// here holds a live, authenticated connection.
			Session newSession = new Session();
			newSession.ganymedConnection = newConnection;

			// warn the user when the connection is lost for any reason other than a requested close
			newConnection.addConnectionMonitor(new ConnectionMonitor() {

				public void connectionLost(final Throwable reason) {
					// Only this exact message is matched, so any other close reason still shows
					// the warning.
					if ("Closed due to user request.".equals(reason.getMessage())) {
						return;
					}
					// The monitor may run off the UI thread, and asyncExec moves the dialog onto
					// the SWT display thread, which SWT requires for widgets.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openWarning(null, "3T " + MongoChef.getAppName() + " - SSH Connection Error",
									"The underlying SSH session was closed.\n" +
											"3T " + MongoChef.getAppName() + " will restore SSH sessions in a later release.\n" +
											"\n" +
											"Details: " + reason.getMessage());
						}
					});
				}
			});

			return newSession;
		}
	}

	/**
	 * Probes the connection by asking for its info, treating IOException or IllegalStateException
	 * as closed.
	 */
	public boolean isOpen() {
		if (null == ganymedConnection) {
			return false;
		}

		try {
			// TODO not sure this is the best way to find out
			ganymedConnection.getConnectionInfo();
			return true;
		} catch (IOException | IllegalStateException e) {
			return false;
		}
	}

	public void close() {
		if (null == ganymedConnection) {
			return;
		}

		// Closing under the map lock stops a new forwarder from being added mid-loop. A forwarder
		// that fails to close is logged and the loop goes on to the rest.
		synchronized (knownForwarders) {
			for (LocalPortForwarder forwarder : knownForwarders.values()) {
				try {
					forwarder.close();
				} catch (IOException e) {
					org.pmw.tinylog.Logger.error(e, "Failed to close a LocalPortForwarder. Don't care, closing entire connection anyway");
				}
			}
			knownForwarders.clear();
		}
		ganymedConnection.close();
	}

}
