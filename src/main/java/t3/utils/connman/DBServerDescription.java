/*
 * A host and port pair that defaults to localhost:27017, read from and written as "host:port"
 * text.
 */
package t3.utils.connman;

import java.io.Serializable;

import org.pmw.tinylog.Logger;

public class DBServerDescription implements Serializable {
	private String host = "localhost";
	private int port = 27017;

	public DBServerDescription() {
	}

	public DBServerDescription(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Splits on ":". One part keeps port 27017, and "db1:27018" gives db1 with port 27018. A port
	 * that is not a number is logged and the default is kept. Three or more parts keep only the
	 * first as host and the default port. An empty string gives an empty host.
	 */
	public static DBServerDescription fromString(String server) {
		final String[] parts = server.split(":");
		if (parts.length < 1) {
			return null;
		}

		final DBServerDescription serverDescription = new DBServerDescription();
		serverDescription.setHost(parts[0]);

		if (parts.length == 2)
			try {
				serverDescription.setPort(Integer.parseInt(parts[1]));
			} catch (NumberFormatException e) {
				Logger.error("Failed to parse the port: {0}", parts[1]);
			}

		return serverDescription;
	}

	public static String extractHost(String address) {
		final DBServerDescription description = fromString(address);
		if (null == description)
			return "";
		return description.getHost();
	}

	public static int extractPort(String address) {
		final DBServerDescription description = fromString(address);
		// -1 is returned only when fromString yields null.
		if (null == description)
			return -1;
		return description.getPort();
	}

	@Override
	public String toString() {
		// A port of 0 or below is left out, so port 0 renders as just the host.
		if (port > 0)
			return host + ":" + port;
		return host;
	}
}
