/*
 * Tests App's start-up as the calling tool runs it: properties and logging are set up for the
 * tool, then the EULA dialog must show for a tool version not accepted yet and not again after
 * Accept. A tool class loaded from class folders has no jar manifest, and the second test checks
 * the property that lets it pass as the version start() accepted.
 */
package t3.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import t3.dataman.mongodb.app.AppRunner;
import t3.utils.properties.AppProperties;

public class AppTest {

    private Shell shell;

    @Before
    public void setUp() {
        shell = new Shell(SwtTestSupport.display());
    }

    @After
    public void tearDown() {
        shell.dispose();
        // Cleared so that the dummy-metadata switch set by the second test doesn't reach later
        // tests.
        System.clearProperty("3t.useDummyMetadata");
    }

    @Test
    public void startUpShowsTheEulaUntilTheVersionInTheToolsManifestIsAccepted() throws Exception {
        // A release not accepted before: every run packages a new version.
        String version = "2.1." + System.currentTimeMillis();
        // AppRunner loaded from a fresh jar whose manifest carries this version.
        Class<?> tool = ToolStartup.packagedTool(version);

        App.setCurrentTool(App.T3Tools.DM);
        assertTrue(AppProperties.INSTANCE.load(AppRunner.class));
        App.configureLogging(AppRunner.class);
        Logger.warn("Started " + version);
        // The line must be in log.txt right after the call, which shows logging now writes into
        // the tool's settings folder.
        assertTrue(new String(Files.readAllBytes(ToolStartup.SETTINGS.resolve("log.txt"))).contains("Started " + version));

        assertTrue(ToolStartup.acceptEulaDuring(() -> App.displayEula(tool, shell)));
        // Once a version is accepted, the same tool shows no dialog.
        assertFalse(ToolStartup.acceptEulaDuring(() -> App.displayEula(tool, shell)));

        try (ZipFile zip = new ZipFile(ToolStartup.SETTINGS.resolve("properties.dat").toFile())) {
            Map<?, ?> stored = (Map<?, ?>) new XStream().fromXML(zip.getInputStream(zip.entries().nextElement()));
            // properties.dat is a zip whose first entry holds the settings map as XStream XML; the
            // version is stored padded to four parts, e.g. 2.1.5 as 2.1.5.0.
            assertTrue(((Set<?>) stored.get("acceptedEulaVersions")).contains(version + ".0"));
        }
    }

    @Test
    public void aToolRunFromClassFoldersIsAcceptedUnderTheDummyVersionOnlyWithItsProperty() throws Exception {
        // start() accepts version 1.0.0(.0); AppRunner itself comes from the test classes folder, no jar
        ToolStartup.start();
        assertTrue(ToolStartup.acceptEulaDuring(() -> App.displayEula(AppRunner.class, shell)));
        System.setProperty("3t.useDummyMetadata", "");
        assertFalse(ToolStartup.acceptEulaDuring(() -> App.displayEula(AppRunner.class, shell)));
    }
}
