/*
 * Checks the question dialogs of MessageDialogs by running them while a helper waits for the shell
 * with the expected title and clicks a button in it. The don't-ask-again variant stores ticked
 * answers in the application's settings under a fixed key, which is removed before and after every
 * test so no stored answer carries over. ask() reports whether the dialog appeared and leaves the
 * chosen index in result.
 */
package t3.utils.gui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.SwtTestSupport;
import t3.utils.ToolStartup;
import t3.utils.properties.AppProperties;

public class MessageDialogsTest {

    private static final String KEY = "test_replace_files";

    private Shell shell;
    private int result;

    @Before
    public void setUp() throws Exception {
        ToolStartup.start();
        AppProperties.INSTANCE.getDontAskAgainSettings().remove(KEY);
        shell = new Shell(SwtTestSupport.display());
    }

    @After
    public void tearDown() {
        AppProperties.INSTANCE.getDontAskAgainSettings().remove(KEY);
        shell.dispose();
    }

    /** Opens the Replace/Keep/Cancel question; answer acts on its dialog. Returns whether it showed. */
    private boolean ask(Consumer<Shell> answer) {
        // The returned index counts the options as passed: Replace 0, Keep 1, Cancel 2.
        return SwtTestSupport.runAnswering(s -> "Replace Files".equals(s.getText()), answer,
                () -> result = MessageDialogs.openDontAskAgainDialog(shell, "Replace Files", "Replace the existing files?",
                        MessageDialog.QUESTION, KEY, "Replace", "Keep", "Cancel", true, 2));
    }

    private static Consumer<Shell> tickAndPress(String button) {
        return s -> {
            SwtTestSupport.findButton(s, "Don't ask again").setSelection(true);
            SwtTestSupport.press(s, button);
        };
    }

    @Test
    public void aTickedAnswerIsRememberedAndNotAskedAgain() {
        assertTrue(ask(tickAndPress("Keep")));
        assertEquals(1, result);

        // With Keep remembered the dialog does not show, the Replace press never happens and the
        // stored index 1 comes back again.
        assertFalse(ask(s -> SwtTestSupport.press(s, "Replace")));
        assertEquals(1, result);
    }

    @Test
    public void anUntickedOrCancellingAnswerIsAskedAgain() {
        assertTrue(ask(s -> SwtTestSupport.press(s, "Keep")));
        // Cancel is not remembered even when ticked, so the next call shows the dialog again.
        assertTrue(ask(tickAndPress("Cancel")));
        assertEquals(2, result);
        assertTrue(ask(s -> SwtTestSupport.press(s, "Replace")));
        assertEquals(0, result);
    }

    @Test
    public void openDialogReturnsTheIndexOfTheOptionAsTheCallerGaveIt() {
        SwtTestSupport.runAnswering(s -> "Save Changes".equals(s.getText()), s -> SwtTestSupport.press(s, "Discard"),
                () -> result = MessageDialogs.openDialog(shell, "Save Changes", "Save before closing?",
                        MessageDialog.QUESTION, "Save", "Discard", "Cancel", true));
        // Discard is the second option as passed, so its index is 1.
        assertEquals(1, result);
    }
}
