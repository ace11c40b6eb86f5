/*
 * Keeps a newest-first list of all background operations, mirrors each creation, update and
 * removal into a BackgroundOperationTree, and runs the registered update listeners after each
 * change. setBackgroundOperationTree must be called before any operation is created, updated,
 * selected or removed, since those calls use the tree directly. Cancelling walks the operation's
 * children and hands each operation to the function given at construction.
 */
package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.function.Function;

import t3.utils.docsview.DocsViewControllerCallbacks;

public class BackgroundOperationController {
    /**
     * Index 0 is the newest; child operations sit in this flat list beside their parents.
     */
    private ArrayList<BackgroundOperation> ops = new ArrayList<BackgroundOperation>();
    private BackgroundOperationTree backgroundOperationTree;
    private Function<BackgroundOperation, Void> cancelFunction;
    /**
     * Run synchronously in registration order on every change.
     */
    private ArrayList<Runnable> updateListeners = new ArrayList<Runnable>();

    public BackgroundOperationController(Function<BackgroundOperation, Void> cancelFunction) {
        this.cancelFunction = cancelFunction;
    }

    public void setBackgroundOperationTree(BackgroundOperationTree backgroundOperationTree)
    {
        this.backgroundOperationTree = backgroundOperationTree;
    }

	public BackgroundOperation createBackgroundOperation(DocsViewControllerCallbacks callbackForward,
                                                         Function<String, Void> completionCallback,
                                                         Function<String, Void> failureCallback,
                                                         boolean isIndeterminate,
                                                         String title,
                                                         String... description) {
	    BackgroundOperation op = new BackgroundOperation(this, callbackForward, completionCallback, failureCallback, isIndeterminate, title, description);
        // Inserting at the front keeps the list newest first.
        ops.add(0, op);  // put on top of stack
        backgroundOperationTree.addBackgroundOperation(op);
		notifyUpdateListeners();
		return op;
	}

    public BackgroundOperation createBackgroundOperation(BackgroundOperation parent,
                                                         DocsViewControllerCallbacks callbackForward,
                                                         Function<String, Void> completionCallback,
                                                         Function<String, Void> failureCallback,
                                                         boolean isIndeterminate,
                                                         String title,
                                                         int progressLineIndex,
                                                         String... description) {
        // The constructor has already registered the new operation with its parent before it
        // reaches the list and tree.
        BackgroundOperation op = new BackgroundOperation(this, parent, callbackForward, completionCallback, failureCallback, isIndeterminate, title, progressLineIndex, description);
        ops.add(0, op);  // put on top of stack
        backgroundOperationTree.addBackgroundOperation(op);
        notifyUpdateListeners();
        return op;
    }

    public void selectOperation(BackgroundOperation op){
		backgroundOperationTree.select(op);
	}

    /**
     * Each operation calls this on every progress, status or failure report, so listeners run that
     * often.
     */
    public void updateBackgroundOperation(BackgroundOperation op) {
        backgroundOperationTree.updateBackgroundOperation(op);
	    notifyUpdateListeners();
	}

    public void cancelBackgroundOperation(BackgroundOperation op) {
        // Children are cancelled depth-first before their parent is handed to cancelFunction.
        for (BackgroundOperation childOp : op.childOperations) {
            cancelBackgroundOperation(childOp);
        }
        cancelFunction.apply(op);

        notifyUpdateListeners();

        // Only a still-pending operation is failed here; failing it also counts it as finished for
        // its parent.
        if (op.getState() == BackgroundOperation.State.PENDING) {
            op.operationFailed("", "Cancelled");
        }
    }

    public BackgroundOperationTree getTree() {
        return backgroundOperationTree;
    }

	/**
	 * Detaches the forward target, so later reports from this operation reach only the controller;
	 * its children stay in the list.
	 */
	public void removeBackgroundOperation(BackgroundOperation op) {
        backgroundOperationTree.removeBackgroundOperation(op);
        op.releaseCallbackForward();
        ops.remove(op);
        notifyUpdateListeners();
	}

	/**
	 * Counts RUNNING only; pending, done and failed operations are excluded.
	 */
	public int getNumberOfRunningBackgroundOperations() {
		int res = 0;
		for (BackgroundOperation op: ops) {
			if (op.getState() == BackgroundOperation.State.RUNNING) {
				res++;
			}
		}
		return res;
	}

	public void addUpdateListener(Runnable listener) {
		updateListeners.add(listener);
	}

	private void notifyUpdateListeners() {
		for (Runnable listener : updateListeners) {
		    listener.run();
		}
	}

    /**
     * Matches by reference, detaching every operation that forwards to the given callbacks.
     */
    public void releaseCallbackForward(DocsViewControllerCallbacks callbackForward) {
        for (BackgroundOperation op: ops) {
            if (op.getCallbackForward() == callbackForward) {
                op.releaseCallbackForward();
            }
        }
    }
}
