/*
 * Checks how PreviousQuery keeps the query history and bookmarks in settings files in the roamed
 * DM tool settings, and how it migrates the older MapDB store. startFresh deletes every stored
 * file and resets the static history and bookmark lists by reflection, so each test starts as a
 * first run would. Tests create entries with addToHistory or bookmark, write them with
 * commitHistory or commitBookmarks and read them back with reloadHistory or reloadBookmarks. The
 * collection view tests call startFresh as well.
 */
package t3.utils.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.BTreeMap;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;

import t3.utils.App;
import t3.utils.SettingsReaderWriter;
import t3.utils.ToolStartup;

public class PreviousQueryTest {

    static Path roamed(String name) {
        // Path of a settings file for the DM tool, where all these tests keep their files.
        return App.getPathToolSettingsRoamed(App.T3Tools.DM, name);
    }

    /** Starts as a fresh run of the tool would: no stored files and no list loaded yet. */
    static void startFresh() throws Exception {
        // Started first because the settings paths depend on it.
        ToolStartup.start();
        for (String name : new String[] {"query-history.settings", "bookmarks.settings",
                "query-history", "query-history.p", "query-history.t"}) {
            Files.deleteIfExists(roamed(name));
        }
        for (String list : new String[] {"history", "bookmarks"}) {
            Field f = PreviousQuery.class.getDeclaredField(list);
            f.setAccessible(true);
            // Clearing the static lists makes the next access read from storage again.
            f.set(null, null);
        }
    }

    /**
     * Builds an entry with fixed projection and sort so tests vary only database, collection and
     * query.
     */
    static PreviousQuery query(String db, String coll, String query) {
        PreviousQuery q = new PreviousQuery();
        q.database = db;
        q.collection = coll;
        q.query = query;
        q.projection = "{}";
        q.sort = "{ _id: -1 }";
        return q;
    }

    @Before
    public void setUp() throws Exception {
        startFresh();
    }

    @Test
    public void historyKeepsTheFiftyNewestAndReloadsThemFromItsSettingsFile() {
        for (int i = 0; i < 53; i++) {
            // Queries 0 to 52 are added; keeping the fifty newest leaves 52 down to 3.
            query("shop", "orders", "{ n: " + i + " }").addToHistory();
        }
        // Re-adding 50 removes its older entry, so the list reads 50, 52, 51, 49 ... 3 and still
        // has fifty entries.
        query("shop", "orders", "{ n: 50 }").addToHistory(); // the same query again moves to the top
        assertTrue(PreviousQuery.commitHistory());
        assertTrue(Files.exists(roamed("query-history.settings")));

        List<PreviousQuery> reloaded = PreviousQuery.reloadHistory();
        assertEquals(50, reloaded.size());
        assertEquals("{ n: 50 }", reloaded.get(0).query);
        assertEquals("{ n: 52 }", reloaded.get(1).query);
        assertEquals("{ n: 3 }", reloaded.get(49).query);
        assertEquals("orders", reloaded.get(0).collection);
        assertEquals("{ _id: -1 }", reloaded.get(0).sort);
    }

    @Test
    public void storedQueriesKeepTheirDatabase() {
        // Loads the list before adding, so the commit writes the loaded list plus the new entry.
        PreviousQuery.getHistory();
        query("shop", "orders", "{ a: 1 }").addToHistory();
        PreviousQuery.commitHistory();
        PreviousQuery.getBookmarks();
        query("crm", "people", "{ b: 1 }").bookmark();
        PreviousQuery.commitBookmarks();

        assertEquals("shop", PreviousQuery.reloadHistory().get(0).database);
        assertEquals("crm", PreviousQuery.reloadBookmarks().get(0).database);
    }

