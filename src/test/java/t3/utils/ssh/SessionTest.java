/*
 * Tests the ssh Session class against a real sshd: password login with a local port forwarded to a
 * small hello server, login with PEM and PuTTY key files with and without passphrase, and the
 * SshException messages for a wrong password or a missing key file. startServer prepares the user,
 * keys, config and hello server once for the class, and waits until sshd accepts connections.
 * Every test builds its ConnectionInfo through sshConnection, which points at that server's port
 * and user. stopServer closes the hello server and stops sshd after the last test.
 */
package t3.utils.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static t3.utils.ssh.SshTestSupport.read;
import static t3.utils.ssh.SshTestSupport.run;
import static t3.utils.ssh.SshTestSupport.write;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionInfo.SSH_AUTH_MODES;

/**
 * Sessions against Debian's OpenSSH server, started on a free loopback port with its own host key and
 * config (it runs as root and logs in a local test user, so the tests are skipped without root or sshd).
 */
public class SessionTest {

	/**
	 * The same user and password create the local account through chpasswd and fill in the
	 * connection infos.
	 */
	private static final String USER = "t3sshtest";
	private static final String PASSWORD = "t3-Ssh-test";

	/**
	 * The folder exists before startServer runs and is deleted after the class. It holds the host
	 * key, config, authorized_keys, passphrase files and sshd log.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set once in startServer and shared by every test; they stay null when the assumptions skip
	 * the class.
	 */
	private static Process sshd;
	private static int sshdPort;
	private static ServerSocket helloServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// An Assume failing in @BeforeClass marks every test skipped rather than failed.
		Assume.assumeTrue("needs root", "root".equals(System.getProperty("user.name")));
		Assume.assumeTrue("needs sshd and puttygen", new File("/usr/sbin/sshd").canExecute() && new File("/usr/bin/puttygen").canExecute());

		File dir = folder.getRoot();
		// The folder is opened to every account so the authorized_keys inside, made readable to
		// all below, can be read by processes other than the folder's owner.
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		// useradd runs only if the user is missing; the last id -u lets the step pass if useradd
		// fails but the user exists by then.
		run(dir, "sh", "-c", "id -u " + USER + " || useradd -M -s /bin/sh " + USER + " || id -u " + USER);
		// The password is set on every run, so it matches PASSWORD even when the account was
		// already there.
		run(dir, "sh", "-c", "echo '" + USER + ":" + PASSWORD + "' | chpasswd");
		// sshd will not start without this privilege-separation directory.
		run(dir, "mkdir", "-p", "-m", "755", "/run/sshd");

		// one key, as OpenSSH PEM and PuTTY files, with and without passphrase, in ~/.ssh
		File home = new File(System.getProperty("user.home"), ".ssh");
		home.mkdirs();
		// puttygen reads these files through --new-passphrase: empty gives an unprotected .ppk,
		// and secret gives one protected by "secret".
		write(dir, "empty", "");
		write(dir, "secret", "secret\n");
		// Old key files are removed so ssh-keygen does not find an existing file to overwrite.
		for (String name : new String[] { "key.pem", "key.pem.pub", "key-secret.pem" }) {
			new File(home, name).delete();
		}
		// -m PEM writes the PEM private key format instead of OpenSSH's own; this is the format
		// the .pem tests load.
		run(home, "ssh-keygen", "-q", "-m", "PEM", "-t", "rsa", "-b", "2048", "-N", "", "-f", "key.pem");
		run(home, "cp", "key.pem", "key-secret.pem");
		// -p changes the copy's passphrase from empty to "secret", so both .pem files hold the
		// same key.
		run(home, "ssh-keygen", "-q", "-p", "-m", "PEM", "-P", "", "-N", "secret", "-f", "key-secret.pem");
		// Both .ppk files are converted from key.pem, so the single public key in authorized_keys
		// accepts all four key files.
		run(home, "puttygen", "key.pem", "-O", "private", "--new-passphrase", dir + "/empty", "-o", "key.ppk");
		run(home, "puttygen", "key.pem", "-O", "private", "--new-passphrase", dir + "/secret", "-o", "key-secret.ppk");
		write(dir, "authorized_keys", read(new File(home, "key.pem.pub"))).setReadable(true, false);

