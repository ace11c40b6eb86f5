/*
 * Tracks one background task shown in the operations tree, with a state that moves from PENDING to
 * RUNNING and then to DONE or ERROR, a title, and description lines, one of which can carry the
 * progress text. It implements the view callback interface, so a worker reports through it. Each
 * report updates the local state, asks the controller to redraw, and is passed on to
 * callbackForward when one is set. Once finished, DONE and ERROR stay fixed: later done or failed
 * calls return early. A finishing operation notifies its parent, which counts finished children
 * and completes itself when all registered children are finished. With no forward target, calls
 * that return a value give defaults.
 */
package t3.utils.backgroundoperationui;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import t3.utils.QueryResult;
import t3.utils.docsview.DocsViewControllerCallbacks;
import t3.utils.document.DocsContainer;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.syncview.SyncViewContainer;

public class BackgroundOperation implements DocsViewControllerCallbacks {
    /**
     * Bit flags ORed into progressLineIndex above the low bits that hold a description index, so
     * line indices must stay below 4096.
     */
    public static final int PROGRESS_IN_TITLE = 4096;
    public static final int ADD_PROGRESS_AT_END = 8192;

    public static final int PROGRESS_AS_NUM_OF_FINISHED_CHILDREN = 16384;

    public static enum State { RUNNING, DONE, ERROR, PENDING }

    /**
     * Text is changed in place by updateStatus.
     */
    class Description {
        BackgroundOperation parent;
        String text;
        Description(BackgroundOperation parent, String text) {
            this.parent = parent;
            this.text = text;
        }
    }

    private final BackgroundOperationController controller;
    /**
     * May be null from the start or cleared later by releaseCallbackForward, after which forwards
     * stop and queries return defaults.
     */
    private DocsViewControllerCallbacks callbackForward = null;

    private State state = State.PENDING;

    String title;
    ArrayList<Description> descriptions = new ArrayList<Description>();
    private Function<String, Void> completionCallback;
    private Function<String, Void> failureCallback;
    private String doneMessage = "";
    private String errMessage = "";
    boolean isIndeterminate;
    boolean isShowProgressInTitle;
    /**
     * Stays null if the low index bits point past the description lines and ADD_PROGRESS_AT_END is
     * not set.
     */
    Description progressLine = null;
    /**
     * Raw value including the flag bits; the flag tests below mask it.
     */
    int progressLineIndex;
    /**
     * Last reported counts, read by getProgress to build the status text.
     */
    long completed = 0;
    long target = 0;

    List<BackgroundOperation> childOperations = new ArrayList<BackgroundOperation>();
    BackgroundOperation parent = null;

    boolean isShowRawProgress = true;

    /**
     * Counts children that reached DONE or ERROR; a failed child counts as finished too.
     */
    int numFinishedChildren = 0;

    // controller: the place which manages and controls all background operations
    // callbackForward: callbacks to which all reports of this operation are forwarded (may be null)
    // completionCallback: if successful this will be called back with a completion message
    // failureCallback: if the operation fails then this will be called back with a failure message
    // isIndeterminate: if set, no percentage progress will be shown
    // title: initial title of the background operation which can be changed later
    // description: initial description lines shown for this background operation
    BackgroundOperation(BackgroundOperationController controller,
                        DocsViewControllerCallbacks callbackForward,
                        Function<String, Void> completionCallback,
                        Function<String, Void> failureCallback,
                        boolean isIndeterminate,
                        String title,
                        String... description) {
        this(controller, callbackForward, completionCallback, failureCallback, isIndeterminate, title, ADD_PROGRESS_AT_END, description);
    }

    // Same as above but it passes as parent a background operation. When the last child operation is finished this
    // parent operation counts also as completed.
    BackgroundOperation(BackgroundOperationController controller,
                        BackgroundOperation parent,
                        DocsViewControllerCallbacks callbackForward,
                        Function<String, Void> completionCallback,
                        Function<String, Void> failureCallback,
                        boolean isIndeterminate,
                        String title,
                        int progressLineIndex,
                        String... description) {
        // Registration happens at construction, so the parent's child count includes every child
        // created so far, including ones not yet started.
        this(controller, callbackForward, completionCallback, failureCallback, isIndeterminate, title, progressLineIndex, description);
        this.parent = parent;
        if (parent != null) {
            parent.childOperations.add(this);
        }
    }

