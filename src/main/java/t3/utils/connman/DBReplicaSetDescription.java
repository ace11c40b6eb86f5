/*
 * Holds a replica set's members; getMembers returns the list itself, so callers add members to it
 * directly.
 */
package t3.utils.connman;

import java.util.ArrayList;
import java.util.List;

public class DBReplicaSetDescription {
	List<DBReplicaMemberDescription> members = new ArrayList<>();

	public List<DBReplicaMemberDescription> getMembers() {
		return members;
	}
}
