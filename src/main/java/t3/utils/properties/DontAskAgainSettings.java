/*
 * Remembers the user's answer to each "don't ask again" prompt as an integer button id keyed by
 * prompt name. reload loads the answers for the current tool, and set and remove write the whole
 * map back to that tool's settings file. Every method is synchronized on the instance, so contains
 * can call get under the same lock.
 */
package t3.utils.properties;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import t3.utils.App;
import t3.utils.SettingsReaderWriter;

public class DontAskAgainSettings {
    private Map<String, Object> map = null;

    private Path path = null;

    public static final String COPY_COLLECTION = "copy_collections";

    public static final String GRIDFS_ADD_ABS_PATH = "gridfs_add_abs_path";

    public static final String GRIDFS_REPLACE = "gridfs_replace";

    public static final String GRIDFS_CONFIRM_VIEW = "gridfs_confirm_view";

    DontAskAgainSettings() {}

    /**
     * Returns -1 when nothing is loaded, the key is absent or the stored value is not an Integer,
     * so -1 cannot serve as a real button id.
     */
    public synchronized int get(final String key) {
        if (null == map) {
            return -1;
        }
        Object value = map.get(key);
        if (value instanceof Integer) {
            return (int)value;
        }
        return -1;
    }

    public synchronized boolean contains(final String key) {
        return get(key) != -1;
    }

    public synchronized void set(final String key, final int buttonId) {
        if (null == map) {
            map = new HashMap<>();
        }
        map.put(key, buttonId);
        // Until reload has set a path, answers are kept only in memory.
        if (null == path) {
            return;
        }
        SettingsReaderWriter.write(path, map, null);
    }

    public synchronized void remove(final String key) {
        if (null == map) {
            return;
        }
        map.remove(key);
        SettingsReaderWriter.write(path, map, null);
    }

    /**
     * Reloads the settings map for the current tool.
     */
    public synchronized void reload() {
        // Replaces the whole map with the file contents for the current tool, so any entries not
        // yet written are dropped.
        path = App.getPathToolSettings(App.getCurrentTool(), "dont-ask-again.settings");
        map = SettingsReaderWriter.read(path, null);
    }
}