    BackgroundOperation(BackgroundOperationController controller,
                        DocsViewControllerCallbacks callbackForward,
                        Function<String, Void> completionCallback,
                        Function<String, Void> failureCallback,
                        boolean isIndeterminate,
                        String title,
                        int progressLineIndex,
                        String... description) {
        this.controller = controller;
        this.callbackForward = callbackForward;
        this.completionCallback = completionCallback;
        this.failureCallback = failureCallback;
        this.title = title;
        this.isIndeterminate = isIndeterminate;
        this.progressLineIndex = progressLineIndex;
        this.isShowProgressInTitle = (progressLineIndex & PROGRESS_IN_TITLE) > 0;
        for (int i = 0; i < description.length; i++) {
            Description line = new Description(this, description[i]);
            this.descriptions.add(line);
            // Only the low bits below the flags hold the line index.
            if (i == (progressLineIndex & (PROGRESS_IN_TITLE - 1))) {
                this.progressLine = line;
            }
        }

        // The appended line replaces any progress line chosen in the loop.
        if ((progressLineIndex & ADD_PROGRESS_AT_END) > 0) {
            progressLine = new Description(this, "");
            this.descriptions.add(progressLine);
        }
    }

    public boolean isDone() {
        return state == State.DONE || state == State.ERROR;
    }

    public void releaseCallbackForward() {
        callbackForward = null;
    }

    public DocsViewControllerCallbacks getCallbackForward() {
        return callbackForward;
    }

