/*
 * Holds one saved query (database, collection, filter, projection, sort and an optional name) and
 * keeps two static in-memory lists of them, query history and bookmarks. Each list is loaded
 * lazily from its own settings file through SettingsReaderWriter and is written back only when a
 * commit or clear method is called. On disk each list is an ordered dictionary keyed "0", "1",
 * ..., whose values are string maps built by toMap and read back by fromMap. The add, delete and
 * bookmark calls change only the in-memory list, so callers must commit afterwards. A migration
 * routine copies entries out of a MapDB file into both lists, commits them and then deletes the
 * MapDB files.
 */
package t3.utils.collectionview;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.pmw.tinylog.Logger;

import t3.utils.App;
import t3.utils.SettingsReaderWriter;

public class PreviousQuery {
	
	/**
	 * Static lists shared by every instance; null means not yet loaded, and getHistory or
	 * getBookmarks fill them on first access.
	 */
	private static List<PreviousQuery> history = null;
	private static List<PreviousQuery> bookmarks = null;
	
	@Deprecated
	public static boolean legacyBookmarksAdded = false;
	
	private static final String VERSION = "1";
	/**
	 * History is capped at this many entries both when it is loaded and when it is pruned before a
	 * commit.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	
	/**
	 * The map this query was read from, if any; toMap writes into this same object, so any extra
	 * keys it already held are written back along with the fields.
	 */
	private Map<String, String> storageMap = null;
	
	/**
	 * Each new instance gets a random id, which fromMap replaces when the stored map has an id.
	 */
	public UUID id = UUID.randomUUID();
	public String name = "";
	public String database = "";
	public String collection = "";
	public String query = "";
	public String projection = "";
	public String sort = "";
	
	/**
	 * Compares only query, projection and sort after trimming, ignoring name, database, collection
	 * and id; " {a:1}" matches "{a:1} " but "{a: 1}" does not match "{a:1}". addToHistory uses
	 * this to find duplicates.
	 */
	public boolean isIdentical(PreviousQuery other) {
		if (other == null)
			return false;
		return this.query.trim().equals(other.query.trim()) &&
				this.projection.trim().equals(other.projection.trim()) &&
				this.sort.trim().equals(other.sort.trim());
	}
	
	/**
	 * A projection counts as present unless it is blank or is an empty object once every space is
	 * removed, so " {  } " gives false and "{a:1}" gives true.
	 */
	public boolean hasProjection() {
		String p = this.projection.trim();
		if (p.isEmpty())
			return false;
		return !p.replaceAll(" ", "").equals("{}");
	}
	
	/**
	 * Applies the same rule as hasProjection to the sort text.
	 */
	public boolean hasSort() {
		String s = this.sort.trim();
		if (s.isEmpty())
			return false;
		return !s.replaceAll(" ", "").equals("{}");
	}
	
