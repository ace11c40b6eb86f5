package t3.utils.connman;

/**
 * A class for keeping track of recently opened connections.
 */
public class RecentConnection {
	/**
	 * Plain holder with public fields and a no-argument constructor.
	 */
	public RecentConnection() {
	}

	public String connectionId;
	public String description;
}
