/*
 * Shows background operations in an SWT tree, with one title row per operation, its description
 * lines as child rows, and nested operations under their parent's row. The package-private add,
 * update and remove methods keep itemMap in step with the tree, so an operation or description
 * object can be found again without walking the widgets. The Delete key, the popup menu and
 * clear() never change the tree themselves; they pass cancel or remove requests to the controller.
 * Both the Delete key and the menu use the same rule: cancel a pending or running operation, or
 * remove a finished one only at root level.
 */
package t3.utils.backgroundoperationui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Queue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.gui.AccMenuItem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;

public class BackgroundOperationTree extends Composite {

    private Tree tree;

    private final BackgroundOperationController controller;
    /**
     * Keys are BackgroundOperation and Description objects, each mapped to its own TreeItem.
     * Entries are added in addBackgroundOperation and dropped in removeBackgroundOperation.
     */
    private HashMap<Object, TreeItem> itemMap = new HashMap<>();

    public BackgroundOperationTree(Composite parent, BackgroundOperationController controller) {
        super(parent, SWT.NONE);

        this.controller = controller;

        this.setLayout(Components.zeroMarginGridLayout(1));

        tree = new Tree(this, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        tree.setLinesVisible(false);
        tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // SWT.DEL is the same key the popup menu shows as its accelerator. Running or
                // pending operations are cancelled, finished ones are removed only at root level,
                // and otherwise nothing happens.
                if(e.keyCode == SWT.DEL) {
                    TreeItem [] sel = tree.getSelection();
                    if(sel == null || sel.length == 0) return;
                    // Only the first selected row is used, and the tree is not created with
                    // SWT.MULTI.
                    Object selData = sel[0].getData();

                    BackgroundOperation op;

                    if(selData instanceof BackgroundOperation) {
                        op = (BackgroundOperation)selData;
                    } else if(selData instanceof BackgroundOperation.Description) {
                        // A description row resolves to the operation that owns it, so Delete acts
                        // the same on a title row or any of its lines.
                        op = ((BackgroundOperation.Description)selData).parent;
                    } else {
                        return;
                    }

                    if((op.getState() == BackgroundOperation.State.RUNNING) || (op.getState() == BackgroundOperation.State.PENDING))
                        controller.cancelBackgroundOperation(op);
                    else if(op.isRoot())
                        controller.removeBackgroundOperation(op);
                }
            }
        });

        Menu treeMenu = new Menu(getShell(), SWT.POP_UP);
        tree.setMenu(treeMenu);
        treeMenu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                // The menu object is reused, so its items are rebuilt on every showing to match
                // the operation selected now.
                fillTreePopupMenu(treeMenu);
            }
        });

        // Force a relayout of the tree on Mac
        if(OperatingSystem.isMac()) {
            tree.pack();
            tree.getParent().redraw();
            tree.getDisplay().asyncExec(() -> {
                tree.getParent().layout(true, true);
            });
        }
    }

    public void clear() {
        // Remove background ops that are not running
        ArrayList<BackgroundOperation> toDel = new ArrayList<>();
        // Only root-level rows are checked; every root operation that is not RUNNING is passed to
        // the controller, including PENDING ones, which the Delete key would cancel instead.
        for(TreeItem tiTitle: tree.getItems()) {
            if(tiTitle.getData() instanceof BackgroundOperation) {
                BackgroundOperation op = (BackgroundOperation)tiTitle.getData();
                if(op.getState() != BackgroundOperation.State.RUNNING) {
                    toDel.add(op);
                }
            }
        }

        // Remove in a separate loop, since removal modifies the tree items iterated above
        for(BackgroundOperation op: toDel) {
            controller.removeBackgroundOperation(op);
        }
    }

    void addBackgroundOperation(BackgroundOperation op) {
        TreeItem tiTitle;
        if(op.parent == null) {
            // A new root operation goes in at index 0, so the newest sits on top.
            tiTitle = new TreeItem(tree, SWT.NONE, 0);
        } else {
            TreeItem tiParent = itemMap.get(op.parent);
            if(tiParent != null) {
                tiTitle = new TreeItem(tiParent, SWT.NONE);
            } else {
                // If the parent has no row, for example because it was already removed, the child
                // falls back to a new root row at index 0.
                tiTitle = new TreeItem(tree, SWT.NONE, 0);
            }
        }

        if(op.isShowProgressInTitle) tiTitle.setText(padProgress(op.title, op));
        else tiTitle.setText(op.title);

        tiTitle.setImage(getStateIcon(op));
        tiTitle.setData(op);
        itemMap.put(op, tiTitle);

        // Add descriptions
        for(BackgroundOperation.Description desc: op.descriptions) {
            TreeItem tiDesc = new TreeItem(tiTitle, SWT.NONE);
            // The identity check means only the description that is op.progressLine gets the
            // progress appended.
            if(op.progressLine == desc) tiDesc.setText(padProgress(desc.text, op));
            else tiDesc.setText(desc.text);
            tiDesc.setData(desc);
            itemMap.put(desc, tiDesc);
        }

        tiTitle.setExpanded(true);

        // Selecting the new row makes it the target of the Delete key and the popup menu.
        tree.setSelection(tiTitle);
    }

    void removeBackgroundOperation(BackgroundOperation op) {
        // Bottom-up removal
        for(BackgroundOperation child: op.childOperations) {
            // Children are handled first, so their itemMap entries are cleared even if this
            // operation itself has no row.
            removeBackgroundOperation(child);
        }

        TreeItem tiTitle = itemMap.get(op);
        if(tiTitle == null) return;

        // Disposing the title row also disposes its description rows, so for descriptions only the
        // map entries need removing.
        tiTitle.dispose();
        itemMap.remove(op);
        for(BackgroundOperation.Description desc: op.descriptions) {
            itemMap.remove(desc);
        }
    }

    private static Image getStateIcon(BackgroundOperation op) {
        String path = "/t3/utils/fc/background/12x12/";
        switch(op.getState()) {
            case PENDING: return ImageSource.getImage(path + "hourglass.png");
            case RUNNING: return ImageSource.getImage(path + "running.png");
            case DONE:
                // A finished operation shows the error icon when a child failed, so the failure
                // stays visible at the parent's level.
                if(op.hasChildError()) return ImageSource.getImage(path + "error.png");
                else return ImageSource.getImage(path + "ok.png");
            case ERROR: return ImageSource.getImage(path + "error.png");
            // An unknown state gives no image.
            default: return null;
        }
    }

    void updateBackgroundOperation(BackgroundOperation op) {

        TreeItem tiTitle = itemMap.get(op);
        if(tiTitle == null) {
            Logger.debug("Couldn't find tree item for background op");
            return;
        }

        // The map can still hold an item that has already been disposed, and setting its text
        // would throw.
        if(tiTitle.isDisposed()) return;

        if(op.isShowProgressInTitle) tiTitle.setText(padProgress(op.title, op));
        else tiTitle.setText(op.title);

        tiTitle.setImage(getStateIcon(op));

        for(BackgroundOperation.Description desc: op.descriptions) {
            TreeItem tiDesc = itemMap.get(desc);
            if(tiDesc == null) {
                Logger.debug("Couldn't find tree item for background op description");
                continue;
            }
            if(op.progressLine == desc) tiDesc.setText(padProgress(desc.text, op));
            else tiDesc.setText(desc.text);
        }
    }

    private static String padProgress(String prefix, BackgroundOperation op) {
        // A non-empty prefix gets a space before the progress, so "Copying" becomes "Copying "
        // followed by the progress; an empty prefix gives the progress alone.
        if(!prefix.isEmpty()) prefix += " ";
        return prefix + op.getProgress();
    }

    private void fillTreePopupMenu(Menu treeMenu) {

        // Items from the previous showing are disposed before new ones are built.
        MenuItem[] items = treeMenu.getItems();
        for(MenuItem item : items) {
            item.dispose();
        }

        TreeItem [] sel = tree.getSelection();
        if(sel == null || sel.length == 0) return;
        Object selData = sel[0].getData();

        BackgroundOperation op;

        if(selData instanceof BackgroundOperation) {
            op = (BackgroundOperation)selData;
        } else if(selData instanceof BackgroundOperation.Description) {
            op = ((BackgroundOperation.Description)selData).parent;
        } else {
            return;
        }

        // Finished child operations get an empty menu, matching the Delete key rule.
        if((op.getState() == BackgroundOperation.State.RUNNING) || (op.getState() == BackgroundOperation.State.PENDING)) {
            AccMenuItem miCancel = new AccMenuItem(treeMenu, SWT.PUSH);
            miCancel.setText("&Cancel");
            miCancel.setAccelerator(SWT.DEL);

            miCancel.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    controller.cancelBackgroundOperation(op);
                }
            });
        } else if(op.isRoot()) {
            AccMenuItem miRemove = new AccMenuItem(treeMenu, SWT.PUSH);
            miRemove.setText("&Remove");
            miRemove.setAccelerator(SWT.DEL);

            miRemove.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    controller.removeBackgroundOperation(op);
                }
            });
        }
    }

    /**
     * Breadth-first search over every level of the tree. It compares getData by identity, selects
     * the first match and scrolls it into view. If nothing matches, the selection is left as it
     * was.
     */
    void select(BackgroundOperation op) {
        if(op == null) return;
        TreeItem[] items = tree.getItems();
        if(items == null) return;

        Queue<TreeItem> q = new ArrayDeque<>();
        for(TreeItem treeItem : items) {
            q.add(treeItem);
        }
        while(q.size() > 0) {
            TreeItem item = q.poll();
            if(item.getData() == op) {
                tree.select(item);
                tree.showItem(item);
                break;
            }
            for(TreeItem child: item.getItems()) {
                q.add(child);
            }
        }
    }
}
