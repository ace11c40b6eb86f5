/*
 * Holds the settings for one database connection (server and port, authentication, SSH tunnel,
 * SSL, replica set and shard options, and a list of visible databases) and converts them to and
 * from two persisted forms: a key/value map via toMap and fromMap, and XStream XML via the nested
 * XStreamConverter. The user, SSH and SSH key passwords and the connection URI are kept only as
 * AES ciphertext: setters take char arrays, encode each char as two bytes and encrypt with
 * ConnectionManager.encryptionKey, and getters decrypt back to char arrays. A single persistPwd
 * flag decides whether the three passwords are written, while the connection URI is written either
 * way. Both readers gate fields on a stored format version, and the XML reader also migrates older
 * replica settings into replicaMembers and connectionMode. Equality and hashing depend only on id.
 */
package t3.utils.connman;

import com.google.common.collect.Sets;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.utils.properties.FieldChecker;

/**
 * Connection details for a MongoDB instance.
 * Not all properties are persisted.
 *
 */
public class ConnectionInfo {
	/**
	 * Legacy version strings; unmarshal maps either of them to format version 0 instead of parsing
	 * it as an integer.
	 */
	private static final String VERSION_1_0_0 = "1.0.0";
	private static final String VERSION_1_0_1 = "1.0.1";
	/**
	 * Current format version, written first by both toMap and marshal. fromMap and unmarshal read
	 * a field only when the stored version is at least the one that introduced it, so later fields
	 * are read only from data stamped with a high enough number.
	 */
	private static final Integer VERSION = 10;

    /**
     * Sole basis of equals and hashCode. The no-arg constructor replaces this null with a random
     * UUID, and copyFrom copies it, so a copy compares equal to its source.
     */
    UUID id = null;
    String name = "";
    String server = "localhost";
    String port = "27017";
    boolean useAuthentication = false;
    String userDB = "admin";
    String userName = "";
    /**
     * Holds the AES ciphertext returned by encrypt, never the plain password; an empty array means
     * no password is stored.
     */
    private byte[] userPwd;
    /**
     * Encrypted like the passwords, but toMap and marshal write it regardless of persistPwd.
     */
    private byte[] connectionUri;
    /**
     * One flag covers the user, SSH and SSH key passwords together, and each password setter
     * overwrites it, so the last call decides for all three. Example: setSshPassword(p, true)
     * followed by setUserPassword(q, false) leaves none of them persisted.
     */
    boolean persistPwd = false;
    /**
     * Neither toMap nor marshal writes this; fromMap passes false and unmarshal leaves the default
     * false.
     */
    boolean isOneOff = false;

    boolean useSSH = false;
    String sshAddress = "";
    String sshPort = "22";
    String sshUserName = "";
    /**
     * Starts null. The no-arg constructor sets it, and sshPrivateKeyPassword, to empty arrays, but
     * the eleven-argument constructor leaves both null, which decrypt treats as an empty password.
     */
    byte[] sshPassword = null;
    SSH_AUTH_MODES sshAuthMode = SSH_AUTH_MODES.PASSWORD;

    boolean useSSL;
    private boolean acceptSelfSignedCerts = true;

    String sshPrivateKeyPath = "";
    byte[] sshPrivateKeyPassword = null;

    /**
     * Neither toMap nor marshal writes these four fields. They are filled only when reading older
     * data, and only unmarshal converts them into replicaConnectionPrefs, replicaMembers and
     * connectionMode.
     */
    @Deprecated boolean replicaUse = false;
    @Deprecated String replicaName = "";
    @Deprecated REPLICA_READ_PREFS replicaReadPrefs = REPLICA_READ_PREFS.PRIMARY;
    @Deprecated String[] replicaSeeds = {};
    private boolean useSshPrivateKeyPassword = true;

    /**
     * Replacement for replicaSeeds; toShortString shows its first entry in REPLICA mode.
     */
    DBReplicaMemberDescription[] replicaMembers = {};
    REPLICA_CONNECTION_PREFS replicaConnectionPrefs = REPLICA_CONNECTION_PREFS.PRIMARY;
    /**
     * The default comes from a static helper that returns 0. It runs during field initialisation,
     * before any constructor body.
     */
    private int advancedMaxConnectionIdleTime = getAdvancedMaxConnectionIdleTimeDefault();

    private static int getAdvancedMaxConnectionIdleTimeDefault() {
        return 0;
    }

    /**
     * Chooses which address toShortString shows: server and port for DIRECT, replicaMembers for
     * REPLICA, shardServer and shardPort for SHARD.
     */
    private CONNECTION_MODES connectionMode = CONNECTION_MODES.getDefault();
    private SHARD_REPLICA_READ_PREF shardReplicaReadPrefs = getShardReplicaReadPrefsDefault();

    private static SHARD_REPLICA_READ_PREF getShardReplicaReadPrefsDefault() { return SHARD_REPLICA_READ_PREF.getDefault(); }
    String shardServer = "localhost";
    int shardPort = 27017;

    /**
     * Database names as given. getVisibleDatabasesAsString and extractVisibleDatabases convert
     * between this array and a comma-separated string.
     */
    String[] visibleDatabases = new String[] {};

    /**
     * Assigns a new random id and empty ciphertext arrays, so every decrypting getter returns an
     * empty char array rather than working on null.
     */
    public ConnectionInfo() {
        this.id = UUID.randomUUID();
        this.userPwd = new byte[0];
        this.connectionUri = new byte[0];
        this.sshPassword = new byte[0];
        this.sshPrivateKeyPassword = new byte[0];
    }

    /**
     * Stores the given arrays directly and expects userPwd and connectionUri to be ciphertext
     * already, as read back by fromMap. Every SSH, SSL, replica and shard field stays at its
     * initializer default.
     */
    public ConnectionInfo(UUID id, String name, String server, String port, boolean useAuthentication, String userDB,
						  String userName, byte[] userPwd, byte[] connectionUri, boolean isOneOff, boolean persistPwd) {
        this.id = id;
        this.name = name;
        this.server = server;
        this.port = port;
        this.useAuthentication = useAuthentication;
        this.userDB = userDB;
        this.userName = userName;
        this.userPwd = userPwd;
        this.connectionUri = connectionUri;
        this.isOneOff = isOneOff;
        this.persistPwd = persistPwd;
    }

    /**
     * Delegates all copying to copyFrom, including the id, so the new object equals from.
     */
    public ConnectionInfo(ConnectionInfo from) {
    	copyFrom(from);
	}

