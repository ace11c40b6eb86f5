/*
 * Checks that SettingsReaderWriter round-trips an ordered map with nested maps and value types
 * intact, and that a missing file, a file holding no map or a null path yield null on read and
 * false on write.
 */
package t3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsReaderWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mapsComeBackInTheirKeyOrderWithTheirValueTypes() throws Exception {
        Path file = folder.getRoot().toPath().resolve("history.settings");
        Map<String, String> query = new LinkedHashMap<>();
        query.put("collection", "orders");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("z", 3);
        // Keys out of sorted order and a nested map, so order and nesting are both checked.
        map.put("a", query);
        map.put("m", "text");

        assertTrue(SettingsReaderWriter.write(file, map));
        Map<String, Object> read = SettingsReaderWriter.read(file, null);

        assertEquals(Arrays.asList("z", "a", "m"), new ArrayList<>(read.keySet()));
        assertEquals(map, read);
        // Integer values come back as Integer, not widened to another number type.
        assertEquals(Integer.class, read.get("z").getClass());
    }

    @Test
    public void nothingStoredOrNoPathGivesNullAndFalse() throws Exception {
        Path file = folder.getRoot().toPath().resolve("dont-ask-again.settings");
        assertNull(SettingsReaderWriter.read(file, null));
        Files.write(file, "not a map".getBytes());
        // A file whose content isn't a stored map reads as null, as a missing one does.
        assertNull(SettingsReaderWriter.read(file, null));

        // A tool App doesn't know has null settings paths.
        assertNull(SettingsReaderWriter.read(null, null));
        // Writing with a null path reports failure instead of throwing.
        assertFalse(SettingsReaderWriter.write(null, new LinkedHashMap<>(), null));
    }
}