    public State getState() {
        return state;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Searches depth-first through all descendants, not only direct children.
     */
    public boolean hasChildError() {
        for (BackgroundOperation child: childOperations) {
            if (child.state == State.ERROR || child.hasChildError()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With the flag set, shows finished/total children, for example 1 / 3 when one of three is
     * finished.
     */
    void childHasStarted(BackgroundOperation child) {
        if ((progressLineIndex & PROGRESS_AS_NUM_OF_FINISHED_CHILDREN) > 0) {
            updateProgress(numFinishedChildren, childOperations.size());
        }
    }

    /**
     * With three children, the third finish makes the count 3 >= 3 and completes the parent as
     * DONE, even if children failed.
     */
    void childHasFinished(BackgroundOperation child) {
        numFinishedChildren++;
        if ((progressLineIndex & PROGRESS_AS_NUM_OF_FINISHED_CHILDREN) > 0) {
            updateProgress(numFinishedChildren, childOperations.size());
        }
        if (numFinishedChildren >= childOperations.size()) {
            operationDone();
        }
    }

    public void setCompletionCallback(Function<String, Void> completionCallback) {
        this.completionCallback = completionCallback;
    }
    public void setFailureCallback(Function<String, Void> failureCallback) {
        this.failureCallback = failureCallback;
    }

    public void showRawProgress(boolean isShowRawProgress) {
        this.isShowRawProgress = isShowRawProgress;
    }

    @Override
    public void operationDone() {
        // The early return makes callbacks and the parent's counting happen at most once per
        // operation.
        if (isDone()) {
            return;
        }

        // The state is set before updateProgress, so an operation finished straight from PENDING
        // never reports a start to its parent.
        state = State.DONE;
        updateProgress(target, target); // make sure status line indicates a progress of 100% when done
        if (completionCallback != null) {
            completionCallback.apply("");
        }

        if (callbackForward != null) {
            callbackForward.operationDone();
        }

        if (parent != null) {
            // The parent is notified last, after this operation's own callbacks have run.
            parent.childHasFinished(this);
        }
    }

    @Override
    public void operationDone(String title, String msg) {
        if (isDone()) {
            return;
        }

        state = State.DONE;
        // The message is kept so getProgress shows it instead of the counts; the title is only
        // forwarded.
        doneMessage = msg;
        updateProgress(target, target);  // make sure status line indicates a progress of 100% when done
        if (completionCallback != null) {
            completionCallback.apply(msg);
        }

        if (callbackForward != null) {
            callbackForward.operationDone(title, msg);
        }

        if (parent != null) {
            parent.childHasFinished(this);
        }
    }

    @Override
    public void operationFailed(String title, String errMsg) {
        if (isDone()) {
            return;
        }

        // No updateProgress call here, so the last counts remain, and the redraw is requested
        // directly.
        state = State.ERROR;
        errMessage = errMsg;
        controller.updateBackgroundOperation(this);  // redraw

        if (failureCallback != null) {
            failureCallback.apply(errMsg);
        }

        if (callbackForward != null) {
            callbackForward.operationFailed(title, errMsg);
        }

        if (parent != null) {
            parent.childHasFinished(this);
        }
    }

    @Override
    public void updateProgress(long completed, long target) {
        // The first report moves PENDING to RUNNING and tells the parent. Later reports, even
        // after DONE or ERROR, still overwrite the counts and redraw.
        if (state == State.PENDING) {
            state = State.RUNNING;
            if (parent != null) {
                parent.childHasStarted(this);
            }
        }

        if (callbackForward != null) {
            callbackForward.updateProgress(completed, target);
        }

        this.completed = completed;
        this.target = target;
        controller.updateBackgroundOperation(this);  // redraw
    }

    /**
     * Builds the one-line status text from the state; a running operation at 50 of 200 gives "25%
     * (50 / 200)".
     */
    String getProgress() {
        if (state == State.DONE) {
            if (!Strings.isNullOrEmpty(doneMessage)) {
                // Newlines are flattened so the message fits on one line.
                return doneMessage.replaceAll("\n", " ");
            } else if (isShowRawProgress) {
                return String.format("done (%d / %d)", completed, target);
            } else {
                return "done";
            }
        } else if (state == State.PENDING) {
            return "pending...";
        } else if (state == State.ERROR) {
            if (!Strings.isNullOrEmpty(errMessage)) {
                return errMessage.replaceAll("\n", " ");
            } else {
                return "";
            }
        } else if (isIndeterminate) {
            return "running...";
        } else {
            int percentage = 0;
            // A target of 0 leaves 0%, and the cast truncates, so 1 of 3 gives 33.
            if (target > 0) {
                percentage = (int) (100.0 * (completed / (double)target));
            }
            percentage = Math.min(100, percentage);  // completed may exceed target

            String res;
            if (isShowRawProgress) {
                res = String.format("%d%% (%d / %d)", percentage, completed, target);
            } else {
                res = String.format("%d%%", percentage);
            }
            return res;
        }
    }

    @Override
    public void updateStatus(String statusMsg, int statusMsgIndex) {
        // An index past the end leaves the text unchanged but still redraws and forwards; a
        // negative index would make get throw.
        if (statusMsgIndex < descriptions.size()) {
            descriptions.get(statusMsgIndex).text = statusMsg;
        }
        controller.updateBackgroundOperation(this);  // redraw

        if (callbackForward != null) {
            callbackForward.updateStatus(statusMsg, statusMsgIndex);
        }
    }

    @Override
    public boolean isDisposed() {
        if (callbackForward != null) {
            return callbackForward.isDisposed();
        }
        return false;
    }

    @Override
    public void asyncExecOnUiThread(Runnable runnable) {
        if (callbackForward != null) {
            callbackForward.asyncExecOnUiThread(runnable);
        } else {
            controller.getTree().getDisplay().asyncExec(runnable);
        }
    }

    @Override
    public void showErrorMessage(String title, String errMsg) {
        // Like the other plain forwarders below, this does nothing when no forward target is set.
        if (callbackForward != null) {
            callbackForward.showErrorMessage(title, errMsg);
        }
    }

    @Override
    public void showInfoMessage(String title, String infoMsg) {
        if (callbackForward != null) {
            callbackForward.showInfoMessage(title, infoMsg);
        }
    }

    @Override
    public void removeField(Field field) {
        if (callbackForward != null) {
            callbackForward.removeField(field);
        }
    }

    @Override
    public void fieldChanged(Field field, FieldChangeType type) {
        if (callbackForward != null) {
            callbackForward.fieldChanged(field, type);
        }
    }

    @Override
    public void fieldValueUpdated(Field field) {
        if (callbackForward != null) {
            callbackForward.fieldValueUpdated(field);
        }
    }

    @Override
    public void fieldValueUpdateFailed(Field field, Object oldFieldValue, String errMsg) {
        if (callbackForward != null) {
            callbackForward.fieldValueUpdateFailed(field, oldFieldValue, errMsg);
        }
    }

    @Override
    public void fieldNameUpdateFailed(Field field, String oldName, String errMsg) {
        if (callbackForward != null) {
            callbackForward.fieldNameUpdateFailed(field, oldName, errMsg);
        }
    }

    @Override
    public void refreshDocument(Document document) {
        if (callbackForward != null) {
            callbackForward.refreshDocument(document);
        }
    }

    @Override
    public void refresh() {
        if (callbackForward != null) {
            callbackForward.refresh();
        }
    }

    @Override
    public void documentRefreshed(Document doc, Document refreshedDoc) {
        if (callbackForward != null) {
            callbackForward.documentRefreshed(doc, refreshedDoc);
        }
    }

    @Override
    public void showResult(QueryResult result, boolean displayDocsCount) {
        if (callbackForward != null) {
            callbackForward.showResult(result, displayDocsCount);
        }
    }

    @Override
    public void docsContainerChanged(Document focus) {
        if (callbackForward != null) {
            callbackForward.docsContainerChanged(focus);
        }
    }

    @Override
    public DocsContainer getContainer() {
        if (callbackForward != null) {
            return callbackForward.getContainer();
        }
        // Without a forward target, each call returns a new empty container.
        return new DocsContainer("");
    }

    @Override
    public SyncViewContainer getSyncViewContainer() {
        if (callbackForward != null) {
            return callbackForward.getSyncViewContainer();
        }
        return null;
    }

    @Override
    public int incLastDocIndex() {
        if (callbackForward != null) {
            return callbackForward.incLastDocIndex();
        }
        // Returns 0 without counting anything when no forward target is set.
        return 0;
    }
}