    /**
     * Copies every field, id included. Only userPwd and connectionUri are cloned, so both must be
     * non-null here or clone throws. The other arrays (SSH secrets, replica seeds and members,
     * visible databases) are shared with from, and changing their contents in place shows in both
     * objects.
     */
    void copyFrom(ConnectionInfo from) {
		this.name = from.name;
		this.server = from.server;
		this.port = from.port;
		this.useAuthentication = from.useAuthentication;
		this.userDB = from.userDB;
    	this.userName = from.userName;
    	this.userPwd = from.userPwd.clone();
    	this.connectionUri = from.connectionUri.clone();
		this.persistPwd = from.persistPwd;
		this.isOneOff = from.isOneOff;
		this.id = from.id;
		this.sshPassword = from.sshPassword;
		this.sshAddress = from.sshAddress;
		this.sshAuthMode = from.sshAuthMode;
		this.sshPort = from.sshPort;
		this.sshUserName = from.sshUserName;
		this.useSSH = from.useSSH;
		this.useSSL = from.useSSL;
		this.acceptSelfSignedCerts = from.acceptSelfSignedCerts;
		this.sshPrivateKeyPassword = from.sshPrivateKeyPassword;
		this.sshPrivateKeyPath = from.sshPrivateKeyPath;
		this.replicaName= from.replicaName;
		this.replicaUse = from.replicaUse;
		this.replicaReadPrefs = from.replicaReadPrefs;
		this.replicaSeeds = from.replicaSeeds;
		this.useSshPrivateKeyPassword = from.useSshPrivateKeyPassword;
		this.replicaMembers = from.replicaMembers;
		this.replicaConnectionPrefs = from.replicaConnectionPrefs;
		this.advancedMaxConnectionIdleTime = from.advancedMaxConnectionIdleTime;
		this.connectionMode = from.connectionMode;
		this.shardReplicaReadPrefs = from.shardReplicaReadPrefs;
		this.shardPort = from.shardPort;
		this.shardServer = from.shardServer;
		this.visibleDatabases = from.visibleDatabases;
	}

	public String getName() {
		return name;
	}

	public String getServer() {
		return server;
	}

	public String getPort() {
		return port;
	}

	public boolean isUseAuthentication() {
		return useAuthentication;
	}

