/*
 * Checks the general helpers on small fixed inputs: script splitting and comment stripping, middle
 * redaction, number parsing and line counting, array reversal, path resolution with overwrite
 * confirmation, and the PATH lookup.
 */
package t3.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GeneralHelpersTest {

    @Test
    public void scriptsSplitIntoStatementsOutsideStringsAndComments() {
        // The semicolon inside quotes or a block comment doesn't split, and a string ending in an
        // escaped backslash still closes at its quote; pieces keep their leading space.
        assertEquals(Arrays.asList("a('x;y')", " b(\"\\\\\")", " /* p;q */ c"),
                JavaScript.split(";", "a('x;y'); b(\"\\\\\"); /* p;q */ c"));
        // A line comment goes but its newline stays; a block comment goes and leaves the spaces
        // around it, hence two.
        assertEquals("a\nb  c", JavaScript.stripComments("a//\nb /* x */ c"));
        // The // inside quotes stays while the real comment and the CRLF go, leaving two spaces
        // before .limit.
        assertEquals("db.c.find('//')  .limit(1)", JavaScript.removeNewLinesFromExecutableCode("db.c.find('//') // all\r\n.limit(1)"));
    }

    @Test
    public void theClosingSlashOfABlockCommentStartsNoLineComment() {
        assertEquals("xy", JavaScript.stripComments("x/*a*//*b*/y"));
        assertEquals("x/2", JavaScript.stripComments("x/*a*//2"));
        assertEquals(Arrays.asList("a/*x*//*y*/", "b"), JavaScript.split(";", "a/*x*//*y*/;b"));
    }

    @Test
    public void redactMiddleKeepsToMaxLength() {
        // 26 letters cut to 10: four from the front, three dots, three from the end.
        assertEquals("abcd...xyz", StringHelpers.redactMiddle("abcdefghijklmnopqrstuvwxyz", 10));
        // A limit below the ellipsis still yields the whole ellipsis.
        assertEquals("...", StringHelpers.redactMiddle("abcdef", 1));
        assertEquals("abc", StringHelpers.redactMiddle("abc", 3));
    }

    @Test
    public void stringsParseAsNumbersAndCountLines() {
        assertEquals(31L, StringHelpers.parseNumber("'0x1F'"));
        assertEquals(2.5, StringHelpers.parseNumber(" 2.5 ").doubleValue(), 0);
        // A trailing newline starts an empty last line, so a\nb\n counts 3.
        assertEquals(3, StringHelpers.countLines("a\nb\n"));
    }

    @Test
    public void reverseStopsAtTheEndOfTheArray() {
        byte[] data = {0, 1, 2, 3, 4, 5};
        // Indexes 1 to 4 come back reversed in a copy; data itself stays 0..5, which the next step
        // relies on.
        assertArrayEquals(new byte[] {0, 4, 3, 2, 1, 5}, ArrayHelpers.getReversed(data, 1, 4));
        // Four elements from index 4 run past the end, so only 4 and 5 swap.
        ArrayHelpers.reverse(data, 4, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 5, 4}, data);
    }

    @Test
    public void relativePathsResolveInTheHomeFolderAndMissingFilesNeedNoConfirmation() {
        assertEquals(Paths.get(System.getProperty("user.home"), "exports", "a.json").toString(), Path.toAbsolutePath("exports/a.json"));
        assertEquals("/tmp/a.json", Path.toAbsolutePath("/tmp/a.json"));
        Shell shell = new Shell(SwtTestSupport.display());
        try {
            String existing = new File("pom.xml").getAbsolutePath();
            // A file that doesn't exist needs no dialog and is confirmed at once.
            assertTrue(Path.confirmOverwrite(shell, existing + ".missing"));
            boolean[] replace = {true};
            // Starts as true, so false proves Cancel in the Confirm Save As dialog made the call
            // return false.
            assertTrue(SwtTestSupport.runAnswering(s -> "Confirm Save As".equals(s.getText()), s -> SwtTestSupport.press(s, "Cancel"),
                    () -> replace[0] = Path.confirmOverwrite(shell, existing)));
            assertFalse(replace[0]);
        } finally {
            shell.dispose();
        }
    }

    @Test
    public void pathScannerFindsExecutablesOnThePath() {
        assertTrue(new File(PathScanner.find("sh")).isFile());
        // An unknown name yields an empty string, not null.
        assertEquals("", PathScanner.find("no-such-shell-here"));
    }
}
