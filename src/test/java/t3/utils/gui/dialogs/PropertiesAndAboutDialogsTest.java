/*
 * Opens the preferences dialog and the about dialog without blocking and checks their tabs, the
 * labels they show and what pressing OK does to the shared AppProperties singleton. Because the
 * preferences dialog saves into that singleton, setUp records the document count and the legacy
 * UUID encoding, and tearDown writes them back and saves so that one test's changes do not outlast
 * it. Widgets are found by type through SwtTestSupport.findAll and buttons are pressed by their
 * label.
 */
package t3.utils.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.PathScanner;
import t3.utils.SwtTestSupport;
import t3.utils.ToolStartup;
import t3.utils.properties.AppProperties;
import t3.utils.properties.AppProperties.EncodingLUUID;

public class PropertiesAndAboutDialogsTest {

    private final AppProperties properties = AppProperties.INSTANCE;
    private Shell shell;
    private int initNumDocs;
    private EncodingLUUID encoding;

    @Before
    public void setUp() throws Exception {
        ToolStartup.start();
        // Fixes the shell name PathScanner looks up, so the label checked on the IntelliShell tab
        // can be predicted.
        PathScanner.setShell("sh");
        initNumDocs = properties.getInitNumDocsInDocsView();
        encoding = properties.getEncodignLUUID();
        shell = new Shell(SwtTestSupport.display());
    }

    @After
    public void tearDown() {
        shell.dispose();
        properties.setInitNumDocsInDocsView(initNumDocs);
        properties.setEncodingLUUID(encoding);
        properties.save();
    }

    private static List<String> tabs(Control root) {
        // Takes the first TabFolder found under root and returns its tab labels in order.
        return SwtTestSupport.texts(SwtTestSupport.findAll(root, TabFolder.class).get(0).getItems());
    }

    private PropertiesDialog openPreferences() {
        PropertiesDialog dialog = new PropertiesDialog(shell, PropertiesDialog.T3Tools.DM, PropertiesDialog.PropertiesMode.NonCommercialLicenseUser);
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    public void preferencesShowTheToolsTabsAndOkSavesTheChangedValues() {
        PropertiesDialog dialog = openPreferences();
        Shell dialogShell = dialog.getShell();
        // For the DM tool the dialog has four tabs, IntelliShell among them.
        assertEquals(Arrays.asList("Collection View", "IntelliShell", "Legacy UUID", "Online"), tabs(dialogShell));
        // The IntelliShell tab reports the shell executable PathScanner finds on the PATH.
        assertTrue(SwtTestSupport.findAll(dialogShell, Label.class).stream().anyMatch(l -> l.getText().equals("Found '" + PathScanner.findShell() + "'")));

        dialog.txtInitDocNum.setText("75");
        // The combo is picked out by containing that option, not by its position in the dialog.
        Combo luuid = SwtTestSupport.findAll(dialogShell, Combo.class).stream().filter(c -> c.indexOf("Legacy Java Encoding") >= 0).findFirst().get();
        luuid.select(luuid.indexOf("Legacy Java Encoding"));
        SwtTestSupport.press(dialogShell, "OK");
        // A valid count lets OK close and dispose the dialog.
        assertTrue(dialogShell.isDisposed());

        // The in-memory values are overwritten before reload, so the checks below only pass if OK
        // saved 75 and the new encoding and reload read them back.
        properties.setInitNumDocsInDocsView(1);
        properties.setEncodingLUUID(EncodingLUUID.RAW);
        properties.reload();
        assertEquals(75, properties.getInitNumDocsInDocsView());
        // Choosing "Legacy Java Encoding" is stored as JUUID.
        assertEquals(EncodingLUUID.JUUID, properties.getEncodignLUUID());
    }

    @Test
    public void theShellCategoryOpensOnTheFirstTabForToolsWithoutShellTab() {
        PropertiesDialog dialog = new PropertiesDialog(shell, PropertiesDialog.T3Tools.SE,
                PropertiesDialog.PropertiesMode.NonCommercialLicenseUser, PropertiesDialog.Category.MEGA_SHELL);
        dialog.setBlockOnOpen(false);
        dialog.open();
        assertEquals(Arrays.asList("Collection View", "Legacy UUID", "Online"), tabs(dialog.getShell()));
        assertEquals(0, SwtTestSupport.findAll(dialog.getShell(), TabFolder.class).get(0).getSelectionIndex());
        dialog.close();
    }

    @Test
    public void anInvalidDocumentCountKeepsThePreferencesOpenAndUnsaved() {
        PropertiesDialog dialog = openPreferences();
        dialog.txtInitDocNum.setText("0");
        // A count of 0 is refused: pressing OK opens an error box, which the helper answers with
        // OK, and runAnswering must report that the box appeared.
        assertTrue(SwtTestSupport.runAnswering(s -> "Invalid Collection View Preferences".equals(s.getText()),
                s -> SwtTestSupport.press(s, "OK"), () -> SwtTestSupport.press(dialog.getShell(), "OK")));
        assertFalse(dialog.getShell().isDisposed());
        // The dialog stays open and the stored count keeps the value recorded in setUp.
        assertEquals(initNumDocs, properties.getInitNumDocsInDocsView());
        dialog.close();
    }

    @Test
    public void aboutShowsItsTabsAndTheEulaText() throws Exception {
        AboutDialog dialog = new AboutDialog(shell, "Example Tool", "2.1.0");
        dialog.setBlockOnOpen(false);
        dialog.open();
        assertEquals(Arrays.asList("About", "License Agreement"), tabs(dialog.getShell()));
        String eula;
        // The EULA is read from the classpath as UTF-8 and compared with the first Text widget,
        // ignoring leading and trailing whitespace.
        try (InputStream in = getClass().getResourceAsStream("/t3/utils/gui/3T-EULA.txt")) {
            eula = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Text text = SwtTestSupport.findAll(dialog.getShell(), Text.class).get(0);
        assertEquals(eula.trim(), text.getText().trim());
        dialog.close();
    }
}
