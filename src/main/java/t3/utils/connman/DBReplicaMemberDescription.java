package t3.utils.connman;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBReplicaMemberDescription extends DBServerDescription {
	/**
	 * One stateless converter instance is shared by every XStream that registers it.
	 */
	private static final XStreamConverter xStreamConverter = new XStreamConverter();
	/**
	 * Written into both the map and the XML; fromMap reads the fields only when the stored version
	 * is at least 1.
	 */
	private static Integer VERSION = 1;
	/**
	 * Stays null until the first getRecentState call creates it.
	 */
	private LiveState recentState = null;

	public class LiveState {
		public String stateStr = "";
		public String replicaSetName = "";
		public boolean primary = false;

		public boolean isPrimary() {
			return primary;
		}

		/**
		 * Negates primary, so a member whose live state was never filled in counts as secondary.
		 */
		public boolean isSecondary() {
			return !primary;
		}
	}

	private boolean isPreferred;

	public boolean isPreferred() {
		return isPreferred;
	}

	public void setPreferred(boolean isPreferred) {
		this.isPreferred = isPreferred;
	}

	public LiveState getRecentState() {
		if (recentState == null)
			recentState = new LiveState();
		return recentState;
	}

	public DBReplicaMemberDescription() {
	}

	public boolean equals(Object obj) {
		if (super.equals(obj))
			return true;

		// Any DBServerDescription, not only members, can compare equal when host and port match;
		// the preferred flag and live state are ignored.
		if (!(obj instanceof DBReplicaMemberDescription) && !(obj instanceof DBServerDescription))
			return false;

		final DBServerDescription serverDescription = (DBServerDescription) obj;

		return getHost().equals(serverDescription.getHost()) && getPort() == serverDescription.getPort();
	}

	/**
	 * Copies only host and port; the new member is not preferred and has no live state yet.
	 */
	public static DBReplicaMemberDescription fromDBServerDescription(DBServerDescription serverDescription) {
		final DBReplicaMemberDescription newMemberDesc = new DBReplicaMemberDescription();
		newMemberDesc.setHost(serverDescription.getHost());
		newMemberDesc.setPort(serverDescription.getPort());
		return newMemberDesc;
	}

	public static void activateConverters(XStream xstream) {
		xstream.registerConverter(xStreamConverter);
	}

	public static void activateSerializationObfuscation(XStream xstream) {
		xstream.alias("replicaSetMemberDescription", DBReplicaMemberDescription.class);
	}

	public Map<String, Object> toMap() {
		final Map<String, Object> map = new LinkedHashMap<>();
		map.put("VERSION", VERSION);
		map.put("serverHost", getHost());
		map.put("serverPort", getPort());
		map.put("isPreferred", isPreferred());
		return map;
	}

	public static DBReplicaMemberDescription fromMap(Map<String, Object> map) {
		// A missing or non-Integer VERSION counts as version 0, which returns a description with
		// the defaults localhost:27017 and not preferred.
		int fileVersion = 0;
		if (map.containsKey("VERSION") && map.get("VERSION") instanceof Integer)
			fileVersion = (Integer) map.get("VERSION");

		final DBReplicaMemberDescription description = new DBReplicaMemberDescription();
		if (fileVersion >= 1) {
			description.setHost((String) map.get("serverHost"));
			// At version 1 or above the map must hold an Integer port and a Boolean preference; a
			// missing entry fails when it is unboxed.
			description.setPort((Integer) map.get("serverPort"));
			description.setPreferred((Boolean) map.get("isPreferred"));
		}
		return description;
	}

	private static class XStreamConverter implements Converter {

		@Override
		public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
			DBReplicaMemberDescription description = (DBReplicaMemberDescription) o;

			// VERSION is always the first child, and unmarshal relies on that order by consuming
			// the first child without checking its name.
			writer.startNode("VERSION");
			writer.setValue(VERSION.toString());
			writer.endNode();

			writer.startNode("serverHost");
			writer.setValue(description.getHost());
			writer.endNode();

			writer.startNode("serverPort");
			// convertAnother lets XStream write the boxed Integer and Boolean with its own
			// converters, and unmarshal reads them back the same way.
			context.convertAnother(description.getPort());
			writer.endNode();

			writer.startNode("isPreferred");
			context.convertAnother(description.isPreferred());
			writer.endNode();
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			final DBReplicaMemberDescription description = new DBReplicaMemberDescription();

			// The first child is read and discarded, so the stored version has no effect on
			// reading.
			reader.moveDown(); // <VERSION>
			reader.getValue();
			reader.moveUp(); // </VERSION>

			while (reader.hasMoreChildren()) {
				reader.moveDown();

				// The remaining children are matched by name, so their order does not matter;
				// unknown names are skipped because moveUp still runs.
				switch (reader.getNodeName()) {
				case "serverHost":
					description.setHost(reader.getValue());
					break;
				case "serverPort":
					description.setPort((Integer) context.convertAnother(description, Integer.class));
					break;
				case "isPreferred":
					description.setPreferred((Boolean) context.convertAnother(description, Boolean.class));
					break;
				}

				reader.moveUp();
			}

			return description;
		}

		@Override
		public boolean canConvert(Class clazz) {
			// Exact class match, so subclasses are not handled by this converter.
			return clazz.equals(DBReplicaMemberDescription.class);
		}
	};
}