	/**
	 * Shows the name when it has non-blank text, otherwise the query, projection and sort summary.
	 */
	@Override
	public String toString() {
		if (!name.trim().isEmpty())
			return name;
		return toQueryString();
	}
	
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Query: ");
		sb.append(query);
		sb.append(" Projection: ");
		sb.append(projection);
		sb.append(" Sort: ");
		sb.append(sort);
		return sb.toString();
	}
	
	private static Path getHistoryFile() {
		return App.getPathToolSettingsRoamed(App.getCurrentTool(), "query-history.settings");
	}
	private static Path getBookmarkFile() {
		return App.getPathToolSettingsRoamed(App.getCurrentTool(), "bookmarks.settings");
	}
	
	/**
	 * Builds a query from a stored string map, keeping the field defaults for absent keys. A
	 * malformed id makes UUID.fromString throw, and any exception while reading drops the whole
	 * entry by returning null.
	 */
	private static PreviousQuery fromMap(Map<String,String> map) {
		PreviousQuery query = new PreviousQuery();
		query.storageMap = map;
		try {
			if (map.containsKey("id"))
				query.id = UUID.fromString(map.get("id"));
			if (map.containsKey("name"))
				query.name = map.get("name");
			if (map.containsKey("database"))
				query.database = map.get("database");
			if (map.containsKey("collection"))
				query.collection = map.get("collection");
			if (map.containsKey("query"))
				query.query = map.get("query");
			if (map.containsKey("projection"))
				query.projection = map.get("projection");
			if (map.containsKey("sort"))
				query.sort = map.get("sort");
		}
		catch (Exception ex) {
			return null;
		}
		return query;
	}
	
	/**
	 * Writes every field plus the format version into the backing map, creating the map on first
	 * use; the commit methods store what this returns.
	 */
	private Map<String, String> toMap() {
		if (storageMap == null)
			storageMap = new HashMap<String, String>();
		storageMap.put("version", VERSION);
		storageMap.put("id", this.id.toString());
		storageMap.put("name", this.name);
		storageMap.put("database", this.database);
		storageMap.put("collection", this.collection);
		storageMap.put("query", this.query);
		storageMap.put("projection", this.projection);
		storageMap.put("sort", this.sort);
		return storageMap;
	}
	
	/**
	 * Removes by identity, because equals is not overridden, so only the exact instance from the
	 * list goes; the file is unchanged until commitHistory.
	 */
	public boolean deleteFromHistory() {
		history.remove(this);
		return true;
	}
	
	/**
	 * Puts the newest entry at the front. If an entry with the same query, projection and sort
	 * already exists, that older instance is moved to the front and this one is not added, so the
	 * older instance's name and database are the ones kept.
	 */
	public void addToHistory() {
		List<PreviousQuery> history = getHistory();
		for (int i = 0; i < history.size(); i++) {
			if (history.get(i).isIdentical(this)) {
				// move this item up
				PreviousQuery q = history.get(i);
				history.remove(i);
				history.add(0, q);
				return;
			}
		}
		// new item
		history.add(0, this);
		// Only a newly added entry can make the list longer, so pruning is needed only on this
		// path.
		pruneHistory();
	}
	
	/**
	 * Drops entries from index MAX_HISTORY_SIZE onward, which are the oldest; with 53 entries it
	 * removes index 50 three times. The counter stops the loop after 101 removals.
	 */
	private static void pruneHistory() {
		int count = 0;
		while (history.size() > MAX_HISTORY_SIZE) {
			history.remove(MAX_HISTORY_SIZE);
			count++;
			if (count > MAX_HISTORY_SIZE * 2) // just safety
				break;
		}
	}
	
	/**
	 * Prunes, then writes the list in order under the keys "0" to "n-1"; the LinkedHashMap keeps
	 * that insertion order in the written dictionary.
	 */
	public static boolean commitHistory() {
		
		Map<String, Object> historyDictionary = new LinkedHashMap<String, Object>();
		
		pruneHistory();
		
		for (int i = 0; i < history.size(); i++) {
			historyDictionary.put("" + i, history.get(i).toMap());
		}
		
		return SettingsReaderWriter.write(getHistoryFile(), historyDictionary);
	}
	
	/**
	 * Empties the shared list in place, so a viewer bound to it sees the change, and saves the
	 * empty list at once.
	 */
	public static boolean clearHistory() {
		history.clear();
		return commitHistory();
	}
	
	public static List<PreviousQuery> getHistory() {
		if (history != null)
			return history;
		return reloadHistory();
	}
	
	/**
	 * Replaces the cached list with a new object read from disk, so callers still holding the old
	 * list keep the old object. A missing file gives an empty list. Entries that fail to parse are
	 * skipped, and at most 50 are kept. If a value is not a map, the error is logged and the
	 * entries read so far are kept.
	 */
	public static List<PreviousQuery> reloadHistory() {
		
		history = new ArrayList<PreviousQuery>();
		
		Map<String, Object> historyDictionary = SettingsReaderWriter.read(getHistoryFile(), null);
		
		if (historyDictionary != null) {
			try {
				int count = 0;
				for (String key : historyDictionary.keySet()) {
					PreviousQuery query = fromMap((Map<String, String>)historyDictionary.get(key));
					if (query == null)
						continue;
					history.add(query);
					count++;
					if (count >= MAX_HISTORY_SIZE)
						break;
				}
			}
			catch (Exception ex) {
				Logger.error(ex, "Could not deserialize history");
			}
		}
		
		return history;
	}
	
	
	// region - bookmarks
	
	public static boolean commitBookmarks() {
		
		// Bookmarks are written in list order with no size cap, unlike history.
		Map<String, Object> bookmarksDictionary = new LinkedHashMap<String, Object>();
		
		for (int i = 0; i < bookmarks.size(); i++)
			bookmarksDictionary.put("" + i, bookmarks.get(i).toMap());
		
		return SettingsReaderWriter.write(getBookmarkFile(), bookmarksDictionary);
	}
	
	public static boolean clearBookmarks() {
		bookmarks.clear();
		return commitBookmarks();
	}
	
	/**
	 * Removes by identity, in memory only; commitBookmarks saves the change.
	 */
	public void deleteFromBookmarks() {
		bookmarks.remove(this);
	}
	
	/**
	 * Puts the new bookmark at the front without a duplicate check; it is in memory only until
	 * commitBookmarks.
	 */
	public void bookmark() {
		bookmarks.add(0, this);
	}
	
	public static List<PreviousQuery> getBookmarks() {
		if (bookmarks != null)
			return bookmarks;
		return reloadBookmarks();
	}
	
	/**
	 * Loads the same way as reloadHistory but keeps every entry that parses, with no cap.
	 */
	public static List<PreviousQuery> reloadBookmarks() {
		
		bookmarks = new ArrayList<PreviousQuery>();
		
		Map<String, Object> bookmarksDictionary = SettingsReaderWriter.read(getBookmarkFile(), null);
		
		if (bookmarksDictionary != null) {
			try {
				for (String key : bookmarksDictionary.keySet()) {
					PreviousQuery query = fromMap((Map<String, String>)bookmarksDictionary.get(key));
					if (query != null)
						bookmarks.add(query);
				}
			}
			catch (Exception ex) {
				Logger.error(ex, "Could not deserialize bookmarks");
			}
		}
		
		return bookmarks;
	}
	
	// endregion
	
	// region - migrate from mapdb
	
	@Deprecated // used for mapdb transition
	public static void mapdb_migrateHistory() {
		
		// Runs only when the MapDB store file exists in the roamed settings folder; once it has
		// been deleted below, later calls return here.
		Path roamingHistory = App.getPathToolSettingsRoamed(App.getCurrentTool(), "query-history");
		
		if (!Files.exists(roamingHistory))
			return;
		
		// if here, we have query-history mapdb, need to migrate our history items
		
		// init the lists
		history = new ArrayList<PreviousQuery>();
		// Both lists are reset, replacing anything already loaded, so the commits below write only
		// migrated entries.
		bookmarks = new ArrayList<PreviousQuery>();
		
		// attempt to migrate the history and bookmarks
		
		final String HISTORY_DICTIONARY = "history";
		final String BOOKMARKS_DICTIONARY = "bookmarks";
		
		DB db = null;
		try {
			db = DBMaker.newFileDB(roamingHistory.toFile())
					.closeOnJvmShutdown()
					.make();
			
			// Each tree map maps a list position to a query id. navigableKeySet iterates the keys
			// in ascending order, which keeps list order, and each id names its own hash map
			// holding that query's fields.
			BTreeMap<Integer, String> dictBookmarks = db.createTreeMap(BOOKMARKS_DICTIONARY)
					.keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_INT)
					.valueSerializer(Serializer.STRING)
					.makeOrGet();
			
			// bookmarks
			
			for (Integer key : dictBookmarks.navigableKeySet()) {
				String queryId = dictBookmarks.get(key);
				PreviousQuery query = loadQuery(db, queryId);
				if (query != null)
					bookmarks.add(query);
			}
			// Bookmarks are saved before history is read, so a failure while reading history
			// leaves the bookmarks already written.
			commitBookmarks();
			
			// history
			
			BTreeMap<Integer, String> dictHistory = db.createTreeMap(HISTORY_DICTIONARY)
					.keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_INT)
					.valueSerializer(Serializer.STRING)
					.makeOrGet();
			
			for (Integer key : dictHistory.navigableKeySet()) {
				String queryId = dictHistory.get(key);
				PreviousQuery query = loadQuery(db, queryId);
				if (query != null)
					history.add(query);
			}
			commitHistory();
		}
		catch (Throwable e) {
			Logger.error(e, "Failed to migrate mapdb query history");
			Logger.error(e);
		}
		finally {
			if (db != null) {
				try {
					db.close();
				}
				catch (Throwable t) {
					// nothing
				}
			}
		}
		
		// The store files are deleted even when migration failed. Each deletion has its own try,
		// so one failure does not stop the others.
		try {
			Files.delete(roamingHistory);
		}
		catch (Exception ex) {
			Logger.error(ex, "Couldn't delete mapdb file");
		}
		try {
			roamingHistory = App.getPathToolSettingsRoamed(App.getCurrentTool(), "query-history.p");
			Files.delete(roamingHistory);
		}
		catch (Exception ex) {
			Logger.error(ex, "Couldn't delete mapdb p file");
		}
		try {
			roamingHistory = App.getPathToolSettingsRoamed(App.getCurrentTool(), "query-history.t");
			Files.delete(roamingHistory);
		}
		catch (Exception ex) {
			Logger.error(ex, "Couldn't delete mapdb t file");
		}
	}
	/**
	 * Reads one query from the hash map named by its id. An id that is not a UUID, or a missing
	 * query, projection or sort, drops the entry by returning null, while a missing name, database
	 * or collection becomes empty. makeOrGet creates an empty map for an unknown id, and that map
	 * then fails the query check.
	 */
	@Deprecated
	protected static PreviousQuery loadQuery(DB db, String queryId) {
		
		try {
			HTreeMap<String,String> queryMap = db.createHashMap(queryId)
					.keySerializer(Serializer.STRING)
					.valueSerializer(Serializer.STRING)
					.makeOrGet();
			
			PreviousQuery query = new PreviousQuery();
			
			// id
			
			try {
				query.id = UUID.fromString(queryId);
			} catch (IllegalArgumentException ex) {
				return null;
			}
			
			// name
			
			query.name = queryMap.get("name");
			if (query.name == null)
				query.name = "";
			
			// database
			
			query.database = queryMap.get("database");
			if (query.database == null)
				query.database = "";
			
			// collection
			
			query.collection = queryMap.get("collection");
			if (query.collection == null)
				query.collection = "";
			
			// query
			
			query.query = queryMap.get("query");
			if (query.query == null)
				return null;
			
			// projection
			
			query.projection = queryMap.get("projection");
			if (query.projection == null)
				return null;
			
			// sort
			
			query.sort = queryMap.get("sort");
			if (query.sort == null)
				return null;
			
			return query;
		}
		catch (Throwable t) {
			Logger.error("mapdb: Failed to read query " + queryId);
			Logger.error(t);
			return null;
		}
	}
	
	// endregion
	
}
