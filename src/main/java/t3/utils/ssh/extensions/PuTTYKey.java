package t3.utils.ssh.extensions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

import t3.utils.ssh.SshException;

/**
 * A PuTTY private key (.ppk, format version 2 or 3) that can be handed to Ganymed-SSH as OpenSSH PEM text.
 * Only the key types Ganymed supports are read: ssh-rsa and ssh-dss.
 */
public class PuTTYKey {

	private static final String HEADER_PREFIX = "PuTTY-User-Key-File-";

	private final String algorithm;

	/** the public and the private blob, decrypted */
	private final byte[] publicBlob;
	private final byte[] privateBlob;

	public static boolean isPuTTYKeyFile(Reader keyText) throws IOException {
		String firstLine = new BufferedReader(keyText).readLine();
		return null != firstLine && firstLine.trim().startsWith(HEADER_PREFIX);
	}

	/**
	 * @param passphrase the key's passphrase; ignored when the key is not encrypted
	 */
	public PuTTYKey(Reader keyText, String passphrase) throws IOException, SshException {
		Map<String, String> headers = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(keyText);
		String version = null;
		String line;
		while (null != (line = reader.readLine())) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			// the value follows ": " as is (the comment is part of the MAC)
			String value = line.startsWith(" ", colon + 1) ? line.substring(colon + 2) : line.substring(colon + 1);
			if (null == version) {
				if (!name.startsWith(HEADER_PREFIX)) {
					throw new SshException("Not a PuTTY key file.");
				}
				version = name.substring(HEADER_PREFIX.length());
				headers.put("Algorithm", value);
			} else if (name.equals("Public-Lines") || name.equals("Private-Lines")) {
				headers.put(name, readBase64Lines(reader, value));
			} else {
				headers.put(name, value);
			}
		}
		if (!"2".equals(version) && !"3".equals(version)) {
			throw new SshException("Unsupported PuTTY key file version: " + version + ". Versions 2 and 3 are supported.");
		}
		algorithm = headers.get("Algorithm");
		if (!"ssh-rsa".equals(algorithm) && !"ssh-dss".equals(algorithm)) {
			throw new SshException("Unsupported PuTTY key type: " + algorithm + ". Only ssh-rsa and ssh-dss keys are supported.");
		}
		String encryption = headers.get("Encryption");
		String publicLines = headers.get("Public-Lines");
		String privateLines = headers.get("Private-Lines");
		String privateMac = headers.get("Private-MAC");
		if (null == encryption || null == publicLines || null == privateLines || null == privateMac) {
			throw new SshException("Incomplete PuTTY key file.");
		}

		try {
			publicBlob = Base64.getDecoder().decode(publicLines);
			byte[] encrypted = Base64.getDecoder().decode(privateLines);
			byte[] passphraseBytes = (null == passphrase ? "" : passphrase).getBytes(StandardCharsets.UTF_8);
			boolean isEncrypted = !"none".equals(encryption);
			if (isEncrypted && !"aes256-cbc".equals(encryption)) {
				throw new SshException("Unsupported PuTTY key encryption: " + encryption);
			}

			byte[] cipherKey = null;
			byte[] iv = new byte[16];
			Mac mac;
			if ("2".equals(version)) {
				if (isEncrypted) {
					cipherKey = Arrays.copyOf(concat(sha1(new byte[] { 0, 0, 0, 0 }, passphraseBytes), sha1(new byte[] { 0, 0, 0, 1 }, passphraseBytes)), 32);
				}
				mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(sha1("putty-private-key-file-mac-key".getBytes(StandardCharsets.US_ASCII), isEncrypted ? passphraseBytes : new byte[0]), "HmacSHA1"));
			} else {
				// an empty HMAC key is the same as a single zero byte (keys are zero-padded)
				byte[] macKey = new byte[1];
				if (isEncrypted) {
					byte[] derived = argon2(headers, passphraseBytes, 80);
					cipherKey = Arrays.copyOfRange(derived, 0, 32);
					iv = Arrays.copyOfRange(derived, 32, 48);
					macKey = Arrays.copyOfRange(derived, 48, 80);
				}
				mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
			}

