/*
 * Checks that AppProperties values set in memory and written with save() come back from disk
 * through reload(), and that do-not-ask-again answers are stored as integers in their own settings
 * file. Before each test, ToolStartup.start() loads the properties and logging for the tool class
 * and accepts the EULA. The first test changes three values and saves them, then overwrites them
 * in memory without saving, so only reload() can bring the saved set back. In its finally block it
 * restores and saves the old values. The second test removes its own keys when it ends.
 */
package t3.utils.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import t3.utils.SettingsReaderWriter;
import t3.utils.ToolStartup;
import t3.utils.properties.AppProperties.EncodingLUUID;

public class AppPropertiesTest {

    private final AppProperties properties = AppProperties.INSTANCE;

    @Before
    public void setUp() throws Exception {
        // start() builds the packaged tool class only once, but it loads the properties and
        // configures logging again before every test.
        ToolStartup.start();
    }

    @Test
    public void savedValuesSurviveAReload() {
        // The current values are kept so the finally block can put back and save what was stored
        // before the test.
        EncodingLUUID encoding = properties.getEncodignLUUID();
        String zone = properties.getDateDisplayTimeZone();
        boolean alpha = properties.isKeysSortOrderAlpha();
        try {
            properties.setEncodingLUUID(EncodingLUUID.PYUUID);
            properties.setDateDisplayTimeZone("+05:30");
            properties.setKeysSortOrderAlpha(!alpha);
            assertTrue(properties.save());

            properties.setEncodingLUUID(EncodingLUUID.RAW);
            properties.setDateDisplayTimeZone("UTC");
            properties.setKeysSortOrderAlpha(alpha);
            // reload() must replace the unsaved RAW, "UTC" and alpha values with the saved PYUUID,
            // "+05:30" and !alpha, as the asserts below check.
            assertTrue(properties.reload());

            assertEquals(EncodingLUUID.PYUUID, properties.getEncodignLUUID());
            assertEquals("+05:30", properties.getDateDisplayTimeZone());
            assertEquals(!alpha, properties.isKeysSortOrderAlpha());
        } finally {
            // This runs even when an assertion fails, so the stored settings stay as they were for
            // later tests.
            properties.setEncodingLUUID(encoding);
            properties.setDateDisplayTimeZone(zone);
            properties.setKeysSortOrderAlpha(alpha);
            properties.save();
        }
    }

    @Test
    public void dontAskAgainAnswersSurviveAReloadAsIntegers() {
        // No save() is called in this test, so the file read below is expected to hold the answer
        // after only set, remove and reload.
        DontAskAgainSettings settings = properties.getDontAskAgainSettings();
        settings.set(DontAskAgainSettings.GRIDFS_REPLACE, 2);
        settings.set(DontAskAgainSettings.COPY_COLLECTION, 0);
        // COPY_COLLECTION is set and then removed, so its absence after reload shows that removal
        // reaches the store too.
        settings.remove(DontAskAgainSettings.COPY_COLLECTION);

        properties.reload();

        assertEquals(2, settings.get(DontAskAgainSettings.GRIDFS_REPLACE));
        assertFalse(settings.contains(DontAskAgainSettings.COPY_COLLECTION));
        // Reading the file directly checks the stored type: the answer must come back as Integer
        // 2, not as another number type or a string.
        assertEquals(Integer.valueOf(2), SettingsReaderWriter.read(ToolStartup.SETTINGS.resolve("dont-ask-again.settings"), null)
                .get(DontAskAgainSettings.GRIDFS_REPLACE));
        // Removes the test's key so no answer is left stored for later runs.
        settings.remove(DontAskAgainSettings.GRIDFS_REPLACE);
    }
}
