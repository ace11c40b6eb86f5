/*
 * Tests the background operation tree through its controller: an SWT shell hosts a
 * BackgroundOperationTree, and that tree is handed back to a controller whose cancel callback
 * records the title of each cancelled operation. The tests create operations with
 * createBackgroundOperation and drive them with updateProgress, updateStatus, operationDone and
 * operationFailed. They then read the resulting item texts, the operation states and the messages
 * passed to the done and failed callbacks. setUp wires the tree into the controller before any
 * test creates an operation.
 */
package t3.utils.backgroundoperationui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import t3.utils.SwtTestSupport;

public class BackgroundOperationTest {

    private Shell shell;
    private BackgroundOperationController controller;
    private Tree tree;
    /**
     * Titles in the order the controller calls the cancel callback, so the delete test can check
     * that children are cancelled before their parent.
     */
    private final List<String> cancelled = new ArrayList<>();
    /**
     * Messages from the done and failed callbacks, each prefixed with which callback sent it.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() {
        shell = new Shell(SwtTestSupport.display());
        shell.setLayout(new FillLayout());
        controller = new BackgroundOperationController(op -> {
            cancelled.add(op.title);
            return null;
        });
        BackgroundOperationTree opTree = new BackgroundOperationTree(shell, controller);
        controller.setBackgroundOperationTree(opTree);
        // The test takes the first child of the BackgroundOperationTree to be its SWT Tree.
        tree = (Tree) opTree.getChildren()[0];
        shell.open();
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    @Test
    public void parentCompletesWhenItsChildrenFinishAndShowsTheirProgress() {
        // The parent shows its progress in its title, counted as finished children: with two
        // children it starts at "Export 0% (0 / 2)".
        BackgroundOperation parent = controller.createBackgroundOperation(null, null, msg -> { messages.add("done:" + msg); return null; },
                null, false, "Export", BackgroundOperation.PROGRESS_IN_TITLE | BackgroundOperation.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN);
        BackgroundOperation first = controller.createBackgroundOperation(parent, null, null, null, false, "coll1",
                1 | BackgroundOperation.PROGRESS_IN_TITLE, "to file a.json", "documents");
        BackgroundOperation second = controller.createBackgroundOperation(parent, null, null, msg -> { messages.add("failed:" + msg); return null; },
                true, "coll2", BackgroundOperation.ADD_PROGRESS_AT_END, "to file b.json");

        TreeItem parentItem = tree.getItem(0);
        assertEquals("Export pending...", parentItem.getText());
        TreeItem firstItem = parentItem.getItem(0);
        assertSame(first, firstItem.getData());

        // Three of eight shows as 37%, so the percentage is truncated rather than rounded from
        // 37.5.
        first.updateProgress(3, 8);
        assertEquals(BackgroundOperation.State.RUNNING, first.getState());
        assertEquals("coll1 37% (3 / 8)", firstItem.getText());
        // The progress goes to the line whose index is in the low bits.
        assertEquals("to file a.json", firstItem.getItem(0).getText());
        assertEquals("documents 37% (3 / 8)", firstItem.getItem(1).getText());
        assertEquals("Export 0% (0 / 2)", parentItem.getText());
        assertEquals(2, controller.getNumberOfRunningBackgroundOperations());

        // A total of zero shows no percentage, only "running...".
        second.updateProgress(1, 0);
        assertEquals("running...", parentItem.getItem(1).getItem(1).getText());
        first.updateStatus("rows", 1);
        first.operationDone();
        // Once done, the child shows the total it last reported as finished, here 8 / 8.
        assertEquals("coll1 done (8 / 8)", firstItem.getText());
        assertEquals("Export 50% (1 / 2)", parentItem.getText());

        // The failure callback gets the message unchanged, while the status line shows the newline
        // as a space; the last child finishing completes the parent, flags a child error and calls
        // its done callback with an empty message.
        second.operationFailed("coll2", "disk\nfull");
        assertEquals("failed:disk\nfull", messages.get(0));
        assertEquals("disk full", parentItem.getItem(1).getItem(1).getText());
        assertEquals(BackgroundOperation.State.DONE, parent.getState());
        assertTrue(parent.hasChildError());
        assertEquals("done:", messages.get(1));
        assertEquals("Export done (2 / 2)", parentItem.getText());
    }

    @Test
    public void deleteKeyCancelsChildrenFirstThenRemovesFinishedOperations() {
        BackgroundOperation parent = controller.createBackgroundOperation(null, null, null, null, false, "Copy", 0, "all");
        controller.createBackgroundOperation(parent, null, null, null, false, "part", 0, "one");
        List<Integer> updates = new ArrayList<>();
        controller.addUpdateListener(() -> updates.add(1));

        tree.setSelection(tree.getItem(0));
        SwtTestSupport.key(tree, SWT.DEL, 0);
        // Deleting the selected parent cancels its child first, then the parent itself.
        assertEquals(List.of("part", "Copy"), cancelled);
        // A cancelled pending child counts as failed and finishes its parent.
        assertEquals(BackgroundOperation.State.DONE, parent.getState());
        assertTrue(parent.hasChildError());
        assertFalse(updates.isEmpty());

        tree.setSelection(tree.getItem(0));
        // The second delete removes the now finished operation from the tree.
        SwtTestSupport.key(tree, SWT.DEL, 0);
        assertEquals(0, tree.getItemCount());

        BackgroundOperation older = controller.createBackgroundOperation(null, null, null, false, "older");
        controller.createBackgroundOperation(null, null, null, false, "newer");
        // New top-level operations are inserted at the top, so the newer one is item 0.
        assertEquals("newer", tree.getItem(0).getText());
        older.updateProgress(1, 2);
        // clear keeps the running operation and drops the one that was still pending.
        controller.getTree().clear();
        assertEquals(1, tree.getItemCount());
        assertSame(older, tree.getItem(0).getData());
    }
}