		// The server's host key is kept apart from the user key in the temporary folder.
		run(dir, "ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", "host_rsa");
		// Binding port 0 yields a free port, which is released again so sshd can bind it; another
		// program could take it in between.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sshdPort = free.getLocalPort();
		}
		// Only the test user may log in, by password or key; PAM is off, and StrictModes is off so
		// file permissions in the temporary folder don't block key login. The ssh-rsa and SHA-1
		// key-exchange lines let a client that offers only those older algorithms still connect.
		File config = write(dir, "sshd_config", "Port " + sshdPort + "\n"
				+ "ListenAddress 127.0.0.1\n"
				+ "HostKey " + dir + "/host_rsa\n"
				+ "PidFile none\n"
				+ "UsePAM no\n"
				+ "PasswordAuthentication yes\n"
				+ "AuthorizedKeysFile " + dir + "/authorized_keys\n"
				+ "StrictModes no\n"
				+ "AllowUsers " + USER + "\n"
				+ "HostKeyAlgorithms +ssh-rsa\n"
				+ "PubkeyAcceptedAlgorithms +ssh-rsa\n"
				+ "KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1\n");
		// -D keeps sshd in the foreground, so this Process is sshd itself and destroy() stops it;
		// -e sends its log to stderr, which goes into sshd.log.
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", config.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "sshd.log")).start();
		// The port is probed every 100 ms for up to 10 seconds; if sshd exits or time runs out,
		// the test fails with the log.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), sshdPort)) {
				break;
			} catch (ConnectException e) {
				if (!sshd.isAlive() || System.currentTimeMillis() > end) {
					fail("sshd did not start: " + read(new File(dir, "sshd.log")));
				}
				Thread.sleep(100);
			}
		}

		// a server on this machine to reach through the tunnel
		helloServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Each connection is answered with the single line "hello" and then closed; once the
		// socket is closed, accept throws and isClosed ends the loop.
		Thread helloThread = new Thread(() -> {
			while (!helloServer.isClosed()) {
				try (Socket client = helloServer.accept(); OutputStream out = client.getOutputStream()) {
					out.write("hello\n".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
					// closed at the end
				}
			}
		});
		// As a daemon thread it cannot keep the JVM running after the tests.
		helloThread.setDaemon(true);
		helloThread.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Both may be null when the assumptions skipped the setup or it failed early.
		if (null != helloServer) {
			helloServer.close();
		}
		if (null != sshd) {
			sshd.destroy();
			// Waits at most 10 seconds for sshd to exit.
			sshd.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * The callers set the password or key for the chosen auth mode.
	 */
	private static ConnectionInfo sshConnection(SSH_AUTH_MODES mode) {
		ConnectionInfo connInfo = new ConnectionInfo();
		connInfo.setUseSSH(true);
		connInfo.setSshAddress("127.0.0.1");
		connInfo.setSshPort(String.valueOf(sshdPort));
		connInfo.setSshUserName(USER);
		connInfo.setSshAuthMode(mode);
		return connInfo;
	}

	private static ConnectionInfo keyConnection(String keyPath, String passphrase) {
		ConnectionInfo connInfo = sshConnection(SSH_AUTH_MODES.PRIVATE_KEY);
		connInfo.setSshPrivateKeyPath(keyPath);
		// A null passphrase stands for a key file without one, so the password flag stays unset.
		if (null != passphrase) {
			connInfo.setUseSshPrivateKeyPassword(true);
			connInfo.setSshPrivateKeyPassword(passphrase.toCharArray(), false);
		}
		return connInfo;
	}

	/**
	 * The session is closed in finally, even when the assertion fails.
	 */
	private static void assertLogsIn(ConnectionInfo connInfo) throws Exception {
		Session session = Session.Factory.createSession(connInfo);
		try {
			assertTrue(session.isOpen());
		} finally {
			session.close();
		}
	}

	/**
	 * The 60-second limit fails a hanging connection instead of blocking the run.
	 */
	@Test(timeout = 60000)
	public void passwordLoginForwardsALocalPortToTheRemoteServerUntilClosed() throws Exception {
		ConnectionInfo connInfo = sshConnection(SSH_AUTH_MODES.PASSWORD);
		connInfo.setSshPassword(PASSWORD.toCharArray(), false);
		Session session = Session.Factory.createSession(connInfo);

		int localPort = session.getPortForwarding("127.0.0.1", helloServer.getLocalPort());
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), localPort)) {
			assertEquals("hello", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine());
		}

		session.close();
		assertFalse(session.isOpen());
		// The tunnel is gone: the port refuses, or (taken again by another program meanwhile) does
		// not lead to the server.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), localPort)) {
			// With a 2-second read timeout, a port now held by a program that never writes ends
			// readLine with an exception instead of a hang.
			socket.setSoTimeout(2000);
			assertNotEquals("hello", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine());
		} catch (IOException e) {
			// refused or no answer
		}
	}

	@Test(timeout = 60000)
	public void logsInWithAnOpenSSHKeyFromAPathWithTilde() throws Exception {
		// The keys lie in user.home/.ssh, so these logins work only if the leading tilde is read
		// as user.home.
		assertLogsIn(keyConnection("~/.ssh/key.pem", null));
		assertLogsIn(keyConnection("~/.ssh/key-secret.pem", "secret"));
	}

	@Test(timeout = 60000)
	public void logsInWithAPuTTYKey() throws Exception {
		// The same key in PuTTY format, first unprotected, then with the passphrase "secret".
		assertLogsIn(keyConnection("~/.ssh/key.ppk", null));
		assertLogsIn(keyConnection("~/.ssh/key-secret.ppk", "secret"));
	}

	@Test(timeout = 60000)
	public void aWrongPasswordOrAMissingKeyFileGivesSshException() throws Exception {
		ConnectionInfo wrongPassword = sshConnection(SSH_AUTH_MODES.PASSWORD);
		wrongPassword.setSshPassword("wrong".toCharArray(), false);
		try {
			Session.Factory.createSession(wrongPassword);
			fail("logged in with a wrong password");
		} catch (SshException e) {
			// The exact message is checked, not only the exception type.
			assertEquals("Authentication failed.", e.getMessage());
		}

		try {
			Session.Factory.createSession(keyConnection("~/.ssh/no-such-key.pem", null));
			fail("logged in without a key file");
		} catch (SshException e) {
			// For a missing key file the message begins with the general connect failure and names
			// the file.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to connect to the SSH server.") && e.getMessage().contains("no-such-key.pem"));
		}
	}
}