	public String getUserDB() {
		return userDB;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isOneOff() {
		return isOneOff;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUseAuthentication(boolean useAuthentication) {
		this.useAuthentication = useAuthentication;
	}

	public void setUserDB(String userDB) {
		this.userDB = userDB;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setOneOff(boolean oneOff) {
		this.isOneOff = oneOff;
	}

	public UUID getId() {
		return this.id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	/**
	 * Sets the shared flag only; the stored ciphertext is left as it is.
	 */
	public void setPersistPasswords(boolean persistPwd) {
		this.persistPwd = persistPwd;
	}

	public boolean isUseSSH() {
		return useSSH;
	}

	public void setUseSSH(boolean useSSH) {
		this.useSSH = useSSH;
	}

	public String getSshAddress() {
		return sshAddress;
	}

	public void setSshAddress(String sshAddress) {
		this.sshAddress = sshAddress;
	}

	public String getSshPort() {
		return sshPort;
	}

	public void setSshPort(String sshPort) {
		this.sshPort = sshPort;
	}

	public String getSshUserName() {
		return sshUserName;
	}

	public void setSshUserName(String sshUserName) {
		this.sshUserName = sshUserName;
	}

	public SSH_AUTH_MODES getSshAuthMode() {
		return sshAuthMode;
	}

	public void setSshAuthMode(SSH_AUTH_MODES sshAuthMode) {
		this.sshAuthMode = sshAuthMode;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getSshPrivateKeyPath() {
		return sshPrivateKeyPath;
	}

	public void setSshPrivateKeyPath(String sshPrivateKeyPath) {
		this.sshPrivateKeyPath = sshPrivateKeyPath;
	}

	@Deprecated
	private void setReplicaName(String replicaName) {
		this.replicaName = replicaName;
	}

	@Deprecated
	private void setReplicaReadPrefs(REPLICA_READ_PREFS replicaReadPrefs) {
		this.replicaReadPrefs = replicaReadPrefs;
	}

	@Deprecated
	private void setReplicaSeeds(String[] replicaSeeds) {
		this.replicaSeeds = replicaSeeds;
	}

	public REPLICA_CONNECTION_PREFS getReplicaConnectionPrefs() {
		return replicaConnectionPrefs;
	}

	public void setReplicaConnectionPrefs(REPLICA_CONNECTION_PREFS replicaConnectionPrefs) {
		this.replicaConnectionPrefs = replicaConnectionPrefs;
	}

	public void setReplicaMembers(DBReplicaMemberDescription[] replicaMembers) {
		this.replicaMembers = replicaMembers;
	}

	public DBReplicaMemberDescription[] getReplicaMembers() {
    	return replicaMembers;
	}

	public int getAdvancedMaxConnectionIdleTime() {
		return advancedMaxConnectionIdleTime;
	}

	public void setAdvancedMaxConnectionIdleTime(int advancedMaxConnectionIdleTime) {
		this.advancedMaxConnectionIdleTime = advancedMaxConnectionIdleTime;
	}

	public CONNECTION_MODES getConnectionMode() { return this.connectionMode; }

	public void setConnectionMode(CONNECTION_MODES newMode) { this.connectionMode = newMode; }

	public SHARD_REPLICA_READ_PREF getShardReplicaReadPrefs() {
    	return shardReplicaReadPrefs;
	}

	public void setShardReplicaReadPrefs(SHARD_REPLICA_READ_PREF shardReplicaReadPrefs) {
		this.shardReplicaReadPrefs = shardReplicaReadPrefs;
	}

	public String getShardServer() {
		return this.shardServer;
	}

	public void setShardServer(String server) {
		this.shardServer = server;
	}

	public int getShardPort() {
		return this.shardPort;
	}

	public void setShardPort(int port) {
		this.shardPort = port;
	}

	/**
	 * Builds an insertion-ordered map whose key names match what fromMap reads. Enums are written
	 * as their toString text, the secrets as ciphertext byte arrays, and replica members as a list
	 * of their own maps.
	 */
	public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // VERSION goes in as an Integer; fromMap treats any other type as version 0.
        map.put("VERSION", VERSION);
		map.put("id", id);
        map.put("name", name);
        map.put("server", server);
        map.put("port", port);
        map.put("useAuthentication", useAuthentication);
        map.put("userDB", userDB);
        map.put("userName", userName);
        map.put("connectionUri", connectionUri);
		map.put("sshAddress", sshAddress);
        map.put("sshAuthMode", sshAuthMode.toString());
		map.put("sshPort", sshPort);
		map.put("sshUserName", sshUserName);
		map.put("useSSH", useSSH);
		map.put("useSSL", useSSL);
		map.put("acceptSelfSignedCerts", acceptSelfSignedCerts);
		map.put("sshPrivateKeyPath", sshPrivateKeyPath);

        // Passwords are left out entirely when not persisted, and fromMap takes the presence of
        // the userPwd key as the signal to set persistPwd.
        if (this.persistPwd) {
            map.put("userPwd", this.userPwd);
			map.put("sshPassword", this.sshPassword);
			map.put("sshPrivateKeyPassword", sshPrivateKeyPassword);
        }

        map.put("useSshPrivateKeyPassword", useSshPrivateKeyPassword);
        map.put("replicaConnectionPrefs", replicaConnectionPrefs.toString());
		// Each member is flattened through its own toMap. fromMap's version 8 branch casts this
		// value to exactly an ArrayList.
		ArrayList<Map<String, Object>> listReplicaMembers = new ArrayList<>(replicaMembers.length);
        for (DBReplicaMemberDescription member : replicaMembers) {
			listReplicaMembers.add(member.toMap());
		}
		map.put("replicaMembers", listReplicaMembers);
		map.put("advancedMaxConnectionIdleTime", advancedMaxConnectionIdleTime);
		map.put("connectionMode", this.getConnectionMode().toString());
		map.put("shardServer", this.getShardServer());
		map.put("shardPort", this.getShardPort());
		map.put("shardReplicaReadPrefs", this.getShardReplicaReadPrefs().toString());
		// The array itself goes in, not a copy; fromMap's version 10 branch accepts it only as a
		// String[].
		map.put("visibleDatabases", this.visibleDatabases);

        return map;
    }

    /**
     * Rebuilds an instance from a toMap-style map, or logs and returns null if any of the eight
     * base keys is missing. Base fields are read unconditionally, and each later block reads only
     * the keys its version introduced. A key absent inside a satisfied block is cast as null, and
     * unboxing that into a boolean or int setter throws a NullPointerException.
     */
    public static ConnectionInfo fromMap(Map<String, Object> map) {
		// The set of names returned by FieldChecker decides the early return; the values under
		// those keys are cast below without further checks.
		Set<String> missingFields = FieldChecker.getMissingFields(Sets.newHashSet(new String[] {"VERSION", "id", "name",
				"server", "port", "useAuthentication", "userDB", "userName"}), map);
		if (!missingFields.isEmpty()) {
			Logger.error("Collection config has missing fields: " + missingFields);
			return null;
		}

		UUID id = (UUID) map.get("id");
		String name = (String) map.get("name");
		String server = (String) map.get("server");
		String port = (String) map.get("port");
		Boolean auth = (Boolean) map.get("useAuthentication");
		String userDB = (String) map.get("userDB");
		String userName = (String) map.get("userName");
		// Defaults for absent optional keys: empty ciphertext, which decrypts to an empty char
		// array, and no persistence.
		byte[] userPwd = new byte[0];
		byte[] connectionUri = new byte[0];
		boolean persistPwd = false;

		// Key presence alone marks passwords as persisted, even if the stored array is empty.
		if (map.containsKey("userPwd")) {
			userPwd = (byte[]) map.get("userPwd");
			persistPwd = true;
		}

		if (map.containsKey("connectionUri")) {
			connectionUri = (byte[]) map.get("connectionUri");
		}

		// Loaded connections are never one-off, since that flag is not stored.
		ConnectionInfo connectionInfo = new ConnectionInfo(id, name, server, port, auth, userDB, userName, userPwd, connectionUri, false, persistPwd);

		// Anything other than an Integer under VERSION leaves this at 0, so only the base fields
		// above are read. Example: a map with VERSION 4 gets the SSH, SSL and
		// self-signed-certificate fields but keeps the default key path, replica and shard
		// settings.
		int fileVersion = 0;
		if (map.containsKey("VERSION") && map.get("VERSION") instanceof Integer) {
			fileVersion = (Integer) map.get("VERSION");
		}

		if (fileVersion >= 2) {
			connectionInfo.setSshAddress((String) map.get("sshAddress"));
			connectionInfo.setSshAuthMode(SSH_AUTH_MODES.fromString((String) map.get("sshAuthMode")));
			connectionInfo.setSshPort((String) map.get("sshPort"));
			connectionInfo.setSshUserName((String) map.get("sshUserName"));
			connectionInfo.setUseSSH((Boolean) map.get("useSSH"));
			if (map.containsKey("sshPassword")) {
				connectionInfo.sshPassword = (byte[]) map.get("sshPassword");
				// Unlike userPwd, an SSH password turns persistence on only when it is non-empty.
				// It can switch the flag on but never off.
				if (connectionInfo.sshPassword != null && connectionInfo.sshPassword.length > 0) {
					connectionInfo.setPersistPasswords(true);
				}
			}
		}
		if (fileVersion >= 3) {
			connectionInfo.setUseSSL((Boolean) map.get("useSSL"));
		}
		if (fileVersion >= 4) {
			connectionInfo.setAcceptSelfSignedCerts((Boolean) map.get("acceptSelfSignedCerts"));
		}
		if (fileVersion >= 5) {
			connectionInfo.setSshPrivateKeyPath((String) map.get("sshPrivateKeyPath"));
			if (map.containsKey("sshPrivateKeyPassword")) {
				connectionInfo.sshPrivateKeyPassword = (byte[]) map.get("sshPrivateKeyPassword");
				if (connectionInfo.sshPrivateKeyPassword != null && connectionInfo.sshPrivateKeyPassword.length > 0) {
					connectionInfo.setPersistPasswords(true);
				}
			}
		}
		// Version 6 keys are optional because toMap never writes them. When present they fill the
		// deprecated fields, but unlike in unmarshal they are not converted to replicaMembers
		// here.
		if (fileVersion >= 6) {
			if (map.containsKey("replicaUse")) {
				connectionInfo.replicaUse = (Boolean) map.get("replicaUse");
			}
			if (map.containsKey("replicaName")) {
				connectionInfo.setReplicaName((String) map.get("replicaName"));
			}
			if (map.containsKey("replicaReadPrefs")) {
				connectionInfo.setReplicaReadPrefs(REPLICA_READ_PREFS.fromString((String) map.get("replicaReadPrefs")));
			}
			if (map.containsKey("replicaSeeds")) {
				connectionInfo.setReplicaSeeds((String[]) map.get("replicaSeeds"));
			}
		}
		if (fileVersion >= 7) {
			connectionInfo.setUseSshPrivateKeyPassword((Boolean) map.get("useSshPrivateKeyPassword"));
		}
		// The cast requires an ArrayList, as toMap produces; a missing replicaMembers key makes
		// the size() call throw.
		if (fileVersion >= 8) {
			connectionInfo.setReplicaConnectionPrefs(REPLICA_CONNECTION_PREFS.fromString((String) map.get("replicaConnectionPrefs")));
			ArrayList<Map<String, Object>> listReplicaMembersMap = (ArrayList<Map<String, Object>>) map.get("replicaMembers");
			ArrayList<DBReplicaMemberDescription> listReplicaMembers = new ArrayList<>(listReplicaMembersMap.size());
			for (Map<String, Object> memberMap : listReplicaMembersMap) {
				listReplicaMembers.add(DBReplicaMemberDescription.fromMap(memberMap));
			}
			connectionInfo.setReplicaMembers(listReplicaMembers.toArray(new DBReplicaMemberDescription[listReplicaMembers.size()]));
		}
		if (fileVersion >= 9) {
			connectionInfo.setAdvancedMaxConnectionIdleTime((Integer) map.get("advancedMaxConnectionIdleTime"));

			// The mode may arrive as its text form, as toMap writes it, or as the enum itself. Any
			// other type leaves the default DIRECT.
			Object connMode = map.get("connectionMode");
			if (connMode instanceof String) {
				connectionInfo.setConnectionMode(CONNECTION_MODES.fromString((String) map.get("connectionMode")));
			} else if (connMode instanceof CONNECTION_MODES) {
				connectionInfo.setConnectionMode((CONNECTION_MODES)connMode);
			}

			connectionInfo.setShardReplicaReadPrefs(SHARD_REPLICA_READ_PREF.fromString((String) map.get("shardReplicaReadPrefs")));
			connectionInfo.setShardServer((String) map.get("shardServer"));
			connectionInfo.setShardPort((Integer) map.get("shardPort"));
		}
		// Any value that is not a String[] leaves visibleDatabases at its empty default.
		if (fileVersion >= 10) {
			Object rawVisibleDBs = map.get("visibleDatabases");
			if (rawVisibleDBs instanceof String[]) {
				connectionInfo.visibleDatabases = (String[])rawVisibleDBs;
			}
		}

        return connectionInfo;
    }

	/**
	 * Store each character as two bytes, least significant byte first.
	 */
    private static byte[] charsToBytes(char[] pwd) {
        // The output is always twice the input length. Example: the chars 0x0041 and 0x20AC become
        // [0x41, 0x00, 0xAC, 0x20].
        final int sz = pwd.length;
        byte[] bytes = new byte[sz * 2];
        int targetIndex = 0;
        for (int i = 0; i < sz; i++) {
            bytes[targetIndex++] = (byte)(pwd[i] & 0xFF);
            // The char widens to a non-negative int, so shifting by 8 yields exactly the high
            // byte.
            bytes[targetIndex++] = (byte)(pwd[i] >> 8);
        }

        return bytes;
    }

    /**
	 * Convert pairs of bytes (least significant byte first) back to characters.
     */
    private static char[] bytesToChars(byte[] pwd) {
        // An odd trailing byte is dropped by the integer division.
        final int sz = pwd.length / 2;
        char[] chars = new char[sz];
        int sourceIndex = 0;
        for (int i = 0; i < sz; i++) {
            byte leastSignificant = pwd[sourceIndex++];
            char c = 0;
            // Adding the signed high byte and then shifting still gives the right value, because
            // char arithmetic truncates to 16 bits. For bytes [0xAC, 0x20], c goes 0x20, then
            // 0x2000, then 0x20AC. A high byte of 0xFF (-1) gives 0xFFFF, then 0xFF00 after the
            // shift.
            c += pwd[sourceIndex++];
            c <<= 8;
            // The mask is needed because the low byte is added after the shift: 0xAC as a signed
            // byte is -84, and & 0xFF restores 172.
            c += leastSignificant & 0xFF;
            chars[i] = c;
        }

        return chars;
    }

    /**
     * Encrypts at once and keeps only the ciphertext, so the caller still owns pwd. persistPwd
     * here also governs the SSH and key passwords.
     */
    public void setUserPassword(char[] pwd, boolean persistPwd) {
    	this.persistPwd = persistPwd;
		this.userPwd = encrypt(pwd);
    }

    public void setSshPassword(char[] sshPassword, boolean persistPwd) {
    	this.persistPwd = persistPwd;
		this.sshPassword = encrypt(sshPassword);
    }

	public void setSshPrivateKeyPassword(char[] pwd, boolean persistPwd) {
		this.persistPwd = persistPwd;
		this.sshPrivateKeyPassword = encrypt(pwd);
	}

    /**
     * Null or empty input is stored as an empty array instead of being encrypted. Encrypting zero
     * chars with PKCS5 padding would still give a 16-byte block, and hasConnectionUri would then
     * have to decrypt it to find it blank. This setter does not touch persistPwd.
     */
    public void setConnectionUri(char[] uri) {
    	if (uri == null || uri.length == 0) {
    		this.connectionUri = new byte[0];
    	} else {
    		this.connectionUri = encrypt(uri);
    	}
    }

    /**
     * Each decrypting getter returns a fresh plaintext array owned by the caller: empty when
     * nothing is stored, null when decryption failed.
     */
    public char[] getUserPassword() {
		return decrypt(userPwd);
    }

	public char[] getSSHPassword() {
		return decrypt(sshPassword);
	}

	public char[] getSshPrivateKeyPassword() {
		return decrypt(sshPrivateKeyPassword);
	}

    public char[] getConnectionUri() {
		return decrypt(connectionUri);
	}

    /**
     * Reports whether a non-blank URI is stored by decrypting it. An empty array short-circuits to
     * false without touching the cipher.
     */
    public boolean hasConnectionUri() {
		if (connectionUri == null || connectionUri.length == 0) {
			return false;
		}

		try {
			// If decryption fails, decrypt returns null and new String(null) throws, which the
			// catch below turns into false.
			char[] uri = getConnectionUri();
			final String sUri = new String(uri);
			if (sUri.trim().length() == 0) {
				return false;
			}

			// Wipes the decrypted copy before returning true.
			Arrays.fill(uri, '0');
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String[] getVisibleDatabases() {
		return this.visibleDatabases;
	}

	public void setVisibleDatabases(String[] dbs) {
    	this.visibleDatabases = dbs;
	}

    public String getVisibleDatabasesAsString() {
		return ConnectionInfo.getVisibleDatabasesAsString(this.visibleDatabases);
	}

    /**
     * Joins with a bare comma and no spaces, and an empty array gives an empty string. Example:
     * {"a", "b"} gives "a,b".
     */
    public static String getVisibleDatabasesAsString(String[] dbs) {
		StringBuilder dbList = new StringBuilder();
		boolean isFirst = true;
		for (String db : dbs) {
			if (!isFirst) {
				dbList.append(',');
			}
			dbList.append(db);
			isFirst = false;
		}

		return dbList.toString();
	}

    /**
     * Inverse of getVisibleDatabasesAsString that tolerates spacing and blank entries. Example: "
     * a, ,b " gives {"a", "b"}, and a blank string returns an empty array without splitting.
     */
    public static String[] extractVisibleDatabases(String commaSeparatedList) {
    	if (commaSeparatedList.trim().isEmpty()) {
    		return new String[0];
		}

    	String[] dbs = commaSeparatedList.split(",");
    	List<String> dbList = new ArrayList<>();
    	for (String db : dbs) {
    		db = db.trim();
			if (!db.isEmpty()) {
				dbList.add(db);
			}
		}

    	return dbList.toArray(new String[dbList.size()]);
	}

    /**
     * AES in ECB mode with PKCS5 padding over the two-bytes-per-char encoding, keyed by
     * ConnectionManager.encryptionKey. Output is rounded up to whole 16-byte blocks with at least
     * one padding byte: 5 chars give 10 bytes and then 16, while 8 chars give 16 bytes and then
     * 32. Any listed failure is logged and returns an empty array, which the rest of the class
     * reads as no value.
     */
    private static byte[] encrypt(char[] pwd) {
		byte[] pwdBytes = null;
		try {
			final Key key = new SecretKeySpec(ConnectionManager.encryptionKey, "AES");
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// The plaintext bytes are created inside the try so the finally block can zero them
			// whether doFinal succeeds or throws.
			pwdBytes = charsToBytes(pwd);
			return cipher.doFinal(pwdBytes);
		} catch (NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException
				| InvalidKeyException | BadPaddingException | NoClassDefFoundError e) {
			Logger.error(e, "Pwd encryption failure");
		} finally {
			if (pwdBytes != null) {
				Arrays.fill(pwdBytes, (byte)0);
			}
		}

		return new byte[0];
	}

	/**
	 * Reverses encrypt with the same key and transformation. Null or empty input gives an empty
	 * char array. A cipher failure, wrong key, or corrupt or non-ciphertext input is logged and
	 * gives null.
	 */
	private static char[] decrypt(byte[] code) {
    	if (code == null || code.length == 0) {
    		return "".toCharArray();
		}

		byte[] decryptedPwdBytes = null;
		char[] res = null;
		try {
			final Key key = new SecretKeySpec(ConnectionManager.encryptionKey, "AES");
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);

			decryptedPwdBytes = cipher.doFinal(code);
			res = bytesToChars(decryptedPwdBytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException
				| InvalidKeyException | BadPaddingException | IllegalArgumentException
				| ExceptionInInitializerError | NoClassDefFoundError e) {
			Logger.error(e, "Pwd decryption failed");
		} finally {
			// The intermediate plaintext bytes are zeroed here; the returned chars are not.
			if (decryptedPwdBytes != null) {
				Arrays.fill(decryptedPwdBytes, (byte)0);
			}
		}

		return res;
	}

    /**
     * Two instances with the same id are equal however their other settings differ, and two with
     * null ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionInfo that = (ConnectionInfo) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    /**
     * Hashes the id only, matching equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Gives "name (user@address)", with "user@" only when authentication is on. Example: name
     * "local", user "admin", DIRECT mode on localhost:27017 gives "local (admin@localhost:27017)".
     */
    @Override
	public String toString() {
		String res = getName() + " (";
		if (useAuthentication) {
			res += userName + "@";
		}

		res += toShortString() + ")";

		return res;
	}

	/**
	 * Multi-line debug text in which the secret fields show as their ciphertext byte values, not
	 * plaintext. Connection mode, shard settings, idle time and visible databases are not
	 * included.
	 */
	public String toDumpString() {
    	return "ConnectionInfo{" +
				"\n  id=" + id +
				",\n  name='" + name + '\'' +
				",\n  server='" + server + '\'' +
				",\n  port='" + port + '\'' +
				",\n  useAuthentication=" + useAuthentication +
				",\n  userDB='" + userDB + '\'' +
				",\n  userName='" + userName + '\'' +
				",\n  userPwd=" + Arrays.toString(userPwd) +
				",\n  connectionUri=" + Arrays.toString(connectionUri) +
				",\n  persistPwd=" + persistPwd +
				",\n  isOneOff=" + isOneOff +
				",\n  useSSH=" + useSSH +
				",\n  sshAddress='" + sshAddress + '\'' +
				",\n  sshPort='" + sshPort + '\'' +
				",\n  sshUserName='" + sshUserName + '\'' +
				",\n  sshPassword=" + Arrays.toString(sshPassword) +
				",\n  sshAuthMode=" + sshAuthMode +
				",\n  useSSL=" + useSSL +
				",\n  acceptSelfSignedCerts=" + acceptSelfSignedCerts +
				",\n  sshPrivateKeyPath='" + sshPrivateKeyPath + '\'' +
				",\n  sshPrivateKeyPassword=" + Arrays.toString(sshPrivateKeyPassword) +
				",\n  replicaUse=" + replicaUse +
				",\n  replicaName='" + replicaName + '\'' +
				",\n  replicaReadPrefs=" + replicaReadPrefs +
				",\n  replicaSeeds=" + Arrays.toString(replicaSeeds) +
				",\n  useSshPrivateKeyPassword=" + useSshPrivateKeyPassword +
				",\n  replicaMembers=" + Arrays.toString(replicaMembers) +
				",\n  replicaConnectionPrefs=" + replicaConnectionPrefs +
				"\n}";
	}

    /**
     * The default branch gives the same server:port text as DIRECT; SHARD shows the shard address
     * instead.
     */
    public String toShortString() {
		switch (connectionMode) {
			case DIRECT:
				return getServer() + ":" + getPort();

			case REPLICA:
				// Example: three members give "Replica Set: ", then the first member's string
				// form, then "..."; no members give just "Replica Set".
				StringBuilder sb = new StringBuilder("Replica Set");
				if (replicaMembers.length > 0) {
					sb.append(": ");
					sb.append(replicaMembers[0]);
					if (replicaMembers.length > 1) {
						sb.append("...");
					}
				}

				return sb.toString();

			case SHARD:
				return getShardServer() + ":" + getShardPort();

			default:
				return getServer() + ":" + getPort();
		}
	}

	/**
	 * Builds the same text as toString.
	 */
	public String toLongString() {
    	String res = getName() + " (";
    	if (useAuthentication) {
    		res += userName + "@";
		}

    	res += toShortString() + ")";

		return res;
	}

	/************************************************************************************
	 * XMLSerialization section                                                                  *
	 ************************************************************************************/
	private static XStreamConverter xStreamConverter = new XStreamConverter();

	/**
	 * Only delegates to DBReplicaMemberDescription's static method of the same name, applying
	 * nothing to xstream for ConnectionInfo itself.
	 */
	public static void activateSerializationObfuscation(XStream xstream) {
		DBReplicaMemberDescription.activateSerializationObfuscation(xstream);
    }

    public void setAcceptSelfSignedCerts(boolean acceptSelfSignedCerts) {
		this.acceptSelfSignedCerts = acceptSelfSignedCerts;
	}

    public boolean isAcceptSelfSignedCerts() {
		return this.acceptSelfSignedCerts;
	}

    public void setUseSshPrivateKeyPassword(boolean flag) {
		this.useSshPrivateKeyPassword = flag;
	}

    public boolean isUseSshPrivateKeyPassword() {
		return useSshPrivateKeyPassword;
	}

	/**
	 * Registers the shared converter instance, then lets DBReplicaMemberDescription register its
	 * own converters for the nested replicaMembers array.
	 */
	public static void activateConverters(XStream xstream) {
        xstream.registerConverter(ConnectionInfo.xStreamConverter);
		DBReplicaMemberDescription.activateConverters(xstream);
	}

	/**
	 * Writes a ConnectionInfo as a flat list of child nodes with VERSION first, and reads them
	 * back in any order after that first node. Nodes CI1 to CI9 hold id, name, server, port,
	 * useAuthentication, userDB, userName, userPwd and connectionUri; later fields use CI plus a
	 * field name.
	 */
	public static class XStreamConverter implements Converter {
        @Override
        public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
        	ConnectionInfo info = (ConnectionInfo) o;

        	// This must stay the first child, because unmarshal reads the first node's value as
        	// the version without checking its name.
        	writer.startNode("VERSION");
        	writer.setValue(VERSION.toString());
        	writer.endNode();

            writer.startNode("CI1");
			context.convertAnother(info.id);
            writer.endNode();

            writer.startNode("CI2");
            writer.setValue(info.name);
            writer.endNode();

            writer.startNode("CI3");
            writer.setValue(info.server);
            writer.endNode();

            writer.startNode("CI4");
            writer.setValue(info.port);
            writer.endNode();

            writer.startNode("CI5");
            context.convertAnother(info.useAuthentication);
            writer.endNode();

            writer.startNode("CI6");
            writer.setValue(info.userDB);
            writer.endNode();

            writer.startNode("CI7");
            writer.setValue(info.userName);
            writer.endNode();

            // CI8 is always written. When passwords are not persisted it holds an empty array, and
            // unmarshal derives persistPwd from whether any of the three password nodes is
            // non-empty.
            if (info.persistPwd) {
                writer.startNode("CI8");
                context.convertAnother(info.userPwd);
                writer.endNode();
			} else {
                writer.startNode("CI8");
                context.convertAnother(new byte[0]);
                writer.endNode();
            }

			// The connection URI ciphertext is written whatever persistPwd says.
			writer.startNode("CI9");
			context.convertAnother(info.connectionUri);
			writer.endNode();

			writer.startNode("CIuseSSH");
			context.convertAnother(info.useSSH);
			writer.endNode();

			writer.startNode("CIsshAddress");
			writer.setValue(info.sshAddress);
			writer.endNode();

			writer.startNode("CIsshPort");
			writer.setValue(info.sshPort);
			writer.endNode();

			writer.startNode("CIsshAuthMode");
			writer.setValue(info.sshAuthMode.toString());
			writer.endNode();

			writer.startNode("CIsshUserName");
			writer.setValue(info.sshUserName);
			writer.endNode();

			if (info.persistPwd) {
				writer.startNode("CIsshPassword");
				context.convertAnother(info.sshPassword);
				writer.endNode();
			} else {
                writer.startNode("CIsshPassword");
                context.convertAnother(new byte[0]);
                writer.endNode();
            }

            writer.startNode("CIuseSSL");
            context.convertAnother(info.useSSL);
            writer.endNode();

			writer.startNode("CIacceptSelfSignedCerts");
			context.convertAnother(info.acceptSelfSignedCerts);
			writer.endNode();

            writer.startNode("CIsshPrivateKeyPath");
            writer.setValue(info.sshPrivateKeyPath);
            writer.endNode();

            if (info.persistPwd) {
                writer.startNode("CIsshPrivateKeyPassword");
                context.convertAnother(info.sshPrivateKeyPassword);
                writer.endNode();
            } else {
                writer.startNode("CIsshPrivateKeyPassword");
                context.convertAnother(new byte[0]);
                writer.endNode();
            }

			writer.startNode("CIuseSshPrivateKeyPassword");
			context.convertAnother(info.useSshPrivateKeyPassword);
			writer.endNode();

			writer.startNode("CIreplicaConnectionPrefs");
            writer.setValue(info.replicaConnectionPrefs.toString());
            writer.endNode();

			// Converted through the XStream context so registered converters apply; unmarshal
			// reads it back as DBReplicaMemberDescription[].
			writer.startNode("CIreplicaMembers");
			context.convertAnother(info.replicaMembers);
			writer.endNode();

			writer.startNode("CIadvancedMaxConnectionIdleTime");
			context.convertAnother(info.advancedMaxConnectionIdleTime);
			writer.endNode();

			writer.startNode("CIconnectionMode");
			writer.setValue(info.connectionMode.toString());
			writer.endNode();

			// The node name differs from the field name; unmarshal matches this same literal.
			writer.startNode("CIshardAdvancedReplicaReadPrefs");
			writer.setValue(info.shardReplicaReadPrefs.toString());
			writer.endNode();

			writer.startNode("CIshardServer");
			writer.setValue(info.shardServer);
			writer.endNode();

			writer.startNode("CIshardPort");
			context.convertAnother(info.shardPort);
			writer.endNode();

			writer.startNode("CIvisibleDBs");
			context.convertAnother(info.visibleDatabases);
			writer.endNode();

        }

        /**
         * Starts from a no-arg instance, so any node the file lacks keeps its default. It reads
         * the version, fills fields by node name, then migrates older formats and recomputes
         * persistPwd.
         */
        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            ConnectionInfo info = new ConnectionInfo();

            // Whatever the first child is named, its text is taken as the version.
            reader.moveDown();
            final String version = reader.getValue();
            reader.moveUp();

            int fileVersion = 0;
			// The two legacy strings and any text that fails to parse all count as version 0.
			// Example: "9" gives 9, while "1.0.1" gives 0.
			if (!(version.equals(VERSION_1_0_0) || version.equals(VERSION_1_0_1))) {
				try {
					fileVersion = Integer.parseInt(version);
				} catch (NumberFormatException ex) {
					Logger.error(ex, "Failed to convert the file version to an Integer");
				}
			}

            while (reader.hasMoreChildren()) {
                reader.moveDown();

                String nodeName = reader.getNodeName();
                switch (nodeName) {
                    case "CI1":
                        info.id = (UUID) context.convertAnother(info, UUID.class);
                        break;
                    case "CI2":
                        info.name = reader.getValue();
                        break;		
                    case "CI3":
                        info.server = reader.getValue();
                        break;		
                    case "CI4":
                        info.port = reader.getValue();
                        break;		
                    case "CI5":
                        info.useAuthentication = (Boolean) context.convertAnother(info, Boolean.class);
                        break;

                    case "CI6":
                        info.userDB = reader.getValue();
                        break;

                    case "CI7":
                        info.userName = reader.getValue();
                        break;

                    case "CI8":
                        info.userPwd = (byte[]) context.convertAnother(info, byte[].class);
						break;

					case "CI9":
						info.connectionUri = (byte[]) context.convertAnother(info, byte[].class);
						break;

					case "CIuseSSH":
						info.useSSH = (Boolean) context.convertAnother(info, Boolean.class);
						break;

					case "CIsshAddress":
						info.sshAddress = reader.getValue();
						break;

					case "CIsshPort":
						info.sshPort = reader.getValue();
						break;

					case "CIsshAuthMode":
						info.sshAuthMode = SSH_AUTH_MODES.fromString(reader.getValue());
						break;

					case "CIsshUserName":
						info.sshUserName = reader.getValue();
						break;

					case "CIsshPassword":
						info.sshPassword = (byte[]) context.convertAnother(info, byte[].class);
						break;

					case "CIuseSSL":
						info.useSSL = (Boolean) context.convertAnother(info, Boolean.class);
						break;

                    case "CIacceptSelfSignedCerts":
                        info.acceptSelfSignedCerts = (Boolean) context.convertAnother(info, Boolean.class);
                        break;

					case "CIsshPrivateKeyPath":
						info.sshPrivateKeyPath = reader.getValue();
						break;

					case "CIsshPrivateKeyPassword":
						info.sshPrivateKeyPassword = (byte[]) context.convertAnother(info, byte[].class);
						break;

					// marshal never writes these four deprecated nodes. They appear only in older
					// files and feed the migration after the loop.
					case "CIreplicaUse":
						info.replicaUse = (Boolean) context.convertAnother(info, Boolean.class);
						break;

					case "CIreplicaName":
						info.replicaName = reader.getValue();
						break;

					case "CIreplicaReadPrefs":
						info.replicaReadPrefs = REPLICA_READ_PREFS.fromString(reader.getValue());
						break;

					case "CIreplicaSeeds":
						info.replicaSeeds = (String[]) context.convertAnother(info, String[].class);
						break;

                    case "CIuseSshPrivateKeyPassword":
                        info.useSshPrivateKeyPassword = (Boolean) context.convertAnother(info, Boolean.class);
                        break;

					case "CIreplicaConnectionPrefs":
						info.replicaConnectionPrefs = REPLICA_CONNECTION_PREFS.fromString(reader.getValue());
						break;

					case "CIreplicaMembers":
						info.replicaMembers = (DBReplicaMemberDescription[])context.convertAnother(info, DBReplicaMemberDescription[].class);
						break;

					case "CIadvancedMaxConnectionIdleTime":
						info.advancedMaxConnectionIdleTime = (Integer) context.convertAnother(info, Integer.class);
						break;

					case "CIconnectionMode":
						info.connectionMode = CONNECTION_MODES.fromString(reader.getValue());
						break;

					case "CIshardAdvancedReplicaReadPrefs":
						info.shardReplicaReadPrefs = SHARD_REPLICA_READ_PREF.fromString(reader.getValue());
						break;

					case "CIshardServer":
						info.shardServer = reader.getValue();
						break;

					case "CIshardPort":
						info.shardPort = (Integer) context.convertAnother(info, Integer.class);
						break;

					// Anything that does not come back as a String[] leaves the empty default.
					case "CIvisibleDBs":
						Object rawObj = context.convertAnother(info, String[].class);
						if (rawObj instanceof String[]) {
							info.visibleDatabases = (String[])rawObj;
						}
						break;

					// Unknown nodes are skipped, so a file with extra nodes still loads.
					default:
                        break;
                }

                // Returns from the child to the parent so hasMoreChildren looks at the next
                // sibling.
                reader.moveUp();
            }

			// Versions 6 and 7 stored replica settings in the deprecated fields; convert them
			if (6 == fileVersion || 7 == fileVersion) {
				// Five read preferences collapse to two connection preferences: PRIMARY and
				// PRIMARY_PREFERRED become PRIMARY, and the secondary ones and NEAREST become
				// SECONDARY. PREFERRED is never produced by this mapping.
				switch (info.replicaReadPrefs) {
					case PRIMARY:
					case PRIMARY_PREFERRED:
						info.replicaConnectionPrefs = REPLICA_CONNECTION_PREFS.PRIMARY;
						break;

					case SECONDARY:
					case SECONDARY_PREFERRED:
					case NEAREST:
						info.replicaConnectionPrefs = REPLICA_CONNECTION_PREFS.SECONDARY;
						break;
				}

				// Each seed string is parsed with DBServerDescription.fromString and wrapped as a
				// member, replacing whatever CIreplicaMembers held. An empty seed list gives an
				// empty members array.
				ArrayList<DBReplicaMemberDescription> members = new ArrayList<>();
				for(String server: info.replicaSeeds) {
					members.add(DBReplicaMemberDescription.fromDBServerDescription(DBServerDescription.fromString(server)));
				}
				info.replicaMembers = members.toArray(new DBReplicaMemberDescription[members.size()]);
			}

			// Files before version 9 had no connection mode, so replicaUse decides it; otherwise
			// the default DIRECT stays.
			if (fileVersion < 9) {
				if (info.replicaUse) {
					info.connectionMode = CONNECTION_MODES.REPLICA;
				}
			}

			// Because marshal writes empty arrays for unpersisted passwords, non-emptiness is the
			// only sign of persistence, and any one non-empty password makes the flag true.
			info.persistPwd = info.userPwd != null && info.userPwd.length > 0;
			info.persistPwd |= info.sshPassword != null && info.sshPassword.length > 0;
			info.persistPwd |= info.sshPrivateKeyPassword != null && info.sshPrivateKeyPassword.length > 0;

            return info;
        }

        /**
         * Matches only this exact class, not subclasses.
         */
        @Override
        public boolean canConvert(Class clazz) {
            return clazz.equals(ConnectionInfo.class);
        }
    }

	/**
	 * Connection topology. toString gives the lower-case text stored by both writers, and
	 * fromString reads it back.
	 */
	public enum CONNECTION_MODES {
		DIRECT,
		REPLICA,
		SHARD;

		public static CONNECTION_MODES getDefault() {
			return DIRECT;
		}

		public String toString() {
			switch (this) {
				case DIRECT: return "direct";
				case REPLICA: return "replicaset";
				case SHARD: return "shard";
				default: return "direct";
			}
		}

		/**
		 * Lower-cases first, so "ReplicaSet" also gives REPLICA. Unknown text gives DIRECT, and
		 * null throws from toLowerCase.
		 */
		public static CONNECTION_MODES fromString(String connection_mode_string) {
			connection_mode_string = connection_mode_string.toLowerCase();
			switch (connection_mode_string) {
				case "direct": return DIRECT;
				case "replicaset": return REPLICA;
				case "shard": return SHARD;
				default: return DIRECT;
			}
		}
	}

	/**
	 * How the SSH tunnel authenticates; both writers store the toString text.
	 */
	public enum SSH_AUTH_MODES {
		PASSWORD,
		PRIVATE_KEY;

		public String toString() {
			switch (this) {
				case PASSWORD: return "password";
				case PRIVATE_KEY: return "privateKey";
				default: return "password";
			}
		}

		/**
		 * Lower-casing makes the stored "privateKey" match "privatekey". "private_key" is also
		 * accepted, and anything else gives PASSWORD.
		 */
		public static SSH_AUTH_MODES fromString(String ssh_auth_mode_string) {
			ssh_auth_mode_string = ssh_auth_mode_string.toLowerCase();
			switch (ssh_auth_mode_string) {
				case "password": return PASSWORD;
				case "privatekey": return PRIVATE_KEY;
				case "private_key": return PRIVATE_KEY;
				default: return PASSWORD;
			}
		}
	}

	/**
	 * Still read from versions 6 and 7, and mapped to REPLICA_CONNECTION_PREFS during unmarshal.
	 */
	@Deprecated
	public enum REPLICA_READ_PREFS {
		PRIMARY,
		PRIMARY_PREFERRED,
		SECONDARY,
		SECONDARY_PREFERRED,
		NEAREST;

		public String toString() {
			switch (this) {
				case PRIMARY: return "primary";
				case PRIMARY_PREFERRED: return "primaryPreferred";
				case SECONDARY: return "secondary";
				case SECONDARY_PREFERRED: return "secondaryPreferred";
				case NEAREST: return "nearest";
				default: return "primary";	
			}
		}

		/**
		 * Matches the lower-cased form of the camel-case toString output, so each constant
		 * round-trips; unknown text gives PRIMARY.
		 */
		public static REPLICA_READ_PREFS fromString(String replica_read_prefs_string) {
            replica_read_prefs_string = replica_read_prefs_string.toLowerCase();
			switch (replica_read_prefs_string) {
				case "primary": return PRIMARY;
				case "primarypreferred": return PRIMARY_PREFERRED;
				case "secondary": return SECONDARY;
				case "secondarypreferred": return SECONDARY_PREFERRED;
				case "nearest": return NEAREST;
				default: return PRIMARY;
			}
		}
	}

	/**
	 * Replica set connection preference, read from version 8 on and stored as its toString text by
	 * both writers.
	 */
	public enum REPLICA_CONNECTION_PREFS {
		PRIMARY,
		SECONDARY,
		PREFERRED;

		public String toString() {
			switch (this) {
				case PRIMARY: return "primary";
				case SECONDARY: return "secondary";
				case PREFERRED: return "preferred";
				default: return "primary";
			}
		}

		/**
		 * Case-insensitive; unknown text falls back to PRIMARY.
		 */
		public static REPLICA_CONNECTION_PREFS fromString(String replica_connection_prefs_string) {
			replica_connection_prefs_string = replica_connection_prefs_string.toLowerCase();
			switch (replica_connection_prefs_string) {
				case "primary": return PRIMARY;
				case "secondary": return SECONDARY;
				case "preferred": return PREFERRED;
				default: return PRIMARY;
			}
		}
	}

	/**
	 * Read preference for the shard connection mode, stored under shardReplicaReadPrefs in maps
	 * and under CIshardAdvancedReplicaReadPrefs in XML.
	 */
	public enum SHARD_REPLICA_READ_PREF {
    	PRIMARY,
		PRIMARY_PREFERRED,
		SECONDARY,
		SECONDARY_PREFERRED,
		NEAREST;

		public static SHARD_REPLICA_READ_PREF getDefault() {
			return PRIMARY;
		}

		public String toString() {
			switch (this) {
				case PRIMARY: return "primary";
				case PRIMARY_PREFERRED: return "primaryPreferred";
				case SECONDARY: return "secondary";
				case SECONDARY_PREFERRED: return "secondaryPreferred";
				case NEAREST: return "nearest";
				default: return "primary";
			}
		}

		/**
		 * Same case-insensitive matching as REPLICA_READ_PREFS, with PRIMARY as the fallback.
		 */
		public static SHARD_REPLICA_READ_PREF fromString(String advanced_read_pref_string) {
			advanced_read_pref_string = advanced_read_pref_string.toLowerCase();
			switch (advanced_read_pref_string) {
				case "primary": return PRIMARY;
				case "primarypreferred": return PRIMARY_PREFERRED;
				case "secondary": return SECONDARY;
				case "secondarypreferred": return SECONDARY_PREFERRED;
				case "nearest": return NEAREST;
				default: return PRIMARY;
			}
		}
	}
}