			if (isEncrypted) {
				if (encrypted.length % 16 != 0) {
					throw new SshException("Damaged PuTTY key file: the private key length is wrong.");
				}
				Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey, "AES"), new IvParameterSpec(iv));
				privateBlob = cipher.doFinal(encrypted);
			} else {
				privateBlob = encrypted;
			}

			mac.update(sshString(algorithm.getBytes(StandardCharsets.US_ASCII)));
			mac.update(sshString(encryption.getBytes(StandardCharsets.US_ASCII)));
			mac.update(sshString(headers.getOrDefault("Comment", "").getBytes(StandardCharsets.UTF_8)));
			mac.update(sshString(publicBlob));
			mac.update(sshString(privateBlob));
			if (!MessageDigest.isEqual(mac.doFinal(), hex(privateMac))) {
				throw new SshException(isEncrypted ? "Wrong passphrase for the PuTTY key." : "Damaged PuTTY key file: the MAC does not match.");
			}
		} catch (IllegalArgumentException e) {
			SshException se = new SshException("Damaged PuTTY key file: " + e.getMessage());
			se.initCause(e);
			throw se;
		} catch (GeneralSecurityException e) {
			SshException se = new SshException("Failed to decrypt the PuTTY key: " + e.getMessage());
			se.initCause(e);
			throw se;
		}
	}

	/**
	 * @return the key as unencrypted OpenSSH PEM text (PKCS#1 for RSA, OpenSSL's DSA structure for DSA)
	 */
	public char[] toOpenSSH() throws SshException {
		try {
			ByteBuffer pub = ByteBuffer.wrap(publicBlob);
			ByteBuffer priv = ByteBuffer.wrap(privateBlob);
			readString(pub); // key type
			BigInteger[] values;
			String type;
			if ("ssh-rsa".equals(algorithm)) {
				BigInteger e = readMPInt(pub);
				BigInteger n = readMPInt(pub);
				BigInteger d = readMPInt(priv);
				BigInteger p = readMPInt(priv);
				BigInteger q = readMPInt(priv);
				BigInteger iqmp = readMPInt(priv);
				values = new BigInteger[] { BigInteger.ZERO, n, e, d, p, q,
						d.mod(p.subtract(BigInteger.ONE)), d.mod(q.subtract(BigInteger.ONE)), iqmp };
				type = "RSA";
			} else {
				BigInteger p = readMPInt(pub);
				BigInteger q = readMPInt(pub);
				BigInteger g = readMPInt(pub);
				BigInteger y = readMPInt(pub);
				BigInteger x = readMPInt(priv);
				values = new BigInteger[] { BigInteger.ZERO, p, q, g, y, x };
				type = "DSA";
			}

			ByteArrayOutputStream content = new ByteArrayOutputStream();
			for (BigInteger value : values) {
				byte[] bytes = value.toByteArray();
				writeDer(content, 0x02, bytes);
			}
			ByteArrayOutputStream der = new ByteArrayOutputStream();
			writeDer(der, 0x30, content.toByteArray());

			StringBuilder pem = new StringBuilder();
			pem.append("-----BEGIN ").append(type).append(" PRIVATE KEY-----\n");
			pem.append(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der.toByteArray()));
			pem.append("\n-----END ").append(type).append(" PRIVATE KEY-----\n");
			char[] result = new char[pem.length()];
			pem.getChars(0, pem.length(), result, 0);
			pem.setLength(0);
			return result;
		} catch (RuntimeException e) {
			SshException se = new SshException("Damaged PuTTY key file: " + e.getMessage());
			se.initCause(e);
			throw se;
		}
	}

	private static byte[] argon2(Map<String, String> headers, byte[] passphrase, int length) throws SshException {
		String kdf = headers.get("Key-Derivation");
		int type;
		if ("Argon2id".equals(kdf)) {
			type = Argon2Parameters.ARGON2_id;
		} else if ("Argon2i".equals(kdf)) {
			type = Argon2Parameters.ARGON2_i;
		} else if ("Argon2d".equals(kdf)) {
			type = Argon2Parameters.ARGON2_d;
		} else {
			throw new SshException("Unsupported PuTTY key derivation: " + kdf);
		}
		try {
			Argon2Parameters parameters = new Argon2Parameters.Builder(type)
					.withVersion(Argon2Parameters.ARGON2_VERSION_13)
					.withMemoryAsKB(Integer.parseInt(headers.get("Argon2-Memory")))
					.withIterations(Integer.parseInt(headers.get("Argon2-Passes")))
					.withParallelism(Integer.parseInt(headers.get("Argon2-Parallelism")))
					.withSalt(hex(headers.get("Argon2-Salt")))
					.build();
			Argon2BytesGenerator generator = new Argon2BytesGenerator();
			generator.init(parameters);
			byte[] result = new byte[length];
			generator.generateBytes(passphrase, result);
			return result;
		} catch (RuntimeException e) {
			SshException se = new SshException("Damaged PuTTY key file: bad key derivation parameters.");
			se.initCause(e);
			throw se;
		}
	}

	private static String readBase64Lines(BufferedReader reader, String count) throws IOException, SshException {
		int lines;
		try {
			lines = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			throw new SshException("Damaged PuTTY key file: bad line count " + count);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			String line = reader.readLine();
			if (null == line) {
				throw new SshException("Damaged PuTTY key file: it ends too early.");
			}
			text.append(line.trim());
		}
		return text.toString();
	}

	private static void writeDer(ByteArrayOutputStream out, int tag, byte[] content) {
		out.write(tag);
		int length = content.length;
		if (length < 0x80) {
			out.write(length);
		} else {
			int bytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				out.write(length >>> (8 * i));
			}
		}
		out.write(content, 0, content.length);
	}

	private static byte[] readString(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length < 0 || length > buffer.remaining()) {
			throw new IllegalArgumentException("bad length in the key data");
		}
		byte[] result = new byte[length];
		buffer.get(result);
		return result;
	}

	private static BigInteger readMPInt(ByteBuffer buffer) {
		return new BigInteger(readString(buffer));
	}

	private static byte[] sshString(byte[] data) {
		return concat(ByteBuffer.allocate(4).putInt(data.length).array(), data);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	private static byte[] sha1(byte[] a, byte[] b) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(a);
		digest.update(b);
		return digest.digest();
	}

	private static byte[] hex(String text) {
		if (text.length() % 2 != 0) {
			throw new IllegalArgumentException("bad hex value " + text);
		}
		byte[] result = new byte[text.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
