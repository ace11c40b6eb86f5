package t3.utils.ssh.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static t3.utils.ssh.SshTestSupport.read;
import static t3.utils.ssh.SshTestSupport.run;
import static t3.utils.ssh.SshTestSupport.write;

import java.io.File;
import java.io.StringReader;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import t3.utils.ssh.SshException;

public class PuTTYKeyTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File dir;

	@BeforeClass
	public static void makeKeys() throws Exception {
		Assume.assumeTrue("puttygen is not installed", new File("/usr/bin/puttygen").canExecute());
		dir = folder.getRoot();
		write(dir, "empty", "");
		write(dir, "secret", "secret\n");
		// puttygen's own OpenSSH exports are the expected conversions
		run(dir, "puttygen", "-t", "rsa", "-b", "2048", "-C", "rsa key", "--new-passphrase", "empty", "-o", "rsa-v3.ppk");
		run(dir, "puttygen", "rsa-v3.ppk", "-O", "private-openssh", "-o", "rsa.pem");
		run(dir, "puttygen", "rsa.pem", "-O", "private", "--ppk-param", "version=2", "--new-passphrase", "empty", "-o", "rsa-v2.ppk");
		run(dir, "puttygen", "rsa.pem", "-O", "private", "--ppk-param", "version=2", "--new-passphrase", "secret", "-o", "rsa-v2-secret.ppk");
		run(dir, "puttygen", "rsa.pem", "-O", "private", "--new-passphrase", "secret", "-o", "rsa-v3-secret.ppk");
		run(dir, "puttygen", "-t", "dsa", "-b", "1024", "--new-passphrase", "secret", "-o", "dsa-v3-secret.ppk");
		run(dir, "puttygen", "dsa-v3-secret.ppk", "--old-passphrase", "secret", "--new-passphrase", "empty", "-O", "private-openssh", "-o", "dsa.pem");
		run(dir, "puttygen", "dsa.pem", "-O", "private", "--ppk-param", "version=2", "--new-passphrase", "secret", "-o", "dsa-v2-secret.ppk");
	}

	private static String convert(String ppk, String passphrase) throws Exception {
		String text = read(new File(dir, ppk));
		assertTrue(PuTTYKey.isPuTTYKeyFile(new StringReader(text)));
		return new String(new PuTTYKey(new StringReader(text), passphrase).toOpenSSH());
	}

	@Test
	public void convertsPuttyKeysOfBothVersionsToTheOpenSSHKeyPuttygenExports() throws Exception {
		String rsa = read(new File(dir, "rsa.pem"));
		assertTrue(rsa.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		assertFalse(PuTTYKey.isPuTTYKeyFile(new StringReader(rsa)));
		assertEquals(rsa, convert("rsa-v3.ppk", ""));
		assertEquals(rsa, convert("rsa-v2.ppk", "ignored without encryption"));
		assertEquals(rsa, convert("rsa-v2-secret.ppk", "secret"));
		assertEquals(rsa, convert("rsa-v3-secret.ppk", "secret"));

		String dsa = read(new File(dir, "dsa.pem"));
		assertTrue(dsa.startsWith("-----BEGIN DSA PRIVATE KEY-----"));
		assertEquals(dsa, convert("dsa-v2-secret.ppk", "secret"));
		assertEquals(dsa, convert("dsa-v3-secret.ppk", "secret"));
	}

	@Test
	public void aWrongPassphraseGivesSshException() throws Exception {
		for (String ppk : new String[] { "rsa-v2-secret.ppk", "rsa-v3-secret.ppk" }) {
			try {
				convert(ppk, "wrong");
				fail("no SshException for " + ppk);
			} catch (SshException e) {
				assertEquals("Wrong passphrase for the PuTTY key.", e.getMessage());
			}
		}
	}
}