    @Test
    public void unreadableStoredEntriesAreSkipped() {
        Map<String, Object> stored = new LinkedHashMap<>();
        // The entry whose id is not a UUID is skipped on reload, and the other entry is kept.
        stored.put("0", new LinkedHashMap<>(Map.of("id", "not-a-uuid", "query", "{ bad: 1 }")));
        stored.put("1", new LinkedHashMap<>(Map.of("id", UUID.randomUUID().toString(), "query", "{ good: 1 }")));
        assertTrue(SettingsReaderWriter.write(roamed("query-history.settings"), stored));
        assertTrue(SettingsReaderWriter.write(roamed("bookmarks.settings"), stored));

        assertEquals(List.of("{ good: 1 }"), PreviousQuery.reloadHistory().stream().map(q -> q.query).toList());
        assertEquals(List.of("{ good: 1 }"), PreviousQuery.reloadBookmarks().stream().map(q -> q.query).toList());
        query("shop", "orders", "{ a: 1 }").addToHistory();
        // The good stored entry plus the new one makes two.
        assertEquals(2, PreviousQuery.getHistory().size());
    }

    @Test
    public void aQueryCanBeRecordedBeforeTheHistoryWasLoaded() {
        // Recording works under another current tool before any list was loaded; the finally block
        // restores DM for later tests.
        App.setCurrentTool(App.T3Tools.SE);
        try {
            query("shop", "orders", "{ a: 1 }").addToHistory();
            assertEquals("{ a: 1 }", PreviousQuery.getHistory().get(0).query);
        } finally {
            App.setCurrentTool(App.T3Tools.DM);
        }
    }

    @Test
    public void legacyMapdbHistoryIsMigratedOnce() throws Exception {
        // the store as the earlier versions wrote it: lists of ids, one hash map per query
        Path legacy = roamed("query-history");
        // Rebuilds the legacy layout: tree maps history and bookmarks map indexes to ids, and each
        // id names a hash map holding one query's fields.
        DB db = DBMaker.newFileDB(legacy.toFile()).make();
        BTreeMap<Integer, String> history = db.createTreeMap("history")
                .keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_INT)
                .valueSerializer(Serializer.STRING).makeOrGet();
        BTreeMap<Integer, String> bookmarks = db.createTreeMap("bookmarks")
                .keySerializer(BTreeKeySerializer.ZERO_OR_POSITIVE_INT)
                .valueSerializer(Serializer.STRING).makeOrGet();
        String[][] stored = {
                {"", "shop", "orders", "{ total: { $gt: 5 } }"},
                {"", "shop", "orders", "{ total: 1 }"},
                {"Big spenders", "crm", "people", "{ spent: { $gt: 1000 } }"},
        };
        for (int i = 0; i < stored.length; i++) {
            String id = UUID.randomUUID().toString();
            HTreeMap<String, String> q = db.createHashMap(id).keySerializer(Serializer.STRING)
                    .valueSerializer(Serializer.STRING).makeOrGet();
            q.put("name", stored[i][0]);
            q.put("database", stored[i][1]);
            q.put("collection", stored[i][2]);
            q.put("query", stored[i][3]);
            q.put("projection", "{}");
            q.put("sort", "{}");
            if (i < 2) {
                history.put(i, id);
            } else {
                bookmarks.put(0, id);
            }
        }
        // An id that is not a UUID is skipped by the migration, leaving two history entries.
        history.put(2, "not-a-uuid"); // skipped
        db.commit();
        db.close();

        PreviousQuery.mapdb_migrateHistory();

        // Migration removes the legacy file together with its .p and .t files.
        assertFalse(Files.exists(legacy));
        assertFalse(Files.exists(roamed("query-history.p")));
        assertFalse(Files.exists(roamed("query-history.t")));
        List<PreviousQuery> migrated = PreviousQuery.reloadHistory();
        assertEquals(2, migrated.size());
        assertEquals("{ total: { $gt: 5 } }", migrated.get(0).query);
        assertEquals("shop", migrated.get(1).database);
        List<PreviousQuery> marks = PreviousQuery.reloadBookmarks();
        assertEquals(1, marks.size());
        assertEquals("Big spenders", marks.get(0).name);
        assertEquals("people", marks.get(0).collection);

        // once migrated, a later call leaves the new lists alone
        query("shop", "orders", "{ c: 1 }").addToHistory();
        PreviousQuery.commitHistory();
        // With the new lists present, a second migration changes nothing: 2 migrated plus 1 added
        // leaves 3.
        PreviousQuery.mapdb_migrateHistory();
        assertEquals(3, PreviousQuery.reloadHistory().size());
    }
}
